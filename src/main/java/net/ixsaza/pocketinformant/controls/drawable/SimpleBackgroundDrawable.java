/*
 * Loads one drawable from a resource when built and, on each draw, stretches it to fill the whole
 * bounds.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SimpleBackgroundDrawable extends Drawable{
	Drawable mTopIcon;
		
	public SimpleBackgroundDrawable(Context ctx, int resId) {
		mTopIcon = ctx.getResources().getDrawable(resId);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The bounds are copied on every draw, so the inner drawable follows any resize of this
		// one.
		mTopIcon.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		mTopIcon.draw(canvas);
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
