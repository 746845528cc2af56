/*
 * Lets the user choose one of four server addresses with radio buttons, preselecting the one saved
 * in GlobalSettings. Confirm saves the chosen address, returns it to the caller under
 * SELECTED_ADDR with RESULT_OK, clears the app store cache and resets the saved selected address.
 * Cancel returns RESULT_CANCELED without saving anything.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;

/**
 * ISP地址选择界面
 */
public class AddrSelectorActivity extends Activity {
	/**
	 * Intent extra key under which the chosen address string is returned to the calling activity.
	 */
	public static final String SELECTED_ADDR = "SELECTED_ADDR";
	private RadioButton mRadio0;
	private RadioButton mRadio1;
	private RadioButton mRadio2;
	private RadioButton mRadio3;
	private Button mBtnCancel;
	private Button mBtnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr_selector);
		loadComponents();
	}

	/**
	 * 装载组件
	 */
	private void loadComponents() {
		mRadio0 = (RadioButton) findViewById(R.id.radio0);
		mRadio1 = (RadioButton) findViewById(R.id.radio1);
		mRadio2 = (RadioButton) findViewById(R.id.radio2);
		mRadio3 = (RadioButton) findViewById(R.id.radio3);
		mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
		mBtnCancel = (Button) findViewById(R.id.btnCancel);
		mBtnConfirm.setOnClickListener(mOnClick);
		mBtnCancel.setOnClickListener(mOnClick);

		// setChecked reads the radio fields, so it must run after they are assigned above.
		setChecked();
	}

	/**
	 * 获取地址
	 */
	private String getAddress() {
		// Radio 0 is the fallback, so when none of radios 1 to 3 is checked the ISP domain address
		// is returned.
		if (mRadio1.isChecked())
			return getString(R.string.telecom_addr);
		else if (mRadio2.isChecked())
			return getString(R.string.mobile_addr);
		else if (mRadio3.isChecked())
			return getString(R.string.unicom_addr);
		else
			return getString(R.string.isp_domain_addr);
	}

	/**
	 * 设置选中项
	 */
	private void setChecked() {
		// The saved value is compared exactly with the three string resources, and any other value
		// checks radio 0. An empty value checks radio 0, then fails every comparison below and
		// ends on radio 0 again.
		String addr = GlobalSettings.getInstance().getAddress();
		if (TextUtils.isEmpty(addr)) {
			mRadio0.setChecked(true);
		}

		if (addr.equals(getString(R.string.telecom_addr))) {
			mRadio1.setChecked(true);
		}
		else if (addr.equals(getString(R.string.mobile_addr))) {
			mRadio2.setChecked(true);
		}
		else if (addr.equals(getString(R.string.unicom_addr))) {
			mRadio3.setChecked(true);
		}
		else {
			mRadio0.setChecked(true);
		}
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// One listener serves both buttons, so the clicked view is compared by identity.
			if (v == mBtnConfirm) {
				Intent data = new Intent();
				String addr = getAddress();
				data.putExtra(SELECTED_ADDR, addr);
				// Saving and clearing happen before finish, so the new setting is in place by the
				// time the caller handles the result.
				GlobalSettings.getInstance().saveAddress(addr);
				setResult(RESULT_OK, data);
				AppStoreManager.getInstance().clearCache();
				GlobalSettings.getInstance().saveSelectedAddress("");
				finish();
			}
			else if (v == mBtnCancel) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};
}
