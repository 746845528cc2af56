/*
 * Splits a cursor's rows into day groups for an expandable list: buildGroups walks the rows once,
 * recording the row where each new calendar day begins and a relative label for it, and child
 * counts and row lookups are derived from those start rows. The cursor must already be sorted by
 * its date column, since only adjacent rows of one day share a group. A content observer requeries
 * and rebuilds on each change; subclasses move the cursor with moveCursorToChildPosition before
 * reading a child's row.
 */
package com.zenlevik.appstore.downloader.ui;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenlevik.appstore.downloader.provider.Downloads;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Groups the rows of a cursor sorted latest first by the day of their date column ("Today",
 * "Yesterday", older dates); the subclass makes the child views. The groups are rebuilt whenever
 * the cursor's content changes.
 */
public abstract class DateSortedExpandableListAdapter extends BaseExpandableListAdapter {

	private final DownloadList mContext;
	private final Cursor mCursor;
	private final int mDateIndex;
	private final int mIdIndex;
	// first cursor row and label of each group
	private final ArrayList<Integer> mGroupStarts = new ArrayList<Integer>();
	private final ArrayList<CharSequence> mGroupLabels = new ArrayList<CharSequence>();

	public DateSortedExpandableListAdapter(DownloadList context, Cursor cursor, int dateColumnIndex) {
		mContext = context;
		mCursor = cursor;
		mDateIndex = dateColumnIndex;
		mIdIndex = cursor.getColumnIndexOrThrow(Downloads.Impl._ID);
		// The Handler is bound to the constructing thread's looper, so onChange and the rebuild it
		// does run there.
		cursor.registerContentObserver(new ContentObserver(new Handler()) {
			@SuppressWarnings("deprecation")
			@Override
			public void onChange(boolean selfChange) {
				// A closed cursor, as after the activity's onDestroy, is left alone; groups are
				// rebuilt before notifyDataSetChanged so the list reads the new layout.
				if (!mCursor.isClosed() && mCursor.requery()) {
					buildGroups();
					notifyDataSetChanged();
				}
			}
		});
		buildGroups();
	}

	private void buildGroups() {
		mGroupStarts.clear();
		mGroupLabels.clear();
		long now = System.currentTimeMillis();
		long lastDay = -1;
		Calendar cal = Calendar.getInstance();
		// The loop ends when moveToPosition fails past the last row, so an empty cursor gives no
		// groups. Example: rows dated today, today, yesterday give starts [0, 2].
		for (int row = 0; mCursor.moveToPosition(row); row++) {
			long date = mCursor.getLong(mDateIndex);
			cal.setTimeInMillis(date);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			long day = cal.getTimeInMillis();
			if (day != lastDay) {
				mGroupStarts.add(row);
				mGroupLabels.add(DateUtils.getRelativeTimeSpanString(date, now, DateUtils.DAY_IN_MILLIS));
				lastDay = day;
			}
		}
	}

	/**
	 * Moves the cursor to the row of the child; false when there is no such row.
	 */
	public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
		if (groupPosition < 0 || groupPosition >= mGroupStarts.size()
				|| childPosition < 0 || childPosition >= getChildrenCount(groupPosition)) {
			return false;
		}
		// Rows of a group are contiguous: with group starts [0, 2], child 0 of group 1 is cursor
		// row 2.
		return mCursor.moveToPosition(mGroupStarts.get(groupPosition) + childPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupStarts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The last group runs to the end of the cursor: with starts [0, 2] and 3 rows, group 1 has
		// 3 - 2 = 1 child.
		int end = (groupPosition + 1 < mGroupStarts.size()) ? mGroupStarts.get(groupPosition + 1)
				: mCursor.getCount();
		return end - mGroupStarts.get(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupLabels.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Gives the row's _id, or 0 when the position is out of range.
		return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor.getLong(mIdIndex) : 0;
	}

	@Override
	public boolean hasStableIds() {
		// Group ids are positions, which shift when a new day's group appears at the top.
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView view;
		// A reused TextView keeps the padding and text size set when it was first made.
		if (convertView instanceof TextView) {
			view = (TextView) convertView;
		} else {
			view = new TextView(mContext);
			// room on the left for the group indicator
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
					mContext.getResources().getDisplayMetrics());
			view.setPadding(pad * 5, pad, pad, pad);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		view.setText(mGroupLabels.get(groupPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
