/*
 * Tests drive the settings screen under Robolectric, starting it through a tap on the home
 * screen's hotseat entry and then checking the activities it starts, its toasts, its "new" and
 * notice tags and the settings it saves. openSettings keeps the activity's controller in a field
 * so a test can pause and resume that same screen. The last test uses CustomInfo on its own and
 * ties its three update states to the offered version code and to whether a downloaded APK file
 * still exists. Waiting is done with the base class's waitFor, and the data comes from the base
 * class's server and data directory.
 */
package com.zenlevik.launcher;

import static com.zenlevik.appstore.AboutMessageGatewayTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.zenlevik.appstore.AboutActivity;
import com.zenlevik.appstore.AboutMessageGatewayTest;
import com.zenlevik.appstore.AddrSelectorActivity;
import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.AppTestBase;
import com.zenlevik.appstore.MessageActivity;
import com.zenlevik.appstore.UpdateActivity;
import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.log.Logger;
import com.zenlevik.utils.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The settings tab, and the update-status rule its update check and new-tag rest on. */
public class SettingsActivityTest extends AppTestBase {

    /**
     * Set by openSettings; the notice test pauses and resumes this controller so the screen
     * refreshes its tag.
     */
    private ActivityController<SettingsActivity> settingsScreen;

    /** Taps the settings tab of the hotseat. */
    private SettingsActivity openSettings() throws Exception {
        // Each hotseat cell carries an AppInfo tag, and only the cell whose package name equals
        // SETTINGS_ID is clicked.
        CellLayout cells = ((Hotseat) AboutMessageGatewayTest.startHome(this).findViewById(R.id.hotseat)).getLayout();
        for (int i = 0; i < cells.getItemCount(); i++) {
            View v = cells.getItemAt(i);
            if (AppStoreManager.SETTINGS_ID.equals(((AppInfo) v.getTag()).getPackageName())) {
                v.performClick();
            }
        }
        // The intent the click started is given to buildActivity so the screen gets the same
        // extras; setup runs it through create, start and resume.
        settingsScreen = Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup();
        return settingsScreen.get();
    }

    @Test
    public void choosingAnIspGatewaySavesItClearsTheCacheAndReinitialisesTheLauncher() throws Exception {
        SettingsActivity settings = openSettings();
        // The test waits for the cache file to exist first, so the later assertFalse shows that
        // the gateway change deleted it and not that it was never written.
        File appListCache = new File(settings.getExternalCacheDir(), "g7eSD");
        waitFor(appListCache::exists);

        settings.findViewById(R.id.txtBtnSetGateway).performClick();
        // Kept so it can be passed back with the selector's result.
        Intent request = started(AddrSelectorActivity.class);
        AddrSelectorActivity selector = launch(request);
        selector.findViewById(R.id.radio2).performClick();
        selector.findViewById(R.id.btnConfirm).performClick();

        assertEquals(settings.getString(R.string.mobile_addr), GlobalSettings.getInstance().getAddress());
        assertEquals("", GlobalSettings.getInstance().getSelectedAddress());
        assertFalse(appListCache.exists());
        // Robolectric does not hand results back by itself: the selector's result code and intent
        // are given to the settings screen here, which then starts the launcher with NEED_INIT and
        // finishes.
        shadowOf(settings).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        Intent home = nextStarted();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra(LauncherActivity.NEED_INIT, false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void checkForUpdateOpensTheUpdateScreenOrSaysLatestOrFails() throws Exception {
        SettingsActivity settings = openSettings();
        View tagNew = settings.findViewById(R.id.txtTagNew);
        // At start the tag is visible and the version text reads 2.0, before custom.json is edited
        // below.
        assertEquals(View.VISIBLE, tagNew.getVisibility());
        assertEquals("2.0", ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());

        settings.findViewById(R.id.layoutUpdate).performClick();
        started(UpdateActivity.class);

        // The server now offers this app's own version.
        File custom = new File(data, "custom.json");
        // Replacing the quoted "2" with "1" lowers the offered version to the app's own, and the
        // date in the file is changed as well.
        Files.write(custom.toPath(), new String(Files.readAllBytes(custom.toPath()))
                .replace("\"2\"", "\"1\"").replace("2024-05-20", "2024-06-01").getBytes());
        clickUntilToast(settings, R.string.already_latest_version);
        assertEquals(View.GONE, tagNew.getVisibility());

        // While the socket from breakDown is held open, the fetch must end in the
        // failed_get_custom_info toast; try-with-resources closes it afterwards.
        try (ServerSocket broken = AboutMessageGatewayTest.breakDown(server)) {
            clickUntilToast(settings, R.string.failed_get_custom_info);
        }
    }

    /** Taps "check for update" until its answer shows: a tap while a fetch of the custom info runs is dropped. */
    private static void clickUntilToast(SettingsActivity settings, int text) throws Exception {
        waitFor(() -> {
            // The toast text is checked before each tap, so the loop stops without a further tap
            // once the expected text, formatted with the app version, is the latest toast.
            if (settings.getString(text, AppUtils.getAppVersion()).equals(ShadowToast.getTextOfLatestToast())) {
                return true;
            }
            settings.findViewById(R.id.layoutUpdate).performClick();
            return false;
        });
    }

    @Test
    public void noticeTagShowsUntilTheMessageIsReadAndAboutOpens() throws Exception {
        SettingsActivity settings = openSettings();
        View tagNotify = settings.findViewById(R.id.txtTagNotify);
        assertEquals(View.VISIBLE, tagNotify.getVisibility());

        settings.findViewById(R.id.layoutNotify).performClick();
        MessageActivity message = follow(MessageActivity.class);
        assertEquals(AppStoreManager.getInstance().getPushMessage().getMessage(),
                ((TextView) message.findViewById(R.id.txtMessage)).getText().toString());
        message.finish();
        // The notice is marked read only once the message has been seen, and the tag is hidden
        // again after the pause and resume.
        settingsScreen.pause().resume();
        assertEquals(View.GONE, tagNotify.getVisibility());

        settings.findViewById(R.id.txtBtnAbout).performClick();
        started(AboutActivity.class);
    }

    @Test
    public void sendLogMailsAZipOfTheLogsWithTheLoggersLines() throws Exception {
        // External storage is reported as mounted before the screen opens and before the log line
        // is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SettingsActivity settings = openSettings();
        // Expected in custom.log as "E/SettingsActivityTest: a line for the custom log".
        Logger.e("SettingsActivityTest", "a line for the custom log");

        settings.findViewById(R.id.txtBtnSendLog).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly one stream, the zip, is attached; each of its entries is read into a string
        // keyed by its name.
        assertEquals(1, streams.size());
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zip = new ZipFile(streams.get(0).getPath())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                entries.put(e.getName(), new String(zip.getInputStream(e).readAllBytes()));
            }
        }
        assertTrue(entries.get("custom.log").contains("E/SettingsActivityTest: a line for the custom log"));
    }

    @Test
    public void updateStatusFollowsTheVersionAndTheDownloadedApk() throws Exception {
        String apk = "http://" + address() + "/files/apk/AppStore-2.0.apk";
        // The two differ only in version code and name: code 1 gives NEED_CHECK, while code 2 with
        // no downloaded file gives NEED_DOWNLOAD.
        AppStoreManager.CustomInfo same = new AppStoreManager.CustomInfo("", "", "", "", 1, "1.0", apk, "", false);
        AppStoreManager.CustomInfo newer = new AppStoreManager.CustomInfo("", "", "", "", 2, "2.0", apk, "", false);
        assertEquals(AppStoreManager.CustomInfo.NEED_CHECK, same.getUpdateStatus());
        assertEquals(AppStoreManager.CustomInfo.NEED_DOWNLOAD, newer.getUpdateStatus());

        // Downloading the same URL makes getInstallUri non-null, which moves the newer info to
        // NEED_INSTALL and leaves the same-version info at NEED_CHECK.
        DownloadManager.getInstance().enqueue(new DownloadManager.Request(Uri.parse(apk))
                .setDestinationInExternalPublicDir(RuntimeEnvironment.getApplication(), "update.apk"));
        waitFor(() -> newer.getInstallUri() != null);
        assertEquals(AppStoreManager.CustomInfo.NEED_INSTALL, newer.getUpdateStatus());
        assertEquals(AppStoreManager.CustomInfo.NEED_CHECK, same.getUpdateStatus());

        // The finished download's file is gone: it must be downloaded again.
        new File(newer.getInstallUri().getPath()).delete();
        // Deleting the file makes getInstallUri null again, and the status falls back to
        // NEED_DOWNLOAD.
        assertNull(newer.getInstallUri());
        assertEquals(AppStoreManager.CustomInfo.NEED_DOWNLOAD, newer.getUpdateStatus());
    }
}
