/*
 * Draws a screen header bar: a background drawable (tiled when it is a bitmap), a title centered
 * in the space left between optional left and right controls, and a help context menu on long
 * press. The title shows a formatted date when a nonzero day is set, and the plain label
 * otherwise; both setCurrentDay and setLabel go through refreshLabels. Setting a side control
 * rebuilds the child list, and measuring shrinks the title font when the text wraps to a second
 * line. The show-flag setters only store flags, so they take effect at the next setCurrentDay or
 * setLabel call.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;

/*
 * Header of a screen displaying a title centered between
 *  optional left and right controls.
 */
public class ButtonScreenHeader extends ViewGroup
	implements View.OnCreateContextMenuListener
{
	/**
	 * Background drawable; its intrinsic height fixes the header height that onMeasure reports.
	 */
	protected Drawable		mBg;
	protected int			mHeight;
	protected TextView 		mTitle;
	protected int			mPadding;
	/**
	 * Divisors of the header height that give the title font size. The large one is used for
	 * single-line text and the small one after wrapping, so a bigger multiplier means smaller
	 * text.
	 */
	protected float			mFontSizeMultiplierLarge;
	protected float			mFontSizeMultiplierSmall;
	View					mLeftControl;
	View					mRightControl;
	boolean					mShowDay;
	boolean					mShowMonth;
	boolean					mShowYear;
	boolean					mShowDayNumber;
	boolean					mShowWeekNumber;
	/**
	 * When equal to "FontMonth", the title shows only month and year instead of the flag-driven
	 * date format.
	 */
	String					mFontSizeKey;
	/**
	 * Day shown in the title; 0 means no date, and mLabelText is shown instead.
	 */
	long					mDay;
	CharSequence			mLabelText;

	public ButtonScreenHeader(Context context, String fontSizeKey) {
		super(context);
		
		mFontSizeKey = fontSizeKey;
		
		mShowDay = true;
		mShowYear = false;
		mShowMonth = true;
		mShowDayNumber = false;
		mShowWeekNumber = false;
		mFontSizeMultiplierLarge = 2;
		mFontSizeMultiplierSmall = 2.3f;
		
		mPadding = Utils.scale(5f);
		mDay = 0;
		mLabelText = "";
		
		mBg = context.getResources().getDrawable(R.drawable.header_bg);
		mHeight = mBg.getIntrinsicHeight();
		
		// Title control; text size is adjusted when measuring
		mTitle = new TextView(context);
		
		mTitle.setTextColor(Color.WHITE);
		mTitle.setBackgroundColor(Color.TRANSPARENT);
		mTitle.setEllipsize(TextUtils.TruncateAt.END);
		mTitle.setMaxLines(2);
		mTitle.setShadowLayer(1, 1, 1, Color.BLACK);
		mTitle.setGravity(Gravity.CENTER);
		
		// Adds the title as the only child until side controls are set.
		updateControls();
		
		setOnCreateContextMenuListener(this);
		// ViewGroups skip onDraw by default; without this the background would not be painted.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mBg instanceof BitmapDrawable) {
			int tileStep = Utils.scale(25);
			// Ceiling of the leftover width over the step. For example, width 300, tile 100 and
			// step 25 give (200 + 24) / 25 = 8, so tiles start at 0 through 200 and the last one
			// ends at 300.
			int nTiles = (getMeasuredWidth() - mBg.getIntrinsicWidth() + tileStep - 1) / tileStep;
			
			// The result is negative when the view is narrower than one tile; one tile is still
			// drawn at 0.
			if (nTiles < 0)
				nTiles = 0;
			
	        // Draws right to left, so the leftmost tile is painted last and sits on top of the
	        // overlaps.
	        for (int i = nTiles; i >= 0; i--) {
				mBg.setBounds(i * tileStep, 0, i * tileStep + mBg.getIntrinsicWidth(), mBg.getIntrinsicHeight());
				mBg.draw(canvas);
	        }
		}
		else {
			// Non-bitmap backgrounds are stretched over the whole header instead of tiled.
			mBg.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
			mBg.draw(canvas);
		}
	}

	/**
	 * Set a little progress indicator.
	 */
	public void showProgress(boolean inProgress) {
        // Progress is only shown when the host is MainActivity; in any other context the call does
        // nothing.
        if (getContext() instanceof MainActivity)
        	((MainActivity) getContext()).showProgress(inProgress);
	}
		
	/**
	 * Set the current day associated with this header.
	 */
	public void setCurrentDay(long day) {
		mDay = day;
		refreshLabels();
	}
	
	public long getCurrentDay() {
		return mDay;
	}
	
	private void refreshLabels() {
		if (mDay != 0) {
			String label = "";
			if (mFontSizeKey.equals("FontMonth"))
				label = Utils.dateToMonthYearStr(mDay);
			else
				label += Utils.formatHeaderDate(mDay, mShowDay, mShowMonth, mShowYear, mShowDayNumber, mShowWeekNumber);
			mTitle.setText(label);
		}
		else
			mTitle.setText(mLabelText);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Display a reference to basic navigation and help commands
		if (v instanceof ButtonScreenHeader) {
			// The help menu is built only when the long-pressed view is the header itself.
			ActionMenu.createHelperContextMenu(getContext(), menu);
		}
	}

    public void setLeftControl(View control) {
    	mLeftControl = control;
    	updateControls();
    }
    
    public void setRightControl(View control) {
    	mRightControl = control;
    	updateControls();
    }
    
    public void setLabel(CharSequence labelText) {
    	mLabelText = labelText;
    	refreshLabels();
	}
    
    /**
     * Return the current label.
     */
    public String getLabel() {
    	// Returns the displayed text, which may be the formatted date rather than the label passed
    	// to setLabel.
    	return mTitle.getText().toString();
    }
    
    /**
     * Show the day in date string.
     */
    public void setShowDay(boolean flag) {
    	mShowDay = flag;
    }
   
    public void setShowYear(boolean flag) {
    	// The one-argument form also turns the month on.
    	setShowYear(flag, true);
    }
    
    /**
     * Show the year and month in date string.
     */
    public void setShowYear(boolean flag, boolean month) {
    	mShowYear = flag;
    	mShowMonth = month;
    }
       
    /**
     * Show the day number.
     */
    public void setShowDayNumber(boolean flag) {
    	mShowDayNumber = flag;
    }
    
    /**
     * Set the week number flag.
     */
    public void setShowWeekNumber(boolean flag) {
    	mShowWeekNumber = flag;
    }
    
    private void updateControls() {
    	// Rebuilds every child so a replaced side control is dropped; the title is always re-added
    	// first.
    	removeAllViews();
    	addView(mTitle);
    	if (mLeftControl != null)
    	    addView(mLeftControl);
    	if (mRightControl != null)
    	    addView(mRightControl);
    }
	    
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		 
		// Full width less padding for title
		int titleWidth = widthSpecSize - mPadding * 2;
		
		if (mLeftControl != null) {
			mLeftControl.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.AT_MOST), 
				                 MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
			// Each side control takes its width plus a scaled 5 gap from the title space. For
			// example, 480 wide with padding 5 and a 60-wide left control leaves 470 - 65 = 405.
			titleWidth -= mLeftControl.getMeasuredWidth() + Utils.scale(5);
		}
		if (mRightControl != null) {
			mRightControl.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.AT_MOST), 
					              MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
			titleWidth -= mRightControl.getMeasuredWidth() + Utils.scale(5);
		}

		// The font size is height / 2 px, converted back to unscaled units for setTextSize. A 50
		// px header gives 25.
		mTitle.setTextSize(Utils.unScaleFloat(mHeight / mFontSizeMultiplierLarge));
		mTitle.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
				       MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
		// If we wrapped, readjust for two-line layout
		if (mTitle.getLineCount() > 1) {
			// The title is remeasured at height / 2.3. It may still need two lines, which maxLines
			// 2 with end ellipsizing handles.
			mTitle.setTextSize(Utils.unScaleFloat(mHeight / mFontSizeMultiplierSmall));
			mTitle.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
				           MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
		}
		
		// The height ignores the spec and is always the background's intrinsic height.
		setMeasuredDimension(widthSpecSize, mHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Center within space between anchor points
		int leftPos = mPadding;
		int rightPos = r - l - mPadding;
		int leftAnchor = leftPos;
		int rightAnchor = rightPos;
		if (mLeftControl != null) {
			mLeftControl.layout(leftPos, (getHeight() - mLeftControl.getMeasuredHeight()) / 2,
				                leftPos + mLeftControl.getMeasuredWidth(), (getHeight() + mLeftControl.getMeasuredHeight()) / 2);
			leftAnchor += mLeftControl.getMeasuredWidth();
		}
		if (mRightControl != null) {
			mRightControl.layout(rightPos - mRightControl.getMeasuredWidth(), (getHeight() - mRightControl.getMeasuredHeight()) / 2,
			                     rightPos, (getHeight() + mRightControl.getMeasuredHeight()) / 2);
			rightAnchor -= mRightControl.getMeasuredWidth();
		}
		// The title is centered between the anchors, not across the whole header. With 480 width,
		// padding 5 and a 60-wide left control, the anchors are 65 and 475, so the title centers
		// at 270.
		mTitle.layout((rightAnchor + leftAnchor - mTitle.getMeasuredWidth()) / 2,
				     (getHeight() - mTitle.getMeasuredHeight()) / 2, 
			         (rightAnchor + leftAnchor + mTitle.getMeasuredWidth()) / 2,
			         (getHeight() + mTitle.getMeasuredHeight()) / 2);
	}
}
