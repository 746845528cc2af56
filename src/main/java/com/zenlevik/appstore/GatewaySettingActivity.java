/*
 * Lets the user edit the gateway address and apply it. Save stores the trimmed address and asks
 * Authentication to reload settings, and the outcome arrives as a message on mHandler, registered
 * in onCreate. A failed load puts the earlier address back. A successful one first wipes stored
 * data if an earlier address existed, then goes to login or to the launcher.
 */
package com.zenlevik.appstore;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

public class GatewaySettingActivity extends Activity {
	private Button mBtnSave;
	private EditText mEdtAddress;
	private String mPreviousAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gateway_setting);

		// Registered before any save can happen, so the settings result reaches this activity's
		// handler.
		Authentication.getInstance().setHandler(mHandler);
		
		loadComponents();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		switch (id) {
		// The action bar's up arrow just closes the screen.
		case android.R.id.home: {
			finish();
		}
			break;
		default:
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			if(v == mBtnSave) {
				// Captured only while empty, so repeated saves keep the first address. For
				// example, start with a, save b and fail, then save c: the previous address is
				// still a.
				if( mPreviousAddress==null || mPreviousAddress.length()==0 ) {
					mPreviousAddress = GlobalSettings.getInstance().getAddress();
				}
				GlobalSettings.getInstance().saveAddress(mEdtAddress.getText().toString().trim());
				
				Authentication.getInstance().loadSettings();
			}
		}
	};
	
	private Handler mHandler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case GlobalConstants.MSG_FAILED_GET_SETTINGS:
				Toast.makeText(GatewaySettingActivity.this, R.string.failed_get_settings, Toast.LENGTH_SHORT).show();
				
				// Rolls the stored address back. If none existed, the empty or null value is saved
				// again.
				GlobalSettings.getInstance().saveAddress(mPreviousAddress);
				break;
			case GlobalConstants.MSG_SETTINGS_GOT:
				// Downloads, settings, database rows and custom info are cleared only when an
				// address was set before; a first-time setup has nothing to wipe.
				if( mPreviousAddress!=null && mPreviousAddress.length()>0 ){
					DownloadManager.getInstance().removeAll();
					
					GlobalSettings.getInstance().clearAllData();
					DatabaseManager.getInstance().clearAllData();
					AppStoreManager.getInstance().clearCustomInfo();
				}
				
				if( Authentication.getInstance().needLogin() ) {
					LoginActivity.startLoginActivity(GatewaySettingActivity.this);
					GatewaySettingActivity.this.finish();
				}else{
					Toast.makeText(GatewaySettingActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
					
					Intent intent = new Intent(GatewaySettingActivity.this, LauncherActivity.class);
					// The extras ask the launcher to initialise without loading settings again.
					// REORDER_TO_FRONT brings an already running launcher instance forward instead
					// of stacking a new one.
					intent.putExtra("NEED_INIT", true);
					intent.putExtra("LOAD_SETTING", false);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					GatewaySettingActivity.this.finish();
				}
				break;
			}
		}
	};
	
	private void loadComponents() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_title);
		TextView txtTitle = (TextView) actionBar.getCustomView().findViewById(R.id.txtActionBarTitle);
		txtTitle.setText(R.string.settings);
		
		mBtnSave = (Button) findViewById(R.id.btnSave);
		mBtnSave.setOnClickListener(mOnClick);
		
		mEdtAddress = (EditText) findViewById(R.id.edtAddress);
		// The text is set before the watcher is attached, so the watcher does not fire for it, and
		// the button state is set by hand below.
		String addrString = GlobalSettings.getInstance().getAddress();
		mEdtAddress.setText(addrString);
		mEdtAddress.addTextChangedListener(mTextWatcher);
		addrString = mEdtAddress.getText().toString();
		if (addrString==null || addrString.length()<1){
			mBtnSave.setEnabled(false);
		}else {
			mBtnSave.setEnabled(true);
		}
	}
	
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Keeps Save enabled only while the field holds at least one character.
			if (s.length() == 0) {
				mBtnSave.setEnabled(false);
			} else {
				mBtnSave.setEnabled(true);
			}
			
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
