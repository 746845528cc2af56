/*
 * A ListView with a pull-to-refresh header, added as its first header view. While the first item
 * is visible and the finger moves below its start point, the header text grows to half the drag
 * distance. resizeHeaderViewHeight switches the ready flag and the prompt text as the height
 * crosses mReadyToRefreshHeight. On release, the list either pins the header at that height and
 * calls refresh, or collapses it. refresh runs the registered onRefresh on a worker thread, shows
 * a success text, waits 500 ms and collapses the header through posts to the header view.
 */
package com.zenlevik.appstore;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevik.appstore.hualong.R;

/**
 * 所有功能列表，支持下拉刷新
 */
public class AllFeatureListView extends ListView {
	/**
	 * Sentinel compared against mActivePID in ACTION_MOVE, where it stops the drag from being
	 * tracked.
	 */
	private static final int INVALID_POINTER_ID = -1;
	// 表示像素是否满足可以刷新
	private boolean mIsReadyToRefresh = false;
	private LayoutInflater mInflater;
	private float mInitialY;
	// 刷新的Handler
	private RefreshHandler mRefreshHandler;
	private View mHeaderContainer;
	private TextView mHeader;
	/**
	 * Header height in pixels at or above which releasing the finger starts a refresh.
	 */
	private int mReadyToRefreshHeight;
	private int mActivePID;
	/**
	 * A boxed Boolean that serves both as the refresh flag and as the object locked around reads
	 * and writes of it.
	 */
	private Boolean mIsRefreshing = false;

	public AllFeatureListView(Context context) {
		super(context);
		loadComponents();
	}

	public AllFeatureListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadComponents();
	}

	public AllFeatureListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadComponents();
	}

	/**
	 * 装载控件
	 */
	private void loadComponents() {
		mInflater = LayoutInflater.from(getContext());
		mHeaderContainer = mInflater.inflate(R.layout.pull_refresh_header, this, false);
		mHeader = (TextView) mHeaderContainer.findViewById(R.id.txtHeader);
		// The header is added in the constructor, before any adapter can be set; older Android
		// versions require addHeaderView to come before setAdapter.
		addHeaderView(mHeaderContainer);
		mReadyToRefreshHeight = getContext().getResources().getDimensionPixelSize(R.dimen.pull_refresh_height);
	}

	public void setRefreshHandler(RefreshHandler refreshHandler) {
		mRefreshHandler = refreshHandler;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			final int action = ev.getAction();
			final int maskedAction = action & MotionEvent.ACTION_MASK;

			switch (maskedAction) {
			case MotionEvent.ACTION_DOWN:
				// The intercept pass sees ACTION_DOWN before any child does. Recording the start Y
				// here keeps the drag measured from the true start even when a child consumes the
				// down event.
				mInitialY = MotionEventCompat.getY(ev, mActivePID);
				break;
			}

			return super.onInterceptTouchEvent(ev);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			boolean consumed = false;
			final int action = ev.getAction();
			// The raw action is switched on, so actions carrying a pointer index fall through to
			// the superclass untouched.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mActivePID = MotionEventCompat.getPointerId(ev, 0);
				mInitialY = MotionEventCompat.getY(ev, mActivePID);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mActivePID == INVALID_POINTER_ID) {
					break;
				}
				final float y = MotionEventCompat.getY(ev, mActivePID);
				final float diff = y - mInitialY;
				final int top = getFirstVisiblePosition();

				// A first visible position of 0 means the header row is on screen, so a downward
				// drag there is a pull rather than a scroll.
				if (diff > 0 && top == 0) {// 在顶部向下拉
					synchronized (mIsRefreshing) {
						if (mIsRefreshing) {
							break;
						}
					}

					consumed = true;
					// The header grows at half the finger distance. With a threshold of 60 px, for
					// example, a drag of 120 px is needed before release refreshes.
					resizeHeaderViewHeight((int) diff / 2);
				} else if (top == 0 && !mIsRefreshing && mHeader.getLayoutParams().height > 0) {
					// the finger went back above the start of the pull
					resizeHeaderViewHeight(0);
				}

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// A release past the threshold keeps the header at exactly the threshold height
				// while the refresh runs.
				if (mIsReadyToRefresh) {
					resizeHeaderViewHeight(mReadyToRefreshHeight);
					refresh();
				}
				else {
					resizeHeaderViewHeight(0);
				}
				break;
			}

			if (consumed) {
				return true;
			}

			return super.onTouchEvent(ev);
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// 改变头部的高度
	private void resizeHeaderViewHeight(int h) {
		if (mHeader != null) {
			// The text is changed only when the ready state flips, not on every move event.
			if (h >= mReadyToRefreshHeight) {
				// 已经预备好可以刷新了
				if (!mIsReadyToRefresh) {
					mIsReadyToRefresh = true;
					mHeader.setText(R.string.release_refresh);
				}
			}
			else {
				if (mIsReadyToRefresh) {
					mIsReadyToRefresh = false;
					mHeader.setText(R.string.pull_refresh);
				}
			}

			// The height is applied to the inner TextView, so the container wraps around it.
			ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
			lp.height = h;
			mHeader.setLayoutParams(lp);
		}
	}

	// 在后台线程中执行刷新
	private void refresh() {
		// This early check avoids starting a thread while a refresh is running; the worker checks
		// the flag again before setting it.
		if (!mIsRefreshing) {
			mHeader.setText(R.string.refreshing);
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (mIsRefreshing) {
						if (mIsRefreshing) {
							return;
						}

						mIsRefreshing = true;
						// Clearing the ready flag means a later release refreshes again only after
						// another pull past the threshold.
						mIsReadyToRefresh = false;
					}
					
					try {
						if (mRefreshHandler != null) {
							mRefreshHandler.onRefresh();
						}
					}
					finally {
						synchronized (mIsRefreshing) {
							mIsRefreshing = false;
						}
					}
					
					// The worker thread cannot touch views, so text and height changes are posted
					// to the header.
					mHeader.post(new Runnable() {

						@Override
						public void run() {
							mHeader.setText(R.string.refresh_success);
						}
					});
					// refreshSuccess is called on the worker thread, so an implementation must
					// move any UI work to the main thread itself.
					if (mRefreshHandler != null) {
						mRefreshHandler.refreshSuccess();
					}

					try {
						// The 500 ms pause keeps the success text visible before the header
						// collapses.
						Thread.sleep(500);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}

					mHeader.post(new Runnable() {

						@Override
						public void run() {
							resizeHeaderViewHeight(0);
							mHeader.setText(R.string.pull_refresh);
						}
					});

				}
			});
			t.start();
		}
	}

	public interface RefreshHandler {
		void onRefresh();

		void refreshSuccess();
	}
}
