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
 * Count badge: the text in a pill of the background colour (red by default), the text in its
 * contrast colour. The raised style has a white rim; the flat style (list accessories) has none.
 * A right margin adds transparent space after the pill and counts in the intrinsic width.
 */
public class BadgeDrawable extends Drawable{
	String mText;
	boolean mFlat;
	Paint mTextPaint;
	Paint mBgPaint;
	Paint mRimPaint;
	Rect mTextBounds;
	int mHeight;
	int mWidth;
	int mRightMargin;

	public BadgeDrawable(String text) {
		this(text, false, false);
	}

	public BadgeDrawable(String text, boolean small) {
		this(text, small, false);
	}

	public BadgeDrawable(String text, boolean small, boolean flat) {
		mText = text;
		mFlat = flat;
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(Utils.scaleFloat(small ? 10 : 13));
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mBgPaint = new Paint();
		mBgPaint.setAntiAlias(true);
		mBgPaint.setStyle(Paint.Style.FILL);
		mBgPaint.setColor(0xFFCC0000);

		mRimPaint = new Paint(mBgPaint);
		mRimPaint.setColor(0xFFFFFFFF);

		// Height from the font, width from the text plus a half height at each round end
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		mHeight = (int)Math.ceil(metrics.descent - metrics.ascent) + Utils.scale(2);
		mTextBounds = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
		mWidth = Math.max(mHeight, mTextBounds.width() + mHeight);
	}

	public void setBgColor(int color){
		mBgPaint.setColor(color);
	}

	public void setRightMargin(int px){
		mRightMargin = px;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth + mRightMargin;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		RectF pill = new RectF(bounds.left, bounds.top, bounds.right - mRightMargin, bounds.bottom);
		float radius = pill.height() / 2;
		if(!mFlat){
			canvas.drawRoundRect(pill, radius, radius, mRimPaint);
			pill.inset(Utils.scale(1), Utils.scale(1));
			radius = pill.height() / 2;
		}
		canvas.drawRoundRect(pill, radius, radius, mBgPaint);
		mTextPaint.setColor(Utils.getContrastColor(mBgPaint.getColor()));
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		canvas.drawText(mText, pill.centerX(), pill.centerY() - (metrics.ascent + metrics.descent) / 2, mTextPaint);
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
