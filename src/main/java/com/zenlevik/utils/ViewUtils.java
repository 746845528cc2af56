package com.zenlevik.utils;

import android.widget.Toast;

/**
 * View helpers.
 */
public class ViewUtils {
	/**
	 * Shows a toast that callers create once and reuse.
	 */
	public static void showToast(Toast toast) {
		if (toast == null) return;
		toast.show();
	}
}
