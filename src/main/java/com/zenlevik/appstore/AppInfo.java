/*
 * Models one store app: catalog data, derived display values and a current AppInstallState. The
 * full constructor normalizes URLs and the activity name, then derives the star count, VPN/SSO
 * flags, first detail line and size text. It ends by calling refreshInstallState, which checks the
 * attached download, the installed package and any saved install file to pick a state. The nested
 * DownloadProgressInfo tracks one download's byte count and rebuilds its percentage and size
 * strings on each update. setDownloadInfo attaches that progress object and re-runs
 * refreshInstallState, so state follows download changes.
 */
package com.zenlevik.appstore;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.downloader.provider.DownloadService;

import java.text.DecimalFormat;

public class AppInfo {
	/**
	 * Ceiling for the star rating: stars are PRIORITY_NUM minus priority, so priority 1 yields 3
	 * stars and priority 0 yields 4.
	 */
	public static final int PRIORITY_NUM = 4;
	public static final int TYPE_WEB = 4;

	public enum AppInstallState {
		Installed,
		NeedUpdate,		
		NotInstall,
		NotDownload,
		Downloading
	}	
	
    /**
     * Progress for one download; the percentage and size strings stay null until the first
     * setCurrentBytes call computes them.
     */
    public static class DownloadProgressInfo {
    	public static final long KILOBYTE = 1024;
    	public static final long MEGABYTE = KILOBYTE * 1024;
    	public static final long GIGABYTE = MEGABYTE * 1024;
    	
    	private long mDownloadID;
    	private long mCurrentBytes;
    	private long mFileSize;
    	private String mFileSizeStr;
    	private double mPercentage;
    	private String mPercentageStr;
    	private boolean mInstallPrompted;
    	private int mStatus;
    	
        /**
         * The zero assignment to mFileSize is overwritten by filesize; a zero filesize makes the
         * later ratio in setCurrentBytes Infinity or NaN.
         */
        public DownloadProgressInfo(long downloadID, long filesize) {
        	mCurrentBytes = 0;
        	mFileSize = 0;
        	mInstallPrompted = false;
        	mDownloadID = downloadID;
        	mFileSize = filesize;
        }
        
        public synchronized long getDownloadID() {
        	return mDownloadID;
        }
        
        public synchronized long getCurrentBytes() {
        	return mCurrentBytes;
        }

        public synchronized void setCurrentBytes(long currentBytes) {
        	mCurrentBytes = currentBytes;
        	// Worked example: 512 of 2048 bytes gives 0.25, scaled to 25.0 and formatted as
        	// "25.0%".
        	mPercentage = ((double)mCurrentBytes) / mFileSize;
        	mPercentage = mPercentage * 100;
        	mPercentageStr = String.format("%1$.1f%%", mPercentage);
        	// Combined progress text; 1536 of 3145728 bytes gives "1.5K/3M".
        	mFileSizeStr = toNetUnit(mCurrentBytes) + "/" + toNetUnit(mFileSize);
        }      

        /**
         * The cast truncates toward zero, so 99.9 reports 99 and the value reaches 100 only on a
         * full download.
         */
        public int getPercentage() {
        	return (int) mPercentage;        	
        }

        public String getPercentageStr() {
        	return mPercentageStr;        	
        }
        
        public String getFileSizeStr() {
        	return mFileSizeStr;        	
        }
        
        public long getFileSize() {
        	return mFileSize;
        }
        
        public void setFileSize(long size) {
        	mFileSize = size;
        }
        
        public void setStatus(int status) {
        	mStatus = status;
        }
        
        public int getStatus() {
        	return mStatus;
        }
        
        public synchronized boolean getInstallPrompted() {
        	return mInstallPrompted;        	
        }

        public synchronized void setInstallPrompted(boolean prompted) {
        	mInstallPrompted = prompted;        	
        }

        /**
         * Picks the largest 1024-based unit that fits and formats with up to two decimals,
         * dropping trailing zeros: 500 gives "500B", 1536 gives "1.5K", 1048576 gives "1M".
         * Negative counts fall into the bytes branch, for example "-5B".
         */
        public static String toNetUnit(long bytes) {
			String hrSize = "";
			double res = bytes;   
		    DecimalFormat twoDForm = new DecimalFormat("#.##");
			if (bytes>=KILOBYTE&&bytes<MEGABYTE) {   
				res = res/KILOBYTE; 
				hrSize = String.valueOf(twoDForm.format(res)) + "K";  
			} else if (bytes<KILOBYTE){
				hrSize = String.valueOf(bytes)+"B";   
			} else if (bytes>=MEGABYTE&&bytes<GIGABYTE) {   
				res = res/MEGABYTE;   
				hrSize = String.valueOf(twoDForm.format(res)) + "M"; 
			} else if (bytes>=GIGABYTE) {   
				res = res/GIGABYTE;   
				hrSize = String.valueOf(twoDForm.format(res)) + "G"; 
			}
			return hrSize;   
    	}
    }	
	
	private int mID;
	private String mPackageName;
	private String mActivityName;
	private String mTitle;
	private String mVersionName;
	private int mVersionCode;
	private String mIconURL;
	private String mAPKURL;
	private String mUpdateTime;
	private String mDescription;
	private String mDetails;
    private String mFirstLineDetails;
	private long mFileSize;	
	private String mFileSizeStr;
	private int mPriority;
	private int mAppType;
	private String mExternalUri;
	private int mFlag;
	private AppInstallState mInstallState;
	// download info
	private DownloadProgressInfo mDownloadInfo;
	private String mAppClass;
	private int mInstalledNum;
	private int mInstalledShow;
	private int mStarNum;
	private boolean mIsHotSeatApp = false;
	private boolean mCheckedForDownloading = false;
	private String mDownloadNums;
	private boolean mNeedVPN = false;
	private boolean mNeedSSO = false;
	private boolean mIsInstalled = false;
	private String mParameter;
	private int mMsgCount;
	private int mOriginIndex;
	private String mOSMin;
	private boolean mIsDownloadChanged = false;
	
	public int getID() {
		return mID;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	public String getActivityName() {
		return mActivityName;
	}

	public String getTitle() {
		return mTitle;
	}
	
	public String getVersionName() {
		return mVersionName;
	}
	
	public int getVersionCode() {
		return mVersionCode;
	}
	
	public String getIconUrl() {
		return mIconURL;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public String getDetails() {
		return mDetails;
	}
	
	public String getFirstLineDetails() {
		return mFirstLineDetails;
	}
	
	public String getUpdateTime() {
		return mUpdateTime;
	}
	
	public int getPriority() {
		return mPriority;
	}

	public int getType() {
		return mAppType;
	}
	
	public String getExternalUri() {
		return mExternalUri;
	}
	
	public AppInstallState getInstallState() {
		return mInstallState;
	}	

	public long getFileSize() {
		return mFileSize;
	}
	
	public String getFileSizeStr() {
		return mFileSizeStr;
	}

	public String getAPKUrl() {
		return mAPKURL;
	}

	/**
	 * Local file name is the URL's hash code, so the same APK URL always maps to the same name;
	 * hash codes can be negative, giving names like "-123".
	 */
	public String getAPKFileName() {
		return String.valueOf(mAPKURL.hashCode());
	}
	
	public String getAppClass() {
		return mAppClass;
	}
	
	public int getInstalled() {
		return mInstalledNum;
	}
	
	public int getInstalledShow() {
		return mInstalledShow;
	}
	
	public int getStarNum() {
		return mStarNum;
	}
	
	public int getFlag() {
		return mFlag;
	}
	
	public boolean isHotSeatApp() {
		return mIsHotSeatApp;
	}
	
	public boolean needVPN() {
		return mNeedVPN;
	}
	
	public boolean needSSO() {
		return mNeedSSO;
	}
	
	/**
	 * NeedUpdate counts as installed because an older version is already on the device.
	 */
	public boolean isInstalled() {
		return (mInstallState == AppInstallState.Installed) || (mInstallState == AppInstallState.NeedUpdate);
	}

	public String getDownloadNums() {
		return mDownloadNums;
	}
	
	public boolean isCheckedForDownloading() {
		return mCheckedForDownloading;		
	}
	
	public void setCheckedForDownloading(boolean checked) {
		mCheckedForDownloading = checked;
	}
	
	/**
	 * Order matters: a running download wins; otherwise no installed package means NotInstall if
	 * an install file exists for the APK URL, else NotDownload. An installed older version becomes
	 * NotInstall when the newer APK is already downloaded, else NeedUpdate.
	 */
	public void refreshInstallState() {
		if (isDownloading()) {
			mInstallState = AppInstallState.Downloading;
		} else {
			PackageInfo pinfo = InstalledApps.getInstance().getPackageInfo(mPackageName);
			if (pinfo == null) {  
				if (DownloadManager.getInstance().getInstallFileUri(mAPKURL) == null) {
					mInstallState = AppInstallState.NotDownload;
				} else {
					mInstallState = AppInstallState.NotInstall;
				}
			} else {
				// For example, installed versionCode 5 against catalog 7 is older; 7 or higher
				// installed gives Installed.
				if (pinfo.versionCode < mVersionCode) {
					if (AppStoreManager.getInstance().isFileDownloaded(this)) {
						mInstallState = AppInstallState.NotInstall;
					} else {
						mInstallState = AppInstallState.NeedUpdate;
					}
				} else {
					mInstallState = AppInstallState.Installed;
				}
			}
		}
	}

	/**
	 * Compares only installed and catalog version codes, ignoring mInstallState and any download
	 * or saved file.
	 */
	public boolean isUpdate() {
		boolean isupdate = false;
		PackageInfo pinfo = InstalledApps.getInstance().getPackageInfo(mPackageName);
		if (pinfo != null) {
			if (pinfo.versionCode < mVersionCode) {
				isupdate = true;
			} 
		}

		return isupdate;
	}

	/**
	 * activityName and details are dereferenced, so both must be non-null; the closing
	 * refreshInstallState makes the state reflect the device at creation.
	 */
	public AppInfo(int id, String packageName, String activityName, String title, String versionName, 
			int versionCode, String apkurl, String iconurl, long filesize, String updateTime, 
			String description, String details, int priority, int apptype, String externalUri,
			int flag, String appClass, int installed, int installedshow) {
		mInstallState = AppInstallState.NotInstall;
		mIsHotSeatApp = false;
		mCheckedForDownloading = false;
		mNeedVPN = false;
		mNeedSSO = false;		
		mIsInstalled = false;

		mID = id;
		mPackageName = packageName;

		// A leading dot marks a name relative to the package: ".Main" with "com.x" becomes
		// "com.x.Main".
		if (activityName.startsWith(".")) {
			mActivityName = mPackageName + activityName;
		} else {
			mActivityName = activityName;
		}
		
		mTitle = title;
		mVersionName = versionName;
		mVersionCode = versionCode;
		mIconURL = BaseConnection.getCompleteURL(iconurl);
		mAPKURL = BaseConnection.getCompleteURLWithFileNameEncoded(apkurl);
		mUpdateTime = updateTime;
		mDescription = description;
		mDetails = details;
		mPriority = priority;
		mAppType = apptype;
        // The first line keeps its newline: "A\nB" yields "A\n", while text without a newline is
        // used whole.
        int idx = details.indexOf("\n");
        if (idx > -1) {
        	mFirstLineDetails = details.substring(0, idx+1);
        } else {
            mFirstLineDetails = mDetails;
        }
        mFileSize = filesize;
        mFileSizeStr = DownloadProgressInfo.toNetUnit(mFileSize);
        mExternalUri = externalUri;
        mFlag = flag;
        mAppClass = appClass;
        mInstalledNum = installed;
        mInstalledShow = installedshow;
        mStarNum = PRIORITY_NUM - mPriority;
        // Bit 0 of the flag requests VPN and bit 1 requests SSO; flag 3 sets both, flag 2 only
        // SSO.
        mNeedVPN = (mFlag & 0x01) != 0;
        mNeedSSO = (mFlag & 0x02) != 0;
        mDownloadNums = AppStoreManager.getInstance().getDownloadNumStr(mInstalledShow);
        
		refreshInstallState();
 	}
	
	/**
	 * Lightweight entry: the icon argument is not stored, and package name, URLs and download data
	 * stay null with state NotInstall.
	 */
	public AppInfo(String title, String versionName, int versionCode, Bitmap icon) {
		mInstallState = AppInstallState.NotInstall;
		mTitle = title;
		mVersionName = versionName;
		mVersionCode = versionCode;
	}
	
	/**
	 * No refreshInstallState call here, so the state stays NotInstall until a caller refreshes it
	 * or attaches download info.
	 */
	public AppInfo(String packageName, String title, String iconUrl,
			String versionName, int versionCode, boolean isHotSeatApp) {
		mInstallState = AppInstallState.NotInstall;
		mIsHotSeatApp = false;
		mCheckedForDownloading = false;
		mNeedVPN = false;
		mNeedSSO = false;		
		mIsInstalled = false;
		mPackageName = packageName;
		mTitle = title;
		mIconURL = BaseConnection.getCompleteURL(iconUrl);
		mVersionName = versionName;
		mVersionCode = versionCode;
		mIsHotSeatApp = isHotSeatApp;
	}
	
	public void setOriginIndex(int index) {
		mOriginIndex = index;
	}
	
	public int getOriginIndex() {
		return mOriginIndex;
	}
	
	public void setMsgCount(int count) {
		mMsgCount = count;
	}
	
	public int getMsgCount() {
		return mMsgCount;
	}
	
	/**
	 * Treats a download as ongoing while its byte count differs from the expected size, reading
	 * the nested fields directly.
	 */
	private boolean isDownloading_old() {
		if (mDownloadInfo == null) {
			return false;
		} 
		
		return (mDownloadInfo.mCurrentBytes != mDownloadInfo.mFileSize);
	}

	public void setDownloadChanged(boolean changed) {
		mIsDownloadChanged = changed;		
	}
	
	public boolean isDownloadChanged() {
		return mIsDownloadChanged;
	}

	/**
	 * Attaching or clearing progress immediately recomputes the install state; passing null leaves
	 * isDownloading false.
	 */
	public synchronized void setDownloadInfo(DownloadProgressInfo info) {
		mDownloadInfo = info;
		refreshInstallState();
	}
	
	public synchronized DownloadProgressInfo getDownloadInfo() {
		return mDownloadInfo;
	}

	/**
	 * Decided by the stored status code through DownloadService.isRunning, not by comparing bytes.
	 */
	public boolean isDownloading() {
		if (mDownloadInfo == null) {
			return false;
		} 
		
		return DownloadService.isRunning(mDownloadInfo.mStatus);
	}
}
