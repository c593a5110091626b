package net.ixsaza.pocketinformant.controls.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.ixsaza.pocketinformant.Utils;

/**
 * Group header background: a drawable resource stretched to the bounds. Its height follows the
 * resource's own height times a vertical scale (the header's font scale).
 */
public class BackgroundDrawable extends Drawable{
	Drawable mBg;
	float mScaleY;

	public BackgroundDrawable(Context ctx, int resId) {
		mBg = ctx.getResources().getDrawable(resId);
		mScaleY = 1;
	}

	public void setScaleY(float scale){
		mScaleY = scale;
	}

	/**
	 * Height for the given width. The width does not matter: the resource stretches across it.
	 * A resource without an intrinsic height (a shape or colour) counts as 24 scaled pixels.
	 */
	public int getHeight(int width){
		int height = mBg.getIntrinsicHeight();
		if(height <= 0)
			height = Utils.scale(24);
		return (int)(height * mScaleY);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		mBg.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		mBg.draw(canvas);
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
