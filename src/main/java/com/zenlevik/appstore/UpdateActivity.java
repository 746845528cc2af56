/*
 * Offers a self-update described by AppStoreManager's CustomInfo. It shows the installed and new
 * version names and the update details. update() acts on the status: NEED_INSTALL installs right
 * away, NEED_DOWNLOAD downloads only after Confirm, and any other status closes. The download runs
 * on a worker thread through DownloadManager, either restarting an existing download for the URL
 * or enqueuing a new request. Progress comes back through the UIController callback, which updates
 * the percentage on the UI thread and starts installation at 100.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.DownloadManager;
import com.zenlevik.appstore.downloader.provider.Downloads;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.utils.AppUtils;

public class UpdateActivity extends Activity {
	private TextView mTxtCancel;
	private TextView mTxtConfirm;
	private TextView mTxtPercentage;
	private TextView mTxtDetails;
	private TextView mTxtVersionHint;
	/**
	 * A snapshot taken in initData and read by update and by the progress callback.
	 */
	private AppStoreManager.CustomInfo mCustomInfo;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_update);
		loadComponents();
		initData();
	}

	private void loadComponents() {
		mTxtCancel = (TextView) findViewById(R.id.btnCancel);
		mTxtConfirm = (TextView) findViewById(R.id.btnConfirm);
		mTxtPercentage = (TextView) findViewById(R.id.txtPercentage);
		mTxtDetails = (TextView) findViewById(R.id.txtDetails);
		mTxtVersionHint = (TextView) findViewById(R.id.txtVersionHint);

		mTxtConfirm.setOnClickListener(mOnClick);
		mTxtCancel.setOnClickListener(mOnClick);
	}

	private void initData() {
		AppStoreManager.CustomInfo custom = AppStoreManager.getInstance().getCustomInfo();
		mCustomInfo = custom;
		
		if (custom == null) {
			// With no update info there is nothing to show, so the screen closes before any field
			// is filled.
			finish();
		} else {
			// Passing false means opening the screen installs at once when the APK is ready and
			// closes on an unknown status. A pending download still waits for Confirm.
			update(false);
			String details = custom.getDetails();
			String hintText = String.format(getString(R.string.version_hint), 
					AppUtils.getAppVersion(), custom.getVersionName());
			mTxtVersionHint.setText(hintText);
			
			if (TextUtils.isEmpty(details)) {
				mTxtDetails.setText(R.string.no_update_details);
			} else {
				mTxtDetails.setText(details);
			}
		}
	}
	
	// NEED_DOWNLOAD: APK still to be downloaded; NEED_INSTALL: APK ready to install
	private void update(boolean isPress) {
		switch (mCustomInfo.getUpdateStatus()) {
		case AppStoreManager.CustomInfo.NEED_DOWNLOAD:
			if (isPress)
				downloadNewAPK();
			break;
			
		case AppStoreManager.CustomInfo.NEED_INSTALL:
			AppStoreManager.getInstance().installApp(mCustomInfo.getInstallUri());
			break;

		default:
			finish();
			break;
		}
	}

	private View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == mTxtConfirm) {
				update(true);
			} else if (v == mTxtCancel) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	};
	
	private void innerDownloadNewAPK() {
		// The CustomInfo is re-read from the manager here rather than taken from mCustomInfo.
		final AppStoreManager.CustomInfo custom = AppStoreManager.getInstance().getCustomInfo();

		if (custom != null) {
			String url = custom.getAPKUrl();

			// continuingDownload returns -1 when there is nothing to resume for this URL. Any
			// other id is restarted and recorded, so no second request is made.
			final int id = DownloadManager.getInstance().continuingDownload(url);
			if (id != -1) {
				DownloadManager.getInstance().restart(url);
				custom.setDownloadInfo(new AppInfo.DownloadProgressInfo(id, 1L));
			} else {
				final Uri uri = Uri.parse(url);
				final DownloadManager.Request request;
				try {
					// The Request constructor rejects an unusable URI. This runs on a worker
					// thread, so the error text is posted to the UI thread.
					request = new DownloadManager.Request(uri);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTxtPercentage.setText(R.string.download_error);
						}
					});
					return;
				}

				request.setTitle(custom.getTitle());
				request.setMimeType("application/octet-stream");
				// The file name is genRandomName() with ".apk" appended.
				String file = AppStoreManager.genRandomName() + ".apk";
				request.setDestinationInExternalPublicDir(this, file);
				request.addRequestHeader("User-Agent", "Array/Android");
				request.setNotificationVisibility(2);
				request.setVisibleInDownloadsUi(false);
				request.setNoIntegrity(true);

				Thread t = new Thread("AppStore Download") {

					@Override
					public void run() {
						// The id returned by enqueue is recorded on the CustomInfo, which is where
						// the progress callback reads its download info.
						long id = DownloadManager.getInstance().enqueue(request);
						custom.setDownloadInfo(new AppInfo.DownloadProgressInfo(id, 1L));
					}
				};
				t.start();

			}

		}
	}

	private AppStoreManager.UIController mDldProgress = new AppStoreManager.UIController() {
		@Override
		public void updateDownloadProgress() {
			final AppInfo.DownloadProgressInfo dinfo = mCustomInfo.getDownloadInfo();

			if (dinfo != null) {
				// The view changes are posted with runOnUiThread, so this callback can be invoked
				// from any thread.
				UpdateActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An error status is checked before the percentage, so a failed download
						// never reaches the install branch.
						if (Downloads.Impl.isStatusError(dinfo.getStatus())) {
							mTxtPercentage.setText(R.string.download_error);
						} else {
							if (dinfo.getPercentage() == 100) {
								mTxtPercentage.setText(R.string.dld_finish);
								AppStoreManager.getInstance().installApp(mCustomInfo.getInstallUri());							
							} else {
								mTxtPercentage.setText(dinfo.getPercentageStr());
							}
						}
					}
				});
			}
		}
	};

	public void downloadNewAPK() {
		// The controller is registered before the download starts so the first progress report
		// reaches this screen.
		DownloadManager.getInstance().setUIController(mDldProgress);
		mTxtPercentage.setText("0.0%");
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				innerDownloadNewAPK();
			}});
		t.start();
	}

}
