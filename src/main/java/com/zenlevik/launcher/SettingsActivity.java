/*
 * Settings screen with a hotseat and rows for choosing the gateway address, checking for updates,
 * opening messages and about, and sending a log. onCreate inflates the layout and calls
 * loadComponents, which fills the hotseat with the settings tab selected, binds one shared click
 * listener and sets the version and notice labels from cached data. A click on the update row asks
 * AppStoreManager for custom info, and the reply arrives through mHandler: on success the labels
 * are refreshed and handleUpdate either opens UpdateActivity or shows a "latest version" toast. A
 * confirmed address choice comes back through onActivityResult, which restarts LauncherActivity
 * for re-initialisation and closes this screen.
 */
package com.zenlevik.launcher;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevik.appstore.AboutActivity;
import com.zenlevik.appstore.AddrSelectorActivity;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.GlobalConstants;
import com.zenlevik.appstore.MessageActivity;
import com.zenlevik.appstore.UpdateActivity;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.utils.AppUtils;
import com.zenlevik.utils.ArrayExceptionHandler;
import com.zenlevik.utils.ViewUtils;

public class SettingsActivity extends Activity {
	private static final String Tag = "SettingsActivity";
	private Hotseat mHotseat;

	private TextView mTxtBtnSetGateway; // Link - Set gateway
	private TextView mTxtBtnCheckForUpdate; // Link - Check for update
	private TextView mTxtBtnAbout; // Link - about us
	private TextView mTxtBtnSendLog; // Link - Send log
	private TextView mTxtTagNew;
	private TextView mTxtVersion;
	private TextView mTxtTagNotify;

	private View mLayoutNotify;
	private View mLayoutUpdate;

	private Toast mToastNoNeedUpdate;
	private Toast mToastFailedToGetCustomInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The static extra size is reset before setContentView, so any CellLayout inflated by that
		// call sees zero.
		CellLayout.setExtraSize(0, 0);

		setContentView(R.layout.activity_settings);

		// Orientation is unlocked only on large screens or eng builds; otherwise the requested
		// orientation is left as it is.
		if (AppStoreApplication.isScreenLarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else if (Build.TYPE.contentEquals("eng")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

		loadComponents();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-evaluated on every resume, so a checked-message id stored while another screen was
		// showing is reflected when the user returns.
		updateNotifyStatus();
	};

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen through a HOME intent instead of finishing this
		// activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves every clickable view and dispatches by comparing object
			// identity.
			if (v == mLayoutUpdate) {
				// The answer arrives later through mHandler as MSG_UPDATE_CUSTOM_INFO or
				// MSG_FAILED_GET_CUSTOMINFO_NETWORK_ERR.
				AppStoreManager.getInstance().getCustomInfoFromServer(
						mHandler);
			} else if (v == mTxtBtnSetGateway) {
				selectAddress();
			} else if (v == mTxtBtnAbout) {
				Intent intent = new Intent(SettingsActivity.this,
						AboutActivity.class);
				startActivity(intent);
			} else if (v == mTxtBtnSendLog) {
				// Send Log to email address
				ArrayExceptionHandler.getInstance().createLog();
				ArrayExceptionHandler.getInstance().SendCrashErrorMail(
						SettingsActivity.this);
			} else if (v == mLayoutNotify) {
				Intent intent = new Intent(SettingsActivity.this,
						MessageActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Handles the results of requesting the custom information from the server.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GlobalConstants.MSG_UPDATE_CUSTOM_INFO: // custom info received
				// The labels are refreshed before handleUpdate, which may move on to
				// UpdateActivity.
				updateCustomInfo();
				handleUpdate();
				break;
			case GlobalConstants.MSG_FAILED_GET_CUSTOMINFO_NETWORK_ERR: // failed to get custom info
				// The toast is created on first failure and then reused, so repeated failures
				// share one instance.
				if (null == mToastFailedToGetCustomInfo) {
					mToastFailedToGetCustomInfo = Toast.makeText(
							SettingsActivity.this, R.string.failed_get_custom_info,
							Toast.LENGTH_SHORT);
				}

				ViewUtils.showToast(mToastFailedToGetCustomInfo);
				break;
			default:
			}
		}
	};

	private void loadComponents() {
		ActionBar actionBar = getActionBar();
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_title);

		mHotseat = (Hotseat)findViewById(R.id.hotseat);
		// Set before the hotseat is populated, since refreshBtns compares each button's package
		// against this id to choose the selected icon.
		mHotseat.setTabStrID("com.zenlevik.appstore.settings");
		LauncherActivity.getHotSeatApps(this, mHotseat, "com.zenlevik.appstore.settings");
		
		mTxtBtnSetGateway = (TextView) findViewById(R.id.txtBtnSetGateway);
		mTxtBtnCheckForUpdate = (TextView) findViewById(R.id.txtBtnCheckForUpdate);
		mTxtBtnAbout = (TextView) findViewById(R.id.txtBtnAbout);

		mTxtBtnSetGateway.setOnClickListener(mOnClick);
		mTxtBtnAbout.setOnClickListener(mOnClick);

		mTxtBtnSendLog = (TextView)findViewById(R.id.txtBtnSendLog);
		mTxtBtnSendLog.setOnClickListener(mOnClick);

		mTxtTagNew = (TextView)findViewById(R.id.txtTagNew);
		mTxtVersion = (TextView)findViewById(R.id.txtVersion);
		mTxtTagNotify = (TextView)findViewById(R.id.txtTagNotify);

		mLayoutUpdate = findViewById(R.id.layoutUpdate);
		mLayoutUpdate.setOnClickListener(mOnClick);
		mLayoutNotify = findViewById(R.id.layoutNotify);
		mLayoutNotify.setOnClickListener(mOnClick);

		// Initial state comes from whatever custom info and push message are already cached; no
		// request is made here.
		updateCustomInfo();
		updateNotifyStatus();
	}

	private void updateCustomInfo() {
		AppStoreManager.CustomInfo customInfo = AppStoreManager.getInstance()
				.getCustomInfo();

		if (null != customInfo) {
			int updateStatus = customInfo.getUpdateStatus();
			
			// Either status means a newer version exists: its name is shown with the NEW tag, and
			// the early return skips the reset below.
			if (updateStatus == AppStoreManager.CustomInfo.NEED_DOWNLOAD
					|| updateStatus == AppStoreManager.CustomInfo.NEED_INSTALL) {
				mTxtTagNew.setVisibility(View.VISIBLE);
				mTxtVersion.setText(customInfo.getVersionName());
				return;
			}
		}
		
		// When there is no custom info or another status, the version text is cleared and the tag
		// hidden.
		mTxtVersion.setText("");
		mTxtTagNew.setVisibility(View.GONE);
	}

	private void updateNotifyStatus() {
		int ignoreMsgID = GlobalSettings.getInstance().getCheckedMsgId();
		AppStoreManager.PushMessage pushMsg = AppStoreManager.getInstance().getPushMessage();

		// The tag shows only when a push message exists and its time differs from the stored
		// checked id; with no message it is always hidden.
		if (pushMsg != null && pushMsg.getTime() != ignoreMsgID) {
			mTxtTagNotify.setVisibility(View.VISIBLE);
		} else {
			mTxtTagNotify.setVisibility(View.GONE);
		}
	}

	// address selector
	private void selectAddress() {
		Intent intent = new Intent(this, AddrSelectorActivity.class);
		// The outcome returns through onActivityResult under REQUEST_CODE_ADDR.
		startActivityForResult(intent, GlobalConstants.REQUEST_CODE_ADDR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// after an address was selected, the launcher is started again with re-initialization
		if (requestCode == GlobalConstants.REQUEST_CODE_ADDR) {
			// A cancelled selection leaves settings open and unchanged.
			if (Activity.RESULT_OK == resultCode) {
				Intent intent = new Intent(this, LauncherActivity.class);
				intent.putExtra("NEED_INIT", true);
				// REORDER_TO_FRONT brings an existing LauncherActivity forward with NEED_INIT set,
				// and finish removes settings from the back stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
			}
		}
	}

	/**
	 * Check if need to do update
	 * 
	 * @return: true, if the update is forced; otherwise false.
	 */
	private boolean handleUpdate() {
		
		boolean retVal;

		AppStoreManager.CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();

		if (null != customInfo) {
			int updateStatus = customInfo.getUpdateStatus();
				
			if (updateStatus == AppStoreManager.CustomInfo.NEED_DOWNLOAD
					|| updateStatus == AppStoreManager.CustomInfo.NEED_INSTALL) {
				// There is a new version for the APPStore
				Intent intent = new Intent(this, UpdateActivity.class);
				startActivityForResult(intent, GlobalConstants.REQUEST_CODE_UPDATE);

			} else if (updateStatus == AppStoreManager.CustomInfo.NEED_CHECK) {
				if (null == mToastNoNeedUpdate) {
					String hint = String.format(
							getString(R.string.already_latest_version),
							AppUtils.getAppVersion());

					mToastNoNeedUpdate = Toast.makeText(this, hint,
							Toast.LENGTH_SHORT);
				}
				ViewUtils.showToast(mToastNoNeedUpdate);
			}

			// The force flag is returned whichever status branch ran; no custom info yields false.
			retVal = customInfo.isForceUpdate();
		} else {
			Log.e(Tag, "Failed to get Custom Info");
			retVal = false;
		}
		
		return retVal;
	}

}
