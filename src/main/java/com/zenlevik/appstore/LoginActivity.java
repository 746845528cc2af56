/*
 * Collects a username and password and authenticates them on a worker thread. The result comes
 * back as a message to a Handler on the UI thread. The click listener captures the fields and
 * shows a busy overlay, then calls doLogin. When strong auth is on, doLogin first runs loginAG; a
 * nonzero result posts MSG_LOGIN_FAILED and stops. Otherwise login() routes the Authentication
 * singleton's results to mHandler. mStartBySplash decides whether leaving returns to
 * SplashActivity in edit mode, and whether a success opens LauncherActivity.
 */
package com.zenlevik.appstore;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;
import com.zenlevik.launcher.LauncherActivity;

public class LoginActivity extends Activity {
	private EditText mTxtUsername;
	private EditText mTxtPassword;
	private Button mBtnLogin;
	private TextView mTxtStatus;
	private View mBgRefresh;
	/**
	 * True only when the launching intent carries INTENT_START_BY_SPLASH_ACTIVITY, as
	 * startLoginActivity sets; otherwise it stays false.
	 */
	private boolean mStartBySplash = false;
	/**
	 * Both credentials are captured on the UI thread at click time. The worker thread then reads
	 * them, and so does the success branch, which saves them as the account.
	 */
	private String mUsername;
	private String mPassword;

	public final static String INTENT_START_BY_SPLASH_ACTIVITY = "INTENT_START_BY_SPLASH_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

		loadComponents();
		
		mStartBySplash = getIntent().getBooleanExtra(INTENT_START_BY_SPLASH_ACTIVITY, false);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		int id = item.getItemId();
		switch (id) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// When started from the splash screen, go back to editing the server address
				if (mStartBySplash) {
					Intent intent = new Intent(this, SplashActivity.class);
					intent.putExtra(SplashActivity.EDIT_MODE, true);
					startActivity(intent);
				}
				finish();
				ret = true;
			break;
			default:
				ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}


	@Override
	public void onBackPressed() {
		if (mStartBySplash) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.putExtra(SplashActivity.EDIT_MODE, true);
			startActivity(intent);
		}
		finish();
	}


	private void loadComponents() {
        final ActionBar actionBar = this.getActionBar();
        // Enabling home-as-up makes the action bar deliver android.R.id.home, which
        // onOptionsItemSelected handles.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.actionbar_title);
        TextView txtTitle = (TextView)actionBar.getCustomView().findViewById(R.id.txtActionBarTitle);
        txtTitle.setText(R.string.please_login);

        mBtnLogin = (Button) findViewById(R.id.btnLogin);
        mBtnLogin.setOnClickListener(mOnClick);

        mTxtUsername = (EditText) findViewById(R.id.edtUsername);

        mTxtPassword = (EditText) findViewById(R.id.edtPassword);

        mTxtStatus = (TextView) findViewById(R.id.txtStatus);

        mBgRefresh = findViewById(R.id.bgRefresh);
	}

	/**
	 * Created during field initialisation, so it is bound to the main looper and runs on the UI
	 * thread even when a worker thread posts to it. It hides the overlay first for every message,
	 * including codes the switch ignores.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mBgRefresh.setVisibility(View.GONE);
			
			switch (msg.what) {
				case GlobalConstants.MSG_LOGIN_SUCCESS: {
					Authentication auth = Authentication.getInstance();
					// The cookie and account are stored before finish(), so they persist even
					// though this activity is gone.
					GlobalSettings.getInstance().saveCookie(auth.getCookie());
					GlobalSettings.getInstance().saveAccount(mUsername, mPassword);
					
					Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();

					// Launching the launcher only applies when login came from the splash path;
					// otherwise finish() simply returns to the caller. LOAD_SETTING is false here,
					// presumably because settings were just loaded before login.
					if (mStartBySplash) {
						Intent intent = new Intent(LoginActivity.this, LauncherActivity.class);
						intent.putExtra("NEED_INIT", true);
						intent.putExtra("LOAD_SETTING", false);
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent);
					}
					
					finish();
				}
				break;
				
				case GlobalConstants.MSG_LOGIN_FAILED: {
					mTxtStatus.setText(R.string.login_failed);
				}
				break;
				
				case GlobalConstants.MSG_LOGIN_WRONG_PASSWORD: {
					mTxtStatus.setText(R.string.wrong_password);
				}
				break;

			}
		}
	};

	private void login() {
		// The handler must be registered before login() so the result messages handled above reach
		// this activity.
		Authentication.getInstance().setHandler(mHandler);
		Authentication.getInstance().login(mUsername, mPassword);
	}

	private void doLogin() {
    	Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				// Under strong auth, loginAG must return 0 before the normal login runs. Any other
				// code is reported only as a generic failure.
				if (Authentication.getInstance().isStrongAuth()) {
					int rc = Authentication.getInstance().loginAG(mUsername, mPassword);
					if (rc != 0) {
						mHandler.sendEmptyMessage(GlobalConstants.MSG_LOGIN_FAILED);
						return;
					}
				}
				// Still on the worker thread, so login() also runs off the UI thread.
				LoginActivity.this.login();
			}   		
    	});
    	
    	thread.start();
	}
	
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mBtnLogin) {
				// First, hide keyboard
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				imm.hideSoftInputFromInputMethod(v.getWindowToken(), 0);
				mBgRefresh.setVisibility(View.VISIBLE);
				// The username is trimmed but the password is not, so leading or trailing spaces
				// in a password are kept.
				mUsername = mTxtUsername.getText().toString().trim();
				mPassword = mTxtPassword.getText().toString();
				doLogin();
			}
		}
	};

	public static void startLoginActivity(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra(INTENT_START_BY_SPLASH_ACTIVITY, true);
		// FLAG_ACTIVITY_NEW_TASK lets this start from any Context, not only an Activity.
		// REORDER_TO_FRONT reuses an existing LoginActivity instead of stacking a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}
}
