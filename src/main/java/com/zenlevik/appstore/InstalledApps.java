/*
 * Caches the labels and package names of installed packages in two parallel lists, and resolves a
 * label or partial package name to an installed app by case-insensitive substring match. Those
 * lookups feed icon loading and app launching. When no launch intent exists, startApp shows a
 * dialog that can open a web search instead. Uninstall hands off to the system confirmation
 * screen. initialize and then refresh must run before lookups can find anything.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.IconCache;

import java.util.ArrayList;
import java.util.List;

public class InstalledApps {
	public static final String Tag = "InstalledApps";
	private Context mContext;
	private static InstalledApps gInstance = null;
	
	public static final String DEFAULT_BROWSER = "default_browser";
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";
	private static final String GOOGLE_PLAY_SEARCH = "https://play.google.com/store/search?q=";
	
	/**
	 * Parallel lists: index i of mAppLabels is the label of the package at index i of
	 * mAppPackageNames. Both are rebuilt together only in getInstalledApps.
	 */
	private ArrayList<String> mAppLabels = new ArrayList<String>();
	private ArrayList<String> mAppPackageNames = new ArrayList<String>();
	
	private InstalledApps(Context context) {
		mContext = context;
	}
	
	public static void initialize(Context context) {
		if(gInstance==null) {
			gInstance = new InstalledApps(context);
		}
	}
	
	public static InstalledApps getInstance() {
		return gInstance;
	}
	
	/**
	 * Until this runs after initialize, both lists are empty and every name lookup returns an
	 * empty string.
	 */
	public void refresh() {
		getInstalledApps(true);
	}
	
	/**
	 * Replaces the lists with the current packages. With getSysPackages true, system apps are
	 * included.
	 */
	private void getInstalledApps(boolean getSysPackages) {
		mAppLabels.clear();
		mAppPackageNames.clear();
		List<PackageInfo> packs = mContext.getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// With getSysPackages false, packages with the FLAG_SYSTEM bit set are skipped;
			// refresh always passes true.
			if (getSysPackages || (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String label = p.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
				mAppLabels.add(label);
				mAppPackageNames.add(p.packageName);
			}
		}
	}
	
	/**
	 * The label is tried first, against cached labels, returning the package at the same index;
	 * then pkgname is tried against package names. The first match in list order wins. For
	 * example, label "cam" matches a label "Camera" and returns its package. Null or empty inputs,
	 * or no match, give "".
	 */
	public String getPackageName(String label, String pkgname) {
		if( label!=null && !label.isEmpty() ) {
			for(int i=0; i<mAppLabels.size(); i++) {
				if( mAppLabels.get(i).toLowerCase().contains(label.toLowerCase()) ) {
					return mAppPackageNames.get(i);
				}
			}
		}
		
		if( pkgname != null && !pkgname.isEmpty() ) {
			for(String name : mAppPackageNames) {
				if( name.toLowerCase().contains(pkgname.toLowerCase()) ) {
					return name;
				}
			}
		}
		return "";
	}
	
	/**
	 * Mirror of getPackageName that returns a label. A label substring match returns the installed
	 * label, and a package substring match returns the label at the same index.
	 */
	public String getLabelName(String label, String pkgname) {
		if( label!=null && !label.isEmpty() ) {
			for(String name : mAppLabels) {
				if( name.toLowerCase().contains(label.toLowerCase()) ) {
					return name;
				}
			}
		}
		
		if( pkgname != null && !pkgname.isEmpty() ) {
			for(int i=0; i<mAppPackageNames.size(); i++) {
				if( mAppPackageNames.get(i).toLowerCase().contains(pkgname.toLowerCase()) ) {
					return mAppLabels.get(i);
				}
			}
		}
		return "";
	}
	
	public Drawable getDrawable(String label, String pkgname) {
		String fullpkgname;
		if( DEFAULT_BROWSER.equalsIgnoreCase(label) ) {
			fullpkgname = getDefaultBrowserPkg();
		}else{
			fullpkgname = getPackageName(label, pkgname);
		}
		
		// An empty resolution falls back to the name as given, so a package missing from the
		// cached lists is still looked up directly.
		if( fullpkgname.isEmpty() ) {
			fullpkgname = pkgname;
		}
		
		if( fullpkgname != null && !fullpkgname.isEmpty() ) {
			try {
				PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(fullpkgname, PackageManager.GET_META_DATA);  
				Resources resources = mContext.getPackageManager().getResourcesForApplication(pinfo.applicationInfo);  
				// The icon is loaded from the other app's resources at the density IconCache
				// reports.
				return resources.getDrawableForDensity(pinfo.applicationInfo.icon, IconCache.getInstance().getIconDpi());  
			} catch (PackageManager.NameNotFoundException e) {
				Log.i(Tag, "getDrawable"+e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Tries four fixed browser packages in order and returns the first that has a launch intent.
	 * Failing all four, it searches labels and then package names for "browser", which may give
	 * "".
	 */
	private String getDefaultBrowserPkg() {
		Intent intent;
		String pkgname = "com.android.browser";
		intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgname);
		if( intent!=null ) {
			return pkgname;
		}
		
		pkgname = "com.sec.android.app.sbrowser";
		intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgname);
		if( intent!=null ) {
			return pkgname;
		}
		
		pkgname = "com.android.chrome";
		intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgname);
		if( intent!=null ) {
			return pkgname;
		}
		
		pkgname = "com.google.android.browser";
		intent = mContext.getPackageManager().getLaunchIntentForPackage(pkgname);
		if( intent!=null ) {
			return pkgname;
		}
		
		return getPackageName("browser", "browser");
	}
	
	public void startApp(final Activity act, String label, String pkgname, String para, String searchUrl) {
		Intent intent = null;
		String name;
		if( DEFAULT_BROWSER.equalsIgnoreCase(label) ) {
			name = getDefaultBrowserPkg();
		}else{
			name = getPackageName(label, pkgname);
		}
		
		// A null intent, from a package that is not installed or has no launcher activity, sends
		// control to the dialogs below.
		intent = mContext.getPackageManager().getLaunchIntentForPackage(name);
		
		if( intent == null ) {
			// Without an activity there is nothing to show a dialog on, so the call ends silently.
			if(act!=null) {
				
				// With no label and no URL there is nothing to search for, so the dialog only says
				// the app is not installed.
				if( label==null && searchUrl==null ) {
					
					act.runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(act);
							builder.setTitle(R.string.hint).setMessage(R.string.app_not_install)
								.setNegativeButton(R.string.ok, null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
					
				}else {
					
					String search = searchUrl;
					if( search==null || search.length()==0 ){
						search = GOOGLE_PLAY_SEARCH + Uri.encode(label);
					}else{
						String url_lowercase = search.toLowerCase();
						if( !url_lowercase.startsWith(HTTP_PREFIX) && !url_lowercase.startsWith(HTTPS_PREFIX) ) {
							search = HTTP_PREFIX + search;
						}
					}
					final String fsearch = search;
					final AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setTitle(R.string.hint);
					String str_format = mContext.getString(R.string.app_not_found);
					builder.setMessage(String.format(str_format, label));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(fsearch));
							try {
								act.startActivity(intentBrowser);
							} catch (ActivityNotFoundException e) {
								Log.e(Tag, "startApp Cannot find browser!");
							}
							dialog.dismiss();
						}
						
					});
					
					// Shown through runOnUiThread so that startApp can be called from a background
					// thread.
					act.runOnUiThread(new Runnable() {
						public void run() {
							builder.setNegativeButton(R.string.cancel, null);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
				}
			}
		}else {
			// NEW_TASK is set because the launch goes through mContext, which need not be an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// A non-empty para is handed to the target app as the intent's data URI.
			if( para!=null && !para.isEmpty() ) {
				intent.setData(Uri.parse(para));
			}
			
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * Starts the exact component named by the AppInfo, for apps without a launch intent. Any
	 * failure is printed and ignored.
	 */
	public void startAppByActivity(Activity act, AppInfo app) {
		
		ComponentName cn = new ComponentName(app.getPackageName(), app.getActivityName());
		
		if (cn != null) {
			try {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setComponent(cn);
				act.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Picks the launch path. If the package has a launch intent it goes to startApp, otherwise to
	 * the explicit activity. startApp gets no label, so it matches on package names only and, if
	 * nothing launches, shows the plain not-installed dialog.
	 */
	public void start(Activity pActivity, AppInfo pAppInfo) {
		Intent intent = pActivity.getPackageManager().getLaunchIntentForPackage(pAppInfo.getPackageName());
		if (intent != null) {
			InstalledApps.getInstance().startApp(pActivity, null, pAppInfo.getPackageName(), null, null);
		} else {
			InstalledApps.getInstance().startAppByActivity(pActivity, pAppInfo);
		}
	}
	
	/**
	 * Returns null when the package is not installed.
	 */
	public PackageInfo getPackageInfo(String packageName) {
        PackageInfo pkg = null;
        try {
            pkg = mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
        return pkg;
    }
	
	/**
	 * Does nothing for a null app or a package that is not installed. Otherwise it opens the
	 * system uninstall confirmation through ACTION_DELETE on a package: URI, with NEW_TASK because
	 * mContext may not be an Activity.
	 */
	public void unInstallApp(AppInfo app) {
		if(app == null) {
			return;
		}
		PackageInfo pi;
        try {
            pi = mContext.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (pi == null) {
            return;
        }
        Uri packageURI = Uri.parse("package:" + app.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(uninstallIntent);
	}
	
}
