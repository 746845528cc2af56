/*
 * Drives LoginActivity against the local backend with the address already saved, typing a user
 * name and password and clicking login. It covers a successful login, a wrong password, an unknown
 * user, an unreachable server, and logout. The launcher must be requested with NEED_INIT, the
 * account and a session cookie must be kept, and the stored password must differ from the typed
 * one.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Login. */
public class LoginActivityTest extends AppTestBase {

    private LoginActivity login;

    /**
     * The address is saved first because the login request goes to it. startLoginActivity only
     * queues an intent, which nextStarted takes and launch turns into a running activity.
     */
    private void logIn(String user, String password) throws Exception {
        saveAddress();
        LoginActivity.startLoginActivity(RuntimeEnvironment.getApplication());
        login = launch(nextStarted());
        ((EditText) login.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void successSavesTheEncryptedCookieAndAccountAndOpensTheLauncher() throws Exception {
        logIn("alice", "alice123");

        Intent next = null;
        // waitFor(() -> true) just runs the UI thread's queued work once, so this loop keeps doing
        // that until an activity start is queued or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; ) {
            waitFor(() -> true);
            next = nextStarted();
        }
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(LauncherActivity.NEED_INIT, false));
        assertTrue(login.isFinishing());

        GlobalSettings settings = GlobalSettings.getInstance();
        assertEquals("alice", settings.getUsername());
        assertEquals("alice123", settings.getPassword());
        assertTrue(settings.getCookie().startsWith("session="));
        // The preferences hold a non-empty password that is not the typed text, while
        // GlobalSettings still returns the plain one.
        String stored = android.preference.PreferenceManager.getDefaultSharedPreferences(login)
                .getString("PREF_PASSWORD", "");
        assertNotEquals("alice123", stored);
        assertFalse(stored.isEmpty());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreTold() throws Exception {
        logIn("alice", "nope");
        TextView status = login.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(login.getString(R.string.wrong_password), status.getText().toString());

        ((EditText) login.findViewById(R.id.edtUsername)).setText("mallory");
        // Cleared so the next wait sees the answer to the second click rather than the first
        // message.
        status.setText("");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> status.getText().length() > 0);
        // A known user with a bad password gets wrong_password, but an unknown user gets the
        // general login_failed.
        assertEquals(login.getString(R.string.login_failed), status.getText().toString());
        assertEquals("", GlobalSettings.getInstance().getCookie());
    }

    @Test
    public void anUnreachableServerIsAFailedLogin() throws Exception {
        // With the server stopped before the click, the connection fails and is reported the same
        // way as an unknown user.
        server.stop();
        logIn("alice", "alice123");
        TextView status = login.findViewById(R.id.txtStatus);
        waitFor(() -> status.getText().length() > 0);
        assertEquals(login.getString(R.string.login_failed), status.getText().toString());
    }

    @Test
    public void logoutClearsTheCookie() throws Exception {
        logIn("bob", "bob456");
        // Waits for the cookie, so logout runs after a finished login.
        waitFor(() -> !GlobalSettings.getInstance().getCookie().isEmpty());

        Authentication.getInstance().logout();
        waitFor(() -> GlobalSettings.getInstance().getCookie().isEmpty());
        assertEquals("", Authentication.getInstance().getCookie());
        // The server's request log proves the logout call reached it.
        assertTrue(server.requestLog().contains("GET /api/v1/aaa/logout"));
    }
}
