/*
 * Inflates zlib-compressed data carried inside a String and decodes the inflated bytes with a
 * chosen charset.
 */
package cn.selnelin.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.InflaterInputStream;

public class DecodeJson {
	/**
	 * encode is "0" for UTF-8, "1" for GBK, or otherwise a charset name used as given; any
	 * exception yields the empty string.
	 */
	public static String gzuncompress(String str, String encode) {
		if (encode.equals("0")) {
			encode = "UTF-8";
		} else if (encode.equals("1")) {
			encode = "GBK";
		}
		String result = "";
		try {
			// ISO-8859-1 turns each char from 0 to 255 into exactly one byte, which recovers the
			// raw compressed bytes.
			ByteArrayInputStream bin = new ByteArrayInputStream(
					str.getBytes("ISO-8859-1"));
			InflaterInputStream in = new InflaterInputStream(bin);
			ByteArrayOutputStream bout = new ByteArrayOutputStream(8192);
			int b;
			while ((b = in.read()) != -1) {
				bout.write(b);
			}
			bout.close();
			result = bout.toString(encode);
		} catch (Exception e) {

		}
		return result;
	}
}
