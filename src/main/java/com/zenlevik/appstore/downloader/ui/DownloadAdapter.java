/*
 * Builds and fills download rows for the downloads screen without being an adapter itself: newView
 * makes a padded RelativeLayout holding one TextView, and bindView writes the title, a status word
 * and the byte counts from whatever row the shared cursor is on, so the caller must move the
 * cursor to the child's row first.
 */
package com.zenlevik.appstore.downloader.ui;

import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.downloader.provider.DownloadService;
import com.zenlevik.appstore.downloader.provider.Downloads;
import com.zenlevik.appstore.hualong.R;

/**
 * Makes and fills the row of one download: its title, then its status and size.
 */
public class DownloadAdapter {

	private final DownloadList mContext;
	private final Cursor mCursor;
	private final int mTitleColumn;
	private final int mStatusColumn;
	private final int mTotalBytesColumn;
	private final int mCurrentBytesColumn;

	public DownloadAdapter(DownloadList context, Cursor cursor) {
		mContext = context;
		mCursor = cursor;
		mTitleColumn = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_TITLE);
		mStatusColumn = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_STATUS);
		mTotalBytesColumn = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_TOTAL_BYTES);
		mCurrentBytesColumn = cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_CURRENT_BYTES);
	}

	public View newView() {
		RelativeLayout view = new RelativeLayout(mContext);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				mContext.getResources().getDisplayMetrics());
		// Same 40dp left inset as the day labels, so rows line up under them.
		view.setPadding(pad * 5, pad, pad, pad);
		view.addView(new TextView(mContext));
		return view;
	}

	/**
	 * Fills the view from the cursor's current row; position is the row's flat list position.
	 */
	public void bindView(View convertView, int position) {
		// Only views made by newView fit this cast.
		TextView text = (TextView) ((RelativeLayout) convertView).getChildAt(0);
		int status = mCursor.getInt(mStatusColumn);
		long total = mCursor.getLong(mTotalBytesColumn);
		long current = mCursor.getLong(mCurrentBytesColumn);

		int statusId;
		// Order matters: error codes are tested first, and any status that is not an error,
		// success, pending or running, such as 193 (paused), shows the queued text.
		if (Downloads.Impl.isStatusError(status)) {
			statusId = R.string.download_error;
		} else if (status == Downloads.Impl.STATUS_SUCCESS) {
			statusId = R.string.download_success;
		} else if (DownloadService.isRunning(status)) {
			statusId = R.string.download_running;
		} else {
			statusId = R.string.download_queued;
		}

		String size;
		if (total > 0) {
			// Example: 512000 of 1024000 bytes gives 50%, the multiplication being done in long; a
			// total of -1 (unknown) shows only the bytes done.
			size = AppInfo.DownloadProgressInfo.toNetUnit(current) + "/"
					+ AppInfo.DownloadProgressInfo.toNetUnit(total)
					+ "  " + (int) (current * 100 / total) + "%";
		} else {
			size = AppInfo.DownloadProgressInfo.toNetUnit(current);
		}

		String title = mCursor.getString(mTitleColumn);
		text.setText((title == null ? "" : title) + "\n" + mContext.getString(statusId) + "  " + size);
	}
}
