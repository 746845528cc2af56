/*
 * Hosts a CellLayout of hotseat buttons whose grid size and all-apps rank come from styled
 * attributes. After inflation it sizes each cell as the screen width divided by the column count
 * and clears the grid. refreshBtns redraws every tagged button: the all-apps entry gets the app
 * store icon, with an update-count badge when updates are pending, and every other entry loads its
 * icon through DrawablesForLauncher with a LauncherImageLoadListener. That listener is marked
 * selected when the button's package equals the tab id, so setTabStrID must be called before
 * refreshBtns.
 */
package com.zenlevik.launcher;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.AppStoreManager;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.utils.TextUtils;

public class Hotseat extends FrameLayout {
	private static final String TAG = "Hotseat";

	private int mCellCountX;
	private int mCellCountY;
	private boolean mIsLandscape;
	private int mCellWidth;

	private String mTabIDStr;

	/**
	 * Static and shared by every Hotseat, so each constructor overwrites it and the most recently
	 * built hotseat decides what isAllAppsButtonRank reports.
	 */
	public static int sAllAppsButtonRank = 1;

	private CellLayout mContent;
	private TextView mAllAppsButton;

	public Hotseat(Context context) {
		this(context, null);
	}

	public Hotseat(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Hotseat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Hotseat, defStyle, 0);

		// Attributes are read by position within R.styleable.Hotseat: 0 is columns and 1 is rows,
		// with -1 when unset, and 2 is the all-apps rank, which defaults to 3.
		mCellCountX = a.getInt(0, -1);
		mCellCountY = a.getInt(1, -1);
		sAllAppsButtonRank = a.getInt(2, 3);
		a.recycle();

		// Orientation is read once at construction and not updated on later configuration changes.
		mIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

	}

	public CellLayout getLayout() {
		return mContent;
	}

	int getOrderInHotseat(int x, int y) {
		// In landscape the order counts rows up from the bottom: with 5 rows, y=0 gives order 4
		// and y=4 gives order 0. In portrait the order is simply the column.
		return mIsLandscape ? (mContent.getCountY() - y - 1) : x;
	}

	/**
	 * Assumes a single row: rank n maps to cell (n, 0) in either orientation.
	 */
	int getCellXFromOrder(int rank) {
		return rank;
	}

	int getCellYFromOrder(int rank) {
		return 0;
	}

	public static boolean isAllAppsButtonRank(int rank) {
		return rank == sAllAppsButtonRank;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// mContent has to be assigned before refreshCellWidth, because that method writes the cell
		// width into it.
		mContent = (CellLayout) findViewById(R.id.layout);
		mContent.setGridSize(mCellCountX, mCellCountY);
		mContent.setCenterContent(false);

		refreshCellWidth();

		resetLayout();
	}

	void resetLayout() {
		// Removes the children without requesting a new layout pass.
		mContent.removeAllViewsInLayout();
	}

	public int getCountX() {
		return mCellCountX;
	}

	public void refreshBtns() {
		int count = mContent.getItemCount();

		for (int i = 0; i < count; i++) {
			View v = mContent.getItemAt(i);
			Object obj = v.getTag();
			// Untagged children are skipped. Every tagged child is cast to AppInfo and TextView,
			// so any other tag type throws here.
			if (null != obj) {

				AppInfo app = (AppInfo) obj;
				TextView tv = (TextView) v;

				String pkg = app.getPackageName();
				if ("com.zenlevik.appstore.allapps".equals(pkg)) {
					refreshAllAppsBtn(tv);
				} else {
					boolean selected = mTabIDStr.equals(app.getPackageName());

					DrawablesForLauncher.getInstance()
							.loadImage(new LauncherImageLoadListener(app, tv, selected));
				}

			}
		}

	}

	private void refreshAllAppsBtn(TextView allAppsBtn) {
		Bitmap bitIcon = IconCache.getInstance().getFullResIcon(getContext().getResources(),
				R.drawable.appstore);

		bitIcon = Utilities.createHotseatBitmap(bitIcon, getContext());

		// The badge is added only when at least one app needs an update; otherwise the plain
		// scaled icon is shown.
		int count = AppStoreManager.getInstance().getCountOfAppsNeedUpdate();
		if (count > 0) {
			bitIcon = LauncherImageLoadListener.addNotificationWithCount(bitIcon, count);
		}

		allAppsBtn.setCompoundDrawablesWithIntrinsicBounds(null, new FastBitmapDrawable(bitIcon),
				null, null);
	}

	public void setTabStrID(String tabIDStr) {
		mTabIDStr = tabIDStr;
	}

	public void refreshCellWidth() {
		Resources res = getResources();
		// screenWidthDp is converted to pixels and then split evenly. For example, 360 dp at
		// density 2 gives 720 px, which over 4 columns is 180 px per cell; any fraction is
		// truncated.
		float screenWidth = res.getConfiguration().screenWidthDp;

		screenWidth = TextUtils.dip2px(getContext(), screenWidth);
		mCellWidth = (int) (screenWidth / mCellCountX);

		mContent.setCellWidth(mCellWidth);
	}

	public int getCellHeight() {
		return mContent.getCellHeight();
	}

	public void printTextViewInfo() {
		Log.i("HztLog", "print hotseat textview info");

		int count = mContent.getItemCount();

		for (int i = 0; i < count; i++) {
			View v = mContent.getItemAt(i);
			Object obj = v.getTag();
			// Unlike refreshBtns, this checks the tag type, so views with other tags are skipped
			// rather than failing.
			if (null != obj && obj instanceof AppInfo) {
				TextView tv = (TextView) v;

				Log.i("HztLog", "height " + tv.getHeight());
				Log.i("HztLog", "padding bottom " + tv.getPaddingBottom());
			}
		}
	}

}
