/*
 * Keeps the store's local SQLite database as a single shared instance. onCreate builds three
 * tables and seeds the custom-info table with one placeholder row; the custom-info methods then
 * read, overwrite and reset that row. Each public method locks on the instance, opens the database
 * through the helper, and logs any exception instead of throwing it. initialize must run before
 * getInstance returns anything but null. The custom-info updates have no WHERE clause, so they
 * touch every row, while reads use only the first row.
 */
package com.zenlevik.appstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class DatabaseManager extends SQLiteOpenHelper {
	private static final String Tag = "DatabaseManager";
	private static DatabaseManager gInstance = null;
	
	/**
	 * Schema version handed to SQLiteOpenHelper, which compares it with the version stored in an
	 * existing database file when the file is opened.
	 */
	private static final int DB_VER = 1;
	private static final String DB_NAME = "appstore.db";
	private static final String TB_APPSTORE_ITEMS = "tb_appstore_items";
	private static final String TB_APPSTORE_ICONS = "tb_appstore_icons";
	private static final String TB_CUSTOM_INFO = "tb_custom_info";
	
	// fields of appstore items
	private static final String FL_ID = "id";
	private static final String FL_APP_ID = "appid";
	private static final String FL_NAME = "name";
	private static final String FL_PKGID = "pkgid";
	private static final String FL_VERSIONNAME = "versionname";
	private static final String FL_VERSIONCODE = "versioncode";
	private static final String FL_FILESIZE = "filesize";
	private static final String FL_PLATFORM = "platform";
	private static final String FL_APPTYPE = "apptype";
	private static final String FL_ICON_URL = "icon_url";
	private static final String FL_APK_URL = "apk_url";
	private static final String FL_OSMIN = "osmin";
	private static final String FL_PRIORITY = "priority";
	private static final String FL_FLAG = "flag";
	private static final String FL_CLASS = "class";
	
	private static final String FL_INSTALLED = "installed";
	private static final String FL_INSTALLEDSHOW = "installedshow";
	private static final String FL_ACTIVITY = "activity";
	private static final String FL_UPDATE_TIME = "update_time";

	// fields of appstore icons
	private static final String FL_URL = "url";
	private static final String FL_ICON = "icon";
	
	// fields of custom info
	private static final String FL_APP_TITLE = "app_title";
	private static final String FL_COPY_RIGHT = "copy_right";
	private static final String FL_EXTERNAL_URL = "external_url";
	private static final String FL_VERSION = "version";
	private static final String FL_VERSION_NAME = "version_name";
	private static final String FL_UPDATE_INFO = "update_info";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// update_time defaults to the local time at insert, so inserts need not supply it.
		db.execSQL("CREATE TABLE "+TB_APPSTORE_ITEMS+" ("
				+FL_ID+" INTEGER PRIMARY KEY,"
				+FL_APP_ID+" INTEGER NOT NULL default 0,"
				+FL_NAME+" TEXT NOT NULL,"
				+FL_PKGID+" TEXT NOT NULL,"
				+FL_VERSIONNAME+" TEXT NOT NULL,"
				+FL_VERSIONCODE+" INTEGER NOT NULL default 0,"
				+FL_FILESIZE+" INTEGER NOT NULL default 0,"
				+FL_PLATFORM+" INTEGER NOT NULL default 1,"
				+FL_APPTYPE+" INTEGER NOT NULL default 0,"
				+FL_ICON_URL+" TEXT,"
				+FL_APK_URL+" TEXT,"
				+FL_OSMIN+" TEXT NOT NULL default '1',"
				+FL_ACTIVITY+" TEXT,"
				+FL_PRIORITY+" INTEGER NOT NULL default 0,"
				+FL_FLAG+" INTEGER NOT NULL default 0,"
				+FL_CLASS+" TEXT,"
				+FL_INSTALLED+" INTEGER NOT NULL default 0,"
				+FL_INSTALLEDSHOW+" INTEGER NOT NULL default 0,"
				+FL_UPDATE_TIME+" datetime NOT NULL default (datetime('now','localtime'))"
				+");");
		db.execSQL("CREATE TABLE "+TB_APPSTORE_ICONS+" ("
				+FL_ID+" INTEGER PRIMARY KEY,"
				+FL_PKGID+" TEXT NOT NULL,"
				+FL_URL+" TEXT NOT NULL,"
				+FL_ICON+" blob,"
				+FL_UPDATE_TIME+" datetime NOT NULL default (datetime('now','localtime'))"
				+");");
		
		// Table the rest of the class works on. Its update_time default is a fixed date, so the
		// seeded row keeps that value until updateCustomInfo writes one.
		db.execSQL("CREATE TABLE "+TB_CUSTOM_INFO+" ("
				+FL_ID+" INTEGER PRIMARY KEY,"
				+FL_APP_TITLE+" TEXT NOT NULL,"
				+FL_COPY_RIGHT+" TEXT NOT NULL,"
				+FL_VERSION+" INTEGER NOT NULL default 0,"
				+FL_VERSION_NAME+" TEXT,"
				+FL_EXTERNAL_URL+" TEXT NOT NULL,"
				+FL_ICON_URL+" TEXT NOT NULL,"
				+FL_APK_URL+" TEXT NOT NULL,"
				+FL_ICON+" blob,"
				+FL_UPDATE_INFO+" TEXT,"
				+FL_FLAG+" INTEGER default 0,"
				+FL_UPDATE_TIME+" datetime NOT NULL default (datetime('1970-12-12 00:00:00','localtime'))"
				+");");
		
		// Seeding uses the db passed in, because calling getWritableDatabase from inside onCreate
		// would re-enter the helper while it is still opening.
		insertDefCustomInfo(db);
	}
	
	/**
	 * Inserts the placeholder row only when the table is empty, so calling it again after a clear
	 * leaves exactly one row. Its strings are empty, version and flag are zero, icon stays null
	 * and update_time takes its column default.
	 */
	private void insertDefCustomInfo(SQLiteDatabase db) {
		synchronized (this) {
			Cursor c = null;
			try {
				String sql = "SELECT * FROM "+TB_CUSTOM_INFO;
				c = db.rawQuery(sql, null);
				
				if( c==null || c.getCount()<=0 ) {
					sql = "insert into %s (%s, %s, %s, %s, %s, %s, %s, %s, %s)" +
							" values (" +
							"'%s', '%s', %d, '%s', '%s', '%s', '%s', '%s', %d)";
					sql = String.format(sql, TB_CUSTOM_INFO, 
							FL_APP_TITLE, FL_COPY_RIGHT, FL_VERSION, FL_VERSION_NAME, 
							FL_EXTERNAL_URL,
							FL_ICON_URL, FL_APK_URL, FL_UPDATE_INFO,
							FL_FLAG,
							"", "", 0, "", "", "", "","", 0);
					db.execSQL(sql);
				}
			} catch(Exception e) {
				Log.e(Tag, "insertDefCustomInfo "+e.getMessage());
			}finally {
				if(c!=null) {
					c.close();
				}
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns null until initialize has been called.
	 */
	public static DatabaseManager getInstance() {
		return gInstance;
	}
	
	/**
	 * Creates the instance only once, and later calls keep the first context. The database file is
	 * opened lazily, on the first getReadableDatabase or getWritableDatabase call.
	 */
	public static void initialize(Context context) {
		if(gInstance==null) {
			gInstance = new DatabaseManager(context);
		}
	}
	
	private DatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	/**
	 * Overwrites every custom-info column except the icon, in all rows. version and flag are bound
	 * as numbers and the rest as text.
	 */
	public void updateCustomInfo(String title, String copyRight, int version,
			String versionName, String externalURL, String iconUrl,
			String apkUrl, String updateTime,String info, int flag) {
		synchronized (this) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				
				// values are bound as arguments; null strings are stored as "null" text
				String sql = "UPDATE %s SET %s=?, %s=?, %s=?, %s=?,"+
						" %s=?, %s=?, %s=?, %s=?, %s=?, %s=?";
				sql = String.format(sql, TB_CUSTOM_INFO,
						FL_APP_TITLE, FL_COPY_RIGHT, 
						FL_VERSION, FL_VERSION_NAME,
						FL_EXTERNAL_URL, FL_ICON_URL,
						FL_APK_URL, FL_UPDATE_TIME, FL_UPDATE_INFO, FL_FLAG);
				db.execSQL(sql, new Object[] {
						String.valueOf(title), String.valueOf(copyRight),
						version, String.valueOf(versionName),
						String.valueOf(externalURL), String.valueOf(iconUrl),
						String.valueOf(apkUrl), String.valueOf(updateTime), String.valueOf(info), flag});
			}catch( Exception e) {
				Log.e(Tag, "updateDevCustomInfo "+e.getMessage());
			}
		}
	}

	/**
	 * Stores the raw image bytes in the icon column of every custom-info row; getCustomInfo
	 * decodes them back into a Bitmap.
	 */
	public void updateCustomIcon(byte[] buf) {
		synchronized (this) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				

				String sql = "UPDATE %s SET %s=?";
				sql = String.format(sql, TB_CUSTOM_INFO,
						FL_ICON);
				SQLiteStatement insertStmt = db.compileStatement(sql);
				
				insertStmt.clearBindings();
				insertStmt.bindBlob(1, buf);
				insertStmt.executeInsert();
				insertStmt.close();
			}catch( Exception e) {
				Log.e(Tag, "updateDevCustomIcon "+e.getMessage());
			}
		}
	}

	/**
	 * Builds a CustomInfo from the first row, or returns null when the table is empty or the read
	 * throws. flag becomes a boolean by comparing it with 1, so 1 gives true and 0 or any other
	 * value gives false.
	 */
	public AppStoreManager.CustomInfo getCustomInfo() {
		synchronized (this) {
			Cursor c = null;
			try {
				SQLiteDatabase db = getReadableDatabase();
				
				String sql = "SELECT * FROM "+TB_CUSTOM_INFO;
				c = db.rawQuery(sql, null);
				if(c!=null && c.getCount() >0) {
					if(c.moveToNext()) {
						String title = c.getString(c.getColumnIndex(FL_APP_TITLE));
						String copyright = c.getString(c.getColumnIndex(FL_COPY_RIGHT));
						String updateTime = c.getString(c.getColumnIndex(FL_UPDATE_TIME));
						int versionCode = c.getInt(c.getColumnIndex(FL_VERSION));
						String versionName = c.getString(c.getColumnIndex(FL_VERSION_NAME));
						String logoUrl = c.getString(c.getColumnIndex(FL_ICON_URL));
						String appUrl = c.getString(c.getColumnIndex(FL_APK_URL));
						String updateInfo = c.getString(c.getColumnIndex(FL_UPDATE_INFO));
						int flag = c.getInt(c.getColumnIndex(FL_FLAG));
						
						AppStoreManager.CustomInfo info = new AppStoreManager.CustomInfo(logoUrl, title, copyright, updateTime, 
								versionCode, versionName, appUrl, updateInfo,flag==1);
						
						// A null blob leaves the custom icon unset. BitmapFactory returns null for
						// bytes it cannot decode, and that null is passed to setCustomIcon.
						byte[] buf = c.getBlob(c.getColumnIndex(FL_ICON));
						if(buf!=null) {
							Bitmap bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
							info.setCustomIcon(bmp);
						}
						return info;
					}
					
				}
			}catch(Exception e) {
				Log.e(Tag, "getCustomInfo "+e.getMessage());
			}finally {
				// Runs on every path, including the early return of info, so the cursor is always
				// closed.
				if(c!=null) {
					c.close();
				}
			}
		}
		return null;
	}

	/**
	 * Deletes every row, then seeds the placeholder again, so getCustomInfo sees empty defaults
	 * rather than null.
	 */
	public void clearCustomInfo() {
		synchronized (this) {
			try {
				SQLiteDatabase db = getWritableDatabase();
				String sql = "delete from %s";
				sql = String.format(sql, TB_CUSTOM_INFO);
				db.execSQL(sql);
				
			}catch(Exception e) {
				Log.e(Tag, "clearCustomInfo "+e.getMessage());
			}
		}
		
		// Runs after the locked delete; insertDefCustomInfo takes the same lock itself.
		SQLiteDatabase db = getWritableDatabase();
		insertDefCustomInfo(db);
	}

	/**
	 * Resets only the custom-info table; the item and icon tables are left as they are.
	 */
	public void clearAllData() {
		clearCustomInfo();
	}

}
