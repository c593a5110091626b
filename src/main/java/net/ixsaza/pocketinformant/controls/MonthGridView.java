/*
 * Builds and draws a month calendar as a grid of day cells, with a row of weekday headers and an
 * optional column of week numbers. createControls works out the whole weeks that cover the month
 * of the selected day and adds header and cell child views. updateCells then loads per-day event
 * data through a DataLoader and repaints the cells. onMeasure and onLayout place children by their
 * type rather than by child order: headers across the top, week numbers down the left, cells row
 * by row. Clicks and setCurrentDay mark one cell active and report the day to an OnDaySelected
 * listener, and a long press opens a menu to add an event or task on that day.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.DataLoader;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.drawable.FrameDrawable;
import net.ixsaza.pocketinformant.controls.drawable.MonthTimelineDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.BaseMainView.CategoryFilterInfo;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class MonthGridView extends ViewGroup implements OnClickListener, OnCreateContextMenuListener {
	
	/**
	 * mMonthDay is the first day of the month being shown; mDay is the selected day, which can
	 * fall outside that month when a leading or trailing cell is chosen.
	 */
	long mMonthDay, mDay;
	BaseMainView mParent;
	/**
	 * Copied from preferences in createControls and read by each DayCell's updateColors through
	 * its mGrid reference.
	 */
	int mWorkdayColor, mWeekendColor, mTodayColor;
	float mFontSize;
	
	/**
	 * Day cells in grid order, row by row, seven per week; null until createControls has run once.
	 */
	Vector<DayCell> mItems;
	OnDaySelected mDaySelectedListener;

	/**
	 * Runs the per-cell event lookups of updateCells; createControls and onClose call
	 * checkCompletion on it before the cells it works on are replaced or the view goes away.
	 */
	DataLoader mHasEventsDataLoader;
	
	AppPreferences mPrefs;
	MainDbInterface mDb;
	
			
	public MonthGridView(Context ctx, BaseMainView parent, MainDbInterface db) {			
		super(ctx);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.FILL_PARENT));
		
		mHasEventsDataLoader = new DataLoader();
		
		mPrefs = new AppPreferences(ctx, false);
		mFontSize = mPrefs.getFontSizeMultiplierByKey("FontMonth");
		
		mDb = db;
		mParent = parent;
	}	
	/**
	 * Called when the view is closed, so the loader can settle any event lookup still in flight.
	 */
	public void onClose() {
		mHasEventsDataLoader.checkCompletion();
	}
	
	public long getCurrentDay() {
		return mDay;
	}
	public long getMonthDay() {
		return mMonthDay;
	}

	public void setCurrentDay(long day, Runnable finish) {
		setCurrentDay(day, true, finish);
	}
	/**
	 * A day in the month already shown only refreshes the event marks; any other day rebuilds
	 * every child view for its month. Either way the new day is then marked active and reported to
	 * the listener as a non-click selection.
	 */
	public void setCurrentDay(long day, boolean force, Runnable finish) {
		mDay = day;
		if(Utils.truncateToMonth(day) == mMonthDay) 
			updateCells(finish);
		else {
			mMonthDay = Utils.truncateToMonth(day);
			createControls(finish);
		}		
		setActive(mDay, false);
	}	
	public void setOnDaySelected(OnDaySelected listener) {
		mDaySelectedListener = listener;
	}
	/**
	 * Needs mItems, so createControls must have run first. Every cell is updated, so exactly the
	 * cell whose date equals day becomes active (none if the day is not in the grid). The listener
	 * is told even when no cell matches.
	 */
	public void setActive(long day, boolean click) {
		Enumeration<DayCell> e = mItems.elements();
		while(e.hasMoreElements()) {
			DayCell dayInfo = e.nextElement();
			dayInfo.setActive(dayInfo.getDate() == day);
		}
		if(mDaySelectedListener != null)
			mDaySelectedListener.daySelected(this, day, click);
	}
	/**
	 * Leaves rect unchanged when no cell holds that day, so callers should preset it if they need
	 * to detect a miss.
	 */
	public void getDayRect(long day, Rect rect) {
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child instanceof DayCell) {
				long curDate = ((DayCell)child).getDate();
				if(curDate == day) {
					rect.left = child.getLeft();
					rect.top = child.getTop();
					rect.right = child.getLeft() + child.getWidth();
					rect.bottom = child.getTop() + child.getHeight();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the grid from mDay. Children are added in this order: an optional blank weekday
	 * header, seven weekday headers, the day cells, then the optional week-number headers;
	 * measuring and layout find them by instanceof, not by index.
	 */
	public void createControls(Runnable finish) {
		mHasEventsDataLoader.checkCompletion();
		
		removeAllViews();
		
		mWorkdayColor = mPrefs.getInt("ColorWorkday");
		mWeekendColor = mPrefs.getInt("ColorWeekend");
		mTodayColor = mPrefs.getInt("ColorToday");
		
		Calendar calendar = Calendar.getInstance();
		// Truncating to the day before setting DAY_OF_MONTH to 1 gives the start of the month,
		// which becomes mMonthDay.
		calendar.setTimeInMillis(Utils.truncateDate(mDay));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		
		long lFirstDay = calendar.getTime().getTime();		
		mMonthDay = lFirstDay;
		long lThisMonthStart = lFirstDay;
		long lLastDay = Utils.addMonthToDate(lFirstDay);
		long lNextMonthStart = lLastDay;
		// Stays 0 when the month already begins on the first weekday, so no cell is then flagged
		// as the previous month's last day.
		long lPrevMonthEnd = 0;
		
    	// Steps back to the first weekday on or before the 1st. The first step lands on the
    	// previous month's last day, which is why lPrevMonthEnd is captured only once.
    	while(!Utils.isFirstWeekDay(lFirstDay)) {
    		lFirstDay = Utils.addDays(lFirstDay, -1);
    		if(lPrevMonthEnd == 0)
    			lPrevMonthEnd = lFirstDay; // day before first one
    	}
    	
    	// The end bound starts as the 1st of next month, so step back one day to this month's last
    	// day and then forward to the end of that week; the grid therefore always covers whole
    	// weeks.
    	lLastDay = Utils.addDays(lLastDay, -1);
    	while(!Utils.isLastWeekDay(lLastDay)) {
    		lLastDay = Utils.addDays(lLastDay, 1);
    	}    	

    	int aWeekdays[] = Utils.getDaysOfWeekNames();
    	
		// The blank header sits above the week-number column so the seven day headers line up with
		// the day columns.
		if(mPrefs.getBoolean("EventMonthShowWeekNumber")) {
			WeekdayHeader w = new WeekdayHeader(getContext(), -1);
			w.setLayoutParams(new ViewGroup.LayoutParams(
	    			ViewGroup.LayoutParams.FILL_PARENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT));
			addView(w);
		}
    	for(int j = 0; j < 7; j++) {
    		WeekdayHeader w = new WeekdayHeader(getContext(), aWeekdays[j]);
    		w.setLayoutParams(new ViewGroup.LayoutParams(
	    			ViewGroup.LayoutParams.FILL_PARENT,
	    			ViewGroup.LayoutParams.WRAP_CONTENT));
    		addView(w);
    	}

    	long lCurrentDay = lFirstDay;		
		mItems = new Vector<DayCell>();
    	// One cell per day from the first grid day to the last inclusive; a 35-day span gives five
    	// rows.
    	while(lCurrentDay <= lLastDay) {
    		
    		// The month name is shown on the first grid cell and on the 1st of this and of next
    		// month. Cells before this month or from next month on are flagged as out of month,
    		// and the two month-boundary days get the border flags.
    		DayCell dayInfo = new DayCell(getContext(), this, mDb, mPrefs, lCurrentDay, mFontSize, 
    				lCurrentDay == lFirstDay || lCurrentDay == lThisMonthStart || lCurrentDay == lNextMonthStart, lCurrentDay < lThisMonthStart, lCurrentDay >= lNextMonthStart, lCurrentDay == lNextMonthStart, lCurrentDay == lPrevMonthEnd);
    		dayInfo.setOnClickListener(this);
    		dayInfo.setOnCreateContextMenuListener(this);
    		mItems.add(dayInfo);
    		addView(dayInfo);

    		lCurrentDay = Utils.addDays(lCurrentDay, 1);
    	}

		if(mPrefs.getBoolean("EventMonthShowWeekNumber")) {
			// Assumes the cell count is a whole number of weeks, as built above.
			int iWeeks = mItems.size() / 7;		    		
	    	lCurrentDay = lFirstDay;		
			for(int i = 0; i < iWeeks; i++) {
	    		// Each row's week number is taken from the second day of that row, not the first.
	    		WeekNumberHeader w = new WeekNumberHeader(getContext(), Utils.addDays(lCurrentDay, 1));
	    		w.setLayoutParams(new ViewGroup.LayoutParams(
		    			ViewGroup.LayoutParams.FILL_PARENT,
		    			ViewGroup.LayoutParams.WRAP_CONTENT));
	    		addView(w);
	    		lCurrentDay = Utils.addDays(lCurrentDay, 7);
			}
		}

    	// mark events
    	updateCells(finish);		
	}

    /**
     * With no database nothing is loaded and finish is never run. Otherwise the first runnable
     * queries events for each cell, and the second invalidates the cells and then runs finish.
     * Both loops stop early if their thread is interrupted.
     */
    void updateCells(final Runnable finish) {
		if (mDb != null)
			mHasEventsDataLoader.startDataLoad(new Runnable() {
				@Override
				public void run() {
			    	Enumeration<DayCell> e = mItems.elements();
					while(e.hasMoreElements() && !Thread.currentThread().isInterrupted()) {
						e.nextElement().updateHasEventsStatus();
					}
				}
			}, new Runnable() {
				@Override
				public void run() {
					Enumeration<DayCell> e = mItems.elements();
					while(e.hasMoreElements() && !Thread.currentThread().isInterrupted()) {
						e.nextElement().invalidate();
					}
					if(finish != null)
						finish.run();
				}
			});
    }
    	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the spec sizes as they are, whatever the mode, and reports them as the measured
		// size.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if(mItems != null) {

			// Number of grid rows; every row below the header gets one entry of the heights array.
			int weeks = mItems.size() / 7;
			int heights[];
			
			int heightOfHeader = WeekdayHeader.getPreferredHeight();
			// The height left after the weekday header is divided into one height per week row;
			// the week-number headers and the day cells of row j both use heights[j].
			heights = Utils.getSizeArray(height - heightOfHeader, weeks);
			

			int i = 0;
			int preferredWidth = width;
			int widthOfWeekHeader = WeekNumberHeader.getPreferredWidth();
			// The week-number column takes its width off the top, so the seven day columns share
			// what is left.
			if(mPrefs.getBoolean("EventMonthShowWeekNumber")) {
				preferredWidth -= widthOfWeekHeader;

				i = 0;
				for(int j = 0; j < getChildCount(); j++) {
					View child = getChildAt(j);
					// Week-number headers appear in row order among the children, so a counter
					// over them picks the matching row height.
					if(child instanceof WeekNumberHeader) {
						int subWidthSpec = MeasureSpec.makeMeasureSpec(widthOfWeekHeader, MeasureSpec.EXACTLY);
						int subHeightSpec = MeasureSpec.makeMeasureSpec(heights[i], MeasureSpec.EXACTLY);
						i++;
						measureChild(child, subWidthSpec, subHeightSpec);
					}
				}
	    	}

			int widths[] = Utils.getSizeArray(preferredWidth, 7);
			i = 0;
			for(int j = 0; j < getChildCount(); j++) {
				View child = getChildAt(j);
				if(child instanceof WeekdayHeader) {
					String text = ((WeekdayHeader)child).getLabel();
					// The blank header is the corner above the week-number column and gets that
					// column's width; the labelled headers take the seven column widths in turn.
					if(text.equals("")) {
						int subWidthSpec = MeasureSpec.makeMeasureSpec(widthOfWeekHeader, MeasureSpec.EXACTLY);
						int subHeightSpec = MeasureSpec.makeMeasureSpec(heightOfHeader, MeasureSpec.EXACTLY);						
						measureChild(child, subWidthSpec, subHeightSpec);
					}
					else {
						int subWidthSpec = MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY);
						int subHeightSpec = MeasureSpec.makeMeasureSpec(heightOfHeader, MeasureSpec.EXACTLY);
						i++;
						measureChild(child, subWidthSpec, subHeightSpec);
					}
				}
			}			

			Enumeration<DayCell> e = mItems.elements();
			// Cells take widths[i] by column and heights[j] by row, so a whole column has one
			// width and a whole row one height.
			for(int j = 0; j < weeks; j++) {
				for(i = 0; i < 7 && e.hasMoreElements(); i++) {
					int subWidthSpec = MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY);
					int subHeightSpec = MeasureSpec.makeMeasureSpec(heights[j], MeasureSpec.EXACTLY);
					e.nextElement().measure(subWidthSpec, subHeightSpec);
				}
			}
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = 0;
		int x = 0; 
		int weekNumberWidth = 0;
		int weekdayHeaderHeight = 0;
		// First pass lays the headers left to right along the top; the blank header, added first,
		// ends up in the corner. The first header's height becomes the top offset for everything
		// below it.
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child instanceof WeekdayHeader) {
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				x += child.getMeasuredWidth();
				if(weekdayHeaderHeight == 0)
					weekdayHeaderHeight	= child.getMeasuredHeight();
			}
		}
		y += weekdayHeaderHeight;
		x = 0;
		// Second pass stacks the week-number headers down the left edge under the header row;
		// their width becomes the x offset of the day cells, and stays 0 when the column is off.
		for(int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if(child instanceof WeekNumberHeader) {
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				y += child.getMeasuredHeight();
				if(weekNumberWidth == 0)
					weekNumberWidth	= child.getMeasuredWidth();	
			}
		}
		y = weekdayHeaderHeight;
		// Third pass places the cells row by row, starting each row at the week-number width and
		// moving down by the cell height after the seventh cell.
		if(mItems != null) {
			int weeks = mItems.size() / 7;
			Enumeration<DayCell> e = mItems.elements();
			for(int j = 0; j < weeks; j++) {
				x = weekNumberWidth;
				for(int i = 0; i < 7 && e.hasMoreElements(); i++) {
					DayCell child = e.nextElement();
					child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
					x += child.getMeasuredWidth();
					if(i == 6)
						y += child.getMeasuredHeight();
				}
			}
		}
	}

	/**
	 * Gray box with the week-of-year number centred in white, one per grid row.
	 */
	public static class WeekNumberHeader extends View {
		String mLabel;
		Paint mTextPaint;
		int mColor;
		Drawable mBgDrawable;
		
		public WeekNumberHeader(Context ctx, long date) {
			super(ctx);
			setBackgroundColor(0x00000000);
			mLabel = Utils.dateToWeekOfTheYear(date) + "";
			mTextPaint = new Paint();
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize()));
			mColor = 0xff999999;
			mTextPaint.setColor(0xffffffff);
			mBgDrawable = new ColorDrawable(mColor);	
		}
		/**
		 * Width is the scaled default text size rounded up plus 2 pixels; it does not depend on
		 * the actual digits.
		 */
		public static int getPreferredWidth() {
			Paint textPaint = new Paint();
			textPaint.setTextSize(Utils.scaleFloat(textPaint.getTextSize()));
			int maxWidth = 0;
			for(int i = 20; i < 60; i++)
				maxWidth = Math.max(maxWidth, (int)Math.ceil(textPaint.getTextSize()) + 2);
			return maxWidth;
		}		
		@Override
		protected void onDraw(Canvas c) {
			mBgDrawable.setBounds(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()));
			mBgDrawable.draw(c);
			FontMetrics metrics = mTextPaint.getFontMetrics();
			// Centres the text vertically: with height 30, ascent -10 and descent 3 the baseline
			// is (30 - 13) / 2 + 10 = 18.5.
			c.drawText(mLabel, getMeasuredWidth() / 2, 
					(getMeasuredHeight() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent,
					mTextPaint);
		}
	}

	/**
	 * Gray header cell with a weekday name, or an empty label for weekday -1, which onMeasure uses
	 * to spot the corner cell.
	 */
	public static class WeekdayHeader extends View {
		String mLabel;
		Paint mTextPaint;
		Paint mBorderPaint;
		int mColor;
		Drawable mBgDrawable;
		
		public WeekdayHeader(Context ctx, int weekday) {
			super(ctx);
			setBackgroundColor(0x00000000);
			mLabel = weekday == -1 ? "" : Utils.dayOfTheWeekToStr(weekday);
			mTextPaint = new Paint();
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize()));
			mBorderPaint = new Paint();
			mBorderPaint.setColor(0xff666666);		
			mColor = 0xff999999;
			mTextPaint.setColor(0xffffffff);
			mBgDrawable = new ColorDrawable(mColor);	
		}

		public String getLabel() {
			return mLabel;
		}

		/**
		 * Rounded-up scaled default text size plus 3 pixels, shared by all headers so the row has
		 * one height.
		 */
		public static int getPreferredHeight() {
			Paint textPaint = new Paint();
			textPaint.setTextSize(Utils.scaleFloat(textPaint.getTextSize()));
			return (int)Math.ceil(textPaint.getTextSize()) + 3;
		}
		
		@Override
		protected void onDraw(Canvas c) {
			mBgDrawable.setBounds(new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight()));
			mBgDrawable.draw(c);
			FontMetrics metrics = mTextPaint.getFontMetrics();
			// Baseline at 1 - ascent puts the top of the text one pixel below the top edge.
			c.drawText(mLabel, getMeasuredWidth() / 2, 1 - metrics.ascent, mTextPaint);
			c.drawLine(0, 0, getMeasuredWidth(), 0, mBorderPaint);
		}
	}
	
	/**
	 * One day of the grid. It draws its background and day label and, depending on the grid mode
	 * preference, marks the day's events by bold text, a timeline drawable, or a list of small
	 * event and task lines.
	 */
	public static class DayCell extends View {

    	/**
    	 * Chosen in the constructor from the grid mode preference; TYPE_NONE is forced when there
    	 * is no database.
    	 */
    	public static final int TYPE_NONE = 0, TYPE_SIMPLE = 1, TYPE_TIMELINE = 2, TYPE_MINITEXT = 3;

		Drawable mBgDrawable, mBgFocusDrawable, mActiveDrawable;
		Paint mTextPaint, mMiniTextPaint, mMiniTextBgPaint, mBorderDarkPaint, mBorderLightPaint;
		MonthTimelineDrawable mTimelineDrawable;

		Drawable mTaskOpen, mTaskCompleted;
		
		int mColor, mDefaultTextColor;
		long mDate;
		String mLabel;
		MonthGridView mGrid;
		MainDbInterface mDb;
		AppPreferences mPrefs;
		boolean mPrevMonth, mNextMonth, mLeftBorder, mRightBorder;
		boolean mActive;
		int mType;

		/**
		 * Filled by updateHasEventsStatus for the minitext and timeline modes and read by onDraw;
		 * null until the first load.
		 */
		Vector<BaseModel> mEvents;

		
		public DayCell(Context ctx, MonthGridView grid, MainDbInterface db, AppPreferences prefs, 
				long lDate, float fontSize, boolean bShowMonth, boolean bPrevMonth, boolean bNextMonth, boolean bLeftBorder, boolean bRightBorder) {
			super(ctx);
			
			setBackgroundColor(0x00000000);

			mDate = lDate;
			mDb = db;
			mPrefs = prefs;
			mGrid = grid;
			mPrevMonth = bPrevMonth;
			mNextMonth = bNextMonth;
			mLeftBorder = bLeftBorder;
			mRightBorder = bRightBorder;
			
			// Preference values "1", "2" and "3" select simple, timeline and minitext; any other
			// value keeps TYPE_NONE.
			String eventMonthMode = mPrefs.getString("EventMonthGridMode_1");
			mType = TYPE_NONE;
			if(mDb != null) {
				if(eventMonthMode.equals("1"))
					mType = TYPE_SIMPLE;
				else if(eventMonthMode.equals("2"))
					mType = TYPE_TIMELINE;
				else if(eventMonthMode.equals("3"))
					mType = TYPE_MINITEXT;
				
			}
	        mActive = false;
	        mLabel = (bShowMonth ? Utils.dateToMonthStr(lDate)+" " : "") + Utils.dateToDayOfTheMonth(lDate);
	        mTextPaint = new Paint();
	        // Scaled default size, times 0.9 when the month name is part of the label, times
	        // fontSize / 1.2; with a scaled size of 12 and fontSize 1.2, a month-labelled cell
	        // gets 10.8.
	        mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize()) * (bShowMonth ? .9f : 1) * fontSize / 1.2f);
	        // Centred text only for the modes that draw the label in the middle; the other modes
	        // draw it at the top-left corner.
	        if(mType == TYPE_SIMPLE || mType == TYPE_NONE)
	        	mTextPaint.setTextAlign(Paint.Align.CENTER);
	        mTextPaint.setAntiAlias(true);

	        mTaskOpen = ctx.getResources().getDrawable(R.drawable.multiselect_unchecked);
	        mTaskCompleted = ctx.getResources().getDrawable(R.drawable.multiselect_checked);
	        
	        if(mType == TYPE_MINITEXT) {
        		mMiniTextPaint = new Paint();
        		mMiniTextPaint.setTextSize(Utils.scaleFloat(mMiniTextPaint.getTextSize()) * .8f * fontSize / 1.2f);
        		mMiniTextPaint.setAntiAlias(true);

        		mMiniTextBgPaint = new Paint();
        		mMiniTextBgPaint.setStyle(Style.FILL);
        		mMiniTextBgPaint.setAntiAlias(true);
	        }
	        if(mType == TYPE_TIMELINE)
		        mTimelineDrawable = new MonthTimelineDrawable();
	        
	        updateColors();
	        
	        mBorderDarkPaint = new Paint();
	        mBorderDarkPaint.setColor(0xff666666);
	        
	        mBorderLightPaint = new Paint();
	        mBorderLightPaint.setColor(0xffcccccc);

	        mBgDrawable = new ColorDrawable(mColor);

		    mBgFocusDrawable = ctx.getResources().getDrawable(android.R.drawable.list_selector_background);
		    // Fixed state set so this drawable always shows the pressed and focused look; onDraw
		    // uses it only while the cell is focused or pressed.
		    mBgFocusDrawable.setState(new int[] { 
		    		android.R.attr.state_enabled,
		    		android.R.attr.state_focused,
		    		android.R.attr.state_window_focused,
		    		android.R.attr.state_pressed
		    });  		
		    setFocusable(true);		
		}

	    public long getDate() {
	    	return mDate;
	    }
	    /**
	     * Today wins over weekend, which wins over workday; days outside the month get a lighter
	     * shade and gray text. Without a grid, the colors come straight from preferences.
	     */
	    public void updateColors() {
			if(mDate == Utils.getToday())
				mColor = mGrid == null ? mPrefs.getInt("ColorToday") : mGrid.mTodayColor;
			else if(Utils.isWeekend(mDate))
				mColor = mGrid == null ? mPrefs.getInt("ColorWeekend") : mGrid.mWeekendColor;
			else
				mColor = mGrid == null ? mPrefs.getInt("ColorWorkday") : mGrid.mWorkdayColor;
			if(mPrevMonth || mNextMonth)
	       		mColor = Utils.getLighterColor(mColor);
			
		       mDefaultTextColor = Utils.getContrastColor(mColor);
		       mTextPaint.setColor(mPrevMonth || mNextMonth ? 0xff999999 : mDefaultTextColor);
		      	
			// The active frame is rebuilt on each call so it follows the current cell color.
			mActiveDrawable = new FrameDrawable(new int[] { mPrefs.getInt("ColorMVSelected"), mColor });
	    }
		// async
		public void updateHasEventsStatus() {
		      if(mDb != null) {
		    	  BaseMainView parent = mGrid == null ? null : mGrid.mParent;
		    	  updateColors();
		    	  switch(mType) {
		    	  	case TYPE_SIMPLE:
		    	  		int iTypeFlags = Typeface.NORMAL;
		    	  		String boldMode = mPrefs.getString("EventMonthGridBoldMode");
		    	  		// Mode "0" bolds the label for any event on the day. Mode "1" bolds only
		    	  		// for all-day events, and any other mode only for events that are not
		    	  		// all-day.
		    	  		if(!boldMode.equals("0")) {
		    	  			Vector<BaseModel> vEvents = mDb.mTblEvent.getSortedList(mDate, parent == null ? new CategoryFilterInfo() : parent.getCategoryFilter());
		    	  			boolean allDay = boldMode.equals("1");
					    	Enumeration<BaseModel> e = vEvents.elements();
		    	  			while(e.hasMoreElements()) {
		    	  				BaseModel mod = e.nextElement();
		    	  				if(mod instanceof ModelEvent && (allDay == ((ModelEvent)mod).getAllDay())) {
		        	  	        	iTypeFlags = Typeface.BOLD;
		    	  					break;
		    	  				}
		    	  			}
		    	  		}
		    	  		else if (mDb.mTblEvent.hasEvents(mDate, parent == null ? new CategoryFilterInfo() : parent.getCategoryFilter()))
		    	        	iTypeFlags = Typeface.BOLD;
				        mTextPaint.setTypeface(Typeface.create(mTextPaint.getTypeface(), iTypeFlags));
		    	  		break;
		    	  	case TYPE_MINITEXT:
		    	  	case TYPE_TIMELINE:
		    	  		// Both list modes share one sorted event query for the day under the
		    	  		// parent's category filter, or an empty filter when there is no parent.
		    	  		mEvents = mDb.mTblEvent.getSortedList(mDate, parent == null ? new CategoryFilterInfo() : parent.getCategoryFilter());
		    	  		if(mType == TYPE_TIMELINE) {
		    	  			mTimelineDrawable.setIncludeAllDay(mPrefs.getBoolean("EventMonthGridAllDay"));
		    	  			mTimelineDrawable.update(mDb, mDate, mEvents);
		    	  		}
		    	  		else if(mType == TYPE_MINITEXT && mPrefs.getBoolean("EventMonthGridShowTasks")) {
		    	  				// A stored value of 1 for either task option is passed on as 2;
		    	  				// the event list is handed to the task filter so onDraw can draw
		    	  				// tasks from it too.
		    	  				int iTaskSelection = Utils.strToInt(mPrefs.getString("EventMonthShowUndatedTasks")); 
		    	  				iTaskSelection = iTaskSelection == Utils.strToInt("1") ? Utils.strToInt("2") : iTaskSelection; 
		    	  				int iOverdueSelection = Utils.strToInt(mPrefs.getString("EventMonthShowOverdueTasks")); 
		    	  				iOverdueSelection = iOverdueSelection == Utils.strToInt("1") ? Utils.strToInt("2") : iOverdueSelection; 
		    	  				mDb.mTblTask.getFiltered("CommonFirstOthers", mDate, parent == null ? new CategoryFilterInfo() : parent.getCategoryFilter(), mEvents, iOverdueSelection, iTaskSelection);
		    	  		}
		    	  		break;
		    	  }
			}	
		}

		/**
		 * Repaints only on a change; postInvalidate lets this be called from any thread.
		 */
		public void setActive(boolean active) {
			if(active != mActive) {
				mActive = active;
				postInvalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas c) {
			final int BORDER_SIZE = 1;
			// The active frame wins over the focus look, which wins over the plain color. Bounds
			// leave one pixel free on the left and at the bottom for the border lines drawn last.
			Drawable drawBg = mActive ? mActiveDrawable : 
								(isFocused() || isPressed()) ? mBgFocusDrawable : mBgDrawable;
			drawBg.setBounds(new Rect(BORDER_SIZE, 0, getMeasuredWidth(), getMeasuredHeight() - BORDER_SIZE));
			drawBg.draw(c);
			FontMetrics metrics = mTextPaint.getFontMetrics();
			switch(mType) {
				case TYPE_NONE:
				case TYPE_SIMPLE:
					c.drawText(mLabel, getMeasuredWidth() / 2, (getMeasuredHeight() - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent, mTextPaint);
					break;
				case TYPE_TIMELINE:		
				case TYPE_MINITEXT:		
					c.drawText(mLabel, BORDER_SIZE * 2, - metrics.ascent, mTextPaint);
					break;
			}
			if(mType == TYPE_MINITEXT && mEvents != null && mDb != null) {
				
				// Mini lines start just below the day label, one label line height plus leading
				// plus one pixel, rounded up.
				float y = (float)Math.ceil(metrics.descent - metrics.ascent + metrics.leading + 1);
				
				metrics = mMiniTextPaint.getFontMetrics();
				String name;
				boolean bAllDay = mPrefs.getBoolean("EventMonthGridAllDay");

		    	Enumeration<BaseModel> e = mEvents.elements();
		    	while(e.hasMoreElements()) {
		    		BaseModel mod = e.nextElement();
		    		// Events are listed only when all-day events are allowed or the event is not
		    		// all-day; tasks are always listed; any other model is skipped.
		    		if(!((mod instanceof ModelEvent) && (bAllDay || !((ModelEvent)mod).getAllDay())) &&
		    		   !(mod instanceof ModelTask))
		    			continue;
		    		 
		    		if(mod instanceof ModelEvent) {
							name = ((ModelEvent)mod).getDisplaySubject(getContext(), mDb);
							if(((ModelEvent)mod).getAllDay()) {
								name = new String(new char[] { }) + name;
							}
			    			int textColor;
			    			int bgColor = 0;
							// With category colors as text, the text takes the category color and
							// there is no background. Otherwise the category color fills a rounded
							// bar and the text gets a contrasting color. A 0 text color falls back
							// to the cell's default text color.
							if(Utils.isEventCategoryColorText()) {
								textColor = ((ModelEvent)mod).getTextColor(mPrefs);
								if(textColor == 0)
									textColor = ((ModelEvent)mod).getColor(mDb);
							}
							else {
								bgColor = ((ModelEvent)mod).getColor(mDb);
								textColor = ((ModelEvent)mod).getTextColor(mPrefs);
								if(textColor == 0)
									textColor = Utils.getContrastColor(bgColor);
							}
							if(textColor == 0)
								textColor = mDefaultTextColor;
			    			mMiniTextPaint.setColor(textColor);
							if(bgColor != 0) {
								mMiniTextBgPaint.setColor(bgColor);
								float fRoundX = mMiniTextPaint.getTextSize() / 3;
								float fRoundY = mMiniTextPaint.getTextSize() / 3;
								c.drawRoundRect(new RectF(BORDER_SIZE * 2, y, getMeasuredWidth() - BORDER_SIZE, y + metrics.descent - metrics.ascent), fRoundX, fRoundY, mMiniTextBgPaint);
							}
							c.drawText(name, 4, y - metrics.ascent, mMiniTextPaint);							
							
							y += (float)Math.ceil(metrics.descent - metrics.ascent + metrics.leading + 1);
							// The height check comes after drawing, so the last line drawn may run
							// past the bottom edge before the loop stops.
							if(y > getMeasuredHeight())
								break;
		    		}
		    		else if(mod instanceof ModelTask) {
		    			name = ((ModelTask)mod).getDisplaySubject(getContext());			
		    			int textColor;
		    			int bgColor = 0; 
						// Overdue tasks use the overdue color as background when the overdue color
						// preference is "0", ahead of the category color rules.
						if(((ModelTask)mod).isOverdue() && mPrefs.getString("TaskOverdueColor").equals("0")) { 
							bgColor = mPrefs.getInt("ColorOverdue");
							textColor = Utils.getContrastColor(bgColor);
						}
						else if(Utils.isTaskCategoryColorText()) {
							textColor = ((ModelTask)mod).getTextColor(mPrefs);
							if(textColor == 0)
								textColor = ((ModelTask)mod).getColor(mDb);
						}
						else {
							bgColor = ((ModelTask)mod).getColor(mDb);
							textColor = ((ModelTask)mod).getTextColor(mPrefs);
							if(textColor == 0)
								textColor = Utils.getContrastColor(bgColor);
						}
						if(textColor == 0)
							textColor = mDefaultTextColor;
		    			mMiniTextPaint.setColor(textColor);
			    		if(bgColor != 0) { 
							mMiniTextBgPaint.setColor(bgColor);
							float fRoundX = mMiniTextPaint.getTextSize() / 3;
							float fRoundY = mMiniTextPaint.getTextSize() / 3;
							c.drawRoundRect(new RectF(BORDER_SIZE * 2, y, getMeasuredWidth() - BORDER_SIZE, y + metrics.descent - metrics.ascent), fRoundX, fRoundY, mMiniTextBgPaint);
		    			  }
			    		
	    				// A task at 100 percent progress gets the checked icon. The icon is a
	    				// square as tall as one mini line, and the task name starts just to its
	    				// right.
	    				Drawable drawIcon = ((ModelTask)mod).getProgress() == 100 ? mTaskCompleted : mTaskOpen;
	    				drawIcon.setBounds(4, (int)y, 4 + (int)(metrics.descent - metrics.ascent), (int)(y + metrics.descent - metrics.ascent));
	    				drawIcon.draw(c);
	    				
						c.drawText(name, 4 + (metrics.descent - metrics.ascent) + BORDER_SIZE * 2, y - metrics.ascent, mMiniTextPaint);							
	    				
						y += (float)Math.ceil(metrics.descent - metrics.ascent + metrics.leading + 1);
						if(y > getMeasuredHeight())
							break;
		    		}
		    		
				}
			}
			
			// The timeline fills the cell inside the border; the label drawn earlier stays under
			// it at the top-left.
			if(mType == TYPE_TIMELINE && mEvents != null) {
				mTimelineDrawable.setBounds(new Rect(BORDER_SIZE * 2, BORDER_SIZE, getMeasuredWidth() - BORDER_SIZE, getMeasuredHeight() - BORDER_SIZE));
				mTimelineDrawable.draw(c);
			}
			
			// Dark bottom and left edges and light top and inner left edges give each cell a
			// bevelled outline.
			c.drawLine(0, getMeasuredHeight() - 1, getMeasuredWidth(), getMeasuredHeight() - 1, mBorderDarkPaint);
			c.drawLine(0, 0, getMeasuredWidth(), 0, mBorderLightPaint);
			c.drawLine(0, 0, 0, getMeasuredHeight() - 1, mBorderDarkPaint);
			c.drawLine(1, 0, 1, getMeasuredHeight() - 1, mBorderLightPaint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Repaints on every touch so the pressed background appears and clears with the
			// finger.
			boolean bHandled = super.onTouchEvent(event);
			postInvalidate();
			return bHandled;
		}		
	}
	
	public interface OnDaySelected {
		public void daySelected(MonthGridView grid, long lDay, boolean bClicked);
	} 

	@Override
	public void onClick(View v) {
		if(v instanceof DayCell) {
			DayCell dayInfo = (DayCell)v;
			setActive(dayInfo.getDate(),true);
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// No menu without a database or parent view, or right after a fling, so a swipe between
		// months does not open it.
		if (mDb != null && mParent != null && !BaseMainView.getFlingJustHappened()) {
			if (v instanceof DayCell) {
				final long date = ((DayCell)v).getDate();
				menu.setHeaderTitle(Utils.dateToWeekDayStr(date));
				final Context finalContext = getContext();
				OnMenuItemClickListener listener = new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.Mnu_NewEvent:
							ModelEvent eve = new ModelEvent();
							eve.moveToDate(date);
							ActionModel.editItem(finalContext, mDb, eve);
							break;
						case R.id.Mnu_NewTask:
							ModelTask task = new ModelTask();
							task.moveToDate(date, true);
							ActionModel.editItem(finalContext, mDb, task);
							break;
						// Id of the open-day item, which is added only when the context is a
						// MainActivity.
						case 501:
							if (getContext() instanceof MainActivity) {
								MainActivity mainActivity = (MainActivity) getContext();
								mainActivity.setMode(MainActivity.VIEW_EVENT_DAY,
										date);
							}
							break;
						default:
							return false;
						}
						return true;
					}
				};
				menu.add(0, R.id.Mnu_NewEvent, 0, R.string.menu_new_event).setOnMenuItemClickListener(listener);
				menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task).setOnMenuItemClickListener(listener);
				if (getContext() instanceof MainActivity) {
					menu.add(0, 501, 0, R.string.menu_open_day).setOnMenuItemClickListener(listener);
				}
			}
			// Tells the parent view that a menu is being shown, so it can react; this only happens
			// when at least one item was added.
			if (menu.size() > 0) {
				BaseMainView.setContextMenuShown();
			}
		}
	}
}
