/*
 * String helpers that remove whitespace and check a password's format.
 */
package cn.selnelin.utils;

public class StringUtil {

	/**
	 * 去掉字符串中的空格、回车、换行符、制表符
	 */
	public static String replaceBlank(String str) {
		// The pattern \s also removes form feeds and vertical tabs.
		return str.replaceAll("\\s", "");
	}

	/**
	 * 密码格式检查：只能是字母、数字、下划线，长度6-12位
	 * 
	 * @return 0为正确，1为格式不正确
	 */
	public static int IsCorrectPassWord(String password) {
		// "abc_123" returns 0, while "abc12" (five characters) or null returns 1.
		if (password != null && password.matches("[A-Za-z0-9_]{6,12}")) {
			return 0;
		}
		return 1;
	}
}
