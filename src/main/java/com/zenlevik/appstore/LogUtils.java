/*
 * Gates Android logging behind one static threshold shared by the whole process. Each Log method
 * writes only when the current level is at or below that call's priority. The default is DEBUG, so
 * all four write. For example, after setLogLevel(LOG_LEVEL_WARN), Logd and Logi are dropped while
 * Logw and Loge still write.
 */
package com.zenlevik.appstore;

import android.util.Log;

public class LogUtils {
	public static final int LOG_LEVEL_DEBUG = Log.DEBUG;
	public static final int LOG_LEVEL_INFO = Log.INFO;
	public static final int LOG_LEVEL_WARN = Log.WARN;
	public static final int LOG_LEVEL_CRITICAL = Log.ERROR;
	
	private static int mLevel = LOG_LEVEL_DEBUG;
	
	public static void setLogLevel(int level) {
		mLevel = level;
	}
	
	public static int getLogLevel() {
		return mLevel;
	}
	
	public static void Logd(String tag, String msg) {
		if (mLevel <= Log.DEBUG) Log.d(tag, msg);
	}
	
	public static void Logi(String tag, String msg) {
		if (mLevel <= Log.INFO) Log.i(tag, msg);
	}
	
	public static void Logw(String tag, String msg) {
		if (mLevel <= Log.WARN) Log.w(tag, msg);
	}

	public static void Loge(String tag, String msg) {
		if (mLevel <= Log.ERROR) Log.e(tag, msg);
	}

}
