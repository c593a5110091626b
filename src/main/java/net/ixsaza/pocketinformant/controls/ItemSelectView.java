/*
 * Shows a set of labelled integer values as tappable pills that wrap onto extra rows when the
 * width runs out. Exactly one value is selected at a time, and that value's pill is drawn on a
 * rounded gradient background with white text. setItems builds one ItemView child per value and
 * selects the first value. onMeasure and onLayout then apply the same wrapping rule, and a click
 * updates mSelectedValue and tells the listener.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.CustomGradientDrawable;
import net.ixsaza.pocketinformant.controls.drawable.RoundedRectDrawable;

public class ItemSelectView extends ViewGroup implements View.OnClickListener {
	public interface OnSelectionChangeListener { public void selectionChanged(View control, int newValue); };
	
	/**
	 * Draws one option. Its size is fixed at construction from the text metrics, and it asks the
	 * enclosing view whether it is the selected one.
	 */
	public class ItemView extends View {
		int mValue;
		String mLabel;
		Paint mTextPaint;
		int mHeight;
		Rect mTextBounds;
		int mWidth;
		int mMargin;
		Drawable mBgDrawable;
		
		public ItemView(Context ctx, int value, String label) {
			super(ctx);
			setBackgroundColor(Color.TRANSPARENT);
			mValue = value;
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			mLabel = label;
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(Utils.scale(16));
			// The height is twice the text size. For example, a 16px text size gives mHeight 32,
			// and so mMargin 16.
			mHeight = (int)Math.ceil(mTextPaint.getTextSize() * 2);;
			mTextBounds = new Rect();
			mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBounds);
			mWidth = mTextBounds.width();
			mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), mTextBounds);
			mMargin = mHeight / 2;
			mBgDrawable = new RoundedRectDrawable(
				new CustomGradientDrawable(0xff336699, 0xff3870a4, 0xff6699cc),
				mMargin);
			// Horizontal padding of mMargin is added on each side. A label 40px wide at text size
			// 16 gives mWidth 40 + 32 = 72.
			mWidth += mMargin * 2;
		}
		
		public int getValue() {
			return mValue;
		}
		
		/**
		 * The background is painted only for the selected value. The baseline sits at a quarter of
		 * the height minus one, minus the ascent. Because the ascent is negative, the baseline
		 * lands below that quarter mark.
		 */
		@Override
		protected void onDraw(Canvas c) {
			if (getSelectedValue() == getValue()) {
				mBgDrawable.setBounds(0, 0, getWidth(), getHeight());
				mBgDrawable.draw(c);
				mTextPaint.setColor(Color.WHITE);
			} else {
				mTextPaint.setColor(0xff333333);
			}
			Paint.FontMetrics m = mTextPaint.getFontMetrics();
			c.drawText(mLabel, mMargin, mHeight / 4 - 1 - m.ascent, mTextPaint);
		};
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(mWidth, mHeight);
		}
	};
	
	ItemView[] mItems;
	int[] mValues;
	String[] mLabels;
	int mSelectedValue;
	OnSelectionChangeListener mListener;
	
	public ItemSelectView(Context ctx) {
		super(ctx);
	}
	
	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		mListener = listener;
	}
	
	public void setItems(int[] values, int[] labelResIds) {
		String[] strLabels = new String[labelResIds.length];
		for (int i = 0; i < labelResIds.length; i++) {
			strLabels[i] = getContext().getString(labelResIds[i]);
		}
		
		setItems(values, strLabels);
	}
	
	public void setItems(int[] values, String[] labels) {
		mValues = values;
		mLabels = labels;
		// values must be non-empty, and labels must be at least as long as values. Each call
		// resets the selection to the first value.
		mSelectedValue = mValues[0];
		updateControls();
	}
	
	public int getSelectedValue() {
		return mSelectedValue;
	}
	
	public void setSelectedValue(int value) {
		mSelectedValue = value;
		// Unlike onClick, this does not notify the listener.
		postInvalidate();
	}
	
	/**
	 * Items are placed left to right, and a new row starts when the running width passes the
	 * available width. Only the first item in the list is exempt, so a single oversized item still
	 * fits on the first row. For example, with a width of 200 and items 72, 80 and 90 wide: 72 and
	 * 152 fit, 242 overflows, so a row height is added and a second row starts at 90. The total
	 * height is two rows. The measured width is always the full given width.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int fullWidth = MeasureSpec.getSize(widthMeasureSpec);
		int fullHeight = MeasureSpec.getSize(heightMeasureSpec);
		int width = 0;
		int curY = 0;
		
		if (mItems != null && mItems.length > 0) {			
			for (int i = 0; i < mItems.length; i++) {
				mItems[i].measure(MeasureSpec.makeMeasureSpec(fullWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.AT_MOST));
				width += mItems[i].getMeasuredWidth();
				if (width > fullWidth && i > 0) {
					curY += mItems[i-1].getMeasuredHeight();
					width = mItems[i].getMeasuredWidth();
				}
			}
			curY += mItems[mItems.length-1].getMeasuredHeight();
		}
		
		setMeasuredDimension(fullWidth, curY);
	};
	
	/**
	 * This repeats onMeasure's wrapping rule so the rows match the measured height. Each time a
	 * row closes, it is laid out with its free space: the view width minus the width before the
	 * overflowing item. For a width of 200 with items 72 and 80, the free space is 48.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = 0;
		int firstLayout = 0;
		int curY = 0;
		
		for (int i = 0; i < mItems.length; i++) {
			width += mItems[i].getMeasuredWidth();
			if (width > getWidth() && i > 0) {
				layoutRow(getWidth() - width + mItems[i].getMeasuredWidth(), curY, firstLayout, i-1);
				firstLayout = i;
				curY += mItems[i-1].getMeasuredHeight();
				width = mItems[i].getMeasuredWidth();
			}
		}
		// The last row gets whatever width is left after its items.
		layoutRow(getWidth() - width, curY, firstLayout, mItems.length - 1);		
	}
	
	// Spreads the free row width evenly as margins around the items of the row
	private void layoutRow(int width, int curY, int firstIndex, int lastIndex) {
		int curX = 0;
		// The array has one entry more than the row has items. Entry k is the gap placed before
		// item k, so the final entry is the space left after the last item.
		int[] margins = Utils.getSizeArray(width, lastIndex - firstIndex + 2);
		for (int i = firstIndex, curMargin = 0; i <= lastIndex; i++, curMargin++) {
			curX += margins[curMargin];
			mItems[i].layout(curX, curY, curX + mItems[i].getMeasuredWidth(), curY + mItems[i].getMeasuredHeight());
			curX += mItems[i].getMeasuredWidth();
		}
	}
	
	public void onClick(View v) {
		// Only ItemView children are registered with this listener, in updateControls.
		if (v instanceof ItemView) {
			mSelectedValue = ((ItemView)v).getValue();
			if (mListener != null)
				mListener.selectionChanged(this, mSelectedValue);
			postInvalidate();
		}
	}
	
	private void updateControls() {
		// Old pills are discarded and rebuilt in value order, so the indexes of mItems match
		// mValues and mLabels.
		removeAllViews();
		mItems = new ItemView[mValues.length];
		for (int i = 0; i < mValues.length; i++) {
			ItemView item = new ItemView(getContext(), mValues[i], mLabels[i]);
			item.setOnClickListener(this);
			mItems[i] = item;
			addView(item);
		}
	}
}
