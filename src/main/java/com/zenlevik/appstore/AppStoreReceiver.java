/*
 * Handles package install, replace and remove broadcasts, plus app-defined VPN-status and
 * SSO-query actions. Package changes refresh the installed-app list and the matching AppInfo's
 * install state, report installs and replacements through uploadDeviceInfo, and send
 * MSG_APPS_UPDATED with the package name to each registered Handler; installs and replacements
 * also remove that package's download entry. A VPN status is mapped to a message that goes to the
 * manager and the application's VPN handler. An SSO query is answered with the stored username and
 * password in a broadcast limited to holders of PERMISSION_RECV_SSO.
 */
package com.zenlevik.appstore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.launcher.AppStoreApplication;

import java.util.ArrayList;

/**
 * 应用商店广播接收器
 */
public class AppStoreReceiver extends BroadcastReceiver {

    private static final String PACKAGE_PREFIX = "package:";
    public static final String                      DATA_USERNAME   = "username";
    public static final String                      DATA_PASSWORD   = "password";
    static final String                             ACTION_QUERYSSO = "net.zenlevik.action.QUERY_SSO";
    static final String                             ACTION_REPLYSSO = "net.zenlevik.action.REPLYSSO";
    static final String                             PERMISSION_RECV_SSO = "net.zenlevik.permission.RECV_SSO";

    // 消息句柄列表
    private static ArrayList<Handler>               mHandlers       = new ArrayList<Handler>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Data such as "package:com.example" becomes "com.example"; without data the name stays
        // empty and onStateChanged stops after refreshing the installed list.
        String pkgName = "";
        if (null != intent.getData()) {
            pkgName = intent.getData().toString().replace(PACKAGE_PREFIX, "");
        }
        if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            onStateChanged(pkgName, false);
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            onStateChanged(pkgName, true);
            DownloadManager.getInstance().remove(AppStoreManager.getInstance().getDownloadUrlByPackage(pkgName));
        } else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
            onStateChanged(pkgName, true);
            DownloadManager.getInstance().remove(AppStoreManager.getInstance().getDownloadUrlByPackage(pkgName));
        } else if (action.equals("android.intent.action.DOWNLOAD_HIDE") ||
                action.equals("android.intent.action.DOWNLOAD_LIST")) {
            // download notification actions are ignored here
        } else if (action.equals("net.zenlevik.ACTION_VPN")) {
            // Status 0 counts as connected; any other value, including the -1 used when the extra
            // is absent, counts as failed.
            int vpnStatus = intent.getIntExtra("VPN_STATUS", -1);
            Log.i("HztLog", "vpn status " + vpnStatus);
            Handler handler = AppStoreApplication.getVpnHandler();
            // With no handler registered, the status is not recorded in the manager either.
            if (handler != null) {
                int msg = vpnStatus == 0 ? GlobalConstants.MSG_VPN_CONNECTED : GlobalConstants.MSG_VPN_CONNECT_FAILED;
                AppStoreManager.getInstance().setVpnStatus(msg);
                handler.sendEmptyMessage(msg);
            }
        } else if (ACTION_QUERYSSO.equals(action)) {
            Intent intentReply = new Intent(ACTION_REPLYSSO);
            intentReply.putExtra(DATA_USERNAME, Authentication.getInstance().getUsername());
            intentReply.putExtra(DATA_PASSWORD, Authentication.getInstance().getPassword());
            // Only receivers that hold PERMISSION_RECV_SSO get the credentials.
            context.sendBroadcast(intentReply, PERMISSION_RECV_SSO);
            Log.i("HztLog", "sendBroadcast ACTION_REPLYSSO");
        }
    }

    /**
     * 增加消息响应
     * @param handler 句柄
     */
    public static void addHandler (Handler handler) {
        // Duplicates are skipped, so each handler receives one message per change.
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /**
     * 移除消息响应
     * @param handler 句柄
     * @hide
     */
    public static void removeHandler (Handler handler) {
        mHandlers.remove(handler);
    }

    /**
     * 应用状态改变触发动作方法
     * @param pkgName 包名
     * @param success true:安装成功或更新成功 false:卸载成功
     */
    private void onStateChanged (String pkgName, boolean success) {
        // Runs before the name check, so the installed list is refreshed even when the package
        // name is empty.
        InstalledApps.getInstance().refresh();
        if ((pkgName == null) || (pkgName.length() < 1)) {
            return;
        }

        AppInfo appInfo = AppStoreManager.getInstance().get(pkgName);
        if (appInfo != null) {
            appInfo.refreshInstallState();
        }
        if (success) {
            AppStoreManager.getInstance().uploadDeviceInfo(pkgName);
        }
        sendMessage(pkgName);
    }

    private void sendMessage(String pkgName) {
        for (Handler handler : mHandlers) {
            // A new Message per handler, because a Message cannot be queued to two handlers at
            // once.
            Message msg = new Message();
            msg.what = GlobalConstants.MSG_APPS_UPDATED;
            msg.obj = pkgName;
            Log.i("HztLog", "onReceive send MSG_APPS_UPDATED " + handler);
            handler.sendMessage(msg);
        }
    }
}
