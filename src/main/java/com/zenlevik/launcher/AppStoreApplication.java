/*
 * Sets up process-wide services when the app starts and keeps a few device facts in static fields
 * for other code to read. onCreate installs the crash handler, logger and thread pool first, then
 * caches screen size, density and language, then brings up settings, server address, database,
 * installed apps, downloads, authentication, icon cache and store manager in that order. The
 * static getters return values captured at startup; only isScreenLandscape reads the live
 * configuration.
 */
package com.zenlevik.launcher;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.Authentication;
import com.zenlevik.appstore.DatabaseManager;
import com.zenlevik.appstore.InstalledApps;
import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.imageloader.ImageLoader;
import com.zenlevik.log.Logger;
import com.zenlevik.utils.ArrayExceptionHandler;
import com.zenlevik.utils.ThreadPool;

import java.util.Locale;

public class AppStoreApplication extends Application {

    /**
     * Item text size in pixels, twice 14sp converted by sp2px; at a scaledDensity of 1.75 that is
     * 25, so this holds 50.
     */
    public static int TEXT_SIZE_APPSTORE_ITEM;
    private static boolean isChinese;
    private static boolean sIsScreenLarge;
    private static float sScreenDensity;
    private static Handler mVpnHandler;

    public static AppStoreApplication getInstance() {
        return instance;
    }

    private static AppStoreApplication instance;
    public IconCache mIconCache;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Context context = getApplicationContext();

        // 初始化
        ArrayExceptionHandler.initialize(context);
        // Set before the rest of onCreate so that an exception thrown later in startup, or on a
        // thread without its own handler, reaches this handler.
        Thread.setDefaultUncaughtExceptionHandler(ArrayExceptionHandler.getInstance());
        Logger.initLogger(null);
        ThreadPool.initThreadPool(-1);

        // 缓存配置
        initCacheConfig();

        // The mask keeps only the size bits of screenLayout; large and xlarge count as large
        // screens, small and normal do not.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        sIsScreenLarge = size == Configuration.SCREENLAYOUT_SIZE_LARGE || size == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        sScreenDensity = metrics.density;
        String language = Locale.getDefault().getLanguage();
        // Read once from the default locale, so a language change while the process lives does not
        // update isChinese.
        isChinese = "zh".equalsIgnoreCase(language);

        TEXT_SIZE_APPSTORE_ITEM = 2 * sp2px(context, 14f);


        // 保存全局设置的数据
        GlobalSettings.initialize(context);

        // 初始化地址
        initAddress();

        // 数据库管理
        DatabaseManager.initialize(context);

        // 已安装的应用程序管理
        InstalledApps.initialize(context);
        InstalledApps.getInstance().refresh();

        // 下载模块管理
        DownloadManager.initialize(getContentResolver(), getPackageName());

        Authentication.initialize(context);

        initTextSize4Msg();

        IconCache.initialize(this);

        AppStoreManager.initialize(context);
    }

    /**
     * Needs GlobalSettings initialized first, as onCreate does before calling this. A saved server
     * address is left unchanged; when none is saved, the user's selected address is copied in, or
     * failing that the string resource.
     */
    private void initAddress() {
        String addr = GlobalSettings.getInstance().getAddress();
        if (TextUtils.isEmpty(addr)) {
            String selectedAddr = GlobalSettings.getInstance().getSelectedAddress();
            if (TextUtils.isEmpty(selectedAddr)) {
                // 还没有选择过地址，从资源中读取静态地址
                GlobalSettings.getInstance().saveAddress(getString(R.string.isp_domain_addr));
            } else {
                // 有选择过地址，读取选择的地址
                GlobalSettings.getInstance().saveAddress(selectedAddr);
            }
        }
    }

    public static boolean isScreenLarge() {
        return sIsScreenLarge;
    }

    public static boolean isScreenLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static float getScreenDensity() {
        return sScreenDensity;
    }

    public static boolean isChinese() {
        return isChinese;
    }

    public static void setVpnHandler(Handler vpnHandler) {
        mVpnHandler = vpnHandler;
    }
    public static Handler getVpnHandler() {
        return mVpnHandler;
    }

    /**
     * scaledDensity includes the user's font scale, and adding 0.5 before the int cast rounds to
     * nearest: 14sp at 1.75 gives 24.5 + 0.5 = 25.
     */
    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }


    /**
     * Logs the current call stack at info level, one frame per line; the Throwable is never thrown
     * and only captures the stack.
     */
    public static void printStackTrace(){
        Throwable throwable = new Throwable();
        StackTraceElement []trace = throwable.getStackTrace();
        Log.i("HztLog", "trace");
        for (int i = 0; i < trace.length; i++) {
            Log.i("HztLog", trace[i].toString());
        }
    }

    private void initCacheConfig() {
        ImageLoader.init(getApplicationContext(), null);
    }

    private void initTextSize4Msg() {
        int density = getResources().getDisplayMetrics().densityDpi;

        // Multiplying before the integer division scales the base sizes from 320 dpi: at 480 dpi
        // this gives 12000 / 320 = 37 here and 16800 / 320 = 52 below, fractions dropped.
        LauncherImageLoadListener.mTextSizeOver9 = 25 * density / 320;

        LauncherImageLoadListener.mTextSizeUpTo9 = 35 * density / 320;
    }

}
