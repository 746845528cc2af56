package com.zenlevik.utils;

import android.content.Context;

/**
 * Small string and dimension helpers.
 */
public class TextUtils {
	/**
	 * True for null or zero length.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Converts dp to pixels with the screen density, rounded.
	 */
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
