/*
 * Decides at launch whether the server address must be entered. If an address is saved and
 * EDIT_MODE is absent, it forwards straight to LauncherActivity and asks it to load settings.
 * Otherwise it shows the address form. Next saves the trimmed address, starts a 5-second
 * slow-network toast and asks Authentication to load settings. mHandler receives the result: on
 * failure it restores the earlier address; on success it opens login or the launcher.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

import java.util.Timer;
import java.util.TimerTask;

// Set server address
public class SplashActivity extends Activity {
	/**
	 * Set by LoginActivity when the user backs out, this forces the form even when an address is
	 * saved.
	 */
	public final static String EDIT_MODE = "EDIT_MODE";

	private View mLayoutSetAddress;
	private EditText mEdtAddress;
	private ProgressBar mProgressBar;
	private Button mBtnNext;
	private Timer mTimer;
	/**
	 * Captured only on the first Next press that finds it empty. Repeated failures therefore
	 * restore the address from before the first attempt, not an intermediate one.
	 */
	private String mPreviousAddress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load previous address
		boolean isEditMode = false;
		String address = GlobalSettings.getInstance().getAddress();

		Intent intent = getIntent();
		if (intent != null) {
			isEditMode = intent.getBooleanExtra(EDIT_MODE, false);
		}
		
		// For example, with a saved address and no extra, the launcher starts with LOAD_SETTING
		// true and this screen is never shown.
		if (!isEditMode && address != null && address.length() > 0) {
			startLauncher(true);
			this.finish();
		} else {
			setContentView(R.layout.activity_splash);
			// Registered before any loadSettings call so settings results reach mHandler.
			Authentication.getInstance().setHandler(mHandler);
			loadComponents();
		}
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing this activity.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/*
	 * When address is loaded within internet, we have two kind of destination: -
	 * LoginActivity, show this and we need user to login - LauncherActivity,
	 * with same intent, but we don't need user to login again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Cancelling stops the slow-network toast once any reply arrives within 5 seconds.
			// mTimer is null until the first Next press.
			if (mTimer != null)
				mTimer.cancel();
			mProgressBar.setVisibility(View.GONE);
			mEdtAddress.setVisibility(View.VISIBLE);
			mBtnNext.setVisibility(View.VISIBLE);

			switch (msg.what) {
				case GlobalConstants.MSG_FAILED_GET_SETTINGS: {
					Toast.makeText(SplashActivity.this, R.string.failed_get_settings, Toast.LENGTH_SHORT).show();
					mLayoutSetAddress.setVisibility(View.VISIBLE);
					// The new address was saved before the request, so failure puts the previous
					// one back.
					GlobalSettings.getInstance().saveAddress(mPreviousAddress);
				}
				break;

				case GlobalConstants.MSG_SETTINGS_GOT: {
					// The explicit finish is needed only on the login path; startLauncher finishes
					// by itself.
					if (Authentication.getInstance().needLogin()) {
						LoginActivity.startLoginActivity(SplashActivity.this);
						finish();
					} else {
						startLauncher(false);
					}
				}
				break;
			}

		}

	};

	private void loadComponents() {
		mLayoutSetAddress = findViewById(R.id.layoutSetAddress);

		mEdtAddress = (EditText) findViewById(R.id.edtAddress);

		mBtnNext = (Button) findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(mOnClick);

		mEdtAddress.addTextChangedListener(mTextWatcher);
		mProgressBar = (ProgressBar) findViewById(R.id.progressCircle);
		
		String address = GlobalSettings.getInstance().getAddress();
		if (address != null && address.length() > 0) {
			mEdtAddress.setText(address);
			mBtnNext.setEnabled(true);
		} else {
			mBtnNext.setEnabled(false);
		}

		mLayoutSetAddress.setVisibility(View.VISIBLE);

	}

	private void loadSettings() {
		// The inputs stay hidden while the request runs; mHandler makes them visible again for
		// every result.
		mProgressBar.setVisibility(View.VISIBLE);
		mEdtAddress.setVisibility(View.GONE);
		mBtnNext.setVisibility(View.GONE);
		Authentication.getInstance().loadSettings();
	}

	private void startLauncher(boolean loadSetting) {
		Intent intent = new Intent(SplashActivity.this, LauncherActivity.class);
		intent.putExtra("LOAD_SETTING", loadSetting);
		startActivity(intent);
		finish();
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mBtnNext) {
				if (mPreviousAddress == null || mPreviousAddress.length() == 0) {
					mPreviousAddress = GlobalSettings.getInstance().getAddress();
				}
				// The address is saved before loading because the settings load reads it from
				// GlobalSettings.
				GlobalSettings.getInstance().saveAddress(mEdtAddress.getText().toString().trim());

				// Each press creates a one-shot timer. It fires on the Timer's own thread, so the
				// toast is posted through runOnUiThread.
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SplashActivity.this, R.string.network_slow, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}, 5000);
				
				loadSettings();
			}

		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Next is enabled only while the field is non-empty; the same rule applies to the
			// prefilled text in loadComponents.
			if (s.length() == 0) {
				mBtnNext.setEnabled(false);
			} else {
				mBtnNext.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
