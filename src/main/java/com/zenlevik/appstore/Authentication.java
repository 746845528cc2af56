/*
 * Keeps one shared object that talks to the app store server and a security gateway. loadSettings
 * and logout send their requests on a new thread, while login and loginAG block the thread that
 * calls them. Login and settings results come back as empty messages to the Handler given to
 * setHandler, so login needs a handler set first. The session cookie is loaded from
 * GlobalSettings, replaced by the Set-Cookie header when a login succeeds, and cleared by logout.
 * loginAG makes sure a client certificate file exists, creating and downloading one if needed,
 * then checks it with a SecurityManager that later starts and stops the VPN.
 */
package com.zenlevik.appstore;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenlevik.appstore.BaseConnection.Response;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.log.Logger;
import com.zenlevik.utils.AppUtils;
import com.zenlevik.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import net.zenlevik.certificate.CertManager;
import net.zenlevik.certificate.CertManager.CertException;
import net.zenlevik.vpn.SecurityManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentication {
	private static final String Tag = "Authentication";
	
	/**
	 * Keys used in the server's JSON: the error code decides the login result, the anonymous-mode
	 * key sets needLogin, and username and password make up the login body.
	 */
	private static final String json_error = "error";
	private static final String json_data = "data";
	private static final String json_mode = "amx.aaa.anonymous_mode";
	private static final String json_username = "username";
	private static final String json_password = "password";
	
	private static final String URL_SETTINGS = "/api/v1/setting/prelogin";
	private static final String URL_LOGIN = "/api/v1/aaa/login";
	private static final String URL_LOGOUT = "/api/v1/aaa/logout";
	/**
	 * The certificate is stored as Certs/client under the app's files directory, and the
	 * constructor builds mCertDir and mCertPath from these two values.
	 */
	private static final String CERTIFICATE = "client";
	private static final String CERTIFICATE_DIR = "/Certs/";
	
	/**
	 * Set by initialize; getInstance returns null until initialize has been called.
	 */
	private static Authentication gInstance = null;
	
	private String mCookie;
	private boolean mNeedLogin;
	private String mUsername;
	private String mPassword;
	
	private boolean mIsStrongAuth = false;
	
	private Context mContext;
	private Handler mHandler;
	/**
	 * Holds the thread most recently started by loadSettings or logout; each call replaces it.
	 */
	private Thread mThread;
	private CertManager mCertManager;
	private SecurityManager mSecurityManager;
	private String mCertDir, mCertPath;
	/**
	 * True only when the last loginAG that reached doLoginAG got result 0; it keeps its old value
	 * if a downloaded certificate could not be saved.
	 */
	private boolean mPassed = false;
	
	private Authentication(Context context) {
		mContext = context;
		// Restores the cookie saved by an earlier session.
		mCookie = GlobalSettings.getInstance().getCookie();
		mCertDir = mContext.getFilesDir().getAbsolutePath() + CERTIFICATE_DIR;
		mCertPath = mCertDir + CERTIFICATE;
	}
	
	/**
	 * Only the first call creates the instance, so the Context from that call is the one kept and
	 * later contexts are ignored.
	 */
	public static void initialize(Context context) {
		if (gInstance == null) {
			gInstance = new Authentication(context);
		}
	}
	
	public static Authentication getInstance() {
		return gInstance;
	}
	
	public void setHandler(Handler h) {
		mHandler = h;
	}
	
	public String getCookie() {
		return mCookie;
	}

	public void setCookie(String cookie) {
		this.mCookie = cookie;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public boolean needLogin() {
		return mNeedLogin;
	}
	
	public boolean isStrongAuth() {
		return mIsStrongAuth;
	}

	// ------------------------login feature------------------------
	private String createLoginInfo() {
		// Builds a body such as {"username":"u","password":"p"}; on a JSONException it only prints
		// a trace and returns whatever the object holds so far.
		JSONObject json = new JSONObject();
		try {
			json.put(json_username, mUsername);
			json.put(json_password, mPassword);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	
	public void login(String user, String password) {
		// The credentials are stored before the request, so getUsername and getPassword return
		// them even when the login fails.
		mUsername = user;
		mPassword = password;
		String entity = createLoginInfo();
		
		// Header names and values alternate in this list; here it holds the single Content-Type
		// header.
		ArrayList<String> namesAndValues = new ArrayList<String>();
		namesAndValues.add("Content-Type");
		namesAndValues.add("application/json");
		BaseConnection conn = new BaseConnection();
		// Runs on the caller's thread; a network error is reported as a failed login.
		Response rp = conn.request("POST", URL_LOGIN, entity, namesAndValues, false);
		if (rp.networkErrorOccured()) {
			LogUtils.Logd(Tag, "login network error");
			mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
		} else {
			analyzeLoginResult(rp);
		}
	}
	
	private void analyzeLoginResult(Response rp) {
		// A non-200 status is reported as a failed login.
		if (rp.getStatusCode() != 200) {
			mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
		} else {
			String result = rp.getEntity();
			if (result == null || result.length() < 1) {
				mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// A missing error field throws, and the catch below reports that as a failed
				// login.
				int errcode = json.getInt(json_error);
				if (mHandler != null) {
					// Code 0 means success and 5 a wrong password; any other code is a failure.
					// For example, {"error":5} sends MSG_LOGIN_WRONG_PASSWORD.
					if (errcode == 0) {
						// The new cookie is kept only in memory; this method does not write it to
						// GlobalSettings.
						mCookie = rp.getHeaderField("Set-Cookie");
						mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_SUCCESS);
					} else if (errcode == 5) {
						mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_WRONG_PASSWORD);
					} else {
						mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
			}
		}
	}
	
	// ------------------------login feature end------------------------
	// ------------------------loadSettings feature------------------------
	public void loadSettings() {
		// Callers learn the outcome only from the handler, through MSG_SETTINGS_GOT or
		// MSG_FAILED_GET_SETTINGS.
		mThread = new Thread(new Runnable() {

			@Override
			public void run() {
				BaseConnection conn = new BaseConnection();
				Response rp = conn.request("GET", URL_SETTINGS, null, null, false);
				if (rp.networkErrorOccured()) {
					LogUtils.Logd(Tag, "loadSettings network error");
					if (mHandler != null) {
						mHandler.sendEmptyMessage(GlobalConstants.MSG_FAILED_GET_SETTINGS);
					}
				} else {
					analyzeSettings(rp);
				}
			}
			
		});
		mThread.start();
	}
	
	private void analyzeSettings(Response rp) {
		if (rp.getStatusCode() == 200) {
			String result = rp.getEntity();
			if (result == null || result.length() < 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(GlobalConstants.MSG_FAILED_GET_SETTINGS);
				}
				return;
			}
			JSONObject json;
			try {
				json = new JSONObject(result);
				if (mHandler != null) { 
					if (json != null) {
						// Anonymous mode 0 means the user must log in, so
						// {"amx.aaa.anonymous_mode":1} makes needLogin false. A missing key throws
						// before MSG_SETTINGS_GOT is sent.
						mNeedLogin = json.getInt(json_mode) == 0;
					}
					mHandler.sendEmptyMessage(GlobalConstants.MSG_SETTINGS_GOT);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached on a non-200 status, a parse error, or a null handler, which gets no message.
		if (mHandler != null) {
			mHandler.sendEmptyMessage(GlobalConstants.MSG_FAILED_GET_SETTINGS);
		}
	}
	// ------------------------loadSettings feature end------------------------
	// ------------------------logout feature------------------------
	public void logout() {
		mThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				BaseConnection conn = new BaseConnection();
				Response rp = conn.request("GET", URL_LOGOUT, null, null, false);
				if (rp.networkErrorOccured()) {
					LogUtils.Logd(Tag, "logout network error");
				} else {
					LogUtils.Logd(Tag, "logout " + rp.getStatusCode());
				}
				// The cookie is cleared whatever the request returned, including after a network
				// error.
				mCookie = "";
				GlobalSettings.getInstance().saveCookie("");
			}
		});
		mThread.start();
	}
	// ------------------------logout feature end------------------------
	
	private boolean certExists() {
		return new File(mCertPath).exists();
	}
	
	private InputStream downloadCert(String username, String password, String imei) {
		String server = GlobalSettings.getInstance().getAddress();
		// Splits "host:port": "store.local:8080" gives host store.local and port 8080, while
		// "store.local" keeps the whole string as host with port 80. Any other number of colons
		// also keeps the whole string as host, and a port that is not a number throws
		// NumberFormatException.
		String[] addrport = server.split(":");
		String host = server;
		int port = 80;
		if (addrport.length == 2) {
			host = addrport[0];
			port = Integer.valueOf(addrport[1]);
		}
		
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
		}
		
		mCertManager = new CertManager(mContext, host, port, username, password);
		
		InputStream in = null;
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		// the certificate becomes valid one day before now
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		String validFrom = sdf.format(calendar.getTime());
		
		// This adds 30 years to the date that was already moved back a day, so the certificate is
		// valid for 30 years starting yesterday.
		calendar.add(Calendar.YEAR, 30);
		String validUntil = sdf.format(calendar.getTime());
		
		String organizationUnit = "NEW";
		// The organization name.
		String organization = "ExampleCorp";
		// The city name, such as "Beijing" and "Shanghai".
		String localityName = "Beijing";
		// The province name, such as "Beijing" and "Shanghai".
		String stateOrProvinceName = "Beijing";
		// The country name, such as "CN" and "US".
		String countryName = "CN";
		// The common name used to identity the entity that the certificate belongs to.
		String commonName = imei;
		
		try {
			// Each new certificate gets its own random key password, kept encrypted in the settings.
			String certPassword = new BigInteger(130, new SecureRandom()).toString(32);
			GlobalSettings.getInstance().saveCertPassword(certPassword);
			in = mCertManager.createAndDownloadCert(certPassword, 2048, validFrom, validUntil, stateOrProvinceName, localityName, organizationUnit, organization, countryName, commonName);
		} catch (CertException e) {
			// On failure in stays null, and saveCertFile treats null as a failed save.
			e.printStackTrace();
		}
		return in;
	}
	
	private int doLoginAG(String imei) {
		// The gateway may be pointed elsewhere (e.g. at a stand-in on this machine) by system properties.
		final String AG_ADDRESS = System.getProperty("appstore.ag.host", "203.0.113.10");
		final int AG_PORT = Integer.getInteger("appstore.ag.port", 443);
		// Uses the password given to createAndDownloadCert; a certificate saved before passwords were
		// kept was made with "123".
		String certPassword = GlobalSettings.getInstance().getCertPassword("123");
		mSecurityManager = new SecurityManager(mContext, AG_ADDRESS, AG_PORT, mCertPath, certPassword, imei);
		// 0 means the gateway accepted the certificate; any other value is passed back unchanged
		// to the caller of loginAG.
		int res = mSecurityManager.certValidate();
		if (res != 0) {
			Logger.e(Tag, "Failed to login to AG " + res);
		}
		return res;
	}
	
	public int loginAG(String username, String password) {
		String imei = AppUtils.getDeviceIMEI(mContext);
		int res;
		// An existing certificate file is used as it is; a new certificate, and with it a new key
		// password, is made only when the file is missing.
		if (certExists()) {
			res = doLoginAG(imei);
			if (res == 0) {
				mPassed = true;
			} else {
				mPassed = false;
			}
		} else {
			InputStream in = downloadCert(username, password, imei);
			if (saveCertFile(in)) {
				res = doLoginAG(imei);
				mPassed = res == 0;
			} else {
				Logger.e(Tag, "Failed to save cert file");
				// -1 reports that no certificate could be saved; doLoginAG is then skipped and
				// mPassed keeps its value.
				res = -1;
			}
		}
		return res;
	}
	
	private boolean saveCertFile(InputStream in) {
		if (in == null) {
			return false;
		}
		
		FileOutputStream fos = null;
		try {
			File dir = new File(mCertDir);
			if (!dir.exists()) {
				// Creates only the Certs directory itself, on first use.
				dir.mkdir();
			}
			
			File file = new File(mCertPath);
			if (!file.exists()) {
				file.createNewFile();
			}
			
			// Opening the stream truncates the file, so an older file's content is replaced by the
			// new download.
			fos = new FileOutputStream(file);
			
			byte[] buf = new byte[256];
			int rsz = -1;
			// Copies in 256-byte chunks until read returns -1 at the end of the stream.
			while ((rsz = in.read(buf)) > 0) {
				fos.write(buf, 0, rsz);
			}
			fos.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// a partial certificate would pass certExists(), so it is not kept
			new File(mCertPath).delete();
		} finally {
			// Both streams are closed on every path, including the successful return.
			IOUtils.closeIO(in, fos);
		}
		return false;
	}
	
	public boolean isPassed() {
		return mPassed;
	}
	
	/**
	 * Does nothing until a loginAG call has reached doLoginAG and created the SecurityManager.
	 */
	public void startVpnByMotionPro() {
		if (mSecurityManager != null) {
			mSecurityManager.startVpnByMotionPro();
		}
	}

	/**
	 * Like startVpnByMotionPro, this has no effect before a SecurityManager exists.
	 */
	public void stopVpnByMotionPro() {
		if (mSecurityManager != null) {
			mSecurityManager.stopVpnByMotionPro();
		}
	}
}
