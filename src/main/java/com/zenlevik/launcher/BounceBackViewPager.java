package com.zenlevik.launcher;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.zenlevik.appstore.hualong.R;

/**
 * A ViewPager that follows the finger (at half its speed, up to overscroll_translation) when it is
 * dragged past its first or last page, and springs back over overscroll_animation_duration ms when
 * released.
 */
public class BounceBackViewPager extends ViewPager {

	private float mMaxOverscroll;
	private int mAnimationDuration;

	private float mLastX;
	// Current shift of the pager: positive past the first page, negative past the last.
	private float mOverscroll = 0;

	public BounceBackViewPager(Context context) {
		this(context, null);
	}

	public BounceBackViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BounceBackViewPager);
		mMaxOverscroll = a.getDimension(R.styleable.BounceBackViewPager_overscroll_translation,
				100 * context.getResources().getDisplayMetrics().density);
		mAnimationDuration = a.getInt(
				R.styleable.BounceBackViewPager_overscroll_animation_duration, 400);
		a.recycle();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mLastX = ev.getRawX();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getAdapter() == null || getAdapter().getCount() == 0) {
			return super.onTouchEvent(ev);
		}

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw coordinates, since the shift moves the view under the finger.
			mLastX = ev.getRawX();
			break;

		case MotionEvent.ACTION_MOVE: {
			float x = ev.getRawX();
			float dx = x - mLastX;
			mLastX = x;

			// An overscroll starts only toward an edge the pager cannot scroll past, and once
			// started, moves are spent on it until it is back to 0.
			if (mOverscroll != 0 || (dx != 0 && !canScrollHorizontally(dx > 0 ? -1 : 1))) {
				float next = mOverscroll + dx / 2;
				if ((mOverscroll > 0 && next < 0) || (mOverscroll < 0 && next > 0)) {
					next = 0;
				}
				next = Math.max(-mMaxOverscroll, Math.min(mMaxOverscroll, next));

				mOverscroll = next;
				animate().cancel();
				setTranslationX(mOverscroll);
				return true;
			}
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mOverscroll != 0) {
				mOverscroll = 0;
				animate().translationX(0).setDuration(mAnimationDuration)
						.setInterpolator(new DecelerateInterpolator());
			}
			break;

		default:
			break;
		}

		return super.onTouchEvent(ev);
	}
}
