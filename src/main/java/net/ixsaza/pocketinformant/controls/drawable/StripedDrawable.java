/*
 * Fills its bounds with diagonal stripes that cycle through the given colours. Each draw clips to
 * the bounds and strokes lines one pixel apart, switching paint after each run of lines.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import net.ixsaza.pocketinformant.Utils;

public class StripedDrawable extends Drawable{
	Paint mPaints[];
	int mStripeWidth;
	
	public StripedDrawable(int color[]) {
		mPaints = new Paint[color.length];
		for(int i = 0; i < color.length; i++){
			mPaints[i] = new Paint();
			mPaints[i].setColor(color[i]);
			mPaints[i].setAntiAlias(true);
		}
		// The default width comes from Utils.scale(8); setStripeWidth replaces it from the next
		// draw on.
		mStripeWidth = Utils.scale(8);
	}
	
	public void setStripeWidth(int width){
		mStripeWidth = width;
	}
	
	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.save();
		int colorIdx = 0;
		int w = 0;
		// Clip the bounding rect for drawing
		canvas.clipRect(bounds);
		// Each line runs from (i, top) down-left to (i - height, bottom); running the loop past
		// the right edge by the height covers the lower right corner, while the clip trims
		// whatever falls outside.
		for(int i = bounds.left; i < bounds.right + bounds.bottom - bounds.top; i++){
			canvas.drawLine(i, bounds.top, i - (bounds.bottom - bounds.top), bounds.bottom, mPaints[colorIdx]);
			// w is compared before it is incremented, so a width of 8 gives 9 lines per colour;
			// the colour array needs at least one entry.
			if(w++ == mStripeWidth){
				w = 0;
				colorIdx++;
				colorIdx %= mPaints.length;
			}
		}
		canvas.restore();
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
