/*
 * Starts the app through the splash with a saved address and anonymous mode, so it goes straight
 * to the launcher. The server's custom info offers a newer version, and the launcher opens
 * UpdateActivity for a result. One test checks the texts, the download progress and the install
 * intent with the served APK bytes, then that Cancel keeps the launcher. The other sets the forced
 * flag and expects Cancel to close the launcher.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.LauncherActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** The self update the launcher offers when the server has a newer version of this app. */
public class UpdateActivityTest extends AppTestBase {

    /**
     * Kept so cancel can deliver the update screen's result to it.
     */
    private LauncherActivity launcher;
    private Intent updateIntent;

    /** Starts the app from the splash with the address saved; the launcher asks for the update. */
    private UpdateActivity startWithUpdate(int flag) throws Exception {
        // Anonymous mode 1 lets the splash go to the launcher without a login.
        Files.write(new File(data, "settings.json").toPath(), "{\"amx.aaa.anonymous_mode\": 1}".getBytes());
        File custom = new File(data, "custom.json");
        // Relies on custom.json containing the exact text "flag": 0; if it does not, the flag
        // stays unchanged.
        Files.write(custom.toPath(), new String(Files.readAllBytes(custom.toPath()))
                .replace("\"flag\": 0", "\"flag\": " + flag).getBytes());
        saveAddress();
        Robolectric.buildActivity(SplashActivity.class).setup();
        launcher = follow(LauncherActivity.class);
        UpdateActivity update = follow(UpdateActivity.class);
        // This is the intent the launcher started for a result. receiveResult needs that same
        // intent to match the request.
        updateIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return update;
    }

    /** Hands the update screen's result back to the launcher, as the system does. */
    private void cancel(UpdateActivity update) {
        update.findViewById(R.id.btnCancel).performClick();
        assertTrue(update.isFinishing());
        // Robolectric does not deliver activity results by itself. This hands the update screen's
        // result code to the launcher's onActivityResult.
        shadowOf(launcher).receiveResult(updateIntent, shadowOf(update).getResultCode(), null);
    }

    @Test
    public void showsTheNewVersionDownloadsAndInstallsIt() throws Exception {
        UpdateActivity update = startWithUpdate(0);
        assertEquals("Current version 1.0, new version 2.0",
                ((TextView) update.findViewById(R.id.txtVersionHint)).getText().toString());
        assertEquals("Version 2.0\n- Faster app list\n- New notice board",
                ((TextView) update.findViewById(R.id.txtDetails)).getText().toString());

        TextView percentage = update.findViewById(R.id.txtPercentage);
        update.findViewById(R.id.btnConfirm).performClick();
        // Right after the click, before any bytes arrive, the progress reads 0.0%.
        assertEquals("0.0%", percentage.getText().toString());
        Intent[] install = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted();
            // Other queued starts are skipped; only an ACTION_VIEW intent ends the wait, and once
            // found it is kept.
            install[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : install[0];
            return install[0] != null;
        });
        assertEquals(update.getString(R.string.dld_finish), percentage.getText().toString());
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file the install intent points to must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(data, "files/apk/AppStore-2.0.apk").toPath()),
                Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));

        // An update that is not forced leaves the launcher open on Cancel.
        cancel(update);
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void cancellingAForcedUpdateClosesTheLauncher() throws Exception {
        UpdateActivity update = startWithUpdate(1);
        cancel(update);
        // The update screen reports RESULT_CANCELED, and with flag 1 the launcher finishes on it.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertTrue(launcher.isFinishing());
    }
}
