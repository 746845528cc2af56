/*
 * Shows every download in day groups, all expanded when the screen opens;
 * DownloadManager.initialize must have run before, since the cursor comes from its instance.
 */
package com.zenlevik.appstore.downloader.ui;

import android.app.ExpandableListActivity;
import android.database.Cursor;
import android.os.Bundle;

import com.zenlevik.appstore.downloader.provider.DownloadManager;

/**
 * The downloads screen: every download, grouped by the day it last changed.
 */
public class DownloadList extends ExpandableListActivity {

	private Cursor mCursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCursor = DownloadManager.getInstance().query();
		DateSortedDownloadAdapter adapter = new DateSortedDownloadAdapter(this, mCursor);
		setListAdapter(adapter);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			getExpandableListView().expandGroup(i);
		}
	}

	@Override
	protected void onDestroy() {
		// The activity owns the cursor; closing it here makes the adapter's observer skip later
		// changes.
		mCursor.close();
		super.onDestroy();
	}
}
