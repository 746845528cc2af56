/*
 * Keeps a process-wide catalogue of store apps that it downloads from the server, caches as raw
 * JSON in the file at mPath, and parses into an ordered list, a package-name map and a per-class
 * category map. initialize must run before getInstance returns non-null, and initData then loads
 * defaults and replays the cached JSON; downloadAllAppInfo later replaces the catalogue with a
 * fresh server response through the same parser. Background threads also fetch the custom branding
 * and self-update descriptor, VPN settings and a push message, and report back by sending messages
 * to Handlers. The built-in settings entry's message count carries bit flags for a pending
 * self-update and an unread message. The app list and the category map are guarded by two separate
 * locks, which callers also take through lock()/unlock() and lockCategory()/unlockCategory().
 */
package com.zenlevik.appstore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.downloader.provider.DownloadService;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.AppStoreApplication;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.utils.FileUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStoreManager implements AppList {
	private static final String Tag = "AppStoreManager";

	/**
	 * The %d is filled by downloadAllAppInfo with the platform code chosen from the screen size, 5
	 * or 3.
	 */
	private static final String URL_GET_ALL_APPINFO = "/api/v1/appstore/?platform=%d";

	private static final String URL_GET_VPN_INFO 	= "/api/v1/setting/vpn?all=1";

	private static final String URL_UPLOAD_DEVINFO	= "/api/v1/appstore/statistic";

	private static final String URL_GET_CUSTOM_INFO = "/api/v1/appstore/custom/android";

	private static final String URL_GET_MESSAGES = "/api/v1/news/";

	public static final String HTTP_CONTENT_JSON = "application/json";

	/**
	 * Set once by initialize; getInstance returns null until then.
	 */
	private static AppStoreManager gInstance;

	/**
	 * Ordered catalogue rebuilt by analyzeAppInfoResult and reordered by copyToFirst/resetFirst;
	 * the index accessors read it without locking, so callers bracket them with lock()/unlock().
	 */
	private ArrayList<AppInfo> mAppList = new ArrayList<AppInfo>();
	private Lock mAppListLock = new ReentrantLock();
	/**
	 * Guards only the rebuild in categorize; getCategory and getCategories read mCategoryList
	 * without it, so readers take lockCategory()/unlockCategory() themselves.
	 */
	private Lock mCategoryListLock = new ReentrantLock();

	/**
	 * Holds the three built-in entries created in the constructor, in the order launcher, all
	 * apps, settings.
	 */
	private ArrayList<AppInfo> mHotSeatAppList = new ArrayList<AppInfo>();
	/**
	 * Rebuilt together with mAppList; if two apps share a package name, both stay in the list but
	 * the map keeps the later one.
	 */
	private HashMap<String, AppInfo> mAppPackageHash = new HashMap<String, AppInfo>();
	
	/**
	 * Busy flags for the download operations: each is set in a synchronized block before the work
	 * starts and reset in a finally block.
	 */
	private Boolean mIsDownloading = false;
	private Boolean mIsDownloadingCustomIcon = false;

	private Boolean mIsDownloadingCustomInfo = false;
	private Boolean mIsDownloadingMessage = false;

	private VPNInfo mVPNInfo;
	private CustomInfo mCustomInfo;
	private PushMessage mPushMessage;

	private Context mContext;

	private Handler mDownloadCustomIconHandler;

	/**
	 * The settings entry's message count is used as a bit set (update flag, message flag) by
	 * analyzeCustomInfo, parseMessages and removeMsg.
	 */
	private AppInfo mAppLauncher;
	private AppInfo mAppAllApps;
	private AppInfo mAppSettings;

	public static final String LAUNCHER_ID = "com.zenlevik.appstore.launcher";
	public static final String ALLAPPS_ID = "com.zenlevik.appstore.allapps";
	public static final String SETTINGS_ID = "com.zenlevik.appstore.settings";

	public static final String AGENT_ARRAY 		= "Array/Android";

	public static final String APP_MIMETYPE 		= "application/octet-stream";

	public static final String POSTFIX_APK 			= ".apk";

	public static final String INSTALL_TYPE 		= "application/vnd.android.package-archive";

	public static final String UNINSTALL_PREFIX 	= "package:";

	private static final String json_error = "error";
	private static final String json_detail = "detail";
	private static final String json_data = "data";
	private static final String json_copyright = "copyright";
	private static final String json_logo = "logo";
	private static final String json_text = "text";
	private static final String json_uri = "uri";

	private static final String json_host = "host";
	private static final String json_port = "port";
	private static final String json_methodname = "methodname";
	private static final String json_methodtype = "methodtype";

	private static final String json_title = "title";
	private static final String json_time = "time";
	private static final String json_versioncode = "versioncode";
	private static final String json_customdetails = "info";
	private static final String json_customflag = "flag";
	private static final String json_version = "version";

	private static final String json_name = "name";
	private static final String json_updatetime = "updatetime";
	private static final String json_id = "id";
	private static final String json_packageid = "packageid";
	private static final String json_file = "file";
	private static final String json_icon = "icon";
	private static final String json_description = "description";
	private static final String json_filesize = "filesize";
	private static final String json_platform = "platform";

	private static final String json_versionname = "versionname";
	private static final String json_appid = "appid";
	private static final String json_os = "os";
	private static final String json_osmin = "osmin";
	private static final String json_device = "device";
	private static final String json_priority = "priority";
	private static final String json_apptype = "apptype";
	private static final String json_activity = "activity";
	private static final String json_externaluri = "externaluri";
	private static final String json_installed = "installed";
	private static final String json_installedshow = "installedshow";
	private static final String json_flag = "flag";
	private static final String json_class = "class";
	private static final String json_parameter = "parameter";

	private Thread mThread;
	private Drawable mDefDrawable;

	private String mCurCategory;
	/**
	 * Maps an app class name to the apps of that class; rebuilt from mAppList by categorize.
	 */
	private HashMap<String, AppListImpl> mCategoryList = new HashMap<String, AppListImpl>();

	/**
	 * Set to true at the start of every parse and never reset in this class; notifyHandler only
	 * sends messages once it is true.
	 */
	private boolean mNeedUpdate = false;
	/**
	 * File holding the last catalogue JSON written by analyzeAppInfoResult and read back by
	 * loadFromDB.
	 */
	private String mPath;
	private int mVpnStatus;

	/**
	 * Used only by uploadDeviceInfo.
	 */
	private ExecutorService mPool = Executors.newCachedThreadPool();

	/**
	 * VPN settings built by analyzeVPNInfo from the first element of the server's data array; the
	 * fields never change after construction.
	 */
	public static class VPNInfo {
		private String mHost;
		private int mPort;
		private String mMethodName;
		private int mMethodType;
		
		public static final String MPLOGIN = "motionpro://%s:%d/login?method=%s&username=%s&password=%s";
		public static final String MPLOGOUT = "motionpro://%s:%d/logout";

		public VPNInfo(String host, int port, String methodName, int methodType) {
			mHost = host;
			mPort = port;
			mMethodName = methodName;
			mMethodType = methodType;
		}
		
		public String getHost() {
			return mHost;
		}

		public int getPort() {
			return mPort;
		}

		public String getMethodName() {
			return mMethodName;
		}

		public int getMethodType() {
			return mMethodType;
		}
		
		/**
		 * The method name, username and password are URI-encoded so characters such as '&' or
		 * spaces cannot break the query string, while host and port are inserted as they are; e.g.
		 * host "h" and port 443 give a URI beginning "...://h:443/login?method=".
		 */
		public String getLoginString() {
			String username = GlobalSettings.getInstance().getUsername();
			String password = GlobalSettings.getInstance().getPassword();
			return String.format(MPLOGIN, mHost, mPort, Uri.encode(mMethodName), Uri.encode(username), Uri.encode(password));
		}
		
		public String getLogoutString() {
			return String.format(MPLOGOUT, mHost, mPort);
		}
	}

	/**
	 * The time value also serves as the message's identity: parseMessages compares it with the id
	 * the user last checked.
	 */
	public static class PushMessage {
		private String mMessage;
		private int mTime;

		public PushMessage(String message, int time) {
			mMessage = message;
			mTime = time;
		}

		public int getTime() {
			return mTime;
		}

		public String getMessage() {
			return mMessage;
		}
	}

	/**
	 * Branding and self-update descriptor; it is loaded from DatabaseManager and replaced by
	 * analyzeCustomInfo when the server's updatetime is newer.
	 */
	public static class CustomInfo {
		private String mLogoUrl;
		private String mTitle;
		private String mCopyRight;
		private String mUpdateTime;

		private int mVersionCode;
		private String mVersionName;
		private String mAPKUrl;
		private String mDetails;

		private Bitmap mCustomIcon;
		private AppInfo.DownloadProgressInfo mDownloadInfo;
		private boolean mCheckedForDownloading = false;
		
		private boolean mForceUpdate = false;
		
		public CustomInfo(String logo, String title, String copyRight, String updateTime, int version, String versionName, String apkUrl, String details, boolean forceUpdate) {
			mLogoUrl = logo;
			mTitle = title;
			mCopyRight = copyRight;
			mUpdateTime = updateTime;
			mVersionCode = version;
			mVersionName = versionName;
			mAPKUrl = apkUrl;
			mDetails = details;
			mForceUpdate = forceUpdate;
		}
		
		public String getLogoUrl() {
			return mLogoUrl;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getCopyRight() {
			return mCopyRight;
		}

		public String getUpdateTime() {
			return mUpdateTime;
		}

		public int getVersion() {
			return mVersionCode;
		}

		public String getVersionName() {
			return mVersionName;
		}

		public String getAPKUrl() {
			return mAPKUrl;
		}

		public String getDetails() {
			return mDetails;
		}
		
		public boolean isForceUpdate() {
			return mForceUpdate;
		}
		
		public Bitmap getCustomIcon() {
			return mCustomIcon;
		}

		public void setCustomIcon(Bitmap icon) {
			mCustomIcon = icon;
		}

		/**
		 * Synchronized because download threads write this while the UI reads it.
		 */
		public synchronized void setDownloadInfo(AppInfo.DownloadProgressInfo info) {
			mDownloadInfo = info;
		}

		public synchronized AppInfo.DownloadProgressInfo getDownloadInfo() {
			return mDownloadInfo;
		}

		public boolean isCheckedForDownloading() {
			return mCheckedForDownloading;
		}

		public void setCheckedForDownloading(boolean checked) {
			mCheckedForDownloading = checked;
		}

		/**
		 * False when no download has been started for the update APK.
		 */
		public boolean isDownloading() {
			return (mDownloadInfo == null) ? false : DownloadService.isRunning(mDownloadInfo.getStatus());
		}
		
		public static final int NEED_CHECK = 1;
		public static final int NEED_DOWNLOAD = 2;
		public static final int NEED_INSTALL = 3;
		
		/**
		 * The downloaded file is looked up only when the server version is newer than the
		 * installed one. For example, server 12 against local 10 gives NEED_INSTALL if
		 * DownloadManager has a file for the APK URL and NEED_DOWNLOAD otherwise, while server 10
		 * gives NEED_CHECK. Because getLocalVersion returns Integer.MAX_VALUE when the lookup
		 * fails, the result is then NEED_CHECK.
		 */
		public int getUpdateStatus() {
			int ret = NEED_CHECK;
			if (getVersion() > AppStoreManager.getInstance().getLocalVersion()) {
				Uri uri = DownloadManager.getInstance().getInstallFileUri(getAPKUrl());
				if (uri != null) {
					ret = NEED_INSTALL;
				}
				else {
					ret = NEED_DOWNLOAD;
				}
			}
			
			return ret;
		}
		
		public Uri getInstallUri() {
			return DownloadManager.getInstance().getInstallFileUri(getAPKUrl());
		}
	}
	
	/**
	 * Unsynchronized list for one category; its own lock is independent of both of the manager's
	 * locks.
	 */
	public static class AppListImpl implements AppList {
		private ArrayList<AppInfo> mAppList = new ArrayList<AppInfo>();
		private Lock mAppListLock = new ReentrantLock();
		@Override
		public int getCount() {
			return mAppList.size();
		}

		@Override
		public AppInfo get(int index) {
			return mAppList.get(index);
		}

		@Override
		public void lock() {
			mAppListLock.lock();
		}

		@Override
		public void unlock() {
			mAppListLock.unlock();
		}

		@Override
		public void add(AppInfo app) {
			mAppList.add(app);
		}

		@Override
		public void clear() {
			mAppList.clear();
		}
	}

	public interface UIController {
		void updateDownloadProgress();
	}
	
	/**
	 * Each built-in entry uses its ID constant as both ID and package name. mPath uses the result
	 * of getExternalCacheDir directly, so construction needs external cache storage to be
	 * available.
	 */
	private AppStoreManager(Context context) {
		mContext = context;
		mAppLauncher = new AppInfo(LAUNCHER_ID, mContext.getString(R.string.my_apps), LAUNCHER_ID, "", 0, true);
		mHotSeatAppList.add(mAppLauncher);

		mAppAllApps = new AppInfo(ALLAPPS_ID, mContext.getString(R.string.app_store), ALLAPPS_ID, "", 0, true);
		mHotSeatAppList.add(mAppAllApps);

		mAppSettings = new AppInfo(SETTINGS_ID, mContext.getString(R.string.notice), SETTINGS_ID, "", 0, true);
		mHotSeatAppList.add(mAppSettings);

		mPath = mContext.getExternalCacheDir().getAbsolutePath() + "/g7eSD";
	}

	/**
	 * Only the first call creates the instance; the context passed to later calls is ignored.
	 */
	public static void initialize(Context context) {
		if (gInstance == null) {
			gInstance = new AppStoreManager(context);
		}
	}

	public static AppStoreManager getInstance() {
		return gInstance;
	}

	/**
	 * Must run before getCustomInfoFromServer, because analyzeCustomInfo reads mCustomInfo's
	 * update time. Setting the category to "all" makes getCurCategory return the manager itself,
	 * and the default drawable gets bounds at its minimum size so it can be drawn without further
	 * setup.
	 */
	public void initData() {
		Log.i("HztLog","initData begin " + System.currentTimeMillis());
		mCurCategory = "all";
		mCustomInfo = DatabaseManager.getInstance().getCustomInfo();
		mDefDrawable = mContext.getResources().getDrawable(R.drawable.ic_launcher);
		mDefDrawable.setBounds(0, 0, mDefDrawable.getMinimumWidth(), mDefDrawable.getMinimumHeight());
		loadFromDB();
	}
	
	/**
	 * Reads the catalogue JSON cached in the file at mPath rather than a database;
	 * analyzeAppInfoResult takes the same reentrant lock again inside.
	 */
	public void loadFromDB() {
		try {
			lock();
			String data = FileUtils.readStringFromFile(mPath);
			analyzeAppInfoResult(data);
		} finally {
			unlock();
		}
	}
	
	/**
	 * Removes only the cached file; the in-memory catalogue stays as it is until the next parse.
	 */
	public void clearCache() {
		File data = new File(mPath);
		if (data.exists()) {
			data.delete();
		}
	}

	/**
	 * Not locked; callers hold lock() while iterating with getCount/get.
	 */
	@Override
	public int getCount() {
		return mAppList.size();
	}

	@Override
	public AppInfo get(int index) {
		return mAppList.get(index);
	}

	@Override
	public void add(AppInfo app) {
		mAppList.add(app);
	}

	@Override
	public void clear() {
		mAppList.clear();
	}

	/**
	 * Exact, case-sensitive lookup, unlike the case-insensitive matching in
	 * getDownloadUrlByPackage and copyToFirst(String).
	 */
	public AppInfo get(String packageName) {
		return mAppPackageHash.get(packageName);
	}
	
	public int getHotSeatAppsCount() {
		return mHotSeatAppList.size();
	}
	
	public AppInfo getHotSeatApp(int index) {
		return mHotSeatAppList.get(index);
	}
	
	/**
	 * Counts as downloaded only when the APK exists in the app's external Download directory and
	 * its length equals the size reported by the server; for example, a 1000000-byte file against
	 * a reported 1048576 returns false.
	 */
	public boolean isFileDownloaded(AppInfo app) {
		boolean ret = false;
		File file = mContext.getExternalFilesDir("/Download/");
		if (file.exists() && file.isDirectory()) { 
			String path = file.getAbsolutePath() + "/" + app.getAPKFileName();
			File apk = new File(path);
			if (apk.exists() && app.getFileSize() == apk.length()) {
				ret = true;
			}
		}
		
		return ret;
	}

	/**
	 * Does nothing without an APK URL. continuingDownload gives the id of an existing download for
	 * the URL, or -1; an existing download is restarted and tracked, otherwise a new request is
	 * built.
	 */
	private void innerDownloadApp(final AppInfo app) {
		if (app.getAPKUrl() == null || app.getAPKUrl().length() == 0) {
			return;
		}
		String fileUri = app.getAPKUrl();
	    int downloadId = DownloadManager.getInstance().continuingDownload(fileUri);
		if (downloadId != -1) {  
			DownloadManager.getInstance().restart(fileUri);
			app.setDownloadInfo(new AppInfo.DownloadProgressInfo(downloadId, app.getFileSize()));
		  } else {  
			  final Uri uri = Uri.parse(fileUri);
			  final DownloadManager.Request request;
			  try {
				// The Request constructor throws for URIs it rejects; in that case the download is
				// abandoned.
				request = new DownloadManager.Request(uri);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
				return;
			}
			request.setTitle(app.getTitle());
			request.setMimeType(APP_MIMETYPE);
			String fileName = app.getAPKFileName();
			
			request.setDestinationInExternalPublicDir(mContext, fileName);
			request.addRequestHeader("User-Agent", AGENT_ARRAY);
			request.setNotificationVisibility(2);
			request.setVisibleInDownloadsUi(false);
			request.setNoIntegrity(true);
			
			// Enqueue off the calling thread
			Thread t = new Thread("AppStore Download") {
				@Override
				public void run() {
					long downloadId = DownloadManager.getInstance().enqueue(request);
					// The id returned by enqueue is tracked, with the server-reported file size as
					// the total.
					app.setDownloadInfo(new AppInfo.DownloadProgressInfo(downloadId, app.getFileSize()));
				}
			};
			t.start();
		  }
	}

	/**
	 * Returns at once if the app is already downloading; the install-state check runs on the new
	 * thread, and only the Installed state is skipped, so apps that need an update are downloaded
	 * too.
	 */
	public void downloadApp(final AppInfo app) {
		if (app.isDownloading()) {
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				if (AppInfo.AppInstallState.Installed != app.getInstallState()) {
					innerDownloadApp(app);
				}
			}
		});
		t.start();
	}

	/**
	 * A null Uri is ignored; FLAG_ACTIVITY_NEW_TASK is needed because an activity is started from
	 * a context that need not be an activity.
	 */
	public void installApp(Uri appUri) {
		if (appUri != null) {
			Intent intentInstall = new Intent(Intent.ACTION_VIEW);
			intentInstall.setDataAndType(appUri, INSTALL_TYPE);
			intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intentInstall);
		}
	}

	public void unInstallApp(AppInfo app) {
		// ACTION_DELETE expects a "package:" URI naming the package to remove.
		Uri packageURI = Uri.parse(UNINSTALL_PREFIX + app.getPackageName());
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(uninstallIntent);
	}

	/**
	 * Returns the first group of a random UUID, which is 8 hex digits, e.g. "3f2a9c1e".
	 */
	public static String genRandomName() {
		return UUID.randomUUID().toString().substring(0, 8);
	}
	
	/**
	 * Builds the JSON body for the statistics upload; on a JSONException the keys written so far
	 * are still returned.
	 */
	private String createDeviceInfo(AppInfo app) {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("id", app.getID());
			jobj.put("versionname", app.getVersionName());
			jobj.put("versioncode", app.getVersionCode());
			// platform 5 = tablet, 3 = phone
			if (AppStoreApplication.isScreenLarge()) {
				jobj.put("platform", 5);
			}
			else {
				jobj.put("platform", 3);
			}
			
			jobj.put("device", Build.MODEL);
			jobj.put("os", "android " + Build.VERSION.RELEASE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jobj.toString();
	}
	
	/**
	 * Null or empty package names are ignored. The package is looked up under the app-list lock so
	 * the map cannot be rebuilt mid-read, an unknown package sends nothing, and the POST runs
	 * after the lock is released so the network call never holds it.
	 */
	public void uploadDeviceInfo(final String appPkg) {
		if (null == appPkg || appPkg.length() < 1) {
			return;
		}
		
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				String devInfo;
				try {
					lock();
					AppInfo app = mAppPackageHash.get(appPkg);
					if (null == app) {
						return;
					}

					devInfo = createDeviceInfo(app);
				} finally {
					unlock();
				}
				ArrayList<String> namesAndValues = new ArrayList<String>();
				namesAndValues.add("Content-Type");
				namesAndValues.add(HTTP_CONTENT_JSON);
				BaseConnection conn = new BaseConnection(mContext);
				BaseConnection.Response response = conn.request("POST", URL_UPLOAD_DEVINFO,
						devInfo, namesAndValues, false);
				if (response.networkErrorOccured()) {
					LogUtils.Logd(Tag, "uploadDeviceInfo network error");
				}else {
					response.getStatusCode();
				}
			}
		});
	}

	/**
	 * The unsynchronized check on the caller's thread only avoids starting a thread; the check
	 * inside the synchronized block is the one that makes the download run once at a time. On a
	 * network error the handler is used without a null check, so callers pass a non-null handler.
	 */
	public void getCustomInfoFromServer(final Handler handler) {
		if (mIsDownloadingCustomInfo) {
			return;
		}
		
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mIsDownloadingCustomInfo) {
					if (mIsDownloadingCustomInfo) {
						return;
					}
					
					mIsDownloadingCustomInfo = true;
				}
				try {
					ArrayList<String> namesAndValues = new ArrayList<String>();
					namesAndValues.add("Content-Type");
					namesAndValues.add(HTTP_CONTENT_JSON);
					BaseConnection conn = new BaseConnection(mContext);
					BaseConnection.Response response = conn.request("GET", URL_GET_CUSTOM_INFO,
							null, namesAndValues, false, 10000);
					if (response.networkErrorOccured()) {
						LogUtils.Logd(Tag, "getCustomInfoFromServer network error");
						handler.sendEmptyMessage(GlobalConstants.MSG_FAILED_GET_CUSTOMINFO_NETWORK_ERR);					
					}
					else {
						analyzeCustomInfo(response, handler);
						if (handler != null) {
							handler.sendEmptyMessage(GlobalConstants.MSG_UPDATE_CUSTOM_INFO);
							Log.i("HztLog", "MSG_UPDATE_CUSTOM_INFO sent");
							// After a successful fetch, if no address has been selected yet, the
							// default address is saved as the selected one.
							String host = GlobalSettings.getInstance().getSelectedAddress();
							if (TextUtils.isEmpty(host)) {
								host = GlobalSettings.getInstance().getAddress();
								GlobalSettings.getInstance().saveSelectedAddress(host);
							}
						}
					}
				}
				finally {
					synchronized (mIsDownloadingCustomInfo) {
						mIsDownloadingCustomInfo = false;
					}
				}
		   }
		});

		mThread.start();
	}
	
	/**
	 * An empty updatetime clears the stored descriptor and reloads it from the database. Otherwise
	 * the server time and the stored time are parsed as "yyyy-MM-dd HH:mm:ss", and only a strictly
	 * later server time replaces the descriptor. A missing key or an unparsable time throws, and
	 * the catch leaves both the descriptor and the badge unchanged. A non-numeric versioncode
	 * becomes 0.
	 */
	private void analyzeCustomInfo(BaseConnection.Response response, Handler handler) {
		String result = response.getEntity();
		if (null == result || result.length() < 1) {
			return;
		}

		try {
			JSONObject jobj = new JSONObject(result);
			String updateTime = jobj.getString(json_updatetime);
			if (TextUtils.isEmpty(updateTime)) {
				DatabaseManager.getInstance().clearCustomInfo();
				mCustomInfo = DatabaseManager.getInstance().getCustomInfo();
				return;
			}
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date old = df.parse(mCustomInfo.getUpdateTime());
			Date latest = df.parse(updateTime);
			if (old.before(latest)) {
				String logoUrl = jobj.getString(json_logo);
				String title = jobj.getString(json_title);
				String copyRight = jobj.getString(json_copyright);
				String info = jobj.getString(json_customdetails);
				int flag = jobj.getInt(json_customflag);
				String versionStr = jobj.getString(json_version);
				String versionCodeStr = jobj.getString(json_versioncode);
				int versionCode = 0;
				try {
					versionCode = Integer.valueOf(versionCodeStr);
				}
				catch (Exception e) {
				}
				String apkUrl = jobj.getString(json_uri);
				// Drops the DownloadManager entry for the previous APK URL before the descriptor
				// is replaced.
				DownloadManager.getInstance().remove(mCustomInfo.getAPKUrl());
				mCustomInfo = new CustomInfo(logoUrl, title, copyRight, updateTime, versionCode, versionStr, 
						BaseConnection.getCompleteURLWithFileNameEncoded(apkUrl), info, (flag == 1));
				DatabaseManager.getInstance().updateCustomInfo(title, copyRight, versionCode, versionStr, "", logoUrl, mCustomInfo.getAPKUrl(), updateTime, info, flag);
				// The icon download runs on this same thread, so the caller's
				// MSG_UPDATE_CUSTOM_INFO is sent only after it finishes.
				downloadCustomIcon(handler);
			}
			
			// bit 1 of the settings badge marks a pending update of this app
			int status = mCustomInfo.getUpdateStatus();
			// Evaluated after every successful parse, even when the descriptor is unchanged, so
			// the flag follows the local install and download state; NEED_CHECK clears it.
			if (status == CustomInfo.NEED_DOWNLOAD || status == CustomInfo.NEED_INSTALL) {
				mAppSettings.setMsgCount(mAppSettings.getMsgCount() | GlobalConstants.FLAG_NEW_UPDATE);
			}
			else {
				mAppSettings.setMsgCount(mAppSettings.getMsgCount() & (~GlobalConstants.FLAG_NEW_UPDATE));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the network request on the calling thread, so it is called from a background thread.
	 * The handler is stored in a field, so the last caller's handler is notified. BitmapFactory
	 * returns null for bytes it cannot decode; the raw bytes are still saved to the database.
	 */
	public void downloadCustomIcon(Handler handler) {
		if (null == mCustomInfo) {
			return;
		}

		mDownloadCustomIconHandler = handler;
		
		synchronized(mIsDownloadingCustomIcon) {
			if (mIsDownloadingCustomIcon) {
				return;
			}
			mIsDownloadingCustomIcon = true;
		}
		
		try {
			BaseConnection conn = new BaseConnection(mContext);
			BaseConnection.Response response = conn.request("GET", mCustomInfo.getLogoUrl(), null, null, true);
			if (response.networkErrorOccured()) {
				LogUtils.Logd(Tag, "downloadCustomIcon network error");					
			} else {
				byte[] buffer = response.getByteBuffer();
				if (null == buffer || buffer.length == 0) {
					return;
				}
				
				mCustomInfo.setCustomIcon(BitmapFactory.decodeByteArray(buffer, 0, buffer.length));
				DatabaseManager.getInstance().updateCustomIcon(buffer);
				if (mDownloadCustomIconHandler != null) {
					mDownloadCustomIconHandler.sendEmptyMessage(GlobalConstants.MSG_UPDATE_CUSTOM_ICON);
				}
			}
		}
		finally {
			synchronized(mIsDownloadingCustomIcon) {
				mIsDownloadingCustomIcon = false;
			}
		}
	}
	
	/**
	 * Creates the Download directory if it is missing and returns the path either way; the file
	 * itself is not created here.
	 */
	public File getCustomIconPath() {
		File file = mContext.getExternalFilesDir("/Download/");
		if (file.exists()) {								
			if (!file.isDirectory()) {
				LogUtils.Logd(Tag, "custom icon path was occupied");
			}
		}
		else {
			if (!file.mkdir()) {
				LogUtils.Logd(Tag, "Unable to create directory for custom icon");
			}
		}
		
		String customIconPath = file.getAbsolutePath() + "/customlogo.png";
		return new File(customIconPath);
	}
	
	/**
	 * Runs synchronously on the calling thread, one call at a time; a network error leaves the
	 * current catalogue untouched.
	 */
	public void downloadAllAppInfo() {
		synchronized (mIsDownloading) {
			if (mIsDownloading) {
				return;
			}
			
			mIsDownloading = true;
		}

		try {
			String urlGetAppInfo = null;
			if (AppStoreApplication.isScreenLarge()) {
				urlGetAppInfo = String.format(URL_GET_ALL_APPINFO, 5);
			}
			else {
				urlGetAppInfo = String.format(URL_GET_ALL_APPINFO, 3);
			}
			
			ArrayList<String> namesAndValues = new ArrayList<String>();
			namesAndValues.add("Content-Type");
			namesAndValues.add(HTTP_CONTENT_JSON);
			BaseConnection conn = new BaseConnection(mContext);
			BaseConnection.Response response = conn.request("GET", urlGetAppInfo, null, namesAndValues, false);
			if (response.networkErrorOccured()) {
				LogUtils.Logd(Tag, "downloadAllAppInfo network error");					
			}
			else {
				analyzeAppInfoResult(response.getEntity());
			}	
		}
		finally {
			synchronized (mIsDownloading) {
				mIsDownloading = false;
			}
		}
	}

	/**
	 * Empty input only re-notifies with the current data. Otherwise the list and the map are
	 * cleared before parsing. If any app lacks a required field, a JSONException leaves only the
	 * apps parsed before it and skips the cache write. A response with a non-zero error code
	 * yields an empty list, and that response is still written to the cache.
	 */
	private void analyzeAppInfoResult(String result) {
		mNeedUpdate = true;
		if (TextUtils.isEmpty(result)) {
			notifyHandler();
			return;
		}
		
		try {
			lock();
			mAppList.clear();
			mAppPackageHash.clear();
			
			JSONObject jobj = new JSONObject(result);
			int error = jobj.getInt(json_error);
			if (error == 0) {
				JSONArray arrApps = null;
				try {
					arrApps = jobj.getJSONArray(json_data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (arrApps != null) {
					for (int i = 0; i < arrApps.length(); i++) {
						JSONObject japp = arrApps.getJSONObject(i);
						int id = japp.getInt(json_id);
						String updateTime = japp.getString(json_updatetime);
						String title = japp.getString(json_name);
						String packageName = japp.getString(json_packageid);
						String versionName = japp.getString(json_versionname);
						int versionCode = 0;
						try {
							// A missing or non-integer versioncode leaves 0.
							versionCode = japp.getInt(json_versioncode);
						}catch(Exception e) {
						}
						long fileSize = japp.getLong(json_filesize);
						String description = japp.getString(json_description);
						int appType = japp.getInt(json_apptype);
						String detail = japp.getString(json_detail);
						String iconUrl = japp.getString(json_icon);
						String apkUrl = japp.getString(json_file);
						int priority = japp.getInt(json_priority);
						String activityName = japp.getString(json_activity);
						// An empty detail is replaced with the localized "no update details" text.
						if (detail == null || detail.length() < 1) {
							detail = mContext.getString(R.string.no_update_details);
						}
						String externalUri = japp.getString(json_externaluri);
						int flag = japp.getInt(json_flag);
						String appClass = japp.getString(json_class);
						int installed = japp.getInt(json_installed);
						int installedShow = japp.getInt(json_installedshow);
						// An installedshow of 0 falls back to the installed value.
						if(installedShow == 0){
							installedShow = installed;
						}
						AppInfo app = new AppInfo(id, packageName, activityName,
								title, versionName, versionCode, apkUrl, iconUrl,
								fileSize, updateTime, description, detail,
								priority, appType, externalUri, flag, appClass, installed, installedShow);
						app.refreshInstallState();

						mAppList.add(app);
						mAppPackageHash.put(app.getPackageName(), app);
						// Records the server position that resetFirst uses to put a moved app
						// back.
						app.setOriginIndex(i);
					}
				}
			}
			
			// Notification and the cache write happen while the app-list lock is still held;
			// handlers process their messages later on their own threads.
			notifyHandler();
			FileUtils.writeString2File(result, mPath);
		} catch (JSONException e) {
			e.printStackTrace();
			notifyHandler();
		}
		finally {
			unlock();
		}
	}

	/**
	 * categorize always runs; the two messages are sent only when mNeedUpdate is set, in the order
	 * apps-updated, then categories.
	 */
	private void notifyHandler() {
		if (mNeedUpdate) {
			for(Handler handler : mHandlers) {
				handler.sendEmptyMessage(GlobalConstants.MSG_APPS_UPDATED);
			}
		}
		
		categorize();

		if (mNeedUpdate) {
			for (Handler handler : mHandlers) {
				handler.sendEmptyMessage(GlobalConstants.MSG_APPS_CATEGORIES);
			}
		}
	}

	/**
	 * The old info is cleared before the fetch, so getVpnInfo returns null until a new response
	 * parses, and stays null on any failure.
	 */
	public void loadVPNInfo() {
		mVPNInfo = null;

		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> namesAndValues = new ArrayList<String>();
				namesAndValues.add("Content-Type");
				namesAndValues.add(HTTP_CONTENT_JSON);
				BaseConnection conn = new BaseConnection(mContext);
				BaseConnection.Response response = conn.request("GET", URL_GET_VPN_INFO,
						null, namesAndValues, false);
				if (response.networkErrorOccured()) {
					LogUtils.Logd(Tag, "loadVPNInfo network error");					
				}
				else {
					analyzeVPNInfo(response);
				}				
			}
		});
		mThread.start();
	}
	
	/**
	 * Only the first entry of the data array is used; an empty host produces no info and no
	 * message.
	 */
	private void analyzeVPNInfo(BaseConnection.Response response) {
		String result = response.getEntity();
		if (null == result || result.length() < 1) {
			return;
		}
		
		try {
			JSONObject jobj = new JSONObject(result);
			int error = jobj.getInt(json_error);
			if (error != 0) {
				return;
			}
			JSONArray data = jobj.getJSONArray(json_data);
			if (data != null && data.length() > 0) {
				JSONObject vpnObj = data.getJSONObject(0);
				String host = vpnObj.getString(json_host);
				if (host == null || host.length() <= 0) {
					return;
				}
				else {
					int port = vpnObj.getInt(json_port);
					String methodName = vpnObj.getString(json_methodname);
					int methodType = vpnObj.getInt(json_methodtype);
					mVPNInfo = new VPNInfo(host, port, methodName, methodType);
					for (Handler handler : mHandlers) {
						handler.sendEmptyMessage(GlobalConstants.MSG_VPN_INFO);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public VPNInfo getVpnInfo() {
		return mVPNInfo;
	}

	/**
	 * Counts apps in the NeedUpdate state while holding the app-list lock.
	 */
	public int getCountOfAppsNeedUpdate() {
		int ret = 0;
		try {
			lock();
			int count = mAppList.size();
			for (int i=0; i<count; ++i) {
				AppInfo app = mAppList.get(i);
				if (app.getInstallState() == AppInfo.AppInstallState.NeedUpdate) {
					ret++;
				}
			}
		} finally {
			unlock();
		}

		return ret;
	}

	public CustomInfo getCustomInfo() {
		return mCustomInfo;
	}

	/**
	 * Uses the same two-step busy check as getCustomInfoFromServer; on a network error the handler
	 * is again used without a null check.
	 */
	public void getMessageFromServer(final Handler handler) {
		if (mIsDownloadingMessage) {
			return;
		}

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mIsDownloadingMessage) {
					if (mIsDownloadingMessage) {
						return;
					}
					
					mIsDownloadingMessage = true;
				}
				try {
					BaseConnection conn = new BaseConnection(mContext);
					BaseConnection.Response response = conn.request("GET", URL_GET_MESSAGES,
							null, null, false);
					if (response.networkErrorOccured()) {
						LogUtils.Logd(Tag, "getMessageFromServer network error");					
						handler.sendEmptyMessage(GlobalConstants.MSG_FAILED_GET_MESSAGE_NETWORK_ERR);					
					} else {
						parseMessages(response, handler);
						if (handler != null) {
							handler.sendEmptyMessage(GlobalConstants.MSG_MESSAGE_GOT);
						}
					}
				}
				finally {
					synchronized (mIsDownloadingMessage) {
						mIsDownloadingMessage = false;
					}
				}
			}
		});
		
		t.start();
	}
	
	/**
	 * The response's data is an object holding text and time; its time is compared with the id of
	 * the last checked message to set or clear the message flag.
	 */
	private void parseMessages(BaseConnection.Response response, Handler handler) {
		String result = response.getEntity();
		if (null == result || result.length() < 1) {
			return;
		}
		
		try {
			JSONObject jobj = new JSONObject(result);
			int error = jobj.getInt(json_error);
			if (error != 0) {
				return;
			}
			JSONObject data = jobj.getJSONObject(json_data);
			if (data != null && data.length() > 0) {
				String text = data.getString(json_text);
				int time=	data.getInt(json_time);

				mPushMessage = new PushMessage(text, time);
				int checkedMsg = GlobalSettings.getInstance().getCheckedMsgId();
				// bit 2 of the settings badge marks an unread push message
				if (mPushMessage.getTime() != checkedMsg) {
					mAppSettings.setMsgCount(mAppSettings.getMsgCount() | GlobalConstants.FLAG_NEW_MESSAGE);
				}
				else {
					mAppSettings.setMsgCount(mAppSettings.getMsgCount() & (~GlobalConstants.FLAG_NEW_MESSAGE));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears only the given bits; e.g. passing FLAG_NEW_MESSAGE removes the unread-message flag
	 * and keeps the update flag.
	 */
	public void removeMsg(int msgFlag) {
		mAppSettings.setMsgCount(mAppSettings.getMsgCount() & (~msgFlag));
	}
	
	/**
	 * The lock is reentrant, so code holding it may call methods that take it again; each lock()
	 * is paired with unlock() in a finally block.
	 */
	@Override
	public void lock() {
		mAppListLock.lock();
	}

	@Override
	public void unlock() {
		mAppListLock.unlock();
	}

	public void lockCategory() {
		mCategoryListLock.lock();
	}

	public void unlockCategory() {
		mCategoryListLock.unlock();
	}

	/**
	 * Linear, case-insensitive scan without taking the lock; returns "" for a null name or when no
	 * app matches.
	 */
	public String getDownloadUrlByPackage(String packageName) {
		if (packageName == null) {
			return "";
		}
		String url = "";
		for (int i = 0; i < getCount(); i++) {
			AppInfo app = get(i);
			String pkg = app.getPackageName();
			if (packageName.equalsIgnoreCase(pkg)) {
				url = app.getAPKUrl();
				break;
			}
		}

		return url;
	}
	
	/**
	 * Integer.MAX_VALUE on failure makes every server version compare as not newer, so no
	 * self-update is offered.
	 */
	int getLocalVersion() {
		int versionCode = Integer.MAX_VALUE;
		PackageInfo pinfo;
		try {
			pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.i(Tag, "Cannot found version name.");
		}
		return versionCode;
	}

	public Drawable getDefDrawable() {
		return mDefDrawable;
	}

	/**
	 * Registered handlers, kept free of duplicates by addHandler; they are iterated without
	 * locking.
	 */
	private ArrayList<Handler> mHandlers = new ArrayList<Handler>();

	public void addHandler(Handler handler) {
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/**
	 * Moves the app to index 0; an app that was not in the list is still inserted there.
	 */
	public void copyToFirst(AppInfo app) {
		try {
			lock();
			mAppList.remove(app);
			mAppList.add(0, app);
		}finally{
			unlock();
		}
	}
	
	/**
	 * Case-insensitive search; app is reset to null after each miss, so it stays null when nothing
	 * matches and the list is then unchanged.
	 */
	public void copyToFirst(String packageName) {
		try {	
			lock();
			AppInfo app = null;
			for (int i = 0; i < mAppList.size(); i++) {
				app = mAppList.get(i);
				if (packageName.equalsIgnoreCase(app.getPackageName())) {
					break;
				}
				
				app = null;
			}
			
			if (app != null) {
				mAppList.remove(app);
				mAppList.add(0, app);
			}
		}finally{
			unlock();
		}
	}
	
	/**
	 * Moves the front app back to its recorded server position, clamped to the end. For example,
	 * [A,B,C] becomes [C,A,B] after copyToFirst(C); here C's origin is 2, removal leaves size 2,
	 * and it is reinserted at 2, giving [A,B,C]. An origin of 0 leaves the list as it is.
	 */
	public void resetFirst() {
		try {
			lock();
			int size = mAppList.size();
			if (size > 0) {
				AppInfo app = mAppList.get(0);
				int origin = app.getOriginIndex();
				if (origin > 0) {
					mAppList.remove(app);
					if (origin > --size) {
						origin = size;
					}
					mAppList.add(origin, app);
				}
			}
		} finally {
			unlock();
		}
	}
	
	public void setVpnStatus(int status) {
		mVpnStatus = status;
	}
	
	public int getVpnStatus() {
		return mVpnStatus;
	}

	public void clearCustomInfo() {
		mCustomInfo = DatabaseManager.getInstance().getCustomInfo();
	}

	/**
	 * In Chinese, counts of 100000000 or more are divided by 100000000 with up to three decimals,
	 * and counts of 10000 or more by 10000 with up to two; e.g. 123456 becomes "12.35" plus the
	 * ten-thousand suffix. Other languages use "%,d" grouping, e.g. "123,456" in an English
	 * locale.
	 */
	public String getDownloadNumStr(int downloads) {
		String downloadnum = "";
		if (AppStoreApplication.isChinese()) {
			if (downloads >= 100000000) {
				double dnum = (double) downloads / 100000000;
				String suffix = mContext.getResources().getString(R.string.hundred_million_downloads);
				DecimalFormat df = new DecimalFormat("#.###");
				downloadnum = String.valueOf(df.format(dnum)) + suffix;
			} else if (downloads >= 10000) {
				double dnum = (double) downloads / 10000;
				String suffix = mContext.getResources().getString(R.string.ten_thousand_downloads);
				DecimalFormat df = new DecimalFormat("#.##");
				downloadnum = String.valueOf(df.format(dnum)) + suffix;
			} else {
				String suffix = mContext.getResources().getString(R.string.num_downloads);
				downloadnum = String.valueOf(downloads) + suffix;
			}
		} else {
			String suffix = mContext.getResources().getString(R.string.num_downloads);
			downloadnum = String.format("%,d", downloads) + suffix;
		}

		return downloadnum;
	}

	/**
	 * Web apps and apps without a class are left out; each category keeps the order the apps have
	 * in mAppList at the time of the call.
	 */
	private void categorize() {
		try {
			mCategoryListLock.lock();
			mCategoryList.clear();
			Log.i("HztLog","category " + mAppList.size());
			for (int i=0; i<mAppList.size(); ++i) {
				AppInfo app = mAppList.get(i);
				// TYPE_WEB apps are left out of the categories
				if (app.getType() == AppInfo.TYPE_WEB) {
					continue;
				}
				String category = app.getAppClass();
				if (category == null || category.length() == 0) {
					continue;
				}
				AppListImpl innerList = mCategoryList.get(category);
				if (innerList == null) {
					innerList = new AppListImpl();
					mCategoryList.put(category, innerList);
				}
				innerList.add(app);
			}
		}finally {
			mCategoryListLock.unlock();
		}
	}

	/**
	 * Returns null for an unknown category.
	 */
	public AppList getCategory(String category) {
		return mCategoryList.get(category);
	}

	/**
	 * Returns the live key set of the map, which changes whenever categorize rebuilds it.
	 */
	public Set<String> getCategories() {
		return mCategoryList.keySet();
	}

	public void setCurCategory(String category) {
		mCurCategory = category;
	}

	/**
	 * "all" returns the manager itself, and an unknown category returns null.
	 */
	public AppList getCurCategory() {
		return "all".equals(mCurCategory) ? this : mCategoryList.get(mCurCategory);
	}

	public boolean needUpdate() {
		return mNeedUpdate;
	}

	public PushMessage getPushMessage() {
		return mPushMessage;
	}

}
