/*
 * Displays events and tasks for several consecutive days as side-by-side columns: a header row of
 * short weekday names, an all-day row of single-line lists, and a vertically scrolling grid of
 * timed day columns beside a time-label column. The column count follows mMode: 5 for
 * MODE_5_DAY_DAY, which skips weekends whenever dates are stepped, 3 for MODE_3_DAY_DAY and 7
 * otherwise. setCurrentDay stores the day and can call fillData, which picks the first shown date
 * (optionally snapped back to a configured first weekday), resets the timed columns, then hands
 * two runnables to mDataLoader. The first runnable queries events and tasks per day into
 * mRegularItems and mAllDayItems; the second feeds those lists to the views in the same column
 * order. WeekViewLayout measures and places the headers, the all-day row and a ScrollView, and
 * WeekDaysLayout inside that ScrollView places the time labels, day columns, one-pixel borders and
 * the current-time line.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ClassicDayView;
import net.ixsaza.pocketinformant.controls.EventListView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;

public class MainViewEventWeekDay extends BaseMainViewWeek {

    /**
     * One timed column per shown day, in date order; entry i lines up with entry i of mAllDays,
     * and with entry i of mRegularItems and mAllDayItems once a load has filled them.
     */
    Vector<ClassicDayView> mDays;
    Vector<EventListView> mAllDays;
    /**
     * Day set by setCurrentDay, moved off weekends there in MODE_5_DAY_DAY; fillData may start the
     * columns earlier than this day, which is why getDateFrom reads the header date instead.
     */
    long mCurrentDay;
	
	WeekViewLayout mLayout;
	
	/**
	 * Per-column item lists appended by the first load runnable and read by the second; both are
	 * cleared at the start of each fillData.
	 */
	Vector<Vector<ModelEvent>> mRegularItems;
	Vector<Vector<BaseModel>> mAllDayItems;

    /**
     * The vectors must exist before createControls fills them, while mHeader, mPrefs and mMode
     * come from the superclass constructor; setCurrentDay runs with fillData false, so no data
     * load starts here.
     */
    public MainViewEventWeekDay(Context ctx, MainDbInterface db, long lCurrentDay, int iMode) {
        super(ctx, db, "FontWeekHorizontal", iMode);

        mHeader.setShowDay(false);
        mHeader.setShowYear(true);
        mHeader.setShowWeekNumber(mPrefs.getBoolean("EventWeekShowWeekNumber"));
        
        mDays = new Vector<ClassicDayView>();
        mAllDays = new Vector<EventListView>();
        mRegularItems = new Vector<Vector<ModelEvent>>();
        mAllDayItems = new Vector<Vector<BaseModel>>();
        createControls();
        setCurrentDay(lCurrentDay, false);
    }

    /** Returns the width in pixels of the time column, measured on the text "am". */
    public static int getWeekDayHoursPreferredWidth() {
    	Rect rect = new Rect();
    	Paint p = new Paint();
    	// Starts from a fresh Paint's default text size scaled by Utils.scaleFloat, so the width
    	// is recomputed on each call and does not depend on any view's paint.
    	float fSize = Utils.scaleFloat(p.getTextSize());
    	p.setTextSize(fSize);
    	p.getTextBounds("am", 0, 2, rect);
    	return rect.width();
    }

	public long getCurrentDay() {
		return mCurrentDay;
	}
	
	public void setCurrentDay(long lDay) {
		setCurrentDay(lDay, true);
	}
	/**
	 * With fillData false only the stored day and the header change; the columns are not reloaded.
	 */
	public void setCurrentDay(long lDay, boolean fillData) {
        // Mode 3 is the work week: skip weekend days
        if (mMode == MODE_5_DAY_DAY)
        {
            // Example in MODE_5_DAY_DAY: a Saturday moves to Sunday, then to Monday, which is
            // kept.
            while (Utils.isWeekend(lDay))
                lDay = Utils.addDays(lDay, 1);
        }
                
        // The adjusted day, not the caller's, is what the superclass, the header and
        // postSetCurrentDay receive.
        super.setCurrentDay(lDay);
		mCurrentDay = lDay;
		
		mHeader.setCurrentDay(mCurrentDay);
        if (fillData)
            fillData(true);

        postSetCurrentDay(lDay);
	}

	@Override
	public long getDateFrom() {
		// mHeaders holds the first date chosen by fillData, which can be earlier than mCurrentDay
		// when scrolling by weeks.
		if (mLayout != null && mLayout.mHeaders != null)
			return mLayout.mHeaders.getFirstDate();
		else
			return getCurrentDay();
	}

	@Override
	public long getDateTo() {
		// Steps from the first date over mDays.size() columns, skipping weekends in the work week.
		if (mLayout != null && mLayout.mHeaders != null) {
			long lDay = mLayout.mHeaders.getFirstDate();
			// Example in MODE_5_DAY_DAY with 5 columns starting on Thursday: Friday, then Saturday
			// and Sunday are skipped to Monday, then Tuesday and Wednesday, so Wednesday is
			// returned.
			for (int i = 1; i < mDays.size(); ++i) {
				lDay = Utils.addDays(lDay, 1);
				if (mMode == MODE_5_DAY_DAY)
					while (Utils.isWeekend(lDay))
						lDay = Utils.addDays(lDay, 1);
			}
			return lDay;
		} else
			return getCurrentDay();		
	}

	/** A view for the short week day column headers. */
    private class WeekDayHeaders extends View {
    	/**
    	 * First date drawn; holds the current time until fillData calls setFirstDate.
    	 */
    	long mDate;
    	Paint mTextPaint;
    	Paint mBorderPaint;
    	Paint mBgPaint;
    	/**
    	 * Width of the hour column, drawn as a plain grey block at the left of the header.
    	 */
    	int mLeftMargin;
    	
    	/**
    	 * Number of labels drawn, chosen from mMode the same way createControls chooses the column
    	 * count.
    	 */
    	int mDaysCount;
    	
    	int mWorkdayColor;
    	int mWeekendColor;
    	int mTodayColor;

        public WeekDayHeaders(Context context) {
            super(context);

            setBackgroundColor(0);

            mDate = System.currentTimeMillis();
            mLeftMargin = getWeekDayHoursPreferredWidth();

            mDaysCount = (mMode == MODE_5_DAY_DAY) ? 5 : ((mMode == MODE_3_DAY_DAY) ? 3 : 7); 

            mTextPaint = new Paint();
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        	mTextPaint.setAntiAlias(true);
        	// 0.9 times the scaled default size, so header labels come out slightly smaller than
        	// the time labels.
        	mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize()) * 0.9f);
        	
        	mBorderPaint = new Paint();
        	mBorderPaint.setColor(0xFF666666);

        	mBgPaint = new Paint();

        	mTextPaint.setColor(Color.WHITE);
        	
        	mWorkdayColor = mPrefs.getInt("ColorWorkday");
        	mWeekendColor = mPrefs.getInt("ColorWeekend");
        	mTodayColor = mPrefs.getInt("ColorToday");
        }
        
        public void setFirstDate(long date) {
        	mDate = date;
        	invalidate();
        }
        public long getFirstDate() {
        	return mDate;
        }
        
        public int getPreferredHeight() {
        	// Text size rounded up plus 3 pixels, leaving room for the one-pixel top offset used
        	// when drawing.
        	return (int)Math.ceil(mTextPaint.getTextSize()) + 3;
        }
        
        @Override
        protected void onDraw(Canvas c) {
        	Paint.FontMetrics m = mTextPaint.getFontMetrics();
        	
        	mBgPaint.setColor(0xFF999999);
        	c.drawRect(new Rect(0, 0, mLeftMargin, getHeight()), mBgPaint);
        	
        	// Splits the width right of the hour column over mDays.size() columns; since
        	// mDaysCount comes from the same mMode rule, index i covers column i.
        	int[] dayWidths = Utils.getSizeArray(getMeasuredWidth() - mLeftMargin, mDays.size());
        	int x = mLeftMargin;
        	
        	long date = mDate;
        	for (int i = 0; i < mDaysCount; ++i) {
        		int color;
        		// Today is checked first, so a weekend day that is today takes mTodayColor.
        		if (date == Utils.getToday())
        			color = mTodayColor;
        		else if (Utils.isWeekend(date))
        			color = mWeekendColor;
        		else
        			color = mWorkdayColor;
            	mBgPaint.setColor(color);
            	c.drawRect(new Rect(x, 0, x + dayWidths[i], getHeight()), mBgPaint);

            	// The label color is picked against the fill so the text stays readable on any
            	// configured color.
            	mTextPaint.setColor(Utils.getContrastColor(color));

            	String label = Utils.dateToShortWeekDayStr(date).replace(" ", "");
        		// A baseline of 1 minus the negative ascent puts the text top one pixel below the
        		// view top, centered horizontally in its column.
        		c.drawText(label,
        			x + dayWidths[i] / 2,
        			1 - m.ascent,
        			mTextPaint);

        		x += dayWidths[i];
        		// Advances the date the same way as getDateTo and fillData so each label matches
        		// its column.
        		date = Utils.addDays(date, 1);
        		if (mMode == MODE_5_DAY_DAY)
        			while (Utils.isWeekend(date))
        				date = Utils.addDays(date, 1);
        	}
        }
    }
    /** A view for the time labels beside the week day columns: hours, and minutes
     * for the finer grid steps.
     */
    private class WeekDayHours extends View {
    	Paint mTextPaint;
    	Paint mMinutesTextPaint;
    	Paint mBorderPaint;

    	Drawable mBgDrawable;

    	/**
    	 * Grid step in minutes from the EventWeekTimeGridScale preference; each step is drawn as
    	 * one row mHourHeight pixels tall.
    	 */
    	int mScale;
    	int mHourHeight;
    	
        public WeekDayHours(Context context) {
            super(context);

            setBackgroundColor(0);
            
            mScale = Utils.strToInt(mPrefs.getString("EventWeekTimeGridScale"));
            
            mTextPaint = new Paint();
        	float fSize = Utils.scaleFloat(mTextPaint.getTextSize());
        	// The enlarged size is applied only to derive mHourHeight as twice that size; the
        	// following lines then restore the normal scaled size for drawing.
        	mTextPaint.setTextSize(Utils.scaleFloat(mTextPaint.getTextSize() * 1.4083332f));
        	mTextPaint.setColor(Color.WHITE);
        	mTextPaint.setTextAlign(Paint.Align.CENTER);
        	mTextPaint.setAntiAlias(true);
        	mHourHeight = (int)(mTextPaint.getTextSize() * 2);
        	mTextPaint.setTextSize(fSize);

            // Copied after the size is restored, so minute labels share the normal size and differ
            // only in color.
            mMinutesTextPaint = new Paint(mTextPaint);
        	mMinutesTextPaint.setColor(0xFFCCCCCC);
        	
        	mBorderPaint = new Paint();
        	mBorderPaint.setColor(0xFF666666);
        	
        	mBgDrawable = new ColorDrawable(0xFF999999);
        }
        
        @Override
        protected void onDraw(Canvas c) {
        	mBgDrawable.setBounds(new Rect(0, 0, getWidth(), getHeight()));
        	mBgDrawable.draw(c);

        	Paint.FontMetrics m = mTextPaint.getFontMetrics();
        	
        	int minutes;
        	int hours;
        	long startTime = 0;
        	long endTime = 24 * 60 * 60 * 1000;
        	
        	// Example with a scale of 30: times 0, 30 and 60 minutes land at y 0, mHourHeight and
        	// 2 * mHourHeight; full hours draw an hour label, other steps draw their minute count.
        	for (long time = startTime, y = 0; time < endTime; time += mScale * 60 * 1000, y += mHourHeight) {
        		minutes = (int)(time % (60 * 60 * 1000)) / (60 * 1000);
        		hours = (int)(time / (60 * 60 * 1000));
        		if (minutes == 0) {
        			if (DateFormat.is24HourFormat(getContext())) {
        				c.drawText("" + hours,
        					getMeasuredWidth() / 2, y - m.ascent, mTextPaint);
        			} else {
        				// In 12-hour mode hour 0 shows 12 with am one text size below it, and hour
        				// 12 shows 12 with pm below it.
        				if (hours == 0 || hours == 24 || hours == 12) {
        					c.drawText("12",
        							getMeasuredWidth() / 2, y - m.ascent, mTextPaint);

        					if (hours == 12) {
        						c.drawText("pm", getMeasuredWidth() / 2,
        							y + mTextPaint.getTextSize() - m.ascent,
        							mTextPaint);
        					} else {
        						c.drawText("am", getMeasuredWidth() / 2,
            							y + mTextPaint.getTextSize() - m.ascent,
            							mTextPaint);
        					}
        				} else {
        					// Example: hour 15 shows 3, hour 9 shows 9.
        					c.drawText("" + (hours >= 13 ? hours - 12 : hours),
        						getMeasuredWidth() / 2, y - m.ascent, mTextPaint);
        				}
        			}
        		} else {
        			c.drawText("" + minutes,
        				getMeasuredWidth() / 2, y - m.ascent, mMinutesTextPaint);
        		}
        	}
        }
    }
    
    /** A background and possible border view layout to hold the week view columns and their
     * vertical time headers.
     */
    private class WeekDaysLayout extends ViewGroup {
        Vector<ClassicDayView> mDays;
        /**
         * One-pixel vertical separators, one between each pair of adjacent day columns.
         */
        View[] mBorder;
        
        WeekDayHours mWeekDayHours;
        ClassicDayView.TimeIndicatorLine mTimeIndicator;
        
        public WeekDaysLayout(Context ctx, Vector<ClassicDayView> days) {
            super(ctx);

            mDays = days;
            // Needs at least one day column; children are added as days, then the hour column, the
            // time line and the borders.
            mBorder = new View[days.size() - 1];
            
            for (ClassicDayView day : days)
            	addView(day);
            
            mWeekDayHours = new WeekDayHours(ctx);
            addView(mWeekDayHours);
            
            mTimeIndicator = new ClassicDayView.TimeIndicatorLine(ctx);
            addView(mTimeIndicator);
            
            for (int i = 0; i < mBorder.length; ++i) {
            	mBorder[i] = getBorder();
            	addView(mBorder[i]);
            }
        }
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int totalWidth  = MeasureSpec.getSize(widthSpec);
            int totalHeight = MeasureSpec.getSize(heightSpec);
            
            // One pixel per border and the hour column width are taken off before splitting;
            // example: 480 wide, 7 days and a 20-pixel hour column leave 480 - 7 + 1 - 20 = 454
            // pixels for the columns.
            int[] widths = Utils.getSizeArray(totalWidth - mDays.size() + 1 -
            		getWeekDayHoursPreferredWidth(), mDays.size());
            
            for (int i = 0; i < mDays.size(); ++i) {
            	// UNSPECIFIED height lets each day view take its full natural height, which the
            	// enclosing ScrollView then scrolls.
            	mDays.elementAt(i).measure(
            			MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY),
            			MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.UNSPECIFIED));

            	if (i < mDays.size() - 1)
                	mBorder[i].measure(
    	       			 MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
    	       			 MeasureSpec.makeMeasureSpec(mDays.elementAt(i).getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            
            // The first day's height is used for the hour column and, below, for this layout's own
            // height.
            mWeekDayHours.measure(
            	MeasureSpec.makeMeasureSpec(getWeekDayHoursPreferredWidth(), MeasureSpec.EXACTLY),
            	MeasureSpec.makeMeasureSpec(mDays.elementAt(0).getMeasuredHeight(), MeasureSpec.EXACTLY));

            // The time line gets the hour column's width and the incoming height spec unchanged.
            mTimeIndicator.measure(
            	MeasureSpec.makeMeasureSpec(getWeekDayHoursPreferredWidth(), MeasureSpec.EXACTLY),
            	heightSpec);
            
            setMeasuredDimension(totalWidth, mDays.elementAt(0).getMeasuredHeight());
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	int x = 0, y = 0;
        	
        	mWeekDayHours.layout(x, y, x + mWeekDayHours.getMeasuredWidth(), y + mWeekDayHours.getMeasuredHeight());
        	
        	x += mWeekDayHours.getMeasuredWidth();
        	
        	int indicatorPos = 0;
        	for (int i = 0; i < mDays.size(); ++i) {
        		mDays.elementAt(i).layout(x, y,
        			x + mDays.elementAt(i).getMeasuredWidth(),
        			y + mDays.elementAt(i).getMeasuredHeight());
        		
        		x += mDays.elementAt(i).getMeasuredWidth();
        		// The current-time line is placed from the first column's time offset, moved up by
        		// marginToCenter so its middle sits on that offset.
        		if (i == 0)
        			indicatorPos = mDays.elementAt(i).getCurrentTimeOffset() - mTimeIndicator.marginToCenter();

        		if (i < mDays.size() - 1) {
            		mBorder[i].layout(x, y, x + mBorder[i].getMeasuredWidth(), y + mBorder[i].getMeasuredHeight());
                	x += mBorder[i].getMeasuredWidth();
        		}
        	}
        	
        	// Placed at x 0, across the hour column.
        	mTimeIndicator.layout(0, indicatorPos,
        		mTimeIndicator.getMeasuredWidth(), indicatorPos + mTimeIndicator.getMeasuredHeight());
        }
    }
        
    /** Layout holding the column headers, the all-day row and the scrolling day columns. */
    private class WeekViewLayout extends ViewGroup {
        WeekDayHeaders mHeaders;
        Vector<EventListView> mAllDays;
        View[] mBorder;
        View mBottomBorder;
        View mLeftBar;
        ScrollView mWeekParent;
        WeekDaysLayout mWeekDays;
        
        boolean justAdded; // used to scroll to the first work hour on the first layout
        
        public WeekViewLayout(Context ctx, Vector<EventListView> allDays, Vector<ClassicDayView> days) {
            super(ctx);
            
            mHeaders = new WeekDayHeaders(ctx);
            addView(mHeaders);
            
            mAllDays = allDays;
            for (EventListView day : allDays)
            	addView(day);
            
            // One border between each pair of all-day columns, with mBottomBorder separating the
            // row from the grid below.
            mBorder = new View[allDays.size() - 1];
            for (int i = 0; i < mBorder.length; ++i) {
            	mBorder[i] = getBorder();
            	addView(mBorder[i]);
            }
            mBottomBorder = getBorder();
            addView(mBottomBorder);

            mLeftBar = new View(ctx);
            mLeftBar.setBackgroundColor(0xFF999999);
            addView(mLeftBar);
            
            mWeekParent = new ScrollView(ctx);
            addView(mWeekParent);
            
            mWeekDays = new WeekDaysLayout(ctx, days);
            mWeekDays.setLayoutParams(new ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.FILL_PARENT,
                    android.view.ViewGroup.LayoutParams.FILL_PARENT));
            
            mWeekParent.addView(mWeekDays);
            
            justAdded = true;
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int w = MeasureSpec.getSize(widthSpec);
            int h = MeasureSpec.getSize(heightSpec);
            
            mHeaders.measure(
               	 MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
               	 MeasureSpec.makeMeasureSpec(mHeaders.getPreferredHeight(), MeasureSpec.EXACTLY));
            
            // Same width split as WeekDaysLayout, so the all-day columns line up with the timed
            // columns below.
            int[] widths = Utils.getSizeArray(w - mAllDays.size() + 1 -
            		getWeekDayHoursPreferredWidth(), mAllDays.size());

            // Calculate the height of the all-day event row, which is the max of
            // the heights of all the columns, but limited to 1/4 of available height.
            int allDayHeight = 0;
            for (int i = 0; i < mAllDays.size(); ++i) {
            	mAllDays.elementAt(i).measure(
            			MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY),
            			MeasureSpec.makeMeasureSpec(h / 4, MeasureSpec.AT_MOST));
            	
            	allDayHeight = Math.max(allDayHeight, mAllDays.elementAt(i).getMeasuredHeight());
            }
            
            // allDayHeight stays 0 only when every all-day list measured 0 high.
            if (allDayHeight == 0) {
            	// No need to show the border line and the empty left-top area.
                mBottomBorder.measure(
           			 MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
           			 MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                mLeftBar.measure(
            			MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
            			MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
            } else {
                mBottomBorder.measure(
           			 MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
           			 MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
                mLeftBar.measure(
                		MeasureSpec.makeMeasureSpec(getWeekDayHoursPreferredWidth(), MeasureSpec.EXACTLY),
                		MeasureSpec.makeMeasureSpec(allDayHeight, MeasureSpec.EXACTLY));
            }
            
            // Now set all columns to the max height of all columns
            for (int i = 0; i < mAllDays.size(); ++i) {
            	// Shorter lists are remeasured to exactly allDayHeight, so after this loop every
            	// all-day column has the same height.
            	if (mAllDays.elementAt(i).getMeasuredHeight() < allDayHeight) {
                	mAllDays.elementAt(i).measure(
                			MeasureSpec.makeMeasureSpec(widths[i], MeasureSpec.EXACTLY),
                			MeasureSpec.makeMeasureSpec(allDayHeight, MeasureSpec.EXACTLY));
            	}

            	if (i < mAllDays.size() - 1)
                	mBorder[i].measure(
       			 		MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
       			 		MeasureSpec.makeMeasureSpec(mAllDays.elementAt(i).getMeasuredHeight(), MeasureSpec.EXACTLY));
            }

            // The ScrollView gets the height left below the headers and the all-day row.
            mWeekParent.measure(
            	MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            	MeasureSpec.makeMeasureSpec(h - mHeaders.getMeasuredHeight() - allDayHeight, MeasureSpec.EXACTLY));
            
            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	int x = 0, y = 0;
        	
        	mHeaders.layout(x, y, x + mHeaders.getMeasuredWidth(), y + mHeaders.getMeasuredHeight());

        	y += mHeaders.getMeasuredHeight();
        	
        	// The all-day row starts right of the time column
        	x = getWeekDayHoursPreferredWidth();
        	
        	for (int i = 0; i < mAllDays.size(); ++i) {
        		mAllDays.elementAt(i).layout(x, y,
        			x + mAllDays.elementAt(i).getMeasuredWidth(),
        			y + mAllDays.elementAt(i).getMeasuredHeight());

        		x += mAllDays.elementAt(i).getMeasuredWidth();
        		
        		if (i < mAllDays.size() - 1) {
            		mBorder[i].layout(x, y, x + mBorder[i].getMeasuredWidth(), y + mBorder[i].getMeasuredHeight());
                	x += mBorder[i].getMeasuredWidth();
        		}
        	}

        	x = 0;
        	
        	// After onMeasure every all-day column has the same height, so the first one stands
        	// for the whole row.
        	if (mAllDays.elementAt(0).getMeasuredHeight() > 0)
        		mLeftBar.layout(x, y, x + mLeftBar.getMeasuredWidth(), y + mLeftBar.getMeasuredHeight());

        	y += mAllDays.elementAt(0).getMeasuredHeight();

        	if (mAllDays.elementAt(0).getMeasuredHeight() > 0) {
        		mBottomBorder.layout(x, y, x + mBottomBorder.getMeasuredWidth(), y + mBottomBorder.getMeasuredHeight());
            	// Steps past the one-pixel bottom border.
            	y++;
        	}
        	
        	mWeekParent.layout(x, y, x + mWeekParent.getMeasuredWidth(), y + mWeekParent.getMeasuredHeight());

        	// Only the first layout scrolls to the first work hour; later layouts keep the user's
        	// scroll position.
        	if (justAdded) {
            	mWeekParent.scrollTo(0, mWeekDays.mDays.elementAt(0).getFirstWorkhourOffset());
        		justAdded = false;
        	}
        }
    }
    

    @Override
    public void updateTime() {
        // Re-laying out moves the current-time line, because WeekDaysLayout.onLayout recomputes
        // its position from getCurrentTimeOffset each time.
        if (mDays != null) {
            for (ClassicDayView day : mDays)
            {
            	day.requestLayout();
            }
            mLayout.mWeekDays.requestLayout();
        }
    }

	@Override
    public void addMenuItems(Menu menu) {
		// Item ids 101 and 102 identify the new event and new task entries.
		menu.add(0, 101, 0, R.string.menu_new_event)
			.setIcon(android.R.drawable.ic_menu_add);
	    menu.add(0, 102,  0, R.string.menu_new_task)
	    	.setIcon(android.R.drawable.ic_menu_add);

	    addShowHideCompletedMenuItems(menu);
    }

    @Override
    public void fillData()
    {
        fillData(false);
    }

    public void fillData(boolean clear) {
        super.fillData();
    	
        // Works on a copy so mCurrentDay keeps the picked day; only the header and columns move to
        // the week start.
        long currentDay = mCurrentDay;
        
           // Scroll by weeks - find the first weekday defined by preferences for this screen
    	if (mMode != MODE_3_DAY_DAY && mPrefs.getBoolean("EventWeekScrolByWeeks")) {
        	final int firstWeekday;
        	// Preference value 2 uses today's weekday, 0 uses Utils.getFirstWeekday(), any other
        	// value uses Sunday.
        	if (mPrefs.getString("EventWeekFirstDay").equals("2"))
        		firstWeekday = Utils.dateToDayOfTheWeek(Utils.getToday());
        	else if (mPrefs.getString("EventWeekFirstDay").equals("0"))
        		firstWeekday = Utils.getFirstWeekday();
        	else
        		firstWeekday = Calendar.SUNDAY;
        	
        	// Example: with Sunday as first weekday and a Wednesday current day this steps back
        	// three days to Sunday; in MODE_5_DAY_DAY the next loop then moves it forward to
        	// Monday.
        	while (Utils.dateToDayOfTheWeek(currentDay) != firstWeekday)
    			currentDay = Utils.addDays(currentDay, -1);

        	if (mMode == MODE_5_DAY_DAY)
                while (Utils.isWeekend(currentDay))
                    currentDay = Utils.addDays(currentDay, 1);
        }

        mLayout.mHeaders.setFirstDate(currentDay);
        
        final long firstDay = currentDay;
        long lastDay = firstDay;
        
        Enumeration<ClassicDayView> e;
        
        // Each timed column is reset to an empty list for its date first, so old events are not
        // shown while loading.
        e = mDays.elements();
        while (e.hasMoreElements())
        {
        	ClassicDayView oDayView = e.nextElement();
            oDayView.init(lastDay, new Vector<>());
            lastDay = Utils.addDays(lastDay, 1);
            if (mMode == MODE_5_DAY_DAY)
                while (Utils.isWeekend(lastDay))
                    lastDay = Utils.addDays(lastDay, 1);
        }
        
        // Cleared here so the first runnable appends from index 0 in column order.
        mRegularItems.clear();
        mAllDayItems.clear();

        mDataLoader.checkCompletion();
        mHeader.showProgress(true);

        // The first runnable builds the per-day lists; the second passes them to the views and
        // hides the progress indicator shown above.
        mDataLoader.startDataLoad(
            	
        	new Runnable() { public void run() {
		        {
		            long lDay = firstDay;
		            for (int i = 0; i < mDays.size(); ++i) {
		            	// When tasks are shown, they are appended into the same vItems list as the
		            	// day's events.
		            	Vector<BaseModel> vItems = mDb.mTblEvent.getSortedList(lDay, mCategoryFilter);
	
		            	if (mPrefs.getBoolean("EventWeekShowTasks"))
				            mDb.mTblTask.getFiltered("CommonFirstAllDay", lDay, mCategoryFilter,
				                        vItems,
				                        "EventWeekShowOverdueTasks",
				                        "EventWeekShowUndatedTasks");
		            	
		                // On interruption the loop stops with fewer lists than columns; the second
		                // runnable stops at the shorter enumeration, so later columns keep the
		                // empty lists set earlier.
		                if (Thread.currentThread().isInterrupted())
		                	break;

		            	Vector<BaseModel> allDayItems = new Vector<BaseModel>();
		            	Vector<ModelEvent> regularItems = new Vector<ModelEvent>();

		            	Enumeration<BaseModel> e = vItems.elements();
		                while (e.hasMoreElements())
		                {
		                	BaseModel oBase = e.nextElement();
		                	// Timed events go to the day grid, all-day events and tasks go to the
		                	// all-day row, and any other model type is dropped.
		                	if (oBase instanceof ModelEvent)
		                	{
		                		ModelEvent oEvent = (ModelEvent)oBase;
		                		if (oEvent.getAllDay())
		                			allDayItems.add(oEvent);
		                		else
		                			regularItems.add(oEvent);
		                	}
		                	else if (oBase instanceof ModelTask) {
		                		allDayItems.add(oBase);
		                	}
		                }
		                
		                mRegularItems.add(regularItems);
		                mAllDayItems.add(allDayItems);
		                
			            lDay = Utils.addDays(lDay, 1);
			            if (mMode == MODE_5_DAY_DAY)
			                while (Utils.isWeekend(lDay))
			                    lDay = Utils.addDays(lDay, 1);
		            }
		        }
	   }},
    	
        new Runnable() { public void run() {
	        {
	            long lDay = firstDay;
	            Enumeration<ClassicDayView> e = mDays.elements();
	            Enumeration<Vector<ModelEvent>> eItems = mRegularItems.elements();
	            // Dates are stepped exactly as in the first runnable, so each list reaches the
	            // column of its own day.
	            while (e.hasMoreElements() && eItems.hasMoreElements())
	            {
	            	e.nextElement().init(lDay, eItems.nextElement());
	
		            lDay = Utils.addDays(lDay, 1);
		            if (mMode == MODE_5_DAY_DAY)
		                while (Utils.isWeekend(lDay))
		                    lDay = Utils.addDays(lDay, 1);
	            }
	        }
	        
	        {
	            long lDay = firstDay;
	            Enumeration<EventListView> e = mAllDays.elements();
	            Enumeration<Vector<BaseModel>> eItems = mAllDayItems.elements();
	            while (e.hasMoreElements() && eItems.hasMoreElements())
	            {
	            	// Each all-day list receives its column's date together with its items.
	            	e.nextElement().init(lDay, eItems.nextElement());
	
		            lDay = Utils.addDays(lDay, 1);
		            if (mMode == MODE_5_DAY_DAY)
		                while (Utils.isWeekend(lDay))
		                    lDay = Utils.addDays(lDay, 1);
	            }
	        }
	        
            mHeader.showProgress(false);
	    }});
    }

    @Override
    public void createControls()
    {
    	super.createControls();
    	
    	// Cleared before rebuilding so both vectors end up holding exactly count views.
    	mDays.clear();
    	mAllDays.clear();
        // Mode 3 shows the work week, mode 1 three days, otherwise the full week
        int count = (mMode == MODE_5_DAY_DAY) ? 5 : ((mMode == MODE_3_DAY_DAY) ? 3 : 7);
        for (int i = 0; i < count; ++i)
        {
            // Placeholder date and empty list; fillData later sets real dates and items.
            ClassicDayView oDayView = new ClassicDayView(getContext(), mDb, System.currentTimeMillis(), new Vector<>(), false);
            oDayView.setDayView(false);
            mDays.add(oDayView);
            
            EventListView oAllDayView = new EventListView(getContext(), this, mDb, System.currentTimeMillis(), new Vector<>(), "FontWeekHorizontal");
            oAllDayView.setSingleLine(true);
            mAllDays.add(oAllDayView);
        }
        
        // The layout holds references to these same vectors and adds their views as children.
        mLayout = new WeekViewLayout(getContext(), mAllDays, mDays);
        	
        mContentView.addView(mLayout);
        
        postCreateControls();
    }

    public void applySettings(BaseMainView oSource)
    {
        super.applySettings(oSource);
        // Copies the scroll position of another week view, so switching between them keeps the
        // same hours visible.
        if (oSource instanceof MainViewEventWeekDay)
        {
            MainViewEventWeekDay oSourceEvent = (MainViewEventWeekDay)oSource;
            int x = oSourceEvent.mLayout.mWeekParent.getScrollX();
            int y = oSourceEvent.mLayout.mWeekParent.getScrollY();
            mLayout.mWeekParent.scrollTo(x, y);
        }
    }
}
