/*
 * Gates all logging on one static level shared across the process. Each Log method forwards to
 * android.util.Log only when mLevel is at or below that method's threshold.
 */
package net.zenlevik.certificate;

import android.util.Log;

public class LogUtils {

	public static final int LOG_LEVEL_DEBUG	= 3;
	public static final int LOG_LEVEL_INFO	= 4;
	public static final int LOG_LEVEL_WARN	= 5;
	public static final int LOG_LEVEL_CRITICAL = 6;

	/**
	 * The default lets all four methods print. Setting 5 leaves only Logw and Loge.
	 */
	private static int mLevel = LOG_LEVEL_DEBUG;

	public static void setLogLevel(int level) {
		mLevel = level;
	}

	public static int getLogLevel(){
		return mLevel;
	}
	
	public static void Logd(String msgTag, String msg) {
		if (mLevel <= LOG_LEVEL_DEBUG) {
			Log.d(msgTag, msg);
		}
	}

	public static void Logi(String msgTag, String msg) {
		if (mLevel <= LOG_LEVEL_INFO) {
			Log.i(msgTag, msg);
		}
	}

	public static void Logw(String msgTag, String msg) {
		if (mLevel <= LOG_LEVEL_WARN) {
			Log.w(msgTag, msg);
		}
	}

	public static void Loge(String msgTag, String msg) {
		if (mLevel <= LOG_LEVEL_CRITICAL) {
			Log.e(msgTag, msg);
		}
	}
}
