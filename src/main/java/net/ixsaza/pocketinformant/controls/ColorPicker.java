/*
 * Shows a text label on the left and a colour swatch button on the right, and holds the chosen
 * colour as a string. Tapping the swatch opens a ColorPalettePickerDialog seeded with the current
 * value. The dialog reports back through colorChanged, which stores the string and rebuilds the
 * swatch drawable. setColor must run with a non-null string before the swatch is drawn or tapped.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.ColorPalettePickerDialog;

public class ColorPicker extends ViewGroup implements ColorPalettePickerDialog.OnColorChangedListener {

	TextView mColorLabel;
	ImageButton mColor;
	String mColorValue;
	boolean mNoneAllowed;
	
	public ColorPicker(Context ctx, int iLabel, boolean bNoneAllowed) {
		super(ctx);
		
		mNoneAllowed = bNoneAllowed;
		
		mColorLabel = new TextView(ctx);
		mColorLabel.setText(iLabel);
		mColorLabel.setTextColor(Color.BLACK);
		mColorLabel.setBackgroundColor(0);
		mColorLabel.setPadding(Utils.scale(5), 0, 0, 0);
		
		mColor = new ImageButton(ctx);
		// The dialog gets this picker as its listener, so the choice returns through colorChanged.
		mColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ColorPalettePickerDialog(getContext(), ColorPicker.this, Utils.strToInt(mColorValue), mNoneAllowed, true).show();
			}});
		
		addView(mColorLabel);
		addView(mColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	int width = MeasureSpec.getSize(widthMeasureSpec);
    	// The label may take up to the full width; the button is then offered only what the label
    	// leaves.
    	mColorLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
    	mColor.measure(MeasureSpec.makeMeasureSpec(width - mColorLabel.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
    	
    	// The button gets at least a third of the row: with width 300, a 120 px label and a 60 px
    	// button, the button is re-measured at exactly 100.
    	if (mColor.getMeasuredWidth() < width / 3) {
    		mColor.measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY), heightMeasureSpec);
    	}
    	
    	// The row is as tall as the taller child, and each child is centred in it by onLayout.
    	setMeasuredDimension(width, Math.max(mColorLabel.getMeasuredHeight(), mColor.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Label sits at the left edge, centred vertically: a 40 px label in a 60 px row spans 10
		// to 50.
		mColorLabel.layout(
				0, 
				(getMeasuredHeight() - mColorLabel.getMeasuredHeight()) / 2, 
				mColorLabel.getMeasuredWidth(), 
				(getMeasuredHeight() + mColorLabel.getMeasuredHeight()) / 2);
		// The swatch is pinned to the right edge with the same vertical centring.
		mColor.layout(
				getMeasuredWidth() - mColor.getMeasuredWidth(), 
				(getMeasuredHeight() - mColor.getMeasuredHeight()) / 2, 
				getMeasuredWidth(), 
				(getMeasuredHeight() + mColor.getMeasuredHeight()) / 2);
	}
	
	
	public void setColor(String color) {
		mColorValue = color;
		refreshControlsValue();
	}

	public String getColor() {
		return mColorValue;
	}
	
	private void refreshControlsValue() {
		// An empty string maps to 0xffffff without parsing; its alpha byte is zero, so the fill is
		// transparent.
		ColorPickerDrawable drawable = new ColorPickerDrawable(mColorValue.length() == 0 ? 0xffffff : Utils.strToInt(mColorValue));
		// Height 0 makes getIntrinsicHeight fall back to the Drawable default, so only the width
		// is fixed.
		drawable.setSize(Utils.scale(44), 0);
		mColor.setImageDrawable(drawable);
	}
	
	/**
	 * Paints a rounded grey outline with the colour filled just inside it, scaled to the bounds it
	 * is given.
	 */
	public static class ColorPickerDrawable extends Drawable {
		Paint mFrame;
		Paint mColor;
		int mWidth;
		int mHeight;
		
		public ColorPickerDrawable(int color) {
			mFrame = new Paint();
			mFrame.setColor(Color.LTGRAY);
			mFrame.setStyle(Paint.Style.STROKE);
			mFrame.setStrokeWidth(Utils.scaleFloat(2));
			mFrame.setAntiAlias(true);
			mColor = new Paint();
			mColor.setColor(color);
			mColor.setAntiAlias(true);
			mWidth = mHeight = 0;
		}

		public void setSize(int width, int height) {
			mWidth = width;
			mHeight = height;
		}
		
		@Override
		public int getIntrinsicHeight() {
			return (mHeight == 0) ? super.getIntrinsicHeight() : mHeight;
		}

		@Override
		public int getIntrinsicWidth() {
			return (mWidth == 0) ? super.getIntrinsicWidth() : mWidth;
		}

		@Override
		public void draw(Canvas canvas) {
			// Bounds are shrunk by one scaled pixel for the outline stroke, then by one more for
			// the fill, so the fill stays inside the frame.
			Rect bounds = copyBounds();
			bounds.inset(Utils.scale(1), Utils.scale(1));
			canvas.drawRoundRect(new RectF(bounds), Utils.scale(2), Utils.scale(2), mFrame);
			bounds.inset(Utils.scale(1), Utils.scale(1));
			canvas.drawRoundRect(new RectF(bounds), Utils.scale(2), Utils.scale(2), mColor);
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

	@Override
	public void colorChanged(String color) {
		setColor(color);
	}
}
