/*
 * Helpers for files under the external storage root. write copies a stream into a file in 4 KB
 * chunks, closes both streams on success or error, and returns the file, or null after any
 * exception.
 */
package cn.selnelin.internet;

import cn.selnelin.utils.FileOperation;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * SD卡文件操作(路径均相对SD卡根目录)
 */
public class SamFile {

	public boolean isFileExist(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), fileName).exists();
	}

	/**
	 * 把输入流写入 SD卡/path/fileName，失败返回null
	 */
	public File write2SDFromInput(String path, String fileName, InputStream input) {
		// The folder path from FileOperation is joined directly with the file name.
		return write(new File(FileOperation.getSDFolderPath(path) + fileName), input);
	}

	/**
	 * 把输入流写入文件并关闭输入流，失败返回null
	 */
	public static File write(File file, InputStream input) {
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at end of stream; each pass writes only the bytes actually read.
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			output.close();
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {	// 出错时也关闭两个流
				if (output != null)
					output.close();
				input.close();
			} catch (Exception e1) {
			}
			// On failure the caller gets null, and the partly written file is left on disk.
			return null;
		}
		return file;
	}
}
