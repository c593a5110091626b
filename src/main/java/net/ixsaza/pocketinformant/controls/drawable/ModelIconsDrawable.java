package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;

/**
 * The small state icons of a row (alarm, note, recurrence...), each in a square of the maximum
 * size, laid out in the given number of rows and filled column by column. For example, three
 * icons in two rows give two columns: icons 0 and 1 in the first, icon 2 in the second.
 */
public class ModelIconsDrawable extends Drawable{
	Vector<Drawable> mIcons;
	int mRows;
	int mMaxSize;
	int mMargin;

	public ModelIconsDrawable(Vector<Drawable> icons, int rows) {
		mIcons = icons;
		// Never more rows than icons
		mRows = Math.max(1, Math.min(rows, icons.size()));
		mMaxSize = Utils.scale(16);
		mMargin = Utils.scale(1);
	}

	public void setMaxSize(int px){
		mMaxSize = px;
	}

	private int getColumns(){
		return (mIcons.size() + mRows - 1) / mRows;
	}

	@Override
	public int getIntrinsicHeight() {
		return mRows * mMaxSize + (mRows - 1) * mMargin;
	}

	@Override
	public int getIntrinsicWidth() {
		int columns = getColumns();
		return columns == 0 ? 0 : columns * mMaxSize + (columns - 1) * mMargin;
	}

	@Override
	public void draw(Canvas canvas) {
		int left = getBounds().left;
		int top = getBounds().top + (getBounds().height() - getIntrinsicHeight()) / 2;
		for(int i = 0; i < mIcons.size(); i++){
			Drawable icon = mIcons.elementAt(i);
			int x = left + (i / mRows) * (mMaxSize + mMargin);
			int y = top + (i % mRows) * (mMaxSize + mMargin);
			// Keep the icon's aspect ratio inside the square
			int w = icon.getIntrinsicWidth();
			int h = icon.getIntrinsicHeight();
			if(w <= 0 || h <= 0){
				w = mMaxSize;
				h = mMaxSize;
			}
			float f = Math.min((float)mMaxSize / w, (float)mMaxSize / h);
			w = (int)(w * f);
			h = (int)(h * f);
			x += (mMaxSize - w) / 2;
			y += (mMaxSize - h) / 2;
			icon.setBounds(x, y, x + w, y + h);
			icon.draw(canvas);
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
