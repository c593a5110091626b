/*
 * Paints a filled oval of fixed size at the centre of whatever bounds it gets, then strokes a
 * darker outline one scaled pixel wide over it. The reported intrinsic size is the outer box,
 * while draw works from the real bounds. Colours are fixed at construction, and alpha and colour
 * filter calls change nothing.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import net.ixsaza.pocketinformant.Utils;

/**
 * Badge without text: a dot of badgeWidth x badgeHeight in the given colour, with a darker rim,
 * centred in a transparent width x height box (the importance colour dot).
 */
public class EmptyBadgeDrawable extends Drawable{
	Paint mFillPaint;
	Paint mRimPaint;
	int mWidth;
	int mHeight;
	int mBadgeWidth;
	int mBadgeHeight;

	public EmptyBadgeDrawable(int width, int height, int badgeWidth, int badgeHeight, int color) {
		mWidth = width;
		mHeight = height;
		mBadgeWidth = badgeWidth;
		mBadgeHeight = badgeHeight;
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setStyle(Paint.Style.FILL);
		mFillPaint.setColor(color);
		mRimPaint = new Paint();
		mRimPaint.setAntiAlias(true);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setStrokeWidth(Utils.scale(1));
		mRimPaint.setColor(Utils.getDarkerColor(color));
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The dot is centred by splitting the spare space evenly. For example, bounds 20 wide with
		// a badge 10 wide give a left offset of 5. With bounds narrower than the badge, the offset
		// turns negative and the dot overflows equally on both sides.
		float left = bounds.left + (bounds.width() - mBadgeWidth) / 2f;
		float top = bounds.top + (bounds.height() - mBadgeHeight) / 2f;
		RectF dot = new RectF(left, top, left + mBadgeWidth, top + mBadgeHeight);
		canvas.drawOval(dot, mFillPaint);
		// A stroke is drawn centred on its path, so insetting by half its width keeps the darker
		// rim inside the filled oval instead of spilling outside it.
		dot.inset(mRimPaint.getStrokeWidth() / 2, mRimPaint.getStrokeWidth() / 2);
		canvas.drawOval(dot, mRimPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
