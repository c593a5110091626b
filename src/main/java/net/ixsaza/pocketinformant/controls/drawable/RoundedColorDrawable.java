/*
 * Fills its whole bounds with an anti-aliased round rect of one colour and corner radius. It
 * reports no intrinsic size, so it takes the size of the view it backs.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A round rect of one colour filling the bounds (the event box of the classic day view).
 */
public class RoundedColorDrawable extends Drawable{
	Paint mPaint;
	int mRadius;

	public RoundedColorDrawable(int color, int radius) {
		mRadius = radius;
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(color);
	}

	@Override
	public void draw(Canvas canvas) {
		// The rect is rebuilt from the current bounds on each draw, so a resize needs no other
		// call.
		canvas.drawRoundRect(new RectF(getBounds()), mRadius, mRadius, mPaint);
	}

	@Override
	public int getOpacity() {
		// The rounded corners leave transparent pixels even when the colour is opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
