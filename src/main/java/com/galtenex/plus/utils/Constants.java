/*
 * Holds one global mutable flag, false until some code sets it.
 */
package com.galtenex.plus.utils;

public class Constants {
	
	public static boolean contextIsUser = false;
}
