/*
 * Alpha and color filter are stored on the one Paint that every draw call reuses, so they stay in
 * effect until they are set again.
 */
package com.zenlevik.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws one bitmap into its bounds; its size is the bitmap's size in pixels.
 */
public class FastBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;
	/**
	 * Bitmap filtering smooths the picture when the bounds differ from the bitmap's size.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		// A null source rectangle stretches the whole bitmap over the bounds: a 48x48 bitmap in
		// 96x96 bounds is drawn at double size.
		canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// Reported without looking at the bitmap's pixels.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}
