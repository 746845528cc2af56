/*
 * Tests cover the launcher's VPN switch, Authentication.loginAG with its client certificate under
 * Certs/client, the argument checks in CertManager, the encoding of VpnSchema URLs, and
 * SocketRedirect's address and port results. setUp fixes ANDROID_ID to HWID, so the session in the
 * startvpn URL can be predicted, and saves the server address. startGateway runs a GatewayServer
 * on a free port and points the appstore.ag.host and appstore.ag.port properties at it;
 * stopGateway stops it and clears both properties after each test. Results are read from started
 * intents, the base server's request log and the saved certificate file.
 */
package net.zenlevik.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.AppTestBase;
import com.zenlevik.appstore.Authentication;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import net.zenlevik.certificate.CertManager;
import net.zenlevik.certificate.CertManager.CertException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import stubs.GatewayServer;

/** The VPN switch, the client-certificate login, the socket redirect, and the rules they rest on. */
public class VpnTest extends AppTestBase {

    /**
     * Placed in ANDROID_ID by setUp and expected back as the session value in the startvpn URL.
     */
    private static final String HWID = "5f3c9e2a71b04d68";
    /**
     * Validity bounds in the "yyyy-MM-dd HH:mm:ss" form; a slash-separated date is rejected with
     * 10002.
     */
    private static final String FROM = "2024-01-01 00:00:00";
    private static final String UNTIL = "2054-01-01 00:00:00";

    private Application app;
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, HWID);
        saveAddress();
    }

    @After
    public void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
        // Cleared so that a later test is not pointed at a gateway that has stopped.
        System.clearProperty("appstore.ag.host");
        System.clearProperty("appstore.ag.port");
    }

    private void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back; the gateway is given
        // the base server's CA key store.
        gateway = GatewayServer.start(0, server.caKeyStore());
        System.setProperty("appstore.ag.host", "127.0.0.1");
        System.setProperty("appstore.ag.port", String.valueOf(gateway.getPort()));
    }

    /** Authentication.loginAG from a background thread, as LoginActivity would call it. */
    private int loginAG(String user, String password) throws Exception {
        // Integer.MIN_VALUE stays if the thread ends without assigning a value, and it is nonzero,
        // so a test expecting 0 then fails.
        int[] res = { Integer.MIN_VALUE };
        Thread t = new Thread(() -> res[0] = Authentication.getInstance().loginAG(user, password));
        t.start();
        waitFor(() -> !t.isAlive());
        return res[0];
    }

    private File certFile() {
        return new File(app.getFilesDir(), "Certs/client");
    }

    /** The next motionpro:// request the app made, skipping other started activities. */
    private static Intent nextMotionPro() {
        Intent i = nextStarted();
        // Skips started intents with no data or another scheme; it returns null once none are
        // left, which the test relies on with assertNull.
        while (i != null && (i.getData() == null || !"motionpro".equals(i.getData().getScheme()))) {
            i = nextStarted();
        }
        return i;
    }

    private void sendVpnStatus(int status) {
        // Status 3 is sent as a failure and 0 as connected, as in the switch test.
        app.sendBroadcast(new Intent("net.zenlevik.ACTION_VPN").putExtra("VPN_STATUS", status));
    }

    @Test
    public void vpnSwitchStartsAndStopsMotionProAndFollowsTheVpnBroadcast() throws Exception {
        // the launcher's data needs a session, as after LoginActivity
        Authentication.getInstance().setHandler(new Handler(Looper.getMainLooper()));
        Thread login = new Thread(() -> Authentication.getInstance().login("alice", "alice123"));
        login.start();
        login.join();
        // The store session and a successful loginAG come before the launcher is built, and the
        // test then waits for the switch to become visible.
        startGateway();
        assertEquals(0, loginAG("alice", "alice123"));

        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        Switch vpn = launcher.get().findViewById(R.id.swtVpn);
        waitFor(() -> vpn.getVisibility() == View.VISIBLE);
        // The launcher must have fetched every VPN setting from the server.
        assertTrue(server.requestLog().contains("GET /api/v1/setting/vpn?all=1"));

        vpn.performClick();
        Intent start = nextMotionPro();
        String gw = "motionpro://127.0.0.1:" + gateway.getPort();
        assertEquals(Intent.ACTION_VIEW, start.getAction());
        // The route value is empty, and the session is HWID.
        assertEquals(gw + "/startvpn?session=" + HWID + "&route=", start.getDataString());

        // MotionPro reports a failure: the switch goes off, with no command to MotionPro
        sendVpnStatus(3);
        waitFor(() -> !vpn.isChecked());
        assertNull(nextMotionPro());

        // MotionPro reports the VPN connected: the launcher shows it when it comes back; the user stops it
        sendVpnStatus(0);
        waitFor(() -> true);
        // The switch shows the connected state only after the launcher is paused and resumed.
        launcher.pause().resume();
        assertTrue(vpn.isChecked());
        vpn.performClick();
        assertEquals(gw + "/stopvpn", nextMotionPro().getDataString());
    }

    @Test
    public void loginAGGetsSavesAndValidatesTheClientCertificateThenReusesIt() throws Exception {
        startGateway();
        // The first login creates a certificate by POST, downloads it as PFX with id 1, and saves
        // it to certFile.
        assertEquals(0, loginAG("alice", "alice123"));
        assertTrue(Authentication.getInstance().isPassed());
        assertTrue(certFile().isFile());
        assertTrue(server.requestLog().contains("POST /api/v1/ca/cert/"));
        assertTrue(server.requestLog().contains("GET /api/v1/ca/cert/pfx?id=1"));

        // The second login adds nothing to the request log, so the saved certificate is reused.
        int requests = server.requestLog().size();
        assertEquals(0, loginAG("alice", "alice123"));
        assertTrue(Authentication.getInstance().isPassed());
        assertEquals(requests, server.requestLog().size());

        // the saved certificate with another key: the gateway refuses the handshake
        String password = GlobalSettings.getInstance().getCertPassword("123");
        assertNotEquals("123", password);
        KeyStore client = load(certFile(), password);
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        // The private key is replaced but the certificate chain is kept, so the key no longer
        // matches the certificate and loginAG must return nonzero.
        client.setKeyEntry("client", gen.generateKeyPair().getPrivate(), password.toCharArray(),
                client.getCertificateChain(client.aliases().nextElement()));
        try (FileOutputStream out = new FileOutputStream(certFile())) {
            client.store(out, password.toCharArray());
        }
        assertNotEquals(0, loginAG("alice", "alice123"));
        assertFalse(Authentication.getInstance().isPassed());
    }

    @Test
    public void loginAGWithoutACertificateFails() throws Exception {
        // a wrong password: CertManager cannot log in, so there is no certificate
        assertNotEquals(0, loginAG("alice", "nope"));
        assertFalse(certFile().exists());
        assertFalse(server.requestLog().toString().contains("/api/v1/ca/"));
    }

    private static KeyStore load(File file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    @Test
    public void certManagerRejectsBadArgumentsBeforeAnyRequest() {
        // Each bad argument throws before any request: key size 512 gives 10003, an empty city or
        // null hardware id gives 10004, and 1024 passes the size check but the slash date gives
        // 10002.
        CertManager cm = new CertManager(app, "127.0.0.1", server.getPort(), "alice", "alice123");
        assertEquals(10003, assertThrows(CertException.class, () -> cm.createAndDownloadCert("123", 512,
                FROM, UNTIL, "Beijing", "Beijing", "NEW", "Corp", "CN", HWID)).getError());
        assertEquals(10004, assertThrows(CertException.class, () -> cm.createAndDownloadCert("123", 2048,
                FROM, UNTIL, "", "Beijing", "NEW", "Corp", "CN", HWID)).getError());
        assertEquals(10004, assertThrows(CertException.class, () -> cm.createAndDownloadCert("123", 4096,
                FROM, UNTIL, "Beijing", "Beijing", "NEW", "Corp", "CN", null)).getError());
        assertEquals(10002, assertThrows(CertException.class, () -> cm.createAndDownloadCert("123", 1024,
                FROM, "2054/01/01", "Beijing", "Beijing", "NEW", "Corp", "CN", HWID)).getError());
        assertTrue(server.requestLog().isEmpty());
    }

    @Test
    public void vpnSchemaEncodesTheSessionRouteAndLoginMethod() {
        // The session is form-encoded: "a b&c" becomes a+b%26c, and the slash in the route becomes
        // %2F.
        VpnSchema start = new VpnSchema("gw.example", 443, "a b&c");
        start.setRouteConfig("10.0.0.0/8");
        assertEquals("motionpro://gw.example:443/startvpn?session=a+b%26c&route=10.0.0.0%2F8",
                start.getStartVpnString());
        assertEquals("motionpro://gw.example:443/stopvpn", new VpnSchema("gw.example", 443).getStopVpnString());

        VpnSchema login = new VpnSchema("gw.example", 443, "alice", "secret");
        assertEquals("motionpro://gw.example:443/login?username=alice&password=secret", login.getLoginString());
        // The @ becomes %40, & becomes %26 and = becomes %3D.
        assertEquals("motionpro://gw.example:443/login?username=alice%40corp&password=p%26w%3D1",
                new VpnSchema("gw.example", 443, "alice@corp", "p&w=1").getLoginString());
        login = new VpnSchema("gw.example", 443, "alice", "p&w");
        // With a method set, it comes first in the query, and its space is encoded as +.
        login.setMethodName("local db");
        assertEquals("motionpro://gw.example:443/login?method=local+db&username=alice&password=p%26w",
                login.getLoginString());
        assertEquals("motionpro://gw.example:443/logout", login.getLogoutString());

        // VPNInfo takes the saved account, and it encodes the method's space as %20 where
        // VpnSchema gives +.
        GlobalSettings.getInstance().saveAccount("alice", "p&w");
        assertEquals("motionpro://gw.example:443/login?method=local%20db&username=alice&password=p%26w",
                new AppStoreManager.VPNInfo("gw.example", 443, "local db", 0).getLoginString());
    }

    @Test
    public void socketRedirectGivesTheResolvedAddressAndHostPortOrTheError() {
        // ports are passed in network byte order: 0x5000 is port 80, 0x3500 port 53
        SocketRedirect tcp = SocketRedirect.getTCPSocketRedirect("192.168.10.1", 0x5000);
        assertEquals(0, tcp.getError());
        // Error 0 means the host resolved, and an IP literal comes back as it was given.
        assertEquals("192.168.10.1", tcp.getVirtualIp());
        assertEquals(80, tcp.getVirtualPort());

        SocketRedirect udp = SocketRedirect.getUDPScoketRedirect("localhost", 0x3500);
        assertEquals(0, udp.getError());
        assertEquals("127.0.0.1", udp.getVirtualIp());
        assertEquals(53, udp.getVirtualPort());
        // ports from 32768 up stay positive: 0x50C3 is port 50000
        assertEquals(50000, SocketRedirect.getTCPSocketRedirect("192.168.10.1", 0x50C3).getVirtualPort());

        // an unresolvable host (an unclosed IPv6 literal fails without any lookup)
        assertNotEquals(0, SocketRedirect.getTCPSocketRedirect("[::1", 0x5000).getError());
    }
}
