/*
 * A ScrollView with pull-to-refresh, where the header is a caller-supplied view inside a
 * caller-supplied parent. A pull is recognised when the view is scrolled to the top and the finger
 * moves down further than the touch slop. The view then sets mIsOverScroll and takes over the
 * gesture, growing the header to half the drag distance. As the height crosses the threshold,
 * resizeHeaderViewHeight notifies the handler through prepareToRefresh and readyToRefresh. When
 * the gesture ends, the view either refreshes or collapses the header. refresh runs onRefresh on a
 * worker thread, then calls refreshSuccess and collapses the header on the UI thread through the
 * Activity. Callers should call setHeaderView and setRefreshHandler before the first pull.
 */
package com.zenlevik.appstore;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlevik.appstore.hualong.R;

/**
 * 所有功能列表，支持下拉刷新
 */
public class AllFeatureScrollView extends ScrollView {
	private static final int INVALID_POINTER_ID = -1;
	private RefreshHandler mRefreshHandler;
	private Boolean mIsRefreshing = false;
	private Context mContext;
	private Activity mActivity;
	private View mHeaderView;
	private ViewGroup mHeaderViewParent;
	/**
	 * True while the current gesture is a pull; it makes onTouchEvent consume events instead of
	 * scrolling.
	 */
	private boolean mIsOverScroll = false;
	/**
	 * Y of the down event. Moves do not update it, so each offset is measured from the start of
	 * the gesture.
	 */
	private float mLastY;
	private int mActivePID;
	private int mTouchSlop;
	private int mReadyToRefreshHeight;
	private boolean mIsReadyToRefresh = false;

	public AllFeatureScrollView(Context context) {
		super(context);
		// The context is stored before initScrollView, which reads it.
		mContext = context;
		initScrollView();
	}

	public AllFeatureScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initScrollView();
	}

	public AllFeatureScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initScrollView();
	}

	/**
	 * 初始化ScrollView
	 */
	private void initScrollView() {
		final ViewConfiguration configuration = ViewConfiguration.get(mContext);
		mTouchSlop = configuration.getScaledTouchSlop();
		mReadyToRefreshHeight = mContext.getResources().getDimensionPixelSize(R.dimen.pull_refresh_height);
	}

	/**
	 * 设置头部的View
	 * @param headerView
	 * @param headerViewParent
	 */
	public void setHeaderView(View headerView, ViewGroup headerViewParent) {
		// The parent must be the header's real parent, because each resize removes the header from
		// it and adds it back.
		mHeaderView = headerView;
		mHeaderViewParent = headerViewParent;
	}

	/**
	 * 设置刷新的用户操作
	 * @param activity
	 * @param refreshHandler
	 */
	public void setRefreshHandler(Activity activity, RefreshHandler refreshHandler) {
		// The activity is the only route back to the UI thread after a refresh. Without it,
		// refreshSuccess and refreshFinished are never called.
		mActivity = activity;
		mRefreshHandler = refreshHandler;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			final int action = ev.getAction();
			final int maskedAction = action & MotionEvent.ACTION_MASK;

			switch (maskedAction) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				mActivePID = MotionEventCompat.getPointerId(ev, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				final float y = MotionEventCompat.getY(ev, mActivePID);
				// A negative offset means the finger moved down. For example, a down at 100 and a
				// move to 130 give -30, which starts a pull when the slop is smaller than 30.
				final float yOffset = mLastY - y;
				final int top = getScrollY();

				if (top == 0 && yOffset < 0 && Math.abs(yOffset) > mTouchSlop && !isRefreshing()) {
					// 向下拉动超过mTouchSlop距离，为刷新做准备
					mIsOverScroll = true;
					mIsReadyToRefresh = false;
					if (mRefreshHandler != null) {
						mRefreshHandler.prepareToRefresh();
					}

					// Returning true takes the gesture away from the children, so the following
					// events arrive at onTouchEvent.
					return true;
				}

				break;
			case MotionEvent.ACTION_UP:
				mIsOverScroll = false;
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
			final int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getY();
				mActivePID = MotionEventCompat.getPointerId(ev, 0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mActivePID == INVALID_POINTER_ID) {
					refresh();
					break;
				}

				final float y = MotionEventCompat.getY(ev, mActivePID);
				final float yOffset = mLastY - y;
				final int top = getScrollY();
				final float absYOffset = Math.abs(yOffset);

				if (top == 0 && yOffset < 0) {
					// Repeats the intercept test so a pull is still recognised when the gesture
					// reaches onTouchEvent without having been intercepted.
					if (!mIsOverScroll && top == 0 && yOffset < 0 && Math.abs(yOffset) > mTouchSlop
							&& !isRefreshing()) {
						// 向下拉动超过mTouchSlop距离，为刷新做准备
						mIsOverScroll = true;
						mIsReadyToRefresh = false;
						if (mRefreshHandler != null) {
							mRefreshHandler.prepareToRefresh();
						}
					}
					// The header height is half the downward distance; a 200 px drag gives a 100
					// px header.
					resizeHeaderViewHeight((int) absYOffset / 2);
				} else if (mIsOverScroll) {
					// the finger went back above the start of the pull
					resizeHeaderViewHeight(0);
				}

				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Decides from the lift point. If the view is at the top and the finger is below
				// its start, it refreshes when ready and collapses otherwise. A pull that ended
				// above its start only collapses.
				final float currentY = MotionEventCompat.getY(ev, mActivePID);
				final float currentYOffset = mLastY - currentY;
				final int currentTop = getScrollY();

				// A refresh or collapse happens if the gesture ends at scroll top below its start;
				// a pull that ends above its start collapses.
				if (currentTop == 0 && currentYOffset < 0) {
					if (mIsReadyToRefresh) {
						refresh();
					}
					else {
						refreshFinished();
					}
				} else if (mIsOverScroll) {
					refreshFinished();
				}

				mIsOverScroll = false;
				break;
			}

			// Events are consumed while a pull is active so the ScrollView does not scroll as the
			// header grows. On release the flag is already false, so the superclass sees the up
			// event.
			if (mIsOverScroll) {
				return true;
			}

			return super.onTouchEvent(ev);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	// 改变头部View的高度
	private void resizeHeaderViewHeight(int h) {
		if (mHeaderView != null) {
			// A height of zero hides the header instead of sizing it to nothing.
			if (h == 0) {
				mHeaderView.setVisibility(View.GONE);
			}
			else {
				if (h >= mReadyToRefreshHeight) {
					// 已经预备好可以刷新了
					if (!mIsReadyToRefresh) {
						mIsReadyToRefresh = true;

						if (mRefreshHandler != null) {
							mRefreshHandler.readyToRefresh();
						}
					}
				}
				else {
					if (mIsReadyToRefresh) {
						mIsReadyToRefresh = false;

						if (mRefreshHandler != null) {
							mRefreshHandler.prepareToRefresh();
						}
					}
				}
				mHeaderView.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
				// Removing the header and adding it back with the changed params applies the new
				// height. addView places it after the parent's other children.
				mHeaderViewParent.removeView(mHeaderView);
				lp.height = h;
				mHeaderViewParent.addView(mHeaderView, lp);
			}
		}
	}

	private void refresh() {
		// No refresh starts without a handler, because onRefresh is called on it unchecked in the
		// worker.
		if (mRefreshHandler != null && !mIsRefreshing) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					synchronized (mIsRefreshing) {
						if (mIsRefreshing) {
							return;
						}

						mIsRefreshing = true;
						mIsReadyToRefresh = false;
					}

					try {
						mRefreshHandler.onRefresh();
					}
					finally {
						synchronized (mIsRefreshing) {
							mIsRefreshing = false;
						}
					}

					// Without an activity the flag is still reset, but no success or finish step
					// runs.
					if (mActivity != null) {
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mRefreshHandler != null) {
									mRefreshHandler.refreshSuccess();
								}
							}
						});
						
						try {
							// The 600 ms pause keeps the success state visible before the header
							// collapses.
							Thread.sleep(600);
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}

						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshFinished();
							}
						});
					}

				}
			});
			t.start();
		}
	}

	// 结束刷新
	private void refreshFinished() {
		resizeHeaderViewHeight(0);
		// Scrolls back to the top so the content lines up once the header is hidden.
		scrollTo(getScrollX(), 0);
	}

	private boolean isRefreshing() {
		// Reads the flag under the same lock that the worker uses to set and clear it.
		synchronized (mIsRefreshing) {
			return mIsRefreshing;
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Every scroll change is passed on, so the handler can track the scroll position.
		if (mRefreshHandler != null) {
			mRefreshHandler.onScrollChanged(l, t, oldl, oldt);
		}
	}

	public interface RefreshHandler {
		// 准备刷新
		void prepareToRefresh();

		// 已达到可以刷新的高度
		void readyToRefresh();

		// 正在刷新
		void onRefresh();

		// 刷新成功
		void refreshSuccess();

		// 滚动位置改变
		void onScrollChanged(int x, int y, int oldx, int oldy);
	}
}
