package com.zenlevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenlevik.appstore.AppStoreActivityTest.serverWithApps;
import static com.zenlevik.appstore.AppStoreActivityTest.tab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevik.appstore.AddrSelectorActivity;
import com.zenlevik.appstore.AppStoreActivity;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.AppStoreReceiver;
import com.zenlevik.appstore.AppTestBase;
import com.zenlevik.appstore.SplashActivity;
import com.zenlevik.appstore.hualong.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/** The home screen, the hotseat tabs, and the grid rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest extends AppTestBase {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private void write(String name, String text) throws Exception {
        Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
    }

    /** Installs a package with a launcher activity, and tells the app's receiver as the system does. */
    private void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = pm.addActivityIfNotPresent(new ComponentName(pkg, pkg + ".MainActivity")).getComponentName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        new AppStoreReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /** The app's start with the address saved: splash, then the launcher. */
    private LauncherActivity start() throws Exception {
        saveAddress();
        Robolectric.buildActivity(SplashActivity.class).setup();
        return follow(LauncherActivity.class);
    }

    private static TextView shortcut(Activity launcher, String title) {
        ViewGroup pager = launcher.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            for (int j = 0; j < page.getChildCount(); j++) {
                if (((TextView) page.getChildAt(j)).getText().toString().equals(title)) {
                    return (TextView) page.getChildAt(j);
                }
            }
        }
        return null;
    }

    /** Red pixels in a tab's icon: the badge or the dot. */
    private static int redPixels(TextView tab) {
        Drawable d = tab.getCompoundDrawables()[1];
        Bitmap b = Bitmap.createBitmap(d.getBounds().width(), d.getBounds().height(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int n = 0;
        for (int c : pixels) {
            n += Color.red(c) > 200 && Color.green(c) < 60 && Color.blue(c) < 60 ? 1 : 0;
        }
        return n;
    }

    private static String title(Activity a) {
        return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.txtActionBarTitle)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w400dp-h640dp")
    public void homeShowsTheShortcutsInPagesAndOpensThem() throws Exception {
        // Mail, the web link and 16 more (Extra 6 to Extra 21): 18 shortcuts for 4 x 4 cells.
        serverWithApps(data, Collections.nCopies(16, "Office").toArray(new String[0]));
        install("com.example.mail", 3);
        LauncherActivity launcher = start();
        ViewPager pager = launcher.findViewById(R.id.view_pager);
        ViewGroup dots = launcher.findViewById(R.id.page_navigation);
        String[] names = { "Extra 9", "Extra 20", "Intranet Portal", "Mail", "Extra 21" };
        TextView[] views = new TextView[names.length];
        // The list loads twice (the cache, then the server), so the pages are read when both are shown.
        waitFor(() -> {
            for (int i = 0; i < names.length; i++) {
                views[i] = shortcut(launcher, names[i]);
            }
            return pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2 && dots.getChildCount() == 2
                    && ((ImageView) dots.getChildAt(1)).getDrawable() != null
                    && !Arrays.asList(views).contains(null) && title(launcher).equals("Zenlevik Workspace");
        });
        assertEquals(View.GONE, launcher.findViewById(R.id.bgRefresh).getVisibility());
        // Row by row: the sixth shortcut sits in page 0 at (1, 1), the seventeenth in page 1 at (0, 0).
        assertEquals(LauncherActivity.getCellLayoutChildId(0, 0, 1, 1, 1, 1), views[0].getId());
        assertEquals(LauncherActivity.getCellLayoutChildId(0, 1, 0, 0, 1, 1), views[1].getId());
        // The 80 px left over on a 400 px screen widen each of the 4 columns by 20 px.
        assertEquals(100, views[0].getWidth());
        assertEquals(100, views[0].getLeft());

        while (nextStarted() != null) { }
        views[2].performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/portal/", browser.getDataString());

        views[3].performClick();
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.MainActivity"), nextStarted().getComponent());

        views[4].performClick();
        Intent store = nextStarted();
        assertEquals(AppStoreActivity.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getBooleanExtra(AppStoreActivity.INTENT_SELECTED_APP, false));
        assertEquals("Extra 21", AppStoreManager.getInstance().get(0).getTitle());
    }

    /** Runs the UI thread's queued work one task at a time until the pager holds the given number of pages. */
    private static void stepUntilPages(ViewPager pager, int pages) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (pager.getAdapter().getCount() != pages) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void twoQuickReloadsOfOnePageShowEachShortcutOnce() throws Exception {
        serverWithApps(data);
        LauncherActivity launcher = start();
        ViewPager pager = launcher.findViewById(R.id.view_pager);
        waitFor(() -> shortcut(launcher, "Intranet Portal") != null && shortcut(launcher, "Mail") != null);
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end); // the start's own reloads end

        // Two package events, one reload each: the second reload waits until the first one's page is attached.
        install("com.example.one", 1);
        install("com.example.two", 1);
        stepUntilPages(pager, 0); // the first reload cleared the pages
        Thread.sleep(300);
        stepUntilPages(pager, 1); // its page is attached, the second reload's clearing not yet run
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> pager.getAdapter().getCount() == 1);
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        HashSet<String> titles = new HashSet<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            titles.add(((TextView) page.getChildAt(i)).getText().toString());
        }
        assertEquals(new HashSet<>(Arrays.asList("Mail", "Intranet Portal")), titles);
        assertEquals(2, page.getChildCount());
    }

    @Test
    public void overlayWhileLoadingSettingsOnRequestAndNoAppsForAnEmptyList() throws Exception {
        serverWithApps(data);
        write("apps.json", "[]");
        saveAddress();
        AppStoreManager manager = AppStoreManager.getInstance();
        manager.lock(); // holds the app list (of this test's process), so loading waits there
        // As the login starts it: no settings load.
        LauncherActivity first = launch(new Intent(app, LauncherActivity.class).putExtra(LauncherActivity.NEED_INIT, true));
        waitFor(() -> manager.getDefDrawable() != null);
        assertEquals(View.VISIBLE, first.findViewById(R.id.bgRefresh).getVisibility());
        manager.unlock();
        // a custom info fetch still running takes no second request
        waitFor(() -> title(first).equals("Zenlevik Workspace"));

        // As the splash starts it: settings, then the custom info (MSG_SETTINGS_GOT).
        LauncherActivity second = launch(new Intent(app, LauncherActivity.class).putExtra(LauncherActivity.LOAD_SETTING, true));
        waitFor(() -> title(second).equals("Zenlevik Workspace"));
        assertTrue(server.requestLog().indexOf("GET /api/v1/setting/prelogin")
                < server.requestLog().lastIndexOf("GET /api/v1/appstore/custom/android"));
        waitFor(() -> second.findViewById(R.id.layoutNoApps).isShown());
        assertEquals(View.GONE, second.findViewById(R.id.view_pager).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.bgRefresh).getVisibility());
        assertEquals(0, ((ViewGroup) second.findViewById(R.id.page_navigation)).getChildCount());
    }

    @Test
    public void noServerOpensTheSplashAndTheAddressPicker() throws Exception {
        GlobalSettings.getInstance().saveAddress(""); // every request fails as a network error
        // Settings fail (MSG_FAILED_GET_SETTINGS): the splash, to edit the address.
        launch(new Intent(app, LauncherActivity.class).putExtra(LauncherActivity.LOAD_SETTING, true));
        Intent splash = follow(SplashActivity.class).getIntent();
        assertTrue(splash.getBooleanExtra(SplashActivity.EDIT_MODE, false));
        // Custom info fails (MSG_FAILED_GET_CUSTOMINFO_NETWORK_ERR) with no address chosen: the address picker.
        launch(new Intent(app, LauncherActivity.class).putExtra(LauncherActivity.NEED_INIT, true));
        follow(AddrSelectorActivity.class);
    }

    @Test
    public void hotseatTabsMarkTheScreenShowBadgesAndBringScreensForward() throws Exception {
        serverWithApps(data);
        install("com.example.contacts", 20); // the server has 21
        LauncherActivity launcher = start();
        TextView mine = tab(launcher, R.string.my_apps);
        TextView store = tab(launcher, R.string.app_store);
        TextView notice = tab(launcher, R.string.notice);
        // The update count on App store; on Notice the dot for the unread notice and the app's update.
        waitFor(() -> redPixels(store) > 0 && redPixels(notice) > 0);
        int selected = launcher.getResources().getColor(R.color.tab_item_selected);
        assertEquals(selected, mine.getCurrentTextColor());
        assertNotEquals(selected, store.getCurrentTextColor());
        assertEquals(0, redPixels(mine));

        while (nextStarted() != null) { }
        mine.performClick();
        assertNull(nextStarted());
        AppStoreActivity storeScreen = launch(bringForward(store));
        assertEquals(selected, tab(storeScreen, R.string.app_store).getCurrentTextColor());
        SettingsActivity settings = launch(bringForward(tab(storeScreen, R.string.notice)));
        assertEquals(selected, tab(settings, R.string.notice).getCurrentTextColor());
        assertNotEquals(selected, tab(settings, R.string.my_apps).getCurrentTextColor());
        Intent home = bringForward(tab(settings, R.string.my_apps));
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
    }

    /** Taps a tab; the screen it asks for comes to the front. */
    private static Intent bringForward(TextView tab) {
        while (nextStarted() != null) { }
        tab.performClick();
        Intent intent = nextStarted();
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        return intent;
    }

    @Test
    public void noticeDotFollowsAnUnreadNotice() throws Exception {
        serverWithApps(data);
        write("custom.json", new JSONObject(read("custom.json")).put("versioncode", "1").toString()); // no update
        GlobalSettings.getInstance().saveMessageChecked(1716198000); // the notice was read
        saveAddress();
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(app, LauncherActivity.class)).setup();
        waitFor(() -> AppStoreManager.getInstance().getPushMessage() != null && shortcut(controller.get(), "Mail") != null);
        assertEquals(0, redPixels(tab(controller.get(), R.string.notice)));

        write("news.json", "{\"text\": \"New notice\", \"time\": 1716300000}");
        controller.newIntent(new Intent(app, LauncherActivity.class).putExtra(LauncherActivity.NEED_INIT, true));
        waitFor(() -> redPixels(tab(controller.get(), R.string.notice)) > 0);
    }

    @Test
    public void gridArithmeticAndCellIdPacking() {
        android.content.res.Resources res = app.getResources();
        // Cells of 80 x 96 dp without gaps, at 1 px per dp.
        assertEquals(320, CellLayout.widthInPortrait(res, 4));
        assertEquals(288, CellLayout.heightInLandscape(res, 3));
        // One byte each for container, screen, x and y; higher bits are dropped.
        assertEquals(0x01000200, LauncherActivity.getCellLayoutChildId(1L, 0, 2, 0, 1, 1));
        assertEquals(0x002C0102, LauncherActivity.getCellLayoutChildId(0L, 300, 1, 2, 1, 1));
    }
}
