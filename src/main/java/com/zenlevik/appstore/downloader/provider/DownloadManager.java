package com.zenlevik.appstore.downloader.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.launcher.AppStoreApplication;
import com.zenlevik.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * The app's download manager. Each download runs on its own thread over HttpURLConnection into the
 * request's destination file and is kept in downloads.db, so a paused or broken one resumes with a
 * Range request. Progress goes into the DownloadProgressInfo of the AppInfo or CustomInfo with the
 * same APK url, then the current UIController is told on the UI thread.
 */
public class DownloadManager {
	private static final String Tag = "DownloadManager";
	private static final int CONN_TIMEOUT = 20 * 1000;
	private static final int READ_TIMEOUT = 20 * 1000;
	// least bytes between two progress reports of a download of unknown size; with a known size a
	// report comes at every hundredth of it
	private static final long PROGRESS_STEP = 64 * 1024;

	private static DownloadManager gInstance;

	private final ContentResolver mResolver;
	// notification uri of the cursors handed to the downloads screen
	private final Uri mContentUri;
	private final DownloadDatabase mDatabase;
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());
	private final HashMap<Long, DownloadTask> mTasks = new HashMap<Long, DownloadTask>();
	private volatile AppStoreManager.UIController mUIController;

	public static class Request {
		private final Uri mUri;
		private String mTitle;
		private String mMimeType;
		private String mDestination;
		// "name: value" lines
		private final StringBuilder mHeaders = new StringBuilder();

		public Request(Uri uri) {
			String scheme = uri.getScheme();
			if (!"http".equals(scheme) && !"https".equals(scheme)) {
				throw new IllegalArgumentException("Can only download HTTP/HTTPS URIs: " + uri);
			}
			mUri = uri;
		}

		public Request setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Request setMimeType(String mimeType) {
			mMimeType = mimeType;
			return this;
		}

		/**
		 * The file goes to the app's external "Download" folder, where
		 * AppStoreManager.isFileDownloaded looks for it.
		 */
		public Request setDestinationInExternalPublicDir(Context context, String name) {
			mDestination = context.getExternalFilesDir("/Download/").getAbsolutePath() + "/" + name;
			return this;
		}

		public Request addRequestHeader(String header, String value) {
			mHeaders.append(header).append(": ").append(value).append('\n');
			return this;
		}

		/** No notification is ever shown for a download. */
		public Request setNotificationVisibility(int visibility) {
			return this;
		}

		/** The downloads screen lists every download. */
		public Request setVisibleInDownloadsUi(boolean isVisible) {
			return this;
		}

		/** No integrity check is made on a finished file. */
		public Request setNoIntegrity(boolean noIntegrity) {
			return this;
		}
	}

	private DownloadManager(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mContentUri = Uri.parse("content://" + packageName + ".downloads/my_downloads");
		mDatabase = new DownloadDatabase(AppStoreApplication.getInstance());

		// A download still marked as going was broken off when the app last stopped.
		ContentValues values = new ContentValues();
		values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PAUSED_BY_APP);
		mDatabase.getWritableDatabase().update(DownloadDatabase.TABLE, values,
				Downloads.Impl.COLUMN_STATUS + "=? OR " + Downloads.Impl.COLUMN_STATUS + "=?",
				new String[] { String.valueOf(Downloads.Impl.STATUS_PENDING),
						String.valueOf(Downloads.Impl.STATUS_RUNNING) });
	}

	public static void initialize(ContentResolver resolver, String packageName) {
		if (gInstance == null) {
			gInstance = new DownloadManager(resolver, packageName);
		}
	}

	public static DownloadManager getInstance() {
		return gInstance;
	}

	public void setUIController(AppStoreManager.UIController controller) {
		mUIController = controller;
	}

	/**
	 * Starts a new download of the request's url, dropping any earlier one of the same url.
	 */
	public long enqueue(Request request) {
		String url = request.mUri.toString();
		remove(url);
		new File(request.mDestination).delete();

		ContentValues values = new ContentValues();
		values.put(Downloads.Impl.COLUMN_URI, url);
		values.put(Downloads.Impl.COLUMN_TITLE, request.mTitle);
		values.put(Downloads.Impl.COLUMN_MIME_TYPE, request.mMimeType);
		values.put(Downloads.Impl.COLUMN_HEADERS, request.mHeaders.toString());
		values.put(Downloads.Impl.COLUMN_LOCAL_FILENAME, request.mDestination);
		values.put(Downloads.Impl.COLUMN_STATUS, Downloads.Impl.STATUS_PENDING);
		values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		long id = mDatabase.getWritableDatabase().insert(DownloadDatabase.TABLE, null, values);
		mResolver.notifyChange(mContentUri, null);
		if (id != -1) {
			start(id, url, request.mDestination, request.mHeaders.toString(), -1);
		}
		return id;
	}

	/**
	 * The id of the unfinished (paused, broken or failed) download of the url, or -1 when there is
	 * none; restart(url) goes on with it.
	 */
	public int continuingDownload(String url) {
		Cursor c = queryUnfinished(url);
		try {
			return c.moveToFirst() ? (int) c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Goes on with the unfinished download of the url from where its file ends.
	 */
	public void restart(String url) {
		Cursor c = queryUnfinished(url);
		try {
			if (c.moveToFirst()) {
				start(c.getLong(0), url, c.getString(1), c.getString(2), c.getLong(3));
			}
		} finally {
			c.close();
		}
	}

	public void pause(String url) {
		Cursor c = queryUnfinished(url);
		try {
			if (!c.moveToFirst()) {
				return;
			}
			long id = c.getLong(0);
			long current = new File(c.getString(1)).length();
			long total = c.getLong(3);
			DownloadTask task;
			synchronized (mTasks) {
				// a stopped task writes no more, so a resume may start at once
				task = mTasks.remove(id);
			}
			if (task != null) {
				synchronized (task) {
					task.mStopped = true;
					report(id, url, Downloads.Impl.STATUS_PAUSED_BY_APP, current, total);
				}
			} else {
				report(id, url, Downloads.Impl.STATUS_PAUSED_BY_APP, current, total);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Stops the downloads of the url and deletes them with their files.
	 */
	public void remove(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		delete(Downloads.Impl.COLUMN_URI + "=?", new String[] { url });
	}

	public void removeAll() {
		delete(null, null);
	}

	/**
	 * The file of the finished download of the url, or null when there is none.
	 */
	public Uri getInstallFileUri(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Cursor c = mDatabase.getReadableDatabase().query(DownloadDatabase.TABLE,
				new String[] { Downloads.Impl.COLUMN_LOCAL_FILENAME },
				Downloads.Impl.COLUMN_URI + "=? AND " + Downloads.Impl.COLUMN_STATUS + "=?",
				new String[] { url, String.valueOf(Downloads.Impl.STATUS_SUCCESS) },
				null, null, null);
		try {
			if (c.moveToFirst()) {
				File file = new File(c.getString(0));
				if (file.exists()) {
					return Uri.fromFile(file);
				}
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * All downloads, latest first, for the downloads screen; the cursor is told of every change.
	 */
	public Cursor query() {
		Cursor c = mDatabase.getReadableDatabase().query(DownloadDatabase.TABLE, null, null, null,
				null, null, Downloads.Impl.COLUMN_LAST_MODIFICATION + " DESC");
		c.setNotificationUri(mResolver, mContentUri);
		return c;
	}

	// columns: _id, local filename, headers, total bytes
	private Cursor queryUnfinished(String url) {
		return mDatabase.getReadableDatabase().query(DownloadDatabase.TABLE,
				new String[] { Downloads.Impl._ID, Downloads.Impl.COLUMN_LOCAL_FILENAME,
						Downloads.Impl.COLUMN_HEADERS, Downloads.Impl.COLUMN_TOTAL_BYTES },
				Downloads.Impl.COLUMN_URI + "=? AND " + Downloads.Impl.COLUMN_STATUS + "<>?",
				new String[] { String.valueOf(url), String.valueOf(Downloads.Impl.STATUS_SUCCESS) },
				null, null, Downloads.Impl._ID + " DESC");
	}

	private void delete(String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		Cursor c = db.query(DownloadDatabase.TABLE,
				new String[] { Downloads.Impl._ID, Downloads.Impl.COLUMN_LOCAL_FILENAME },
				selection, selectionArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				DownloadTask task;
				synchronized (mTasks) {
					task = mTasks.get(c.getLong(0));
				}
				if (task != null) {
					synchronized (task) {
						task.mStopped = true;
					}
				}
				new File(c.getString(1)).delete();
			}
		} finally {
			c.close();
		}
		db.delete(DownloadDatabase.TABLE, selection, selectionArgs);
		mResolver.notifyChange(mContentUri, null);
	}

	private void start(long id, String url, String fileName, String headers, long total) {
		DownloadTask task;
		synchronized (mTasks) {
			if (mTasks.containsKey(id)) {
				return;
			}
			task = new DownloadTask(id, url, new File(fileName), headers, total);
			mTasks.put(id, task);
		}
		// The caller hands its progress info to the AppInfo right after this returns: the task
		// starts once it has (after the caller's thread, or after the UI thread's current work).
		final Thread caller = Thread.currentThread();
		if (Looper.myLooper() == Looper.getMainLooper()) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					new Thread(task, "AppStore Download").start();
				}
			});
		} else {
			new Thread("AppStore Download") {
				@Override
				public void run() {
					try {
						caller.join(2000);
					} catch (InterruptedException e) {
					}
					task.run();
				}
			}.start();
		}
	}

	/**
	 * Stores the state of a download and hands it to the AppInfo and the CustomInfo of its url,
	 * then tells the current UIController.
	 */
	private void report(long id, String url, int status, long current, long total) {
		ContentValues values = new ContentValues();
		values.put(Downloads.Impl.COLUMN_STATUS, status);
		values.put(Downloads.Impl.COLUMN_CURRENT_BYTES, current);
		values.put(Downloads.Impl.COLUMN_TOTAL_BYTES, total);
		values.put(Downloads.Impl.COLUMN_LAST_MODIFICATION, System.currentTimeMillis());
		mDatabase.getWritableDatabase().update(DownloadDatabase.TABLE, values,
				Downloads.Impl._ID + "=?", new String[] { String.valueOf(id) });
		mResolver.notifyChange(mContentUri, null);

		AppStoreManager manager = AppStoreManager.getInstance();
		AppInfo app = null;
		try {
			manager.lock();
			for (int i = 0; i < manager.getCount(); i++) {
				if (url.equals(manager.get(i).getAPKUrl())) {
					app = manager.get(i);
					break;
				}
			}
		} finally {
			manager.unlock();
		}
		if (app != null) {
			AppInfo.DownloadProgressInfo info = app.getDownloadInfo();
			if (info == null || info.getDownloadID() != id) {
				info = new AppInfo.DownloadProgressInfo(id, app.getFileSize());
				fill(info, status, current, total);
				app.setDownloadInfo(info);
			} else {
				fill(info, status, current, total);
				app.refreshInstallState();
			}
		}

		AppStoreManager.CustomInfo custom = manager.getCustomInfo();
		if (custom != null && url.equals(custom.getAPKUrl())) {
			AppInfo.DownloadProgressInfo info = custom.getDownloadInfo();
			if (info == null || info.getDownloadID() != id) {
				info = new AppInfo.DownloadProgressInfo(id, 1L);
				fill(info, status, current, total);
				custom.setDownloadInfo(info);
			} else {
				fill(info, status, current, total);
			}
		}

		final AppStoreManager.UIController controller = mUIController;
		if (controller != null) {
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					controller.updateDownloadProgress();
				}
			});
		}
	}

	private static void fill(AppInfo.DownloadProgressInfo info, int status, long current, long total) {
		if (total > 0) {
			info.setFileSize(total);
		}
		info.setCurrentBytes(current);
		info.setStatus(status);
	}

	private class DownloadTask implements Runnable {
		private final long mId;
		private final String mUrl;
		private final File mFile;
		private final String mHeaders;
		// size known from an earlier run, or -1
		private final long mTotal;
		// set under the task's lock by pause and remove; no state is reported after it
		private boolean mStopped = false;

		DownloadTask(long id, String url, File file, String headers, long total) {
			mId = id;
			mUrl = url;
			mFile = file;
			mHeaders = headers;
			mTotal = total;
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream in = null;
			OutputStream out = null;
			// a partial file from before is continued
			long current = mFile.length();
			long total = mTotal;
			int status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
			try {
				if (!update(Downloads.Impl.STATUS_RUNNING, current, total)) {
					return;
				}
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(CONN_TIMEOUT);
				conn.setReadTimeout(READ_TIMEOUT);
				if (mHeaders != null) {
					for (String line : mHeaders.split("\n")) {
						int idx = line.indexOf(':');
						if (idx > 0) {
							conn.setRequestProperty(line.substring(0, idx), line.substring(idx + 1).trim());
						}
					}
				}
				// byte counts must be those of the file itself
				conn.setRequestProperty("Accept-Encoding", "identity");
				if (current > 0) {
					conn.setRequestProperty("Range", "bytes=" + current + "-");
				}

				int code = conn.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					// the whole file comes again
					current = 0;
				} else if (code != HttpURLConnection.HTTP_PARTIAL || current == 0) {
					status = Downloads.Impl.isStatusError(code) ? code : Downloads.Impl.STATUS_UNHANDLED_HTTP_CODE;
					Log.w(Tag, "download of " + mUrl + " answered " + code);
					return;
				}
				int length = conn.getContentLength();
				if (length >= 0) {
					total = current + length;
				}

				in = conn.getInputStream();
				synchronized (this) {
					if (mStopped) {
						return;
					}
					out = new FileOutputStream(mFile, current > 0);
				}
				long step = (total > 0) ? Math.max(total / 100, 8192) : PROGRESS_STEP;
				long lastReport = current;
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					synchronized (this) {
						if (mStopped) {
							return;
						}
						out.write(buffer, 0, n);
					}
					current += n;
					if (current - lastReport >= step) {
						lastReport = current;
						if (!update(Downloads.Impl.STATUS_RUNNING, current, total)) {
							return;
						}
					}
				}
				out.close();
				out = null;
				if (current < total) {
					// cut off before the announced length: the partial file waits for a Range request
					return;
				}
				total = current;
				status = Downloads.Impl.STATUS_SUCCESS;
			} catch (IOException e) {
				Log.w(Tag, "download of " + mUrl + " failed", e);
			} finally {
				IOUtils.closeIO(out);
				IOUtils.closeIO(in);
				if (conn != null) {
					conn.disconnect();
				}
				update(status, current, total);
				synchronized (mTasks) {
					if (mTasks.get(mId) == this) {
						mTasks.remove(mId);
					}
				}
			}
		}

		private synchronized boolean update(int status, long current, long total) {
			if (mStopped) {
				return false;
			}
			report(mId, mUrl, status, current, total);
			return true;
		}
	}
}
