/*
 * Shows the current push message. If AppStoreManager already holds one, it is displayed at
 * creation. Otherwise the message is requested from the server, and mHandler receives either
 * MSG_MESSAGE_GOT or a network-error code. Displaying a message records its time as checked and
 * clears the new-message flag.
 */
package com.zenlevik.appstore;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.utils.ViewUtils;

public class MessageActivity extends Activity {

	private TextView mTxtMessage;
	/**
	 * Created lazily on the first network failure, then reused, so repeated failures show one
	 * Toast.
	 */
	private Toast mToastFailedToGetMessage;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		loadComponents();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		switch (id) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home: {
				finish();
				ret = true;
			}
			break;
			
			default: {
				ret = super.onOptionsItemSelected(item);
			}
			break;
		}

		return ret;
	}

    private void loadComponents() {
        final ActionBar actionBar = this.getActionBar();
        // Setting only DISPLAY_SHOW_CUSTOM clears the other display flags, so there is no system
        // title or home-up; the custom layoutBackBtn provides back instead.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_title);
        TextView txtTitle = (TextView)actionBar.getCustomView().findViewById(R.id.txtActionBarTitle);
        txtTitle.setText(R.string.notify);
        View backBtn = actionBar.getCustomView().findViewById(R.id.layoutBackBtn);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
        
        mTxtMessage = (TextView) findViewById(R.id.txtMessage);

		AppStoreManager.PushMessage msg = AppStoreManager.getInstance().getPushMessage();
		if (msg != null) {
			showMessage(msg);
		} else {
			AppStoreManager.getInstance().getMessageFromServer(mHandler);
		}
    }

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GlobalConstants.MSG_MESSAGE_GOT: {
					// The message is re-read from the manager rather than taken from msg, and a
					// null result is ignored.
					AppStoreManager.PushMessage message = AppStoreManager.getInstance().getPushMessage();
					if (message != null)
						showMessage(message);
				}
				break;
				
				case GlobalConstants.MSG_FAILED_GET_MESSAGE_NETWORK_ERR: {
					if (mToastFailedToGetMessage == null) {
						mToastFailedToGetMessage  = Toast.makeText(MessageActivity.this, 
								R.string.failed_get_settings, Toast.LENGTH_SHORT);
					}

					ViewUtils.showToast(mToastFailedToGetMessage);
				}
				break;
			}
		}
	};
	
	private void showMessage(AppStoreManager.PushMessage message) {
		mTxtMessage.setText(message.getMessage());
		// Saving the message time marks it as read before the new-message flag is cleared.
		GlobalSettings.getInstance().saveMessageChecked(message.getTime());
		AppStoreManager.getInstance().removeMsg(GlobalConstants.FLAG_NEW_MESSAGE);
	}

}
