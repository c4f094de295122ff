/*
 * Reads text files into single strings and writes or appends strings to files. Every exception is
 * swallowed, and failure is signalled only by the return value. The two readers drop line
 * terminators and differ only in whether "\r\n" precedes each line. The SD-folder writers differ
 * only in append versus overwrite mode.
 */
package cn.selnelin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class RWFile {
	// returns "" if the file cannot be read completely
	public static String ReadFile(String filePath) {
		String result = "";
		File myFile = new File(filePath);
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {

			in = new BufferedReader(new FileReader(myFile));
			String strLine;
			// readLine strips line terminators, so a file holding lines a and b becomes "ab".
			while ((strLine = in.readLine()) != null) {
				sb.append(strLine);
			}
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failed close discards text already read, so the caller gets "", the same as
				// for a failed read.
				result = "";
			}
		}
		return result;
	}

	// like ReadFile, but each line is preceded by "\r\n"
	public static String ReadFile1(String filePath) {
		String result = "";
		File myFile = new File(filePath);
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {

			in = new BufferedReader(new FileReader(myFile));
			String strLine;
			while ((strLine = in.readLine()) != null) {
				// The separator comes before each line, so even a one-line file yields a string
				// starting with "\r\n".
				sb.append("\r\n");
				sb.append(strLine);
			}
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "";
			}
		}
		return result;
	}

	public static boolean WriteFileAppend(String filePath, String str) {
		boolean writeOK = true;
		try {
			FileWriter out = new FileWriter(filePath, true);
			// "\r\n" is written before str, so appending "x" to a file ending in "w" gives
			// "w\r\nx".
			out.write("\r\n");
			out.write(str);
			out.close();
		} catch (Exception e) {
			writeOK = false;
			e.printStackTrace();
		}
		return writeOK;
	}

	public static boolean WriteFile(String path, String fileName, String str) {
		boolean writeOK = true;
		try {
			// Opened in append mode. The file name is joined to
			// FileOperation.getSDFolderPath(path) with no separator added.
			FileWriter out = new FileWriter(
					FileOperation.getSDFolderPath(path) + fileName, true);
			out.write(str);
			out.close();
		} catch (Exception e) {
			writeOK = false;
			e.printStackTrace();
		}
		return writeOK;
	}

	public static boolean WriteFile1(String path, String fileName, String str) {
		boolean writeOK = false;
		try {
			// Same as WriteFile, but with append set to false, so existing content is replaced.
			// writeOK becomes true only after close returns.
			FileWriter out = new FileWriter(
					FileOperation.getSDFolderPath(path) + fileName, false);
			out.write(str);
			out.close();
			writeOK = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return writeOK;
	}
}
