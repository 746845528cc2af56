package com.zenlevik.log;

import android.util.Log;

import com.zenlevik.utils.ArrayExceptionHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: each line goes to android.util.Log and into the custom log that
 * ArrayExceptionHandler keeps, so "Send log" carries it.
 */
public class Logger {
	private static ArrayExceptionHandler sHandler;

	/**
	 * Sets the handler that collects the lines. With null, the shared
	 * ArrayExceptionHandler.getInstance() is used at each line.
	 */
	public static void initLogger(ArrayExceptionHandler handler) {
		sHandler = handler;
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		appendLog("E", tag, msg);
	}

	private static void appendLog(String level, String tag, String msg) {
		ArrayExceptionHandler handler = sHandler != null ? sHandler : ArrayExceptionHandler.getInstance();
		if (handler == null) return;
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		handler.appendLog(time + " " + level + "/" + tag + ": " + msg);
	}
}
