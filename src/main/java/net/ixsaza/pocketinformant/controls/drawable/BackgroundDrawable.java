package net.ixsaza.pocketinformant.controls.drawable;

import android.content.Context;

import net.ixsaza.pocketinformant.Utils;

/**
 * Group header background: a drawable resource stretched to the bounds. Its height follows the
 * resource's own height times a vertical scale (the header's font scale).
 */
public class BackgroundDrawable extends SimpleBackgroundDrawable{
	float mScaleY;

	public BackgroundDrawable(Context ctx, int resId) {
		super(ctx, resId);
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
		int height = mTopIcon.getIntrinsicHeight();
		if(height <= 0)
			height = Utils.scale(24);
		return (int)(height * mScaleY);
	}
}
