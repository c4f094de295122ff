/*
 * Debug output that writes one line to standard output.
 */
package cn.selnelin.utils;

/**
 * 调试输出
 */
public class SamDebug {

	public static void println(String str) {
		System.out.println(str);
	}
}
