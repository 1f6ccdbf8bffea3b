/*
 * Small static helpers for summing four ints, building and joining strings, and logging a message
 * before handing back a new Exception.
 */
package app.calnoro.util;

import com.galtenex.calnoro.utils.Logger;

public class MiscUtils {
	public static int sumInts(int value1, int value2, int value3, int value4) {
		return value1 + value2 + value3 + value4;
	}

	/**
	 * Logs at info level and returns the exception without throwing it, so the caller must throw
	 * it.
	 */
	public static Exception newLoggedException(Logger logger, String logMessage, String exceptionMessage) {
		logger.info(logMessage);
		return new Exception(exceptionMessage);
	}

	/**
	 * Appends to the caller's builder, so that builder keeps the class name afterwards.
	 */
	public static String appendClassName(Object obj, StringBuilder builder) {
		return builder.append(obj.getClass().getName()).toString();
	}

	public static String concat(String str1, String str2) {
		return str1 + str2;
	}

	public static StringBuilder newBuilder(String str) {
		return new StringBuilder().append(str);
	}

}
