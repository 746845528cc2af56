/*
 * Shows downloads in an expandable list grouped by last-modification time. The superclass groups
 * the cursor rows on that column, and a DownloadAdapter sharing the same cursor builds and fills
 * each child row.
 */
package com.zenlevik.appstore.downloader.ui;

import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.zenlevik.appstore.downloader.provider.Downloads;

/**
 * View adapter that presents downloads sorted by date.
 */
public class DateSortedDownloadAdapter extends DateSortedExpandableListAdapter {

	private final DownloadAdapter mDelegate;
	private final DownloadList mDownloadList;

	public DateSortedDownloadAdapter(DownloadList downloadList, Cursor cursor) {
		super(downloadList, cursor,
				cursor.getColumnIndexOrThrow(Downloads.Impl.COLUMN_LAST_MODIFICATION));
		mDelegate = new DownloadAdapter(downloadList, cursor);
		mDownloadList = downloadList;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View view;

		// Only a RelativeLayout is reused as a row. Any other recycled view is dropped, and the
		// delegate builds a new row.
		if (convertView != null && convertView instanceof RelativeLayout) {
			view = convertView;
		} else {
			view = mDelegate.newView();
		}

		// If the cursor cannot reach that child, the row is returned without being bound.
		if (moveCursorToChildPosition(groupPosition, childPosition)) {
			// The delegate binds by position in the flattened list, so the group and child pair is
			// packed into one value and converted by the list view.
			int pos = mDownloadList.getExpandableListView().getFlatListPosition(
					ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
			mDelegate.bindView(view, pos);
		}

		return view;
	}
}
