/*
 * Draws a header bar with a left icon, a single-line label and a right icon, laid out left to
 * right. A progress spinner shares the left icon's slot. The label shows either fixed text or text
 * built from a day value, and the background color follows that day. Compound drawables on the
 * label carry a left image, a filter funnel and a count badge. The show-flag setters only store
 * flags, so they take effect on the next setLabel or setCurrentDay call, which rebuilds the label.
 * Clicking the left icon opens a month-grid date picker.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.drawable.BadgeDrawable;
import net.ixsaza.pocketinformant.controls.drawable.CustomGradientDrawable;
import net.ixsaza.pocketinformant.controls.drawable.RowDrawable;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ScreenHeader extends ViewGroup implements View.OnCreateContextMenuListener,View.OnClickListener {
	TextView mLabel;
	ImageView mIcon;
	ProgressBar mProgress;
	ImageView mRightIcon;
	/**
	 * Text shown only while mDay is 0.
	 */
	String mLabelText;
	/**
	 * A value of 0 means no day, and refreshLabels then falls back to mLabelText.
	 */
	long mDay;
	boolean mShowDay;
	boolean mShowYear;
	boolean mShowMonth;
	boolean mShowDayNumber;
	boolean mShowWeekNumber;
	boolean mFilter;
	/**
	 * Count drawn in the badge; 0 means no badge.
	 */
	int mCount;
	Drawable mLeftDrawable;
	Drawable mFocusDrawable;
	/**
	 * Passed to each BadgeDrawable created after makeSmall.
	 */
	boolean mSmall;
	float mFontSize;
	boolean mFocusable;
	/**
	 * Last background color chosen by refreshLabels, returned by getColor.
	 */
	int mBaseColor;
	AppPreferences mPrefs;

	public ScreenHeader(Context ctx,String fontSizeKey) {
		super(ctx);
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
		mPrefs = new AppPreferences(ctx, false);
		mFontSize = mPrefs.getFontSizeMultiplierByKey(fontSizeKey);
		mCount = 0;
		mDay = 0;
		mLabelText = "";
		mShowDay = true;//By default show the day
		mShowYear = false;
		mShowMonth = true;
		mShowDayNumber = false;
		mShowWeekNumber = false;
		mFilter = false;
		mSmall = false;
		// Same color that refreshLabels uses when no day is set.
		mBaseColor = -10066330;
		
		//Create drawables.
		mFocusDrawable = ctx.getResources().getDrawable(android.R.drawable.list_selector_background);
		// A fixed focused-and-pressed state makes this drawable always render as highlighted when
		// onDraw paints it.
		mFocusDrawable.setState(new int[]{android.R.attr.state_enabled,
					android.R.attr.state_focused,
					android.R.attr.state_window_focused,
					android.R.attr.state_pressed});

		//Create children.
		mIcon = new ImageView(ctx);
		// The header handles the icon's clicks itself; see onClick.
		mIcon.setOnClickListener(this);
		mRightIcon = new ImageView(ctx);
		mProgress = new ProgressBar(ctx);
		mProgress.setIndeterminate(true);
		mProgress.setVisibility(View.INVISIBLE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        mIcon.setLayoutParams(params);
        mRightIcon.setLayoutParams(params);
        mRightIcon.setImageResource(R.drawable.empty_height_24); //set empty place for right icon to resize correctly control
        // The progress bar is added before the icon, so the icon draws above it in the same slot.
        addView(mProgress);
        addView(mIcon);
        
        //Create label.
		mLabel = new TextView(ctx);
		// getTextSize returns pixels; the result is scaled by the preference multiplier and 1.1
		// before being set back.
		mLabel.setTextSize(Utils.unScaleFloat(mLabel.getTextSize() * mFontSize * 1.1f));
		mLabel.setGravity(Gravity.CENTER_VERTICAL);
		mLabel.setTextColor(Color.WHITE);
		mLabel.setBackgroundColor(Color.TRANSPARENT);
		mLabel.setSingleLine(true);
        params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        mLabel.setLayoutParams(params);
        addView(mLabel);
        
        //Add the right icon.
        addView(mRightIcon);
	}
	
	public void setShowDay(boolean bShow) {
		mShowDay = bShow;
	}
	/**
	 * The one-argument form also turns the month on.
	 */
	public void setShowYear(boolean bShow) {
		setShowYear(bShow,true);
	}
	public void setShowYear(boolean bShow,boolean bShowMonth) {
		mShowYear = bShow;
		mShowMonth = bShowMonth;
	}
	public void setShowDayNumber(boolean bShow) {
		mShowDayNumber = bShow;
	}
	public void setShowWeekNumber(boolean bShow) {
		mShowWeekNumber = bShow;
	}
		
	public void makeSmall() {
		// Each call shrinks the current size again by 0.9, so calling twice gives 0.81 of the
		// size.
		mLabel.setTextSize(Utils.unScaleFloat((mLabel.getTextSize() * 0.9f)));
		// Clearing the image also drops the height placeholder, so the right slot can collapse.
		mRightIcon.setImageDrawable(null);
		mSmall = true;
		requestLayout();
	}
	
	public void setHeaderFocusable(boolean bValue) {
		setFocusable(bValue);
		setClickable(bValue);
	}
	
	public void addHeaderContextMenu() {
		// Focusable and clickable are needed so a long press raises the context menu.
		setHeaderFocusable(true);
		setOnCreateContextMenuListener(this);
	}
	
	public void showProgress(boolean bShow) {
		// The spinner and icon swap visibility so one slot shows only one of them.
		mProgress.setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
		mIcon.setVisibility(bShow ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v instanceof ScreenHeader) {
			ActionMenu.createHelperContextMenu(getContext(), menu);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		//Measure all the children.
		measureChild(mIcon, widthMeasureSpec, heightMeasureSpec);
		// The spinner is forced to the icon's exact size so both fit the same slot.
		measureChild(mProgress,MeasureSpec.makeMeasureSpec(mIcon.getMeasuredWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(mIcon.getMeasuredHeight(), MeasureSpec.EXACTLY));
		measureChild(mRightIcon, widthMeasureSpec, heightMeasureSpec);
		// Example: width 480, icon 48, right icon 24 gives 408; the label then gets exactly 406.
		int labelWidth = widthSize-mIcon.getMeasuredWidth()-mRightIcon.getMeasuredWidth();
		mLabel.measure(MeasureSpec.makeMeasureSpec(labelWidth-2, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
		
		// Height is the tallest child plus 2.
		setMeasuredDimension(widthSize, Math.max(Math.max(mIcon.getMeasuredHeight(), mRightIcon.getMeasuredHeight()),mLabel.getMeasuredHeight()) + 2);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int curX = 0;
	
		//Layout the icon
		mIcon.layout(curX, (getMeasuredHeight()-mIcon.getMeasuredHeight())/2, curX+mIcon.getMeasuredWidth(), (getMeasuredHeight()+mIcon.getMeasuredHeight())/2);
		mProgress.layout(curX, (getMeasuredHeight()-mProgress.getMeasuredHeight())/2, curX+mProgress.getMeasuredWidth(), (getMeasuredHeight()+mProgress.getMeasuredHeight())/2);
		// The 2px gap here matches the 2px taken from the label width, so the right icon ends at
		// the right edge: 48+2+406+24 = 480.
		curX += mIcon.getMeasuredWidth() + 2;

		//Layout the label
		mLabel.layout(curX, (getMeasuredHeight()-mLabel.getMeasuredHeight())/2, curX+mLabel.getMeasuredWidth(), (getMeasuredHeight()+mLabel.getMeasuredHeight())/2);
		curX += mLabel.getMeasuredWidth();

		//Layout the right icon
		mRightIcon.layout(curX, (getMeasuredHeight()-mRightIcon.getMeasuredHeight())/2, curX+mRightIcon.getMeasuredWidth(), (getMeasuredHeight()+mRightIcon.getMeasuredHeight())/2);
		//We don't need to increase curX because nothing come after right icon.
	}

	public void setIcon(int iResId) {
		mIcon.setImageResource(iResId);
	}
	
	public void setRightIcon(int iResId) {
		// Passing 0 restores the placeholder rather than leaving the slot empty.
		if(iResId == 0) { //set empty place for right icon to resize correctly control
			mRightIcon.setImageResource(R.drawable.empty_height_24);
		} else {
			mRightIcon.setImageResource(iResId);
		}
	}
	
	public void setLabel(String strValue) {
		mLabelText = strValue;
		refreshLabels();
	}
	
	public String getLabel() {
		// Returns the displayed text, which in day mode is the built date string, not mLabelText.
		return mLabel.getText().toString();
	}
	
	public int getColor() {
		return mBaseColor;
	}
	
	/**
	 * Unlike the show flags, these setters redraw immediately.
	 */
	public void setFilter(boolean bFilter) {
		//Set value.
		mFilter = bFilter;
		//Update display.
		updateDrawables();
	}
	
	public void setCurrentDay(long lDay) {
		//Set value.
		mDay = lDay;
		//Update display.
		refreshLabels();
	}
	
	public long getCurrentDay() {
		return mDay;
	}

	private void refreshLabels() {
		int backgroundColor;
		
		if (mDay != 0) {
			String strLabel = "";
			if (mShowDay) {
				strLabel += Utils.dateToWeekDayStr(mDay);
			}
			if (mShowYear) {
				if (strLabel.length() != 0) {
					// Year and month text goes in parentheses after a weekday, or stands alone
					// when the weekday is hidden.
					strLabel += " (" + (mShowMonth ? Utils.dateToMonthYearStr(mDay) : ("" + Utils.dateToYear(mDay))) + ")";
				} else {
					strLabel += (mShowMonth ? Utils.dateToMonthYearStr(mDay) : ("" + Utils.dateToYear(mDay)));
				}
			}
			if (mShowDayNumber) {
				// With both flags set, the suffix becomes "(<day of year> w<week>)"; with only the
				// week flag, it becomes "(w<week>)".
				strLabel += " (" + Utils.dateToDayOfTheYear(mDay) + (mShowWeekNumber?(" w" + Utils.dateToWeekOfTheYear(mDay)):"") + ")";
			} else if (mShowWeekNumber) {
				strLabel += " (w" + Utils.dateToWeekOfTheYear(mDay) + ")";
			}
			mLabel.setText(strLabel);

			//Set background color depending on the kind of day.
			backgroundColor = mPrefs.getInt("ColorWorkday");
			// The today test is checked first, so today's color wins even when today falls on a
			// weekend.
			if (mDay == Utils.getToday()) {
				backgroundColor = mPrefs.getInt("ColorToday");
			} else if (Utils.isWeekend(mDay)) {
				backgroundColor = mPrefs.getInt("ColorWeekend");
			}
			mBaseColor = backgroundColor;

			//Set text color.
			int textColor = Utils.getContrastColor(backgroundColor);
			// A new gradient is built on each refresh from the chosen color.
			setBackgroundDrawable(new CustomGradientDrawable(backgroundColor));
			mLabel.setTextColor(textColor);
		} else {
			mLabel.setText(mLabelText);
			backgroundColor = -10066330;
			mBaseColor = backgroundColor;
			
			setBackgroundDrawable(new CustomGradientDrawable(backgroundColor));
			mLabel.setTextColor(Color.WHITE);
		}
	}
	
	public void setItemCount(int iCount) {
		//Set value.
		mCount = iCount;
		//Update display.
		updateDrawables();
	}
	
	public void setLeftDrawable(Drawable img) {
		//Set value.
		mLeftDrawable = img;
		//Update display.
		updateDrawables();
	}
	
	private void updateDrawables() {
		//With both a filter and items, show the filter image followed by the badge.
		if (mCount != 0 && mFilter) {
			mLabel.setCompoundDrawablesWithIntrinsicBounds(
					mLeftDrawable,
					null, 
					new RowDrawable(new Drawable[]{
							getContext().getResources().getDrawable(R.drawable.funnel_small),
							new BadgeDrawable(""+mCount,mSmall)},
							Utils.scale(2)),
					null);
		} else if (mFilter) {
			// Filter only: funnel alone, no badge.
			mLabel.setCompoundDrawablesWithIntrinsicBounds(
					mLeftDrawable,
					null, 
					getContext().getResources().getDrawable(R.drawable.funnel_small),
					null);
		} else {
			// No filter: badge only when the count is nonzero.
			mLabel.setCompoundDrawablesWithIntrinsicBounds(
					mLeftDrawable,
					null, 
					mCount == 0 ? null : new BadgeDrawable(""+mCount,mSmall), 
					null);
		}
	}

	@Override
	protected void onDraw(Canvas c) {
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());
		
		// The highlight is painted before super.onDraw, so it sits under the child views.
		if(isFocused() || isPressed()) {
			//Draw the focus state.
			mFocusDrawable.setBounds(bounds);
			mFocusDrawable.draw(c);
		}

		//Draw the parent.
		super.onDraw(c);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bRes = super.onTouchEvent(event);
		// Redrawing on every touch event updates the pressed highlight in onDraw.
		postInvalidate();
		return bRes;
	}
	
	@Override
	public void onClick(View v) {
		if (v == mIcon) {
			// The picker opens only inside MainActivity and only when a day is set; main.getView()
			// receives the picked date.
			if (getContext() instanceof MainActivity) {
				if (getCurrentDay() != 0) {
					MainActivity main = (MainActivity)getContext();
					MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(getContext(),main.getView(),getCurrentDay());
					dlg.show();
				}
			}
		}
	}
		
}
