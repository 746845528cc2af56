/*
 * Keeps one shared login session for a server. login sends the username and password as a JSON
 * POST body and turns the reply into a numeric status: 0 on success, 10001 on a network error,
 * 10005 or 10006 otherwise. On success it stores the first Set-Cookie value, which getCookie then
 * returns. logout reuses the address saved by login, so login must run first. logout sends its GET
 * on a new thread and clears the cookie when that request ends.
 */
package net.zenlevik.certificate;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class Authentication
{	
	/**
	 * Created lazily by initialize or getInstance; neither method is synchronized.
	 */
	private static Authentication gInstance = null;
	public static final String HTTP_CONTENT_JSON = "application/json";
	private static final String Tag = "Authentication";
	private static final String URL_SETTINGS = "api/v1/setting/prelogin";
	private static final String URL_LOGIN = "/api/v1/aaa/login";
	private static final String URL_LOGOUT = "/api/v1/aaa/logout";
	private static final String json_error = "error";
	private static final String json_username = "username";
	private static final String json_password = "password";
	private static final String json_data = "data";
	private static final String json_mode = "amx.aaa.anonymous_mode";
	 
	private String mCookie;
	private String mUsername;
	private String mPassword;
	private String mAddress;
	private boolean mNeedLogin;
	private boolean mIsStrongAuth = false;
	private Thread	mThread;

	private Authentication() {}
	
	public static void initialize() {
		if(gInstance == null) {
			gInstance = new Authentication();
		}
	}
	public static Authentication getInstance() {
		if(gInstance == null) {
			gInstance = new Authentication();
		}
		return gInstance;
	}
	
	public String getCookie() {
		return mCookie;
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
	
	/**
	 * If a put throws, the error is printed and whatever the object holds is still serialized.
	 */
	private String createLoginInfo()
	{
		JSONObject jo = new JSONObject();

		try
		{
			jo.put(json_username, mUsername);
			jo.put(json_password, mPassword);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jo.toString();
	}

	/**
	 * The address and credentials are stored before the request, so they keep the new values even
	 * when login fails. The headers list alternates name and value, as BaseConnection.request
	 * expects.
	 */
	public int login(String address, String username, String password)
	{
		mAddress = address;
		mUsername = username;
		mPassword = password;
		String loginInfo = createLoginInfo();
		ArrayList<String> headers = new ArrayList<String>();
		headers.add("Content-Type");
		headers.add(HTTP_CONTENT_JSON);
		
		BaseConnection conn = new BaseConnection();
		BaseConnection.Response resp = conn.request(mAddress, BaseConnection.HTTP_METHOD_POST, URL_LOGIN, null, loginInfo, headers, false);
		int status = 0;
		
		if(resp.networkErrorOccured()) {
			LogUtils.Logd(Tag, "login network error");
			// network error
			status = 10001;
		}else {
			status = analyzeLoginResult(resp);
		}
		
		return status;
	}
	
	/**
	 * Returns 0 on success, 10005 when web authentication is required,
	 * 10006 on any other result.
	 */
	private int analyzeLoginResult(BaseConnection.Response resp)
	{
		// Example: a 200 reply with body {"error":0} stores the cookie and returns 0. A 200 body
		// without an "error" key makes getInt throw, which is caught here and ends in 10006.
		int statusCode = resp.getStatusCode();
		if(statusCode == 200) {
			String content = resp.getEntity();
			if(content != null && content.length() >= 1) {
				try {
					JSONObject jo = new JSONObject(content);
					int error = jo.getInt(json_error);
					if(error == 0){
						// Only the first Set-Cookie value is kept, because getHeaderField returns
						// the head of the list.
						mCookie = resp.getHeaderField(BaseConnection.HTTP_SET_COOKIE);
						return 0;
					}else if(error == 5) {
						return 10005;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 10006;
	}
	
	public void logout() {
		// logout returns before the request finishes. mCookie is cleared on the worker thread
		// whether the request succeeded or not.
		mThread = new Thread(new Runnable() {			
			@Override
			public void run() {
				BaseConnection conn = new BaseConnection();
				BaseConnection.Response resp = conn.request(mAddress, BaseConnection.HTTP_METHOD_GET, URL_LOGOUT, null, null, null, false);
				if(resp.networkErrorOccured()) {
					LogUtils.Logd(Tag, "logout network error");
				}else {
					LogUtils.Logd(Tag, "logout " + resp.getStatusCode());
				}
				mCookie = null;
			}
		});
		mThread.start();
	}
	
}
