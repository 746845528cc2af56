/*
 * Null-safe emptiness test: true for null or zero-length strings.
 */
package com.zenlevik.appstore.utils;

public class StringUtils {
	public static boolean isStringEmpty(String string){
		return (string == null || string.length() < 1);
	}
}
