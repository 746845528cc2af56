package net.zenlevik.vpn;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.zenlevik.utils.IOUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Logs in to the VPN gateway (AG) with the client certificate (a PKCS#12 file) and starts or
 * stops the VPN through the MotionPro app with the motionpro:// strings of VpnSchema.
 */
public class SecurityManager {
	private static final String Tag = "SecurityManager";

	private static final int CERT_OK = 0;
	// the certificate file is missing or cannot be read
	private static final int ERR_CERT_FILE = -1;
	// the certificate file does not open with the password (wrong password or not PKCS#12)
	private static final int ERR_CERT_PASSWORD = -2;
	// the certificate holds no private key with its chain, or the TLS setup failed
	private static final int ERR_CERT_CONTENT = -3;
	// the gateway refused the handshake, or the connection failed
	private static final int ERR_HANDSHAKE = -4;

	private static final int TIMEOUT = 15000;
	private static final int ALERT_WAIT = 3000;
	// no route configuration is handed to MotionPro
	private static final String ROUTE_CONFIG = "";

	private Context mContext;
	private String mHost;
	private int mPort;
	private String mCertPath;
	private String mCertPassword;
	private String mHwid;

	public SecurityManager(Context context, String host, int port, String certPath, String certPassword, String hwid) {
		mContext = context;
		mHost = host;
		mPort = port;
		mCertPath = certPath;
		mCertPassword = certPassword;
		mHwid = hwid;
	}

	/**
	 * Opens a TLS connection to the gateway with the client certificate, trusting the CA
	 * certificates of the certificate's chain.
	 * 
	 * @return 0 when the gateway accepts the certificate, a negative ERR_ code otherwise
	 */
	public int certValidate() {
		InputStream in;
		try {
			in = new FileInputStream(mCertPath);
		} catch (IOException e) {
			Log.e(Tag, "cannot read " + mCertPath + ": " + e);
			return ERR_CERT_FILE;
		}

		char[] password = mCertPassword == null ? new char[0] : mCertPassword.toCharArray();
		KeyStore clientStore;
		try {
			clientStore = KeyStore.getInstance("PKCS12");
			clientStore.load(in, password);
		} catch (Exception e) {
			Log.e(Tag, "cannot open the certificate: " + e);
			return ERR_CERT_PASSWORD;
		} finally {
			IOUtils.closeIO(in);
		}

		SSLContext sslContext;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, null);
			int count = 0;
			Enumeration<String> aliases = clientStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (!clientStore.isKeyEntry(alias)) {
					continue;
				}
				Certificate[] chain = clientStore.getCertificateChain(alias);
				// chain[0] is the client's own certificate, the rest are its CAs
				for (int i = 1; chain != null && i < chain.length; i++) {
					trustStore.setCertificateEntry("ca" + count, chain[i]);
					count++;
				}
			}
			if (count == 0) {
				Log.e(Tag, "no CA certificate in " + mCertPath);
				return ERR_CERT_CONTENT;
			}

			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(clientStore, password);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		} catch (GeneralSecurityException | IOException e) {
			Log.e(Tag, "TLS setup failed: " + e);
			return ERR_CERT_CONTENT;
		}

		SSLSocket socket = null;
		try {
			socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
			socket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			socket.startHandshake();
			// With TLS 1.3 the gateway judges the client certificate after the client's side of
			// the handshake is done; its refusal arrives as an alert on the first read. A gateway
			// that closes or keeps the connection open without an alert has accepted it.
			socket.setSoTimeout(ALERT_WAIT);
			try {
				socket.getInputStream().read();
			} catch (SocketTimeoutException e) {
				// no alert: accepted
			}
			return CERT_OK;
		} catch (IOException e) {
			Log.e(Tag, "gateway " + mHost + ":" + mPort + " refused: " + e);
			return ERR_HANDSHAKE;
		} finally {
			IOUtils.closeIO(socket);
		}
	}

	/**
	 * Asks MotionPro to start the VPN to the gateway; the device's hwid is the session.
	 */
	public void startVpnByMotionPro() {
		VpnSchema schema = new VpnSchema(mHost, mPort, mHwid == null ? "" : mHwid);
		schema.setRouteConfig(ROUTE_CONFIG);
		startMotionPro(schema.getStartVpnString());
	}

	/**
	 * Asks MotionPro to stop the VPN to the gateway.
	 */
	public void stopVpnByMotionPro() {
		VpnSchema schema = new VpnSchema(mHost, mPort);
		startMotionPro(schema.getStopVpnString());
	}

	private void startMotionPro(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(Tag, "MotionPro not found: " + e);
		}
	}
}
