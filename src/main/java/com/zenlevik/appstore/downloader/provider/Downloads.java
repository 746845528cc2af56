/*
 * Names the columns and status codes shared by the downloads table, DownloadManager and the
 * downloads screen.
 */
package com.zenlevik.appstore.downloader.provider;

/**
 * Column names and status values of the downloads database, after the Android DownloadProvider.
 */
public final class Downloads {

	private Downloads() {
	}

	public static final class Impl {
		public static final String _ID = "_id";
		public static final String COLUMN_URI = "uri";
		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_MIME_TYPE = "mimetype";
		public static final String COLUMN_HEADERS = "headers";
		public static final String COLUMN_LOCAL_FILENAME = "local_filename";
		public static final String COLUMN_STATUS = "status";
		public static final String COLUMN_TOTAL_BYTES = "total_bytes";
		public static final String COLUMN_CURRENT_BYTES = "current_bytes";
		public static final String COLUMN_LAST_MODIFICATION = "last_modified_timestamp";

		/**
		 * Values below 200 are unfinished states: pending and running are what
		 * DownloadService.isRunning tests, and what DownloadManager marks as paused when it starts
		 * up.
		 */
		public static final int STATUS_PENDING = 190;
		public static final int STATUS_RUNNING = 192;
		public static final int STATUS_PAUSED_BY_APP = 193;
		public static final int STATUS_SUCCESS = 200;
		// errors below 400..599 other than the HTTP codes themselves
		public static final int STATUS_UNKNOWN_ERROR = 491;
		public static final int STATUS_UNHANDLED_HTTP_CODE = 494;
		public static final int STATUS_HTTP_DATA_ERROR = 495;

		private Impl() {
		}

		/**
		 * A server code of 400..599 is stored as the status itself, so 404 counts as an error
		 * here, as do 491, 494 and 495; 193 (paused) does not.
		 */
		public static boolean isStatusError(int status) {
			return (status >= 400 && status < 600);
		}
	}
}
