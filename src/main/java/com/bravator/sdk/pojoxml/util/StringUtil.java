/*
 * Prints an exception's stack trace to standard error.
 */
package com.bravator.sdk.pojoxml.util;

public class StringUtil {

	/** 打印异常的堆栈 */
	public static void PrintExceptionStatck(Exception ex) {
		ex.printStackTrace();
	}
}
