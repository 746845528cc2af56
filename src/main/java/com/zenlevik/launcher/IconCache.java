package com.zenlevik.launcher;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zenlevik.appstore.hualong.R;

import java.util.HashMap;

/**
 * Process-wide source of launcher icon bitmaps loaded from resources at the launcher icon
 * density, kept by resource id, and of the size of the red notification dot.
 */
public class IconCache {

	private static IconCache gInstance;

	private final int mIconDpi;
	private final int mIconSize;
	private final int mNotiRadius;

	private final HashMap<Integer, Bitmap> mIcons = new HashMap<Integer, Bitmap>();

	public static void initialize(Context context) {
		if (gInstance == null) {
			gInstance = new IconCache(context);
		}
	}

	public static IconCache getInstance() {
		return gInstance;
	}

	private IconCache(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		mIconDpi = activityManager.getLauncherLargeIconDensity();

		Resources res = context.getResources();
		mIconSize = res.getDimensionPixelSize(R.dimen.app_icon_size);

		// The dot's radius is 10dp, rounded to whole pixels.
		mNotiRadius = (int) (10 * res.getDisplayMetrics().density + 0.5f);
	}

	public int getIconDpi() {
		return mIconDpi;
	}

	public int getNotiRadius() {
		return mNotiRadius;
	}

	public int getNotiDiameter() {
		return 2 * mNotiRadius;
	}

	/**
	 * The resource drawn at the launcher icon density into an ARGB_8888 bitmap. The bitmap is
	 * shared by later calls with the same id, so callers draw it into new bitmaps rather than
	 * change it.
	 */
	public Bitmap getFullResIcon(Resources res, int resId) {
		synchronized (mIcons) {
			Bitmap icon = mIcons.get(resId);
			if (icon == null) {
				Drawable d = res.getDrawableForDensity(resId, mIconDpi);
				// Drawables without their own size (shapes, colors) are drawn at the icon size.
				int width = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : mIconSize;
				int height = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : mIconSize;

				icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(icon);
				d.setBounds(0, 0, width, height);
				d.draw(canvas);

				mIcons.put(resId, icon);
			}
			return icon;
		}
	}
}
