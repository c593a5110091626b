package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;

/**
 * Composite control using a label and a button.
 * Tapping the button pops up a choice list.
 * 
 */
public class ButtonComboBox extends ViewGroup {

	protected TextView 			mLabel;
	protected ButtonSpinner 				mSelector;
	float						mButtonSize;
	int							mButtonSizeAdjustment;
	boolean						mLabelPresent;

	public ButtonComboBox(Context context, int labelTextResId, int[] options) {
		super(context);
		
		mLabel = new TextView(context);
		mLabel.setGravity(Gravity.CENTER_VERTICAL);
		mLabel.setTextColor(Color.BLACK);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mLabel.setPadding(Utils.scale(5), 0, 0, 0);

		mSelector = new ButtonSpinner(context, options);
		
		// The label becomes a child only when a resource id is given. mLabelPresent records this
		// so that onLayout never positions a label that was not added.
		if (labelTextResId != 0)
			addView(mLabel);
		addView(mSelector);
		mButtonSize = 0;
		mButtonSizeAdjustment = 0;
		if (labelTextResId != 0)
			setLabelText(labelTextResId);
		mLabelPresent = labelTextResId != 0;
		
		if (options != null)
			setOptions(options);
	}

	/**
	 * By default the selected label is put in the selector.
	 * Sometime we don't want it to appear; this call allows
	 * an override label to be used. The selector is handled so that
	 * only when index 0 is selected is the override text put into it.
	 */
	public void setOverrideLabel(String overrideLabel) {
		mSelector.setOverrideLabel(overrideLabel);
	}
	
	/**
	 * Fix button size at fixed fraction.
	 */
	public void setOverrideButtonSize(float fract) {
		mButtonSize = fract;
	}

	/**
	 * Adjustment to actual size available when laying out.
	 */
	public void setButtonSizeAdjustment(int sizeAdjustment) {
		mButtonSizeAdjustment  = sizeAdjustment;
	}
	/**
	 * Configure the selection as read only.
	 */
	public void setReadOnly() {
		mSelector.setReadOnly();
	}
	
	/**
	 * Configure to act as trigger button: a click advances
	 * to the next option instead of showing a choice list.
	 */
	public void setTriggerMode(boolean on) {
		mSelector.setTriggerMode(on);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		
		// With the label hidden, the selector fills the whole width exactly.
		if (mLabel.getVisibility() == View.GONE) {
			mSelector.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
		else {
			// A fraction of zero means no fixed button size. The label gets its natural width and
			// the selector gets what is left.
			if (mButtonSize == 0) {
				// Measure label first, then selector in remaining space
				mLabel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
				mSelector.measure(MeasureSpec.makeMeasureSpec(width - mLabel.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
				
				// The selector never gets less than a third of the width. For example, with a
				// width of 300 and a selector measured at 80, it is remeasured at exactly 100.
				if (mSelector.getMeasuredWidth() < width / 3) {
					mSelector.measure(MeasureSpec.makeMeasureSpec(width / 3, MeasureSpec.EXACTLY), heightMeasureSpec);
				}			
			}
			else {
				// Fixed size is the fraction of (width minus adjustment), plus one pixel. For
				// example, width 320, adjustment 20 and fraction 0.4 give 120 + 1 = 121.
				int pxSize = (int) ((width - mButtonSizeAdjustment) * mButtonSize) + 1;
				
				mSelector.measure(MeasureSpec.makeMeasureSpec(pxSize, MeasureSpec.EXACTLY), heightMeasureSpec);
				// Here the selector is sized first and the label only gets the remaining width.
				mLabel.measure(MeasureSpec.makeMeasureSpec(width - mSelector.getMeasuredWidth(), MeasureSpec.AT_MOST), heightMeasureSpec);
			}
		}
			
		// Full given width, and as tall as the taller child.
		setMeasuredDimension(width, Math.max(mLabel.getMeasuredHeight(), mSelector.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mLabelPresent && mLabel.getVisibility() != View.GONE)
			mLabel.layout(0, (getMeasuredHeight() - mLabel.getMeasuredHeight()) / 2, 
				      mLabel.getMeasuredWidth(), (getMeasuredHeight() + mLabel.getMeasuredHeight()) / 2);
		// The selector is right-aligned and centred vertically; the label stays at the left edge.
		mSelector.layout(getMeasuredWidth() - mSelector.getMeasuredWidth(), (getMeasuredHeight() - mSelector.getMeasuredHeight()) / 2, 
			         getMeasuredWidth(), (getMeasuredHeight() + mSelector.getMeasuredHeight()) / 2);
	}	
	
	public void setLabelText(int labelTextResId) {
		mLabel.setText(labelTextResId);
	}
	
    public void setOptions(int[] options) {
    	mSelector.setOptions(options);
    }
    
    public void setOptions(Vector<CharSequence> options) {
    	mSelector.setOptions(options);
    }
	
	public TextView getLabelControl() {
		return mLabel;
	}

	public void setSelectedIndex(int value) {
		mSelector.setSelectedIndex(value);
	}

	public int getSelectedIndex() {
		return mSelector.getSelectedIndex();
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		mSelector.setOnItemSelectedListener(listener);
	}
	
	public ButtonSpinner getControl() {
		return mSelector;
	}

	public void setIconLeft(Drawable icon) {
		mLabel.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
}
