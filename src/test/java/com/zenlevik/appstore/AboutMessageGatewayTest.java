/*
 * Robolectric tests that drive the About, Message and Gateway setting screens against a local
 * backend server whose data directory the tests rewrite. startHome writes settings.json and saves
 * the address, then launches the home launcher and blocks until the store manager has its app
 * list, push message, VPN info and selected address. breakDown swaps the running server for a
 * socket that sends a cut-off chunked reply on the same port. started drains queued intents until
 * one for the given class turns up. Each test checks both the views and the state kept in
 * GlobalSettings, AppStoreManager, DatabaseManager or the download database.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import stubs.BackendServer;

/** About, the message, and the gateway setting. */
public class AboutMessageGatewayTest extends AppTestBase {

    /** The system starts the home screen (anonymous mode); returns when its loading is done. */
    public static LauncherActivity startHome(AppTestBase test) throws Exception {
        // Written before the launch so the launcher's first requests already see anonymous mode.
        anonymousMode(test, 1);
        test.saveAddress();
        LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        AppStoreManager m = AppStoreManager.getInstance();
        // On return all four are set, so callers can read the custom info, message or address
        // without waiting again.
        waitFor(() -> m.getCount() > 0 && m.getPushMessage() != null && m.getVpnInfo() != null
                && !GlobalSettings.getInstance().getSelectedAddress().isEmpty());
        return launcher;
    }

    /**
     * Replaces settings.json whole with this one key, so any other setting in the file is lost;
     * the gateway test flips between 0 and 1 to land on login or on the launcher.
     */
    private static void anonymousMode(AppTestBase test, int mode) throws IOException {
        Files.write(new File(test.data, "settings.json").toPath(), ("{\"amx.aaa.anonymous_mode\": " + mode + "}").getBytes());
    }

    /** The server at the app's address breaks down: it cuts off each answer it starts, a network error. */
    public static ServerSocket breakDown(BackendServer server) throws IOException {
        // The port is read before stop so the replacement binds the same address the app has
        // saved.
        int port = server.getPort();
        server.stop();
        ServerSocket broken = new ServerSocket();
        // Reuse-address is set before bind so the port the stopped server just released can be
        // taken at once, even with sockets left in TIME_WAIT.
        broken.setReuseAddress(true);
        broken.bind(new InetSocketAddress("127.0.0.1", port));
        Thread t = new Thread(() -> {
            // Loops until the caller closes the socket; accept then throws, the catch swallows it,
            // and the loop test ends the thread.
            while (!broken.isClosed()) {
                try (Socket s = broken.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and drops the request headers up to the blank line, so the reply goes
                    // out only after the whole request has arrived.
                    for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) { }
                    // Sends one 5-byte chunk and no closing chunk, then try-with-resources closes
                    // the socket: the client sees a body that breaks off mid-stream, not a refused
                    // connection.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"err".getBytes());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so this thread cannot keep the JVM alive if a test ends without closing the
        // socket.
        t.setDaemon(true);
        t.start();
        return broken;
    }

    /** The next activity asked for of the class, skipping others (e.g. the launcher's update screen). */
    public static Intent started(Class<?> cls) throws Exception {
        // A one-element array lets the lambda hand back the match, since lambdas can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each nextStarted call consumes an intent, so non-matching intents ahead of the match
            // are gone for later callers.
            for (Intent i = nextStarted(); i != null; i = nextStarted()) {
                // Intents with no component, such as those for other apps, are skipped.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private long logoRequests() {
        // Counts only exact log lines; an entry with a header appended, as Range entries have,
        // would not match.
        return server.requestLog().stream().filter(r -> r.equals("GET /files/logo.png")).count();
    }

    private static int downloadCount() {
        // try-with-resources closes the cursor once its row count is read; the count covers every
        // row the query returns, whatever its status.
        try (Cursor c = DownloadManager.getInstance().query()) {
            return c.getCount();
        }
    }

    @Test
    public void aboutDownloadsTheLogoOnceAndKeepsItInTheDatabase() throws Exception {
        File logo = new File(data, "files/logo.png");
        byte[] png = Files.readAllBytes(logo.toPath());
        // Removed before the first start, so the launcher's single request for the logo fails and
        // no custom icon is stored.
        logo.delete();
        startHome(this);
        assertNull(AppStoreManager.getInstance().getCustomInfo().getCustomIcon());
        // Exactly one request so far: the failed fetch is not repeated during the home load.
        assertEquals(1, logoRequests());

        // Restored so that the About screen, which asks for the logo again, gets the bytes.
        Files.write(logo.toPath(), png);
        AboutActivity about = launch(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertEquals("Copyright (C) 2024 Zenlevik Example Ltd.",
                ((TextView) about.findViewById(R.id.txtCopyRight)).getText().toString());
        View progress = about.findViewById(R.id.progressCircle);
        // The progress circle is hidden once the About screen's logo load finishes, so its
        // visibility marks when the icon can be checked.
        waitFor(() -> progress.getVisibility() == View.GONE);
        ImageView icon = about.findViewById(R.id.imgCustomIcon);
        // assertSame requires the very bitmap the manager holds to be drawn, not an equal copy.
        assertSame(AppStoreManager.getInstance().getCustomInfo().getCustomIcon(), ((BitmapDrawable) icon.getDrawable()).getBitmap());

        // A restart reads the custom info from the database; the server's logo is gone meanwhile.
        logo.delete();
        AppStoreManager.getInstance().initData();
        about = launch(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        // No progress this time: the icon is shown at once from what initData loaded, and with the
        // file deleted it can only have come from the database.
        assertEquals(View.GONE, about.findViewById(R.id.progressCircle).getVisibility());
        icon = about.findViewById(R.id.imgCustomIcon);
        assertNotNull(AppStoreManager.getInstance().getCustomInfo().getCustomIcon());
        assertSame(AppStoreManager.getInstance().getCustomInfo().getCustomIcon(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
        // Two requests in total, one from the home load and one from the first About screen; the
        // restart adds none.
        assertEquals(2, logoRequests());
    }

    @Test
    public void messageIsFetchedShownAndMarkedRead() throws Exception {
        anonymousMode(this, 1);
        saveAddress();
        MessageActivity message = launch(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
        TextView text = message.findViewById(R.id.txtMessage);
        // The message loads asynchronously; empty text means the fetch is still pending.
        waitFor(() -> text.getText().length() > 0);

        assertEquals("The app store will be offline on Saturday from 22:00 to 23:00 for maintenance.", text.getText().toString());
        // The read message's id is stored as the checked id, so it does not count as new again.
        assertEquals(1716198000, GlobalSettings.getInstance().getCheckedMsgId());
        // Masking the hot-seat entry at index 2 with FLAG_NEW_MESSAGE gives zero once the
        // new-message bit is cleared.
        assertEquals(0, AppStoreManager.getInstance().getHotSeatApp(2).getMsgCount() & GlobalConstants.FLAG_NEW_MESSAGE);
    }

    @Test
    public void messageWithoutASessionOpensLoginAndANetworkErrorToasts() throws Exception {
        // No account or cookie is saved in this test, so the message fetch goes out without a
        // session.
        saveAddress();
        launch(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
        // The server redirects to login.html.
        follow(LoginActivity.class);

        // try-with-resources closes the broken socket, and so ends its accept thread, even when an
        // assertion fails.
        try (ServerSocket broken = breakDown(server)) {
            MessageActivity message = launch(new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class));
            // Waits for the failure toast; the text view must then still be empty, as the cut-off
            // body yields no message.
            waitFor(() -> message.getString(R.string.failed_get_settings).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("", ((TextView) message.findViewById(R.id.txtMessage)).getText().toString());
        }
    }

    @Test
    public void gatewaySaveRestoresOnFailureAndOnChangeWipesThenLogsInOrOpensTheLauncher() throws Exception {
        // An account and cookie are stored first so that the later address change can be seen to
        // clear them.
        GlobalSettings.getInstance().saveAccount("alice", "alice123");
        GlobalSettings.getInstance().saveCookie("session=earlier");
        startHome(this);
        // A download is started so the wipe on an address change has a row to remove.
        AppStoreManager.getInstance().downloadApp(AppStoreManager.getInstance().get(0));
        waitFor(() -> downloadCount() == 1);
        String savedAddress = address();

        GatewaySettingActivity gateway = launch(new Intent(RuntimeEnvironment.getApplication(), GatewaySettingActivity.class));
        EditText edit = gateway.findViewById(R.id.edtAddress);
        assertEquals(savedAddress, edit.getText().toString());
        // Port 1 on loopback normally refuses connections, so the save fails with the
        // settings-fetch toast.
        edit.setText("127.0.0.1:1");
        gateway.findViewById(R.id.btnSave).performClick();
        waitFor(() -> gateway.getString(R.string.failed_get_settings).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the saved address is still the earlier one.
        assertEquals(savedAddress, GlobalSettings.getInstance().getAddress());

        // Mode 0 is written before the second server starts on the same data directory, so saving
        // its address leads to login rather than to the launcher.
        anonymousMode(this, 0);
        // Port 0 lets the system pick a free port.
        BackendServer other = BackendServer.start(0, data);
        try {
            String otherAddress = "127.0.0.1:" + other.getPort();
            edit.setText(otherAddress);
            gateway.findViewById(R.id.btnSave).performClick();
            LoginActivity login = follow(LoginActivity.class);
            assertTrue(gateway.isFinishing());
            assertEquals(otherAddress, GlobalSettings.getInstance().getAddress());
            // The change to a new address clears the download database, the stored account and
            // cookie, and the custom info both in memory and in the database.
            assertEquals(0, downloadCount());
            assertEquals("", GlobalSettings.getInstance().getUsername());
            assertEquals("", GlobalSettings.getInstance().getCookie());
            assertEquals("", AppStoreManager.getInstance().getCustomInfo().getTitle());
            assertEquals("", DatabaseManager.getInstance().getCustomInfo().getTitle());

            // With mode 1 again, saving from a gateway screen opened over login leads to the
            // launcher instead.
            anonymousMode(this, 1);
            GatewaySettingActivity again = launch(new Intent(login, GatewaySettingActivity.class));
            // Saved without editing, so the field still holds the current address.
            again.findViewById(R.id.btnSave).performClick();
            Intent home = started(LauncherActivity.class);
            assertTrue(home.getBooleanExtra(LauncherActivity.NEED_INIT, false));
            assertEquals(again.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped in finally so the second server's port is released even when an assertion
            // fails.
            other.stop();
        }
    }
}
