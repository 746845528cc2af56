package net.zenlevik.vpn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class VpnSchema {
	
	public static final String MPLOGIN_METHOD = "motionpro://%s:%d/login?method=%s&username=%s&password=%s";
	public static final String MPLOGIN = "motionpro://%s:%d/login?username=%s&password=%s";
	public static final String MPLOGOUT = "motionpro://%s:%d/logout";
	public static final String MP_STARTVPN_SESSION     = "motionpro://%s:%d/startvpn?session=%s&route=%s";
	public static final String MP_STOPVPN     = "motionpro://%s:%d/stopvpn";
	
	private String mHost;
	private int mPort;
	private String mMethodName;
	private int mMethodType;
	private String mUsername;
	private String mPassword;
	private String mSession;
	private String mRouteConfig;
	
	public VpnSchema(String host, int port){
		mHost = host;
		mPort = port;
	}
	
	public VpnSchema(String host, int port, String session){
		mHost = host;
		mPort = port;
		mSession = session;
	}
	
	public VpnSchema(String host, int port, String username, String password){
		mHost = host;
		mPort = port;
		mUsername = username;
		mPassword = password;
	}
	
	public void setMethodName(String methodName){
		mMethodName = methodName;
	}
	
	public String getHost(){
		return mHost;
	}
	
	public int getPort(){
		return mPort;
	}
	
	public String getMethodName(){
		return mMethodName;
	}

	public int getMethodType() {
		return mMethodType;
	}
	
	public void setRouteConfig(String routeConfig){
		mRouteConfig = routeConfig;
	}
	
	public String getLoginString(){
		String loginString = "";
		if(mMethodName != null && mMethodName.length() > 0){
			try {
				// URLEncoder.encode rejects null, so username and password must have been set
				// through the four-argument constructor (in both forms).
				loginString = String.format(MPLOGIN_METHOD, mHost, mPort, URLEncoder.encode(mMethodName, "UTF-8"), URLEncoder.encode(mUsername, "UTF-8"), URLEncoder.encode(mPassword, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		} else {
			try {
				loginString = String.format(MPLOGIN, mHost, mPort, URLEncoder.encode(mUsername, "UTF-8"), URLEncoder.encode(mPassword, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Stays empty only if the UTF-8 encoding is reported as unsupported.
		return loginString;
	}
	
	public String getLogoutString(){
		// Needs only host and port, so the two-argument constructor suffices; the host is inserted
		// without encoding.
		return String.format(MPLOGOUT, mHost, mPort);
	}
	
	public String getStartVpnString(){
		String startString = "";
		try {
			// Needs a session from the three-argument constructor and a route set through
			// setRouteConfig beforehand, because URLEncoder.encode throws NullPointerException on
			// either null.
			startString = String.format(MP_STARTVPN_SESSION, mHost, mPort, URLEncoder.encode(mSession, "UTF-8"), URLEncoder.encode(mRouteConfig, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			startString = String.format(MP_STARTVPN_SESSION, mHost, mPort, "");
		}
		return startString;
	}
	
	public String getStopVpnString(){
		return String.format(MP_STOPVPN, mHost, mPort);
	}
}
