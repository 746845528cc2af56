package com.zenlevik.appstore.downloader.provider;

/**
 * Status helper of the downloader: tells whether a download status means it is still going.
 */
public class DownloadService {

	public static boolean isRunning(int status) {
		return status == Downloads.Impl.STATUS_PENDING || status == Downloads.Impl.STATUS_RUNNING;
	}
}
