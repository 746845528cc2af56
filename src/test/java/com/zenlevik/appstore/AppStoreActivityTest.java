/*
 * Robolectric tests for the store's list of apps, its category tabs and More popup, pull to
 * refresh on the list and on AllFeatureScrollView, and the Chinese wording of download counts.
 * serverWithApps rewrites the server's settings.json and apps.json in place, and is called again
 * mid-test so the next fetch returns more apps. openStore goes from the splash through the
 * launcher's App store tab; item, text, pull and tabs then read rows and tabs and send synthetic
 * touches. item skips row 0 because the list's first child is the pull header.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.LauncherActivity;
import com.zenlevik.launcher.Hotseat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The app store list, pull to refresh, and the rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStoreActivityTest extends AppTestBase {

    /** Anonymous mode, and one more phone app (a copy of Mail, Extra N) in each category given. */
    public static void serverWithApps(File data, String... categories) throws Exception {
        // settings.json is replaced whole with just anonymous mode, so the store loads without a
        // login.
        Files.write(new File(data, "settings.json").toPath(), "{\"amx.aaa.anonymous_mode\": 1}".getBytes());
        File file = new File(data, "apps.json");
        JSONArray apps = new JSONArray(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        for (String category : categories) {
            // Each extra is a deep copy of the first app made from its JSON text, so editing it
            // leaves the original alone.
            JSONObject a = new JSONObject(apps.getJSONObject(0).toString());
            // apps.length() grows with each add, so with N apps already listed the extra gets id
            // 100+N, name Extra N and package com.example.extraN, and the next one N+1.
            a.put("id", 100 + apps.length()).put("name", "Extra " + apps.length()).put("class", category);
            apps.put(a.put("packageid", "com.example.extra" + apps.length()));
        }
        Files.write(file.toPath(), apps.toString().getBytes("UTF-8"));
    }

    /** The app's start, then the App store tab. */
    private AppStoreActivity openStore() throws Exception {
        // The splash reads the address saved here when it starts.
        saveAddress();
        Robolectric.buildActivity(SplashActivity.class).setup();
        LauncherActivity launcher = follow(LauncherActivity.class);
        // At least two categories mark that the app list and its classes have loaded.
        waitFor(() -> AppStoreManager.getInstance().getCategories().size() >= 2);
        // Drains the intents the start queued, so the next nextStarted is the store the tab opens.
        while (nextStarted() != null) { }
        tab(launcher, R.string.app_store).performClick();
        return launch(nextStarted());
    }

    /** A hotseat tab by its name. */
    public static TextView tab(Activity activity, int name) {
        ViewGroup tabs = ((Hotseat) activity.findViewById(R.id.hotseat)).getLayout();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(activity.getString(name))) {
                return (TextView) tabs.getChildAt(i);
            }
        }
        // null when no tab carries the name.
        return null;
    }

    private static View item(ListView list, int row, int column) {
        return ((ViewGroup) list.getChildAt(row + 1)).getChildAt(column); // row 0 is the pull header
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * A down, two moves and an up at the same x, 50 ms apart, with a move at the midpoint so the
     * view sees a steady drag.
     */
    private static void pull(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, from, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, (from + to) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, to, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, to, 0));
    }

    private List<String> tabs(Activity store) {
        ViewGroup rg = store.findViewById(R.id.rgTab);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < rg.getChildCount(); i++) {
            // Radio buttons are the category tabs; a '+' prefix marks any other child, such as the
            // More entry.
            tabs.add((rg.getChildAt(i) instanceof RadioButton ? "" : "+") + ((TextView) rg.getChildAt(i)).getText());
        }
        return tabs;
    }

    @Test
    public void storeListsTheAppsInColumnsWithCategoryTabs() throws Exception {
        serverWithApps(data);
        AppStoreActivity store = openStore();
        ListView list = store.findViewById(R.id.listAppStore);
        byte[] png = Files.readAllBytes(new File(data, "files/icons/mail.png").toPath());
        android.graphics.Bitmap mailIcon = BitmapFactory.decodeByteArray(png, 0, png.length);
        // Waits for the adapter, the laid-out rows and the first icon decoded from the server's
        // mail.png, compared pixel by pixel with sameAs.
        waitFor(() -> list.getAdapter().getCount() == 5 && list.getChildCount() > 1 && ((ImageView) item(list, 0, 0).findViewById(R.id.imgIcon))
                .getDrawable() instanceof BitmapDrawable && mailIcon.sameAs(((BitmapDrawable) ((ImageView) item(list, 0, 0)
                .findViewById(R.id.imgIcon)).getDrawable()).getBitmap()));

        // Phone apps, one per row on this screen, the web link left out: Mail, Contacts, Notes, Scanner.
        View mail = item(list, 0, 0);
        assertEquals("Mail", text(mail, R.id.txtTop));
        assertEquals("1.2", text(mail, R.id.txtVersion));
        assertEquals("4.25K", text(mail, R.id.txtSize)); // mail-1.2.apk is 4349 bytes
        assertEquals(4f, ((RatingBar) mail.findViewById(R.id.ratingBar)).getRating(), 0f); // priority 0
        assertEquals("Contacts", text(item(list, 1, 0), R.id.txtTop));
        assertEquals("Scanner", text(item(list, 3, 0), R.id.txtTop));
        // 12500 is shown with a thousands separator in the default locale.
        assertEquals("12,500 downloads", AppStoreManager.getInstance().get("com.example.contacts").getDownloadNums());

        List<String> tabs = tabs(store);
        assertEquals("All", tabs.get(0));
        // Only the set of category tabs after All is checked, not their order.
        assertEquals(new HashSet<>(java.util.Arrays.asList("Office", "Tools")), new HashSet<>(tabs.subList(1, tabs.size())));
    }

    @Test
    public void pullPastTheHeightReloadsFromTheServer() throws Exception {
        serverWithApps(data);
        AppStoreActivity store = openStore();
        ListView list = store.findViewById(R.id.listAppStore);
        TextView header = list.findViewById(R.id.txtHeader);
        waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(0, header.getLayoutParams().height); // collapsed before any pull
        serverWithApps(data, "Tools"); // a fifth phone app: five rows
        int height = store.getResources().getDimensionPixelSize(R.dimen.pull_refresh_height);

        pull(list, 10, 10 + height); // the header grows by half the pull: short of the height
        assertEquals(store.getString(R.string.pull_refresh), header.getText().toString());

        // A pull taken back above its start: the header goes, and the release reloads nothing.
        long t = SystemClock.uptimeMillis();
        // One gesture in four steps: down at 10, past the height, past twice the height, then back
        // to 5, above where it began.
        for (float y : new float[] { 10, 10 + height, 10 + 2 * height + 20, 5 }) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 20, y, 0));
        }
        // Moving above the start collapses the header to zero, even after passing the refresh
        // height.
        assertEquals(0, header.getLayoutParams().height);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 5, 0));
        // Releasing after that leaves the label at pull_refresh, so no reload starts.
        assertEquals(store.getString(R.string.pull_refresh), header.getText().toString());

        // The header grows by half the pull, so a drag of twice the height plus 20 gives the
        // height plus 10, past the refresh point.
        pull(list, 10, 10 + 2 * height + 20);
        assertEquals(store.getString(R.string.refreshing), header.getText().toString());
        // The reload fetches the rewritten apps.json with one more app, so the count goes from 5
        // to 6.
        waitFor(() -> list.getAdapter().getCount() == 6);
        waitFor(() -> header.getText().toString().equals(store.getString(R.string.pull_refresh)));
        assertEquals(0, header.getLayoutParams().height);
    }

    @Test
    public void scrollViewPullPastTheHeightCallsItsRefreshHandler() throws Exception {
        // A bare activity hosts the scroll view, so only AllFeatureScrollView's own handling is
        // under test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AllFeatureScrollView scroll = new AllFeatureScrollView(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        View header = new View(activity);
        // The header starts at zero height above a 2000-pixel body, tall enough to scroll.
        content.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, 0);
        content.addView(new View(activity), ViewGroup.LayoutParams.MATCH_PARENT, 2000);
        scroll.addView(content);
        activity.setContentView(scroll);
        scroll.setHeaderView(header, content);
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        scroll.setRefreshHandler(activity, new AllFeatureScrollView.RefreshHandler() {
            public void prepareToRefresh() { calls.add("prepare"); }
            public void readyToRefresh() { calls.add("ready"); }
            public void onRefresh() { calls.add("refresh"); }
            public void refreshSuccess() { calls.add("success"); }
            public void onScrollChanged(int x, int y, int oldx, int oldy) { }
        });
        int height = activity.getResources().getDimensionPixelSize(R.dimen.pull_refresh_height);

        // Half the pull falls short, as on the list: only prepare is called, and the header hides
        // on release.
        pull(scroll, 100, 100 + height); // half of it: not ready
        assertEquals(java.util.Arrays.asList("prepare"), calls);
        assertEquals(View.GONE, header.getVisibility());

        calls.clear();
        // Twice the height plus 20 goes past it: the handler sees prepare, ready, refresh and
        // success in that order.
        pull(scroll, 100, 100 + 2 * height + 20);
        waitFor(() -> calls.contains("success") && header.getVisibility() == View.GONE);
        assertEquals(java.util.Arrays.asList("prepare", "ready", "refresh", "success"), calls);

        // A pull taken back above its start: the header goes, on the move and on release, with no refresh.
        calls.clear();
        long t = SystemClock.uptimeMillis();
        float far = 100 + 2 * height + 20;
        // Down at 100, past the height, back to 50 above the start, past it again, then release at
        // 50; at each point at 50 the header must be gone.
        float[][] moves = { { MotionEvent.ACTION_DOWN, 100 }, { MotionEvent.ACTION_MOVE, far },
                { MotionEvent.ACTION_MOVE, 50 }, { MotionEvent.ACTION_MOVE, far }, { MotionEvent.ACTION_UP, 50 } };
        for (float[] move : moves) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) move[0], 20, move[1], 0));
            if (move[1] == 50) {
                assertEquals(View.GONE, header.getVisibility());
            }
        }
        // Ending above the start cancels the refresh even though the drag passed the height twice.
        assertFalse(calls.contains("refresh"));
    }

    @Test
    public void categoriesPastFourGoToTheMorePopup() throws Exception {
        serverWithApps(data, "Finance", "HR"); // Office, Tools, Finance, HR: all four get tabs
        AppStoreActivity store = openStore();
        waitFor(() -> tabs(store).size() == 5);
        // No '+' entry: four categories fit without a More tab.
        assertFalse(tabs(store).toString().contains("+"));

        serverWithApps(data, "Travel");
        // downloadAllAppInfo runs on a new thread while waitFor watches the tabs change.
        new Thread(() -> AppStoreManager.getInstance().downloadAllAppInfo()).start();
        // Five categories and four slots: three stay as tabs, and the last slot becomes More.
        waitFor(() -> tabs(store).size() == 5 && tabs(store).get(4).startsWith("+"));
        List<String> tabs = tabs(store);
        assertEquals("+" + store.getString(R.string.more), tabs.get(4));

        ((ViewGroup) store.findViewById(R.id.rgTab)).getChildAt(4).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Tabs 1 to 3 plus the two menu items must cover all five categories, with none lost.
        Set<String> all = new HashSet<>(tabs.subList(1, 4));
        assertEquals(2, menu.size());
        all.add(menu.getItem(0).getTitle().toString());
        all.add(menu.getItem(1).getTitle().toString());
        assertEquals(new HashSet<>(java.util.Arrays.asList("Office", "Tools", "Finance", "HR", "Travel")), all);

        // Choosing one puts it on the last tab and shows its page; the replaced one goes to the menu.
        String chosen = menu.getItem(0).getTitle().toString();
        // The click goes through the shadow's listener, then the main looper is idled so the tab
        // change is applied.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(chosen, tabs(store).get(3));
        // The pager moves to index 3, the chosen category's tab.
        assertEquals(3, ((ViewPager) store.findViewById(R.id.view_pager)).getCurrentItem());
        Set<String> inMenu = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            inMenu.add(menu.getItem(i).getTitle().toString());
        }
        // The category it replaced now sits in the menu, and the chosen one has left it.
        assertTrue(inMenu.contains(tabs.get(3)));
        assertFalse(inMenu.contains(chosen));
    }

    @Test
    @Config(qualifiers = "zh")
    public void downloadCountsInChineseUseTenThousandsAndHundredMillions() {
        AppStoreManager manager = AppStoreManager.getInstance();
        assertEquals("9999 downloads", manager.getDownloadNumStr(9999));
        assertEquals("1.25 ten thousand downloads", manager.getDownloadNumStr(12500));
        assertEquals("1.5 hundred million downloads", manager.getDownloadNumStr(150000000));
    }
}
