/*
 * Relays the SSO reply broadcast's username and password to the Handler that SSOManager last
 * stored in mHandler, as a message with what set to MSG_ACCOUNT. Replies that arrive while no
 * handler is set are dropped.
 */
package net.zenlevik.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ArrayReceiver extends BroadcastReceiver{

	static final String ACTION_REPLYSSO = "net.zenlevik.action.REPLYSSO";
	/**
	 * Static so that the receiver instance, which SSOManager never holds, can reach the handler it
	 * set.
	 */
	static Handler mHandler = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		 if (intent != null) {
			 String action = intent.getAction();
			 Log.i("HztLog","sdk recv action " + action);

			 // Broadcasts with any other action are ignored.
			 if (ACTION_REPLYSSO.equals(action)){
				 String username = intent.getStringExtra(SSOManager.DATA_USERNAME);
				 String password = intent.getStringExtra(SSOManager.DATA_PASSWORD);
				 
				 if (mHandler != null) {
					 Message msg = new Message();
					 msg.what = SSOManager.MSG_ACCOUNT;
					 Bundle b = new Bundle();
					 b.putString(SSOManager.DATA_USERNAME, username );
					 b.putString(SSOManager.DATA_PASSWORD, password );				
					 msg.setData(b);
					 mHandler.sendMessage(msg);				 
				 }
			 }
		 }
	}
	
}
