/*
 * Draws a text label centred in a fixed width and height. An optional right margin widens only the
 * reported intrinsic width, and setTextSizeToFit can shrink the font first so a given string fits
 * the width.
 */
package net.ixsaza.pocketinformant.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class TextButtonDrawable extends Drawable{
	Paint mTextPaint;
	String mLabel;
	int mWidth;
	int mHeight;
	int mRightMargin;
	
	public TextButtonDrawable(String label, int width, int height) {
		mTextPaint = new Paint();
		mTextPaint.setColor(0xFF000000);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLabel = label;
		mWidth = width;
		mHeight = height;
	}
	
	/**
	 * Starts at a text size equal to the height and shrinks it by 5% per pass until the measured
	 * width is below mWidth, for example 40, 38, 36.1. It measures the passed text, which can
	 * differ from the label that draw renders, and returns this so calls can be chained.
	 */
	public TextButtonDrawable setTextSizeToFit(String text){
		mTextPaint.setTextSize((float)mHeight);
		while(true){
			Rect bounds = new Rect();
			mTextPaint.getTextBounds(text, 0, text.length(), bounds);
			if(bounds.width() < mWidth)
				break;
			mTextPaint.setTextSize(mTextPaint.getTextSize() * 0.95f);
		}
		return this;
	}
	
	public void setRightMargin(int m){
		mRightMargin = m;
	}
	
	@Override
	public int getIntrinsicHeight () {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth () {
		return mWidth + mRightMargin;
	}
	
	@Override
	public void draw(Canvas canvas) {
		int curY = getBounds().top;
		int curX = getBounds().left;
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		// Centre alignment makes x the middle of the label; the baseline sits half of the height
		// plus the text size down, less half the descent, so height 40, size 20 and descent 4 give
		// top + 28.
		canvas.drawText(mLabel, curX + mWidth/2, curY + (mHeight + mTextPaint.getTextSize())/2 - metrics.descent/2, mTextPaint);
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
