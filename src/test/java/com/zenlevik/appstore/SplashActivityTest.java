/*
 * Covers what SplashActivity does at start. With a saved address it goes straight to the launcher
 * with LOAD_SETTING. With an empty address it shows an address form whose Next button enables only
 * once text is typed. After settings load, anonymous mode 0 leads to login and mode 1 to the
 * launcher. A settings load with no handler must not crash. An unreachable address shows a toast
 * and puts back the previous address.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The start and the server address. */
public class SplashActivityTest extends AppTestBase {

    /**
     * EDIT_MODE shows the address form even when an address is saved, as the unreachable-server
     * test relies on.
     */
    private SplashActivity startInEditMode() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class);
        intent.putExtra(SplashActivity.EDIT_MODE, true);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void savedAddressGoesStraightToTheLauncherLoadingSettings() throws Exception {
        saveAddress();
        // nextStarted is read straight after setup with no waiting, so the launcher must be
        // requested during the activity's own start.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = nextStarted();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LauncherActivity.LOAD_SETTING, false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void nextIsDisabledWhileTheAddressIsEmptyAndLoadsSettingsIntoLogin() throws Exception {
        GlobalSettings.getInstance().saveAddress("");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        EditText address = splash.findViewById(R.id.edtAddress);
        Button next = splash.findViewById(R.id.btnNext);
        assertFalse(next.isEnabled());

        // Typing alone enables Next; no click or focus change is needed.
        address.setText(address());
        assertTrue(next.isEnabled());
        next.performClick();

        // The stand-in's settings have anonymous mode 0, so the user must log in.
        LoginActivity login = follow(LoginActivity.class);
        assertEquals(address(), GlobalSettings.getInstance().getAddress());
        assertTrue(login.findViewById(R.id.btnLogin).isShown());
    }

    @Test
    public void anonymousModeOpensTheLauncher() throws Exception {
        // Only this test's copy of the data is changed, so other tests still get anonymous mode 0.
        java.nio.file.Files.write(new java.io.File(data, "settings.json").toPath(),
                "{\"amx.aaa.anonymous_mode\": 1}".getBytes());
        SplashActivity splash = startInEditMode();
        ((EditText) splash.findViewById(R.id.edtAddress)).setText(address());
        splash.findViewById(R.id.btnNext).performClick();

        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent that ended the wait.
        waitFor(() -> (next[0] = nextStarted()) != null);
        assertEquals(LauncherActivity.class.getName(), next[0].getComponent().getClassName());
        // The default is true, so this passes only if LOAD_SETTING is absent or false.
        assertFalse(next[0].getBooleanExtra(LauncherActivity.LOAD_SETTING, true));
    }

    @Test
    public void settingsWithNoHandlerYetEndWithoutACrash() throws Exception {
        saveAddress();
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        // Anything thrown on the settings thread would reach this handler instead of ending the
        // run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        Authentication.getInstance().setHandler(null);
        Authentication.getInstance().loadSettings();
        // The loading thread is read by reflection and joined, so the check below runs only after
        // it has finished.
        java.lang.reflect.Field loader = Authentication.class.getDeclaredField("mThread");
        loader.setAccessible(true);
        ((Thread) loader.get(Authentication.getInstance())).join();
        assertTrue(crashes.isEmpty());
    }

    @Test
    public void unreachableServerToastsAndRestoresThePreviousAddress() throws Exception {
        saveAddress();
        SplashActivity splash = startInEditMode();
        ((EditText) splash.findViewById(R.id.edtAddress)).setText("127.0.0.1:1");
        splash.findViewById(R.id.btnNext).performClick();

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(splash.getString(R.string.failed_get_settings), ShadowToast.getTextOfLatestToast());
        // The typed address is dropped; the previously saved one is back.
        assertEquals(address(), GlobalSettings.getInstance().getAddress());
        assertTrue(splash.findViewById(R.id.btnNext).isShown());
    }
}
