/*
 * Draws a wrapped drawable clipped to a rectangle with rounded corners. On each draw it renders
 * the wrapped drawable into an offscreen bitmap the size of the bounds. It then paints an opaque
 * rounded rectangle into a second bitmap of the same size and combines the two with a DST_IN
 * transfer, so only pixels under the rounded shape survive.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class RoundedRectDrawable extends Drawable{
	Drawable mBg;
	int mRadius;
	Paint mMaskPaint;
	Paint mMaskFillPaint;

	public RoundedRectDrawable(Drawable bg, int radius) {
		mBg = bg;
		mRadius = radius;
		mMaskFillPaint = new Paint();
		mMaskFillPaint.setColor(0xFFFFFFFF);
		mMaskFillPaint.setAntiAlias(true);
		mMaskFillPaint.setStyle(Paint.Style.FILL);

		mMaskPaint = new Paint();
		// DST_IN keeps the destination pixels and scales their alpha by the source alpha, so the
		// mask bitmap acts as a stencil over the rendered background.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		mMaskPaint.setAntiAlias(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
        // Two full-size bitmaps are allocated on every draw, and the bounds need a positive width
        // and height, since Bitmap.createBitmap rejects zero sizes.
        Bitmap bmpButton = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
        Canvas cButton = new Canvas(bmpButton);
        // The wrapped drawable is drawn at the offscreen origin; the bounds offset is applied only
        // when the finished bitmap is copied to the real canvas.
        mBg.setBounds(0, 0, bounds.width(), bounds.height());
		mBg.draw(cButton);

        Bitmap bmpMask = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
   		Canvas cMask = new Canvas(bmpMask);
   		mMaskFillPaint.setColor(0x00000000);
   		cMask.drawRect(0, 0, bounds.width(), bounds.height(), mMaskFillPaint);
   		mMaskFillPaint.setColor(0xFF000000);
		cMask.drawRoundRect(new RectF(0, 0, bounds.width(), bounds.height()), mRadius, mRadius, mMaskFillPaint);
		
		cButton.drawBitmap(bmpMask, 0, 0, mMaskPaint);
		
		canvas.drawBitmap(bmpButton, bounds.left, bounds.top, new Paint());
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
