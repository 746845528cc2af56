package com.zenlevik.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's shared pool of worker threads, created once at start.
 */
public class ThreadPool {
	private static ExecutorService sPool;

	/**
	 * Creates the pool with the given number of threads; -1 (or any size below 1) takes the
	 * default of one more than the number of processors. Later calls keep the first pool.
	 */
	public static synchronized void initThreadPool(int size) {
		if (sPool != null) return;
		if (size < 1) size = Runtime.getRuntime().availableProcessors() + 1;
		sPool = Executors.newFixedThreadPool(size);
	}
}
