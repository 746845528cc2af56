/*
 * Starts an SSO query. The constructor hands the caller's Handler to ArrayReceiver, and requestSSO
 * broadcasts the query, so the credentials in the reply reach that Handler.
 */
package net.zenlevik.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

class SSOManager{
	
	static final String ACTION_QUERYSSO = "net.zenlevik.action.QUERY_SSO";
	public static final String DATA_USERNAME = "username";
	public static final String DATA_PASSWORD = "password";
	public static final int MSG_ACCOUNT  = 10;
	
	private Context mContext;
	private Handler mHandler;
	
	public SSOManager(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
		// A later SSOManager replaces this handler for all subsequent replies.
		ArrayReceiver.mHandler = handler;
	}	
	
	public void requestSSO(){
		Intent intent = new Intent(ACTION_QUERYSSO);
		mContext.sendBroadcast(intent);
	}
}
