/*
 * Creates the one table of downloads.db that DownloadManager reads and writes, one row per
 * download with its url, file path, headers, status and byte counts.
 */
package com.zenlevik.appstore.downloader.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper of downloads.db: one row per download, columns named in Downloads.Impl.
 */
class DownloadDatabase extends SQLiteOpenHelper {
	static final String TABLE = "downloads";

	private static final int DB_VER = 1;
	private static final String DB_NAME = "downloads.db";

	DownloadDatabase(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new row starts as STATUS_PENDING, with total -1 for an unknown size and 0 bytes done;
		// DownloadTask keeps -1 until a response gives a content length. Url and local filename
		// are NOT NULL, so an insert without them fails, insert returns -1 and enqueue then starts
		// nothing.
		db.execSQL("CREATE TABLE " + TABLE + " ("
				+ Downloads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Downloads.Impl.COLUMN_URI + " TEXT NOT NULL,"
				+ Downloads.Impl.COLUMN_TITLE + " TEXT,"
				+ Downloads.Impl.COLUMN_MIME_TYPE + " TEXT,"
				+ Downloads.Impl.COLUMN_HEADERS + " TEXT,"
				+ Downloads.Impl.COLUMN_LOCAL_FILENAME + " TEXT NOT NULL,"
				+ Downloads.Impl.COLUMN_STATUS + " INTEGER NOT NULL default " + Downloads.Impl.STATUS_PENDING + ","
				+ Downloads.Impl.COLUMN_TOTAL_BYTES + " INTEGER NOT NULL default -1,"
				+ Downloads.Impl.COLUMN_CURRENT_BYTES + " INTEGER NOT NULL default 0,"
				+ Downloads.Impl.COLUMN_LAST_MODIFICATION + " INTEGER NOT NULL default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
