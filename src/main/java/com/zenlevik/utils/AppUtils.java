package com.zenlevik.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenlevik.launcher.AppStoreApplication;

/**
 * App and device information.
 */
public class AppUtils {
	private static final String Tag = "AppUtils";

	/**
	 * The versionName of this app, or "" when it cannot be read.
	 */
	public static String getAppVersion() {
		Context context = AppStoreApplication.getInstance();
		String ver = "";
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (pinfo.versionName != null) ver = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(Tag, "Cannot found version name.");
		}
		return ver;
	}

	/**
	 * The device id from the TelephonyManager. When that is not permitted or not available, the
	 * Settings.Secure.ANDROID_ID is used instead.
	 */
	@SuppressWarnings("deprecation")
	public static String getDeviceIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) imei = tm.getDeviceId();
		} catch (SecurityException e) {
			Log.i(Tag, "No permission to read the device id.");
		}
		if (imei == null) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return imei;
	}
}
