/*
 * The test signs a user in to the store and then has SSOManager ask for the account, expecting the
 * first message to its handler to be MSG_ACCOUNT with that user name and password.
 */
package net.zenlevik.utils;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlevik.appstore.AppTestBase;
import com.zenlevik.appstore.Authentication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Single sign-on: an app asking the store for the signed-in account. */
public class SSOTest extends AppTestBase {

    @Test
    public void requestSSOGetsTheSignedInAccountAsMsgAccount() throws Exception {
        saveAddress();
        // Set before login, on the main looper, as the login path reports through it.
        Authentication.getInstance().setHandler(new Handler(Looper.getMainLooper()));
        // The login runs on its own thread and is joined, so the session exists before requestSSO
        // is called.
        Thread login = new Thread(() -> Authentication.getInstance().login("bob", "bob456"));
        login.start();
        login.join();

        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept, since the looper recycles the original message once
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        new SSOManager(RuntimeEnvironment.getApplication(), handler).requestSSO();

        // Polls until the handler has received at least one message.
        waitFor(() -> !got.isEmpty());
        assertEquals(SSOManager.MSG_ACCOUNT, got.get(0).what);
        assertEquals("bob", got.get(0).getData().getString(SSOManager.DATA_USERNAME));
        assertEquals("bob456", got.get(0).getData().getString(SSOManager.DATA_PASSWORD));
    }
}
