/*
 * Lays out a fixed list of drawables side by side at their intrinsic sizes, separated by a margin
 * and vertically centred within the tallest one's height. The constructor computes the total size
 * once, and draw positions each child from the bounds' top-left corner.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class RowDrawable extends Drawable{
	Drawable[] mDrawables;
	int mItemsInRow;
	int mHeight;
	int mWidth;
	int mMargin;

	public RowDrawable(Drawable[] drawables, int margin) {
		// A null or empty array gives a zero-sized drawable whose draw does nothing.
		if(drawables == null || drawables.length == 0){
			mDrawables = null;
			mWidth = 0;
			mHeight = 0;
			return;
		}
		mDrawables = drawables;
		mMargin = margin;
		mWidth = 0;
		mHeight = 0;
		// Width is the sum of the widths plus one margin between neighbours; widths 30 and 40 with
		// margin 5 give 75, and heights 20 and 10 give 20.
		for(int i = 0; i < mDrawables.length; i++){
			mWidth += mDrawables[i].getIntrinsicWidth();
			if(i < mDrawables.length - 1) mWidth += mMargin; 
			mHeight = Math.max(mHeight, mDrawables[i].getIntrinsicHeight());
		}
	}
	
	@Override
	public int getIntrinsicHeight () {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth () {
		return mWidth;
	}

	
	@Override
	public void draw(Canvas canvas) {
		if(mDrawables == null) return;
		int curY = getBounds().top;
		int curX = getBounds().left;
		for(int i = 0; i < mDrawables.length; i++){
			// The centring offset is (mHeight - h)/2, so the 10-high child above spans top+5 to
			// top+15.
			mDrawables[i].setBounds(new Rect(curX, curY + (mHeight - mDrawables[i].getIntrinsicHeight())/2, curX + mDrawables[i].getIntrinsicWidth(), curY + (mHeight + mDrawables[i].getIntrinsicHeight())/2));
			mDrawables[i].draw(canvas);
			curX += mDrawables[i].getIntrinsicWidth() + mMargin;
		}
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
