package com.zenlevik.appstore;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.utils.TextUtils;

/**
 * 关于界面
 */
public class AboutActivity extends Activity {
	// 进度条
	private View mProgressCircle;
	// 页尾版权文字
	private TextView mTxtCopyRight;
	// 自定义图片
	private ImageView mImgCustomIcon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The views must be looked up after setContentView has inflated the layout, so this call
		// has to stay after it.
		loadComponents();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as true so the home case reports the item as handled; any other item defers to
		// the superclass result.
		boolean consumed = true;

		int id = item.getItemId();
		switch (id) {
		// The action bar's home item closes the screen, the same as the custom back button below.
		case android.R.id.home:
			finish();
			break;
		default:
			consumed = super.onOptionsItemSelected(item);
			break;
		}

		return consumed;
	}
	
	/**
	 * 装载控件
	 */
	private void loadComponents() {
		ActionBar actionBar = getActionBar();
		// Showing only the custom view hides the default title, so the title text and back button
		// both come from the actionbar_title layout.
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_title);
		TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.txtActionBarTitle);
		title.setText(R.string.about);	
		View backButton = actionBar.getCustomView().findViewById(R.id.layoutBackBtn);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mProgressCircle = findViewById(R.id.progressCircle);
		mTxtCopyRight = (TextView)findViewById(R.id.txtCopyRight);
		mImgCustomIcon = (ImageView)findViewById(R.id.imgCustomIcon);
		// Lets the ImageView resize to keep the icon's aspect ratio.
		mImgCustomIcon.setAdjustViewBounds(true);
		AppStoreManager.CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();
		if (customInfo != null) {
			mTxtCopyRight.setText(customInfo.getCopyRight());
			Bitmap customIcon = customInfo.getCustomIcon();
			// Three outcomes: a cached bitmap is shown at once; no bitmap but a logo URL starts a
			// download; no bitmap and no URL leaves the image empty with no spinner.
			if (customIcon == null) {
				if (!TextUtils.isEmpty(customInfo.getLogoUrl())) {
					mProgressCircle.setVisibility(View.VISIBLE);
					// The download runs off the main thread and its result comes back only through
					// mHandler.
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							AppStoreManager.getInstance().downloadCustomIcon(mHandler);
						}
					});
					t.start();
				}
			}
			else {
				mImgCustomIcon.setImageBitmap(customIcon);
			}
		}
		else {
			mProgressCircle.setVisibility(View.VISIBLE);
			// The spinner stays visible until a message reaches mHandler.
			AppStoreManager.getInstance().getCustomInfoFromServer(mHandler);
		}
	}
	
	/**
	 * 消息处理Handler
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread that created the activity, so it may touch views. Each case
			// re-reads the custom info from the manager instead of reading data from the message.
			switch (msg.what) {
			case GlobalConstants.MSG_UPDATE_CUSTOM_INFO:
				AppStoreManager.CustomInfo customInfo = AppStoreManager.getInstance().getCustomInfo();
				if (customInfo != null) {
					mTxtCopyRight.setText(customInfo.getCopyRight());
					mImgCustomIcon.setImageBitmap(customInfo.getCustomIcon());
				}
				break;
			case GlobalConstants.MSG_UPDATE_CUSTOM_ICON:
				AppStoreManager.CustomInfo info = AppStoreManager.getInstance().getCustomInfo();
				// The spinner is hidden whenever the icon message arrives, even if the info turns
				// out to be null.
				mProgressCircle.setVisibility(View.GONE);
				if (info != null) {
					mImgCustomIcon.setImageBitmap(info.getCustomIcon());
				}
				break;
			}
		}
	};
	
}
