/*
 * Receives icons from ImageLoader and places each one as the top compound drawable of a TextView;
 * it also builds hotseat icons itself. makeDrawable() picks a bundled resource for three built-in
 * entries, choosing a highlighted variant when selected and adding a red dot to settings when it
 * has messages. makeDrawable(Bitmap) normalises a downloaded bitmap and caches the result in
 * DrawablesForLauncher under the app's icon URL. The static helpers composite red badges onto a
 * copy of an icon: a numbered full-size circle flush in the top-right corner, or a half-size dot
 * inset from it. The badge text sizes are static fields that stay 0 until assigned.
 */
package com.zenlevik.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.zenlevik.appstore.AppInfo;
import com.zenlevik.appstore.hualong.R;
import com.zenlevik.imageloader.ImageLoader;

public class LauncherImageLoadListener implements ImageLoader.OnImageLoadListener {
	/**
	 * Text sizes for the badge number, shared by all instances; addNotificationWithCount reads
	 * them without checking that they were set.
	 */
	public static float mTextSizeUpTo9;
	public static float mTextSizeOver9;

	private TextView mTextView;
	/**
	 * Holds the last result of either makeDrawable; both reset it to null first, so getDrawable
	 * returns null when the last call produced nothing.
	 */
	private Drawable mDrawable;
	private AppInfo mApp;
	/**
	 * Chooses the highlighted resource variants in makeDrawable(); the two-argument constructor
	 * leaves it false.
	 */
	private boolean mSelected = false;

	public static Drawable mSettingsDrawable; // Setting app icon

	public static Drawable mSettingsDrawableWithMsg;

	public LauncherImageLoadListener(AppInfo app, TextView textView) {
		mTextView = textView;
		mApp = app;
	}

	public LauncherImageLoadListener(AppInfo app, TextView textView,
			boolean selected) {
		mTextView = textView;
		mApp = app;
		mSelected = selected;
	}

	@Override
	public void onImageLoaded(Drawable drawable) {
		if (null != drawable) {
			// Bounds are set to the minimum size because setCompoundDrawables draws with the
			// drawable's existing bounds. A null drawable leaves the current icon unchanged.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			mTextView.setCompoundDrawables(null, drawable, null, null);
		}
	}
	
	@Override
	public void onProgressChanged(int currentSize, int totalSize) {
		// nothing to do
	}
	
	@Override
	public void onImageLoaded(Bitmap bitmap, boolean allowFadeImage) {
		// nothing to do
	}
	
	@Override
	public void onImageLoaded(int resourceId) {
		// nothing to do
	}

	@Override
	public Object getImageHost() {
		return mTextView;
	}

	@Override
	public boolean needDrawable() {
		return true;
	}

	public AppInfo getApp() {
		return mApp;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	public Drawable makeDrawable() {
		mDrawable = null;

		String pkgName = mApp.getPackageName();

		Context context = AppStoreApplication.getInstance();
		// Only entries that are not installed and carry one of the three package names get a
		// drawable; installed apps and any other package return null.
		if (!mApp.isInstalled()) {
			if ("com.zenlevik.appstore.settings".equals(pkgName)) {
				int settingsResId = R.drawable.settings;

				if (mSelected) {
					settingsResId = R.drawable.settings_selected;
				}

				// Built inline rather than through setDrawable, because the dot has to be drawn
				// after scaling and before the bitmap is wrapped.
				if (mApp.getMsgCount() > 0) {
					Bitmap bitIcon = IconCache.getInstance()
							.getFullResIcon(context.getResources(),
									settingsResId);

					bitIcon = Utilities.createHotseatBitmap(bitIcon, context);
					Utilities.unifySize(bitIcon, context);
					bitIcon = addNotification(bitIcon);

					mDrawable = new FastBitmapDrawable(bitIcon);

					mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(),
							mDrawable.getMinimumHeight());
				} else {
					setDrawable(context, settingsResId);
				}

			} else if ("com.zenlevik.appstore.launcher".equals(pkgName)) {
				setDrawable(context, mSelected ? R.drawable.me_selected :  R.drawable.me);
			} else if ("com.zenlevik.appstore.allapps".equals(pkgName)) {
				setDrawable(context, mSelected ? R.drawable.appstore_selected : R.drawable.appstore);
			}
		}

		return mDrawable;
	}
	
	private void setDrawable(Context context, int resId) {
		Bitmap bitIcon = IconCache.getInstance().getFullResIcon(
		context.getResources(), resId);
		
		bitIcon = Utilities.createHotseatBitmap(bitIcon, context);
		Utilities.unifySize(bitIcon, context);

		mDrawable = new FastBitmapDrawable(bitIcon);
		mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(),
				mDrawable.getMinimumHeight());
	}

	public Drawable makeDrawable(Bitmap bitmap) {
		Context context = AppStoreApplication.getInstance();
		mDrawable = null;

		if (null != bitmap) {
			// The size is unified before createIconBitmap, and the wrapped result is cached under
			// the icon URL so later lookups for the same URL can reuse it.
			bitmap = Utilities.unifySize(bitmap, context);
			Bitmap bitIcon = Utilities.createIconBitmap(bitmap, context);

			mDrawable = new FastBitmapDrawable(bitIcon);
			mDrawable.setBounds(0, 0, mDrawable.getMinimumWidth(),
					mDrawable.getMinimumHeight());

			DrawablesForLauncher.getInstance().put(mApp.getIconUrl(),
					mDrawable);
		}
		return mDrawable;
	}

	public static Bitmap addNotificationWithCount(Bitmap icon, int num) {
		int radius = IconCache.getInstance().getNotiRadius(); // the original
		// radius of the
		// red point
		int diameter = IconCache.getInstance().getNotiDiameter(); // the original
		// diameter
		// of the red
		// point

		String text = String.valueOf(num);

		// Draws onto a new bitmap of the same size and config, leaving the input icon unchanged
		// and returning the copy.
		Bitmap bmWithPoint = Bitmap.createBitmap(icon.getWidth(),
				icon.getHeight(), icon.getConfig());
		Canvas cvIcon = new Canvas(bmWithPoint);

		cvIcon.drawBitmap(icon, 0, 0, null);

		// Now draw the numbers on the circle

		// Draw the number
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setFilterBitmap(true);

		// Counts above 9 use mTextSizeOver9, and counts of 9 or less use mTextSizeUpTo9.
		if (num > 9) {
			textPaint.setTextSize(mTextSizeOver9);
		} else {
			textPaint.setTextSize(mTextSizeUpTo9);
		}

		textPaint.setColor(android.graphics.Color.WHITE);
		textPaint
				.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);

		Rect rc = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), rc);
		float strWidth = textPaint.measureText(text);
		int strHeight = rc.bottom - rc.top;

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(android.graphics.Color.RED);

		// A square scratch bitmap one diameter wide holds the circle centred at (radius, radius),
		// so the circle fills it exactly.
		Bitmap bm = Bitmap.createBitmap(diameter, diameter,
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas cvTmp = new Canvas(bm);
		cvTmp.drawCircle(radius, radius, radius, paint);

		// Centers the text in the circle: with radius 12 and text 8 px wide, x=8, and the baseline sits
		// half the text height below the center.
		float x = radius - strWidth / 2;
		float y = strHeight / 2.0f + radius;

		cvTmp.drawText(text, x, y, textPaint);

		// The badge sits flush against the top-right corner: with a 96 px icon and a 24 px
		// diameter it is drawn at x=72, y=0.
		cvIcon.drawBitmap(bm, icon.getWidth() - diameter, 0, null);

		return bmWithPoint;
	}

	public static Bitmap addNotification(Bitmap icon) {
		int radius = IconCache.getInstance().getNotiRadius(); // the original
															// radius of the
															// red point
		int diameter = IconCache.getInstance().getNotiDiameter(); // the original
															// diameter of the
															// red point

		radius /= 2;
		// Halving uses integer division: radius 12 and diameter 24 become 6 and 12, and an odd
		// value such as 13 becomes 6.
		diameter /= 2;

		Bitmap bmWithPoint = Bitmap.createBitmap(icon.getWidth(),
				icon.getHeight(), icon.getConfig());

		Canvas cvIcon = new Canvas(bmWithPoint);

		cvIcon.drawBitmap(icon, 0, 0, null);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(android.graphics.Color.RED);

		Bitmap bm = Bitmap.createBitmap(diameter, diameter,
				android.graphics.Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(bm);

		cv.drawCircle(radius, radius, radius, paint);

		// The dot is inset from the corner by its own radius: a 96 px icon with the halved sizes 6
		// and 12 puts it at x=78, y=6.
		cvIcon.drawBitmap(bm, icon.getWidth() - diameter - radius, radius, null);

		return bmWithPoint;
	}
}
