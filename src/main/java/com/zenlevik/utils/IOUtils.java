package com.zenlevik.utils;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stream helpers.
 */
public class IOUtils {
	/**
	 * Closes each stream given, skipping nulls and ignoring errors on close.
	 */
	public static void closeIO(Closeable... closeables) {
		if (closeables == null) return;
		for (Closeable c : closeables) {
			if (c == null) continue;
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
