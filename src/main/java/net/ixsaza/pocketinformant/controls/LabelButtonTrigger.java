/*
 * Lays out an optional text label on the left and a button on the right, both centered vertically.
 * The button's width is whatever the label leaves free, but never less than a third of the total
 * width. Callers set the button text and click handling through this view, and a zero label
 * resource means no label is shown.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class LabelButtonTrigger extends ViewGroup
{
	TextView mLabel;
	Button mButton;
	boolean mLabelPresent;
	
	public LabelButtonTrigger(Context context, int iLabel) {
		super(context);
		
		mLabel = new TextView(context);
		mLabel.setTextColor(0xff000000);
		mLabel.setBackgroundColor(0x00000000);
		mLabel.setGravity(Gravity.CENTER_VERTICAL);
		mButton = new Button(context);
		
		// The label is added as a child only for a non-zero resource id, and mLabelPresent records
		// whether it was added so onLayout can skip it.
		if (iLabel != 0) addView(mLabel);
		addView(mButton);
		
		if (iLabel != 0) setLabelText(iLabel);
		mLabelPresent = (iLabel != 0);
	}
	
	/**
	 * The view always takes the full given width. The label is measured first, and the button may
	 * use at most the width the label leaves. The button is then widened to a third of the width
	 * if it came out smaller. With a width of 300, for example, a 70px button is remeasured to
	 * exactly 100. The height is the taller of the two children.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
		mButton.measure(MeasureSpec.makeMeasureSpec(width - mLabel.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
		if (mButton.getMeasuredWidth() < width/3)
			mButton.measure(MeasureSpec.makeMeasureSpec(width/3, MeasureSpec.EXACTLY), heightMeasureSpec);
		setMeasuredDimension(width, Math.max(mLabel.getMeasuredHeight(), mButton.getMeasuredHeight()));
	}
	
	/**
	 * The label is pinned to the left edge and the button to the right edge. Each is centered
	 * vertically within the measured height.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mLabelPresent) {
			mLabel.layout(0, (getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2, mLabel.getMeasuredWidth(), (getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2);
		}
		mButton.layout(getMeasuredWidth() - mButton.getMeasuredWidth(), (getMeasuredHeight() - mButton.getMeasuredHeight()) / 2,
			getMeasuredWidth(), (getMeasuredHeight() + mButton.getMeasuredHeight()) / 2);
	}
	
	public void setLabelText(int iLabel) {
		mLabel.setText(iLabel);
	}
	
	public void setText(String text) {
		mButton.setText(text);
	}
	
	/**
	 * Click listeners go to the inner button rather than to this group, so only taps on the button
	 * trigger them.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}
	
	public Button getControl() {
		return mButton;
	}
	
	public void setIconLeft(Drawable icon) {
		mLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
}
