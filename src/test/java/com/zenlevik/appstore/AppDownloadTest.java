/*
 * Robolectric tests for the store item's button through download, pause, resume, install, open,
 * update and uninstall, for package added, replaced and removed broadcasts, and for the downloads
 * screen. openStore goes from the splash through the launcher to the App store tab and keeps the
 * store activity in a field, which button and find search by package. startProxy puts a loopback
 * relay between app and server, and the volatile stall latch, read once per connection, lets a
 * test freeze a response after STALL_AT bytes and then cut it off. installed adds a package to the
 * shadow package manager, and packageEvent then tells the app about it the way the system does.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.downloader.ui.DownloadList;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/** Get, update and uninstall an app in the store; package events; the downloads screen. */
public class AppDownloadTest extends AppTestBase {

    private static final String MAIL = "com.example.mail";
    private static final String CONTACTS = "com.example.contacts";
    private static final String NOTES = "com.example.notes";
    /**
     * Bytes relayed before a stalled response freezes; the test APKs are 65536 bytes, so a stall
     * always falls inside the file.
     */
    private static final int STALL_AT = 20000;

    private AppStoreActivity store;
    /**
     * Set only by startProxy and closed after each test by stopProxy.
     */
    private ServerSocket proxy;
    // while set, a longer response stalls after STALL_AT bytes until it counts down, then breaks off
    private volatile CountDownLatch stall;

    @After
    public void stopProxy() throws IOException {
        // Closing the server socket makes its accept throw, which ends the relay's accept loop;
        // tests that talk to the server directly leave proxy null.
        if (proxy != null) proxy.close();
    }

    /** Starts from the splash with the address saved, as a user would, and taps the App store tab. */
    private void openStore(String address) throws Exception {
        // Anonymous mode is written before the splash starts, so the store loads without a login.
        Files.write(new File(data, "settings.json").toPath(), "{\"amx.aaa.anonymous_mode\": 1}".getBytes());
        GlobalSettings.getInstance().saveAddress(address);
        // setup runs the splash through create, start and resume; follow then picks up the
        // launcher it starts.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LauncherActivity launcher = follow(LauncherActivity.class);
        waitFor(() -> AppStoreManager.getInstance().getCount() > 0);
        // The launcher's store tab carries an AppInfo tag whose package name is ALLAPPS_ID, so
        // find locates it like any app item.
        find(launcher.getWindow().getDecorView(), AppStoreManager.ALLAPPS_ID).performClick();
        store = follow(AppStoreActivity.class);
    }

    /** The store item's button of the package, after the screen's queued work. */
    private TextView button(String pkg) throws Exception {
        // A condition that is true at once still lets waitFor run the queued work before the
        // lookup, so the button shows the latest state.
        waitFor(() -> true);
        return (TextView) find(store.getWindow().getDecorView(), pkg).findViewById(R.id.btnInstall);
    }

    /** The first view whose tag is the app of the package. */
    private static View find(View root, String pkg) {
        // Depth-first: a view that matches itself wins before any of its children is searched.
        if (root.getTag() instanceof AppInfo && pkg.equals(((AppInfo) root.getTag()).getPackageName())) {
            return root;
        }
        View found = null;
        // Children are tried in order and the loop stops at the first match; for a view that is
        // not a ViewGroup it never runs, so null comes back when no view in the tree carries the
        // package.
        for (int i = 0; found == null && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found = find(((ViewGroup) root).getChildAt(i), pkg);
        }
        return found;
    }

    private void waitForText(String pkg, String regex) throws Exception {
        // matches needs the whole text to fit, e.g. the progress pattern below accepts 12.5% but
        // neither 0.0% nor 12%.
        waitFor(() -> button(pkg).getText().toString().matches(regex));
    }

    /** A loopback pass-through to the stand-in: the network between the app and its server. */
    private String startProxy() throws IOException {
        // Port 0 picks a free port; the socket binds to loopback only, with a backlog of 50.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            // Each accepted client gets its own relay thread; the loop ends when close makes
            // accept throw inside daemon.
            while (true) {
                Socket client = proxy.accept();
                daemon(() -> {
                    // Both sockets close when the relay ends, which also stops the copying thread
                    // that reads from the client.
                    try (Socket c = client; Socket up = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
                        // Client-to-server copying runs on its own daemon so the request keeps
                        // flowing while this thread relays the response.
                        daemon(() -> c.getInputStream().transferTo(up.getOutputStream()));
                        // The latch is read once per connection, so clearing the field later
                        // changes nothing for a connection already set to stall; only countDown
                        // releases it.
                        CountDownLatch hold = stall;
                        // With a stall the buffer is STALL_AT long, and readNBytes fills it unless
                        // the stream ends first, so only a response of at least STALL_AT bytes
                        // fills it; a shorter one passes through whole.
                        byte[] buf = new byte[hold == null ? 8192 : STALL_AT];
                        for (int n; (n = up.getInputStream().readNBytes(buf, 0, buf.length)) > 0; ) {
                            c.getOutputStream().write(buf, 0, n);
                            // A full buffer triggers the stall: the first STALL_AT bytes of the
                            // response, headers included, reach the app, the thread waits, then
                            // returns and closes both sockets so the rest never arrives; a latch
                            // already at zero cuts at once.
                            if (hold != null && n == STALL_AT) {
                                hold.await();
                                return;
                            }
                        }
                    }
                });
            }
        });
        return "127.0.0.1:" + proxy.getLocalPort();
    }

    /**
     * Sends a package event as the system does. Robolectric registers the manifest's receivers with
     * their actions only, so the package scheme the manifest declares is added to the filter first.
     */
    static void packageEvent(String action, String pkg) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // The scheme is added only to filters with no data scheme, so repeated events leave a
            // filter with a single one.
            if (w.getBroadcastReceiver() instanceof AppStoreReceiver && w.getIntentFilter().countDataSchemes() == 0) {
                w.getIntentFilter().addDataScheme("package");
            }
        }
        // The package: uri matches the patched filters the way the system's package broadcasts do.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
    }

    /** Waits until no download thread of the app is left. */
    private static void downloadsEnded() throws Exception {
        // Checks the live threads of the whole JVM by name, and waits until none called AppStore
        // Download is left, whether its download succeeded or failed.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("AppStore Download")));
    }

    /**
     * A Runnable that may throw checked exceptions, for daemon.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Any exception ends the thread quietly, since sockets closing mid-copy throw.
     */
    private static void daemon(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // connection closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only registers the package with the shadow package manager; no broadcast goes out, so
     * callers follow with packageEvent when the app should be told.
     */
    private static void installed(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void getAnAppDownloadsPausesResumesInstallsAndOpens() throws Exception {
        File apk = new File(data, "files/apk/mail-1.2.apk");
        byte[] content = new byte[65536];
        // A seeded Random gives the same varied bytes each run, so a partial and a resumed part
        // joined at the wrong offset fail the byte comparison.
        new Random(1).nextBytes(content);
        Files.write(apk.toPath(), content);
        // The first download response stalls after STALL_AT bytes until this latch is released.
        stall = new CountDownLatch(1);
        openStore(startProxy());
        assertEquals(store.getString(R.string.download), button(MAIL).getText().toString());

        // Download: the progress shows until the network stalls; then pause.
        button(MAIL).performClick();
        // A percentage above zero with one decimal shows the download is under way; the stall
        // keeps it short of done.
        waitForText(MAIL, "[1-9]\\d*\\.\\d%");
        button(MAIL).performClick();
        // Tapping during a download pauses it, and the button goes back to Download.
        waitForText(MAIL, store.getString(R.string.download));
        // Releasing the latch closes the stalled connection; clearing the field lets later
        // connections relay in full.
        stall.countDown();
        stall = null;

        // Resume from the partial file, at once: the paused download writes no more.
        AppInfo app = AppStoreManager.getInstance().get(MAIL);
        File file = new File(store.getExternalFilesDir("/Download/"), app.getAPKFileName());
        // The partial file's length, somewhere between 0 and 65536, is the offset the resume has
        // to ask for.
        long partial = file.length();
        assertTrue(partial > 0 && partial < content.length);
        button(MAIL).performClick();
        waitForText(MAIL, store.getString(R.string.install));
        // The log entry with the Range header shows the resume asked only for the bytes from the
        // partial length on.
        assertTrue(server.requestLog().contains("GET /files/apk/mail-1.2.apk Range: bytes=" + partial + "-"));
        // Equal bytes show the resumed part was appended at the right offset.
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        // Install: the package installer gets the file.
        button(MAIL).performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The system installs it and tells the app: Open starts it.
        installed(MAIL, 3);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, MAIL);
        waitForText(MAIL, store.getString(R.string.open));
        button(MAIL).performClick();
        Intent open = nextStarted();
        assertEquals(MAIL + ".MainActivity", open.getComponent().getClassName());
    }

    @Test
    public void aCutOffDownloadIsNotInstallable() throws Exception {
        Files.write(new File(data, "files/apk/mail-1.2.apk").toPath(), new byte[65536]);
        // A latch already at zero: each response breaks off right after STALL_AT bytes, so the
        // download never completes.
        stall = new CountDownLatch(0);
        openStore(startProxy());
        button(MAIL).performClick();
        waitFor(() -> server.requestLog().contains("GET /files/apk/mail-1.2.apk"));
        // Waits for the download thread to give up before the button is checked.
        downloadsEnded();
        assertEquals(store.getString(R.string.download), button(MAIL).getText().toString());
        // No install file is recorded for the URL of a cut-off download.
        assertNull(DownloadManager.getInstance().getInstallFileUri(AppStoreManager.getInstance().get(MAIL).getAPKUrl()));
        // Drains every started intent; none may be a VIEW for the package installer.
        for (Intent i; (i = nextStarted()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        }
    }

    @Test
    public void updateShowsExpandableDetailsAndUninstalls() throws Exception {
        // Installed below the store's version, so the button reads Update.
        installed(CONTACTS, 20);
        openStore(address());
        View item = find(store.getWindow().getDecorView(), CONTACTS);
        assertEquals(store.getString(R.string.update), button(CONTACTS).getText().toString());
        TextView details = item.findViewById(R.id.txtDetails);
        // Collapsed, the details hold only the first line and its newline.
        assertEquals("Version 2.1\n", details.getText().toString());

        View uninstallBtn = item.findViewById(R.id.txtBtnUninstall);
        View expand = item.findViewById(R.id.txtExpand);
        assertFalse(uninstallBtn.isShown());

        // Details expand with the Uninstall button, and collapse again.
        expand.performClick();
        assertEquals("Version 2.1\n- Search by department", details.getText().toString());
        assertTrue(uninstallBtn.isShown());
        expand.performClick();
        assertEquals("Version 2.1\n", details.getText().toString());
        assertFalse(uninstallBtn.isShown());
        assertTrue(expand.isShown());
        // Expanded again so the Uninstall button is visible to click.
        expand.performClick();

        uninstallBtn.performClick();
        // The first pass checks the request from the button and then long-presses the item; the
        // second checks the request the long press started.
        for (int i = 0; i < 2; i++) {
            Intent uninstall = nextStarted();
            assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
            assertEquals("package:" + CONTACTS, uninstall.getDataString());
            item.performLongClick();
        }
    }

    @Test
    public void packageEventsRefreshStateRemoveTheDownloadAndUploadDeviceInfo() throws Exception {
        installed(CONTACTS, 20);
        openStore(address());
        AppInfo app = AppStoreManager.getInstance().get(CONTACTS);
        File file = new File(store.getExternalFilesDir("/Download/"), app.getAPKFileName());

        // An older version with the new file downloaded offers the install.
        button(CONTACTS).performClick();
        waitForText(CONTACTS, store.getString(R.string.install));
        assertTrue(file.exists());

        // With version 21 installed and a REPLACED broadcast, the store counts the package as
        // current.
        installed(CONTACTS, 21);
        packageEvent(Intent.ACTION_PACKAGE_REPLACED, CONTACTS);
        waitForText(CONTACTS, store.getString(R.string.open));
        // The replacement is reported to the server once, counted by package.
        waitFor(() -> server.statisticCount(CONTACTS) == 1);
        // The downloaded file and its install record are removed once the package is up to date.
        assertFalse(file.exists());
        assertNull(DownloadManager.getInstance().getInstallFileUri(app.getAPKUrl()));

        // Removal from the package manager comes before the broadcast so the refresh finds it
        // gone.
        shadowOf(store.getPackageManager()).removePackage(CONTACTS);
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, CONTACTS);
        waitForText(CONTACTS, store.getString(R.string.download));
        assertEquals(AppInfo.AppInstallState.NotDownload, app.getInstallState());
        // InstalledApps no longer resolves the package and returns an empty string.
        assertEquals("", InstalledApps.getInstance().getPackageName(null, CONTACTS));
        // An unknown package yields a null drawable.
        assertNull(InstalledApps.getInstance().getDrawable("no such app", null));
    }

    @Test
    public void downloadsScreenGroupsByDateAndShowsFailures() throws Exception {
        File apps = new File(data, "apps.json");
        // Mail's file name in apps.json is switched to one the server has no file for, so Mail's
        // download fails.
        Files.write(apps.toPath(), new String(Files.readAllBytes(apps.toPath())).replace("mail-1.2.apk", "gone.apk").getBytes());
        openStore(address());
        button(NOTES).performClick();
        waitForText(NOTES, store.getString(R.string.install));
        // A download made three days ago.
        Calendar earlier = Calendar.getInstance();
        // The Notes download is moved three days back by writing the download database directly,
        // as the screen groups its rows by that timestamp.
        earlier.add(Calendar.DAY_OF_MONTH, -3);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(store.getDatabasePath("downloads.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        ContentValues values = new ContentValues();
        values.put("last_modified_timestamp", earlier.getTimeInMillis());
        // Rows are matched by title, so only the Notes download changes.
        db.update("downloads", values, "title=?", new String[] { "Notes" });
        db.close();

        // The server has no file at the url: the download fails.
        button(MAIL).performClick();
        waitFor(() -> server.requestLog().contains("GET /files/apk/gone.apk"));
        downloadsEnded();
        assertEquals(store.getString(R.string.download), button(MAIL).getText().toString());

        Intent intent = new Intent("android.intent.action.VIEW_DOWNLOADS");
        // The downloads activity is found by resolving the VIEW_DOWNLOADS action, as the system
        // would, not by naming its class.
        ResolveInfo ri = store.getPackageManager().resolveActivity(intent, 0);
        ExpandableListView view = ((DownloadList) launch(intent.setClassName(store, ri.activityInfo.name)))
                .getExpandableListView();
        List<String> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            for (int i = 0; i < view.getChildCount(); i++) {
                View v = view.getChildAt(i);
                // Date headers are plain TextViews; download rows are groups whose first child
                // holds the text.
                rows.add(((TextView) (v instanceof TextView ? v : ((ViewGroup) v).getChildAt(0))).getText().toString());
            }
            // Four visible rows: two date headers, each with one download below it.
            return rows.size() == 4;
        });
        // The failed Mail download sits under Today at 0B; Notes, moved three days back, shows as
        // complete.
        assertEquals(Arrays.asList("Today", "Mail\nDownload failed  0B", "3 days ago", "Notes\nDownloaded  2.78K/2.78K  100%"), rows);
    }
}
