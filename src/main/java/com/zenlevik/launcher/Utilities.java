package com.zenlevik.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zenlevik.appstore.hualong.R;

/**
 * Bitmap helpers that bring icons to the launcher's sizes: the inner icon size
 * (app_inner_icon_size) for the picture itself and the full icon size (app_icon_size) for a
 * shortcut icon with its margin.
 */
public final class Utilities {

	private Utilities() {
	}

	/**
	 * The icon scaled to the inner icon size, or the icon itself when it already has that size.
	 */
	public static Bitmap unifySize(Bitmap icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.app_inner_icon_size);
		if (icon.getWidth() == size && icon.getHeight() == size) {
			return icon;
		}
		return Bitmap.createScaledBitmap(icon, size, size, true);
	}

	/**
	 * A new ARGB_8888 bitmap of the full icon size with the icon drawn in its center, so icons of
	 * the inner size get an even transparent margin.
	 */
	public static Bitmap createIconBitmap(Bitmap icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.app_icon_size);

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(icon, (size - icon.getWidth()) / 2f, (size - icon.getHeight()) / 2f,
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return bitmap;
	}

	/**
	 * A new ARGB_8888 bitmap of the inner icon size holding the icon scaled to fill it, for the
	 * hotseat tabs. Badges are drawn on copies of it.
	 */
	public static Bitmap createHotseatBitmap(Bitmap icon, Context context) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.app_inner_icon_size);

		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		canvas.drawBitmap(icon, null, new Rect(0, 0, size, size), paint);
		return bitmap;
	}
}
