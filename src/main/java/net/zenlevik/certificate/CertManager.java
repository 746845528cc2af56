/*
 * Requests a client certificate from a server and returns the downloaded certificate bytes as a
 * stream. createAndDownloadCert validates the fields and logs in once to get a session cookie. The
 * cookie is cached in mCookie and reused by later calls on the same instance. It then posts a JSON
 * signing request, reads back a numeric id and fetches the certificate for that id. Network
 * failures raise CertException with code 10001, while a non-200 status or a server-reported error
 * yields null instead. A separate helper derives a device-bound password hash from a hardware id.
 */
package net.zenlevik.certificate;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CertManager {

	private static final String Tag = "CertManager";

	/**
	 * Checked exception carrying a numeric code alongside the text. The codes raised here are
	 * 10001 for network, 10002 for date format, 10003 for key length, 10004 for an empty field and
	 * 10007 for login.
	 */
	public static class CertException extends Exception {

		private int mError;
		private String mMessage;

		public CertException(int error, String message) {
			mError = error;
			mMessage = message;
		}

		public int getError() {
			return mError;
		}

		/**
		 * The constructor never passes the message to super, so this override is what makes
		 * getMessage return the stored text rather than null.
		 */
		@Override
		public String getMessage() {
			return mMessage;
		}
	}

	private static final String URL_SIGNING_REQUEST = "/api/v1/ca/cert/";
	/**
	 * %d is filled with the certificate id, so id 42 gives "/api/v1/ca/cert/pfx?id=42".
	 */
	private static final String URL_DOWNLOAD_CERT = "/api/v1/ca/cert/pfx?id=%d";
	private static final String HTTP_CONTENT_JSON = "application/json; charset=utf-8";

	private static final String json_password = "password";
	private static final String json_keylen = "keylen";
	private static final String json_validfrom = "validfrom";
	private static final String json_validuntil = "validuntil";
	private static final String json_province = "province";
	private static final String json_locality = "locality";
	private static final String json_organizationalunit = "organizationalunit";
	private static final String json_organization = "organization";
	private static final String json_country = "country";
	private static final String json_commonname = "commonname";

	/**
	 * Keys read from the signing response rather than written to the request.
	 */
	private static final String json_error = "error";
	private static final String json_errormsg = "errormsg";
	private static final String json_id = "id";

	private String mAddress;
	/**
	 * Filled lazily by createAndDownloadCert with only the first name=value pair of the login
	 * cookie, then sent with every request.
	 */
	private String mCookie;
	private static final String CERTIFICATE = "/Certs/client";
	private String mCertPath;
	private Context mContext;
	private String mUsername;
	private String mPassword;
	private int mPort;
	
	public CertManager(Context context, String amxServer, int amxPort, String username, String password) {
		mContext = context;
		mPort = amxPort;
		// The host and port are joined once, so "host" and 8443 give "host:8443", the target
		// passed to each request.
		mAddress = amxServer + ":" + mPort;
		mUsername = username;
		mPassword = password;
		
		if (mContext == null) {
			throw new NullPointerException("The argument context is null");
		}

		// The certificate path lies under the app's private files directory.
		mCertPath = mContext.getFilesDir().getAbsolutePath() + CERTIFICATE;
	}
	
	private String createRequestData(
			String password, 
			int keylen, 
			String validfrom, 
			String validuntil,
			String province,
			String locality,
			String organizationalunit,
			String organization,
			String country,
			String commonname) {
		
		// Each argument is stored under its key, with keylen as a number. If put throws, the stack
		// trace is printed and whatever was added so far is still serialized.
		JSONObject jobject = new JSONObject();
		
		try {
			jobject.put(json_password, password);
			jobject.put(json_keylen, keylen);
			jobject.put(json_validfrom, validfrom);
			jobject.put(json_validuntil, validuntil);
			jobject.put(json_province, province);
			jobject.put(json_locality, locality);
			jobject.put(json_organizationalunit, organizationalunit);
			jobject.put(json_organization, organization);
			jobject.put(json_country, country);
			jobject.put(json_commonname, commonname);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jobject.toString();
	}

	/**
	 * Returns the id from parseCSRResult on status 200 and -1 on any other status. A network error
	 * throws instead of returning.
	 */
	private int signingRequest(String password, int keylen, String validfrom,
			String validuntil, String province, String locality, String organizationalunit,
			String organization, String country, String commonname) 
					throws CertException  {
		
		final String data = createRequestData(password, keylen, validfrom,
				validuntil, province, locality, organizationalunit, organization,
				country, commonname);
		
		// Header name and value are stored as consecutive entries.
		ArrayList<String> prop = new ArrayList<String>();
		prop.add("Content-Type");
		prop.add(HTTP_CONTENT_JSON);
		
		BaseConnection connection = new BaseConnection(mContext);
		// The download call passes true here and reads the byte buffer. This call passes false and
		// reads the entity text.
		BaseConnection.Response response = connection.request(mAddress, "POST", URL_SIGNING_REQUEST, mCookie, data, prop, false);
		if (response.networkErrorOccured()) {
			LogUtils.Logd(Tag, "signingRequest network error");
			throw new CertException(10001, ErrorMessages.ERR_NETWORK_MSG);
		} else {
			if (response.getStatusCode() == 200) {
				return parseCSRResult(response);
			}else{
				return -1;
			}
		}
	}

	/**
	 * A body such as {"error":0,"id":7} yields 7. A nonzero error logs errormsg and yields -1. A
	 * null or empty body, malformed JSON or a missing key also ends at -1, because the exception
	 * is caught and id keeps its initial value.
	 */
	private int parseCSRResult(BaseConnection.Response response) {
		int id = -1;

		String entity = response.getEntity();
		
		if (entity!=null && entity.length() >= 1) {
			
			try {
				JSONObject jo = new JSONObject(entity);

				int error = jo.getInt(json_error);
				
				if (0 == error) {
					id = jo.getInt(json_id);
				} else {
					String errormsg = jo.getString(json_errormsg);
					LogUtils.Logd(Tag, "parseCSRResult " + errormsg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			return -1;
		}
		return id;
	}

	/**
	 * On status 200 the whole response body is wrapped in a stream. Any other status returns null.
	 */
	private InputStream downloadCertificate(int id) throws CertException {
		InputStream ins = null;

		final String url = String.format(URL_DOWNLOAD_CERT, id);
		BaseConnection connection = new BaseConnection(mContext);
		BaseConnection.Response response = connection.request(mAddress, "GET", url, mCookie, null, null, true);
		if (response.networkErrorOccured()) {
			LogUtils.Logd(Tag, "downloadCertificate network error");
			throw new CertException(10001, ErrorMessages.ERR_NETWORK_MSG);
		} else {
			if (response.getStatusCode() == 200) {
				byte[] buf = response.getByteBuffer();
				ins = new ByteArrayInputStream(buf);
			}
		}

		return ins;
	}

	private void checkArgument(String password, int keylen, String validfrom,
			String validuntil, String province, String locality, String organizationalunit,
			String organization, String country, String commonname)
			throws CertException {

	
		// Checks run in order and only the first failure is thrown, so keylen 512 reports 10003
		// even if other fields are also empty. The password is not checked.
		if (keylen != 1024 && keylen != 2048 && keylen != 4096) {
			throw new CertException(10003, ErrorMessages.ERR_UNSUPPORTED_KEYLEN_MSG);
		} else if (province == null || province.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		} else if (locality == null || locality.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		} else if (organizationalunit == null || organizationalunit.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		} else if (organization == null || organization.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		} else if (country == null || country.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		} else if (commonname == null || commonname.length() < 1) {
			throw new CertException(10004, ErrorMessages.ERR_INVALID_ARGUMENT_MSG);
		}
		
		// YYYY-MM-DD hh:mm:ss
		String format = "yyyy-MM-dd HH:mm:ss";
		// SimpleDateFormat is lenient by default, so out-of-range parts such as month 13 roll over
		// instead of failing. Parsing also stops after the pattern, so trailing text is accepted.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			sdf.parse(validfrom);
			sdf.parse(validuntil);
		} catch (ParseException e) {
			throw new CertException(10002, ErrorMessages.ERR_INVALID_DATE_MSG);
		}
	}

	/**
	 * Create certificate file and download the file.
	 * 
	 * @param password
	 *            , sent to the server as given.
	 * @param keylen
	 *            , 1024,2048 or 4096
	 * @param validfrom
	 *            ,eg.2016-03-01 00:00:00
	 * @param validuntil
	 *            ,eg.2016-03-01 23:59:59
	 * @param province
	 *            ,eg.Shanghai
	 * @param locality
	 *            ,eg.Shanghai City
	 * @param organizationalunit
	 *            ,eg.Technology
	 * @param organization
	 *            ,eg.AA
	 * @param country
	 *            ,eg.CN
	 * @param commonname
	 *            ,eg.generic client
	 * @return InputStream
	 * @throws CertException
	 */
	public InputStream createAndDownloadCert(String password, int keylen,
			String validfrom, String validuntil, String province, String locality, String organizationalunit,
			String organization, String country, String commonname)
			throws CertException {

		// Validation comes first, so bad input never triggers a login or network call.
		checkArgument(password, keylen, validfrom, validuntil, province, locality, organizationalunit,
				organization, country, commonname);

		// The login runs only while no cookie is cached, so later calls on this instance skip it.
		if (mCookie == null || mCookie.length() < 1) {
			Authentication.getInstance().login(mAddress, mUsername, mPassword);
			mCookie = Authentication.getInstance().getCookie();
			if(mCookie!=null && mCookie.length()>0){
				// keep only the first cookie pair
				int i = mCookie.indexOf(';');
				if(i != -1){
				mCookie = mCookie.substring(0, i);
				}
			}
		}
		
		// If the login still left no cookie, the error is raised before any signing request is
		// sent.
		if (mCookie == null || mCookie.length() < 1){
			throw new CertException(10007, "Failed to login to AMX server.");
		}
		
		int id = signingRequest(password, keylen, validfrom, validuntil,
				province, locality, organizationalunit, organization, country, commonname);

		// An id of -1 covers both a non-200 status and a server-reported error.
		// downloadCertificate can itself return null, so callers must handle null from either
		// branch.
		if (id != -1) {
			return downloadCertificate(id);
		} else {
			return null;
		}
	}

	/**
	 * Tries the telephony device id first, then ANDROID_ID, then the Wi-Fi MAC address, and
	 * finally a fixed placeholder. A null context returns null.
	 */
	private static String getHwid(Context context) {

		String ret = null;
		if (null == context) {
			return ret;
		}

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == tm) {
			Log.e(Tag, "TELEPHONY_SERVICE not found!");
		}

		ret = tm.getDeviceId();
		if (ret == null || ret.length() <= 0) {
			ret = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			// fall back to the Wi-Fi MAC address when ANDROID_ID is missing or the known shared value
			if (ret == null || ret.length() <= 0 || ret.toLowerCase().equals("9774d56d682e549c")) {
				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (null == wm) {
					Log.e(Tag, "WIFI_SERVICE not found!");
				}
				WifiInfo wi = wm.getConnectionInfo();
				if (null != wi) {
					ret = wi.getMacAddress();
				} else {
					ret = "foo_hwid";
				}
			}
		}

		return ret;
	}

	/**
	 * A null or empty password is returned unchanged. Otherwise hwid plus password is hashed with
	 * SHA-256 over UTF-8, Base64-encoded without line breaks and uppercased. The 32-byte digest
	 * gives 44 characters. If getHwid returns null, the concatenation produces "null" followed by
	 * the password. The result is empty if SHA-256 or UTF-8 is unavailable.
	 */
	private String enhancePassword(String password) {
		if (null == password || password.length() < 1) {
			return password;
		}

		String enhancePassword = "";

		String hwid = getHwid(mContext);
		hwid += password;

		try {
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] pwd = sha256.digest(hwid.getBytes("UTF-8"));
			String base64Pwd = Base64.encodeToString(pwd, Base64.NO_WRAP);

			enhancePassword = base64Pwd.toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			// return empty
		} catch (UnsupportedEncodingException e) {
			// return empty
		}

		return enhancePassword;
	}

	private static final class ErrorMessages {

		public static final String ERR_NETWORK_MSG = "Network error, network unreachable or network timeout.";
		public static final String ERR_INVALID_DATE_MSG = "Invalid date format.";
		public static final String ERR_UNSUPPORTED_KEYLEN_MSG = "Only 1024, 2048, 4096 are supported.";
		public static final String ERR_INVALID_ARGUMENT_MSG = "The argument is not valid.";
		
	}

}
