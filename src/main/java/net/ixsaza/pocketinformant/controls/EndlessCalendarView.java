/*
 * Shows an endlessly scrolling calendar of month grids with year headers, highlights the range set
 * by setDateFromTo and today, and reports a tapped day to an OnDateSelectedListener through a
 * handler. MainLayout keeps only a window of months around mCurrentDate. It adds and drops months
 * at either end and shifts the scroll offset so the visible months stay put. Each scroll change
 * stores the first month below the top as mCurrentDate and schedules a window update 100 ms later.
 * Year headers are pinned to the top edge during layout and drawn after the months so they overlay
 * them.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class EndlessCalendarView extends ScrollView {
	/**
	 * Tolerance for moving a window edge: 24*60*60*1000*30 = 2,592,000,000 ms, or 30 days.
	 */
	public static final long MONTH_MILLIS = 24L * 60 * 60 * 1000 * 30;
	
	private static final int MSG_UPDATE = 0;
	
	/**
	 * mDateFrom and mDateTo bound the highlighted range, inclusive at both ends; mCurrentDate is
	 * the date the window and its scroll position are built around.
	 */
	long mDateFrom, mDateTo, mCurrentDate;
	OnDateSelectedListener mListener;
	String mWeekDayName[]; 
	MainLayout mMainLayout;
	AppPreferences mPrefs;
	Handler mHandler;
	
	public class MainLayout extends LinearLayout {
		long mControlFrom, mControlTo;
		ScrollView mParent;
		/**
		 * Set while updateControls runs, so scroll changes caused by its own scrollTo do not move
		 * mCurrentDate.
		 */
		boolean mUpdateInProgress;
		
		public MainLayout(Context ctx, ScrollView parent) {
			super(ctx);
			
			mParent = parent;
			mUpdateInProgress = false;
			setOrientation(LinearLayout.VERTICAL);
			mControlFrom = 0; mControlTo = 0;
		}
		
		/**
		 * Pins the header of the current year section to the top edge. lastInvisible is the last
		 * header starting above the scroll offset and firstVisible the first one at or below it.
		 * With scrollY 500, header height 20 and the next header at 510, the pinned header is
		 * pushed up to 490 so it ends where the next one starts. Nothing is pinned if either
		 * header is missing.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			
			View firstVisible = null, lastInvisible = null;
			
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				
				if (v instanceof YearHeaderControl) {
					if (v.getTop() >= mParent.getScrollY()) {
						firstVisible = v;
						break;
					}
					
					lastInvisible = v;
				}
			}
			
			if (lastInvisible != null && firstVisible != null) {
				int newYPos = mParent.getScrollY();
				
				if (newYPos + lastInvisible.getMeasuredHeight() > firstVisible.getTop()) {
					newYPos = firstVisible.getTop() - lastInvisible.getMeasuredHeight();
				}
				
				lastInvisible.layout(0, newYPos, lastInvisible.getMeasuredWidth(), newYPos + lastInvisible.getMeasuredHeight());
			}
		}
		
		/**
		 * Painting headers in a second pass keeps a header pinned over a month on top of it.
		 */
		@Override
		protected void dispatchDraw(Canvas canvas) {
			//Draw all controls, but YearHeaderControl, because they have translucent region
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				
				if (!(v instanceof YearHeaderControl)) {
					drawChild(canvas, v, getDrawingTime());
				}
			}
			
			for (int i = 0; i < getChildCount(); i++) {
				View v = getChildAt(i);
				
				if (v instanceof YearHeaderControl) {
					drawChild(canvas, v, getDrawingTime());
				}
			}
		}
		
		/**
		 * The window runs from truncateToYear of a year before mCurrentDate to truncateToMonth of
		 * six months after it, or a year on tablet hardware. Children change only when an edge
		 * moves more than MONTH_MILLIS or nothing is built yet. scrollPos grows by the height of
		 * each view inserted above the old content and shrinks by each view removed there, so the
		 * same months stay on screen.
		 */
		public void updateControls() {
			if (!mUpdateInProgress) {
				mUpdateInProgress = true;
				
				long controlFrom = Utils.truncateToYear(Utils.subYearFromDate(mCurrentDate));
				long controlTo = Utils.truncateToMonth(Utils.isTabletHardware()? Utils.addYearToDate(mCurrentDate): Utils.addMonthsToDate(mCurrentDate, 6));
				long currentYPosDate = mCurrentDate;
				
				if (Math.abs(controlFrom - mControlFrom) > MONTH_MILLIS ||
					Math.abs(controlTo - mControlTo) > MONTH_MILLIS ||
					(mControlFrom == 0 && mControlTo == 0)) {
					
					int scrollPos = mParent.getScrollY();
					
					//No children yet, fill them from scratch
					if (mControlFrom == 0 && mControlTo == 0) {
						// A January gets its year header first; every view dated before
						// mCurrentDate adds its height, so the first scroll passes all of them.
						for (long curDate = controlFrom; curDate < controlTo; curDate = Utils.addMonthToDate(curDate)) {
							if (Utils.dateToMonth(curDate) == 0) {
								YearHeaderControl year = new YearHeaderControl(getContext(), curDate);
								
								if (curDate < currentYPosDate)
									scrollPos += year.getPreferredHeight();
								
								addView(year);
							}
							
							MonthControl month = new MonthControl(getContext(), curDate);
							
							if (curDate < currentYPosDate)
								scrollPos += month.getPreferredHeight();
							
							addView(month);
						}
					} else {
						//Update header and footer
						
						if (controlFrom < mControlFrom || controlTo < mControlTo) {
							//Add new months at the start
							for (long curDate = Utils.subMonthFromDate(mControlFrom); curDate >= controlFrom; curDate = Utils.subMonthFromDate(curDate)) {
								// Walking backwards, each month goes to index 0 and then its
								// January header goes in front of it, which keeps
								// header-before-month order.
								MonthControl month = new MonthControl(getContext(), curDate);
								scrollPos += month.getPreferredHeight();
								addView(month, 0);
								
								if (Utils.dateToMonth(curDate) == 0) {
									YearHeaderControl year = new YearHeaderControl(getContext(), curDate);
									scrollPos += year.getPreferredHeight();
									addView(year, 0);
								}
							}
							
							//Cleanup at their end
							for (int i = getChildCount() - 1; i >= 0; i--) {
								// Removes from the bottom until it reaches a month dated before
								// the new controlTo, which stays along with everything above it.
								View v = getChildAt(i);
								
								if (v instanceof MonthControl) {
									long date = ((MonthControl)v).getDate();
									
									if (date < controlTo)
										break;
								}
								
								removeViewAt(i);
							}
						} else {
							//Remove months at the start
							for (int i = 0; i < getChildCount(); ) {
								// i is not advanced because removeViewAt shifts the next child
								// into slot i.
								View v = getChildAt(i);
								
								if (v instanceof MonthControl) {
									long date = ((MonthControl)v).getDate();
									
									if (date >= controlFrom)
										break;
									
									scrollPos -= ((MonthControl)v).getPreferredHeight();
								} else if (v instanceof YearHeaderControl) {
									long date = ((YearHeaderControl)v).getDate();
									
									if (date >= controlFrom)
										break;
									
									scrollPos -= ((YearHeaderControl)v).getPreferredHeight();
								}
								
								removeViewAt(i);
							}
							
							//Add new months at their end
							for (long curDate = mControlTo; curDate < controlTo; curDate = Utils.addMonthToDate(curDate)) {
								if (Utils.dateToMonth(curDate) == 0) {
									YearHeaderControl year = new YearHeaderControl(getContext(), curDate);
									addView(year);
								}
								
								MonthControl month = new MonthControl(getContext(), curDate);
								addView(month);
							}
						}
					}
					
					// Stored only after the children match, since the branch choice above compares
					// against the old bounds.
					mControlFrom = controlFrom;
					mControlTo = controlTo;
					
					final int finalScrollPos = scrollPos;
					
					//Scroll down to that initial position
					mParent.computeScroll();
					
					// A height of 0 means the parent is not laid out yet; the scroll is then
					// posted and retried every 1000 ms until it has one.
					if (mParent.getHeight() != 0)
						mParent.scrollTo(0, finalScrollPos);
					else {
						mHandler.post(new Runnable() {
							public void run() {
								if (mParent.getHeight() != 0) {
			    					mParent.scrollTo(0, finalScrollPos);
			    				} else {
			    					mHandler.postDelayed(this, 1000);
			    				}
							}
						});
					}
				}
				
				mUpdateInProgress = false;
			}
		}
	}
	
	Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			mMainLayout.updateControls();
		}
	};
	
	public EndlessCalendarView(Context ctx, long dateFrom, long dateTo) {
		super(ctx);
		
		mHandler = new Handler();
		mPrefs = new AppPreferences(ctx, false);
		// mMainLayout must exist before setDateFromTo, which invalidates it.
		mMainLayout = new MainLayout(ctx, this);
		addView(mMainLayout);
        
        setDateFromTo(dateFrom, dateTo);
        setVerticalScrollBarEnabled(false);
        
        int aWeekdays[] = Utils.getDaysOfWeekNames();
        mWeekDayName = new String[aWeekdays.length];
        
        for (int i = 0; i < aWeekdays.length; i++) {
        	// Column headers use only the first letter of each week day name.
        	mWeekDayName[i] = Utils.dayOfTheWeekToStr(aWeekdays[i]).substring(0, 1);
        }
        
        mMainLayout.updateControls();
	}
	
	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mListener = listener;
	}
	
	public void setDateFromTo(long from, long to) {
		mDateFrom = from;
        mDateTo = to;
        // The window is built around a date two months before the range start. Only a redraw is
        // requested here; the children change on the next updateControls call.
        mCurrentDate = Utils.subMonthFromDate(Utils.subMonthFromDate(from));
        mMainLayout.postInvalidate();
	}
	
	public long getDateFrom() {
		return mDateFrom;
	}
	
	public long getDateTo() {
		return mDateTo;
	}
	
	/**
	 * Debounces updates: a pending MSG_UPDATE is dropped and a new one queued 100 ms ahead, so the
	 * window is rebuilt once scrolling pauses. requestLayout runs on every change so onLayout
	 * keeps the header pinned.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		//Make sure that we've enough views to fill the height
		//and remove views outside the current range
		
		if (mUpdateHandler.hasMessages(MSG_UPDATE))
			mUpdateHandler.removeMessages(MSG_UPDATE);
		
		mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE, 100);
		
		mMainLayout.requestLayout();
		
		//Update mCurrentDate so it's used as an initial date on future updates
		if (!mMainLayout.mUpdateInProgress) {
			// mCurrentDate becomes the first month whose top lies below the new offset t.
			for (int i = 0; i < mMainLayout.getChildCount(); i++) {
				View v = mMainLayout.getChildAt(i);
				
				if (v instanceof MonthControl && v.getTop() > t) {
					mCurrentDate = ((MonthControl)v).getDate();
					break;
				}
			}
		}
	}
	
	/**
	 * Full-width bar with the year label on a translucent grey gradient, 1.5 times the label text
	 * size tall.
	 */
	public class YearHeaderControl extends View {
		long mDate;
		Paint mLabelPaint;
		int mHeight;
		String mLabel;
		Rect mBounds;
		
		public YearHeaderControl(Context ctx, long date) {
			super(ctx);
	        setBackgroundColor(Color.TRANSPARENT);
	        
	        mDate = date;
	        
	        setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
	        		new int[]{0xcc666666, 0xcc999999}));
	        
	        mLabelPaint = new Paint();
	        mLabelPaint.setColor(0xffffffff);
	        mLabelPaint.setAntiAlias(true);
	        mLabelPaint.setTypeface(android.graphics.Typeface.create(mLabelPaint.getTypeface(), android.graphics.Typeface.BOLD));
	        mLabelPaint.setShadowLayer(1, 1, 1, 0xff333333);
	        mLabelPaint.setTextSize(Utils.scaleFloat(14));
	        
	        mHeight = (int)(mLabelPaint.getTextSize() * 1.5);
	        mLabel = "" + Utils.dateToYear(date);
	        
	        mBounds = new Rect();
	        // Measured once so onDraw can centre the label vertically, with its baseline at
	        // (height + text height) / 2.
	        mLabelPaint.getTextBounds(mLabel, 0, mLabel.length(), mBounds);
		}
		
		public int getPreferredHeight() {
			return mHeight;
		}
		
		public long getDate() {
			return mDate;
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
	        setMeasuredDimension(width, mHeight);
	    }
		
		@Override
		protected void onDraw(Canvas c) {
			//Draw label of year
			c.drawText(mLabel, Utils.scale(8), (getHeight() + mBounds.height()) / 2, mLabelPaint);
		}
	}
	
	public interface OnDateSelectedListener {
		public void onDateSelected(long date);
	}
	
	/**
	 * One month as a seven-column grid running from the first week day on or before the 1st to the
	 * last week day on or after the month's end. mItems holds each cell's label, empty for
	 * neighbouring months' days, and mDates holds the same cell's timestamp. Taps are located from
	 * the point stored at ACTION_UP.
	 */
	public class MonthControl extends View implements OnClickListener {
		Vector<Long> mDates;
		Vector<String> mItems;
		long mMonthDay;
		int mHeight, mWeekMargin, mMonthMargin;
		Paint mMonthDayPaint, mSelectedPaint, mWeekDayPaint, mMonthHeaderPaint, mTodayPaint;
		String mMonthHeader;
		int mClickX, mClickY;
		
		public MonthControl(Context ctx, long date) {
			super(ctx);
	        setBackgroundColor(Color.TRANSPARENT);
	        
	        Time time = new Time();
	        time.set(date);
	        time.monthDay = 1;
	        // With the day forced to 1, normalize returns the millis of the month's first day.
	        long lFirstDay = time.normalize(true);
	        
	        mMonthDay = lFirstDay;
	        long lThisMonthStart = lFirstDay;
	        long lLastDay = Utils.addMonthToDate(lFirstDay), lNextMonthStart = lLastDay;
	        long lPrevMonthEnd = 0;
	        
	        while (!Utils.isFirstWeekDay(lFirstDay)) {
	        	lFirstDay = Utils.addDays(lFirstDay, -1);
	        	
	        	if (lPrevMonthEnd == 0)
	        		lPrevMonthEnd = lFirstDay;
	        }
	        
	        // One day before the next month's start is this month's last day, which is then pushed
	        // forward to end a full week.
	        lLastDay = Utils.addDays(lLastDay, -1);
	        
	        while (!Utils.isLastWeekDay(lLastDay)) {
	        	lLastDay = Utils.addDays(lLastDay, 1);
	        }
	        
	        //Calculate the weeks array, starting from intended first day of week
	        mItems = new Vector<String>();
	        mDates = new Vector<Long>();
	        
	        int monthDay = 0;
	        Calendar c = Calendar.getInstance();
	        c.setTime(new Date(lFirstDay));
	        
	        while (c.getTimeInMillis() <= lLastDay) {
	        	long lCurrentDay = c.getTimeInMillis();
	        	
	        	mDates.add(lCurrentDay);
	        	
	        	// Days inside the month are numbered from 1; if the 1st falls in the fourth
	        	// column, the first three cells stay empty.
	        	if (lCurrentDay >= lThisMonthStart && lCurrentDay < lNextMonthStart) {
	        		mItems.add("" + ++monthDay);
	        	} else {
	        		mItems.add("");
	        	}
	        	
	        	c.add(Calendar.DAY_OF_MONTH, 1);
	        }
	        
	        //Set up margins and paints
	        mWeekMargin = Utils.scale(4);
	        mMonthMargin = Utils.scale(10);
	        
	        mMonthDayPaint = new Paint();
	        mMonthDayPaint.setColor(0xff000000);
	        mMonthDayPaint.setAntiAlias(true);
	        mMonthDayPaint.setTextSize(Utils.scaleFloat(11));
	        
	        mSelectedPaint = new Paint();
	        mSelectedPaint.setColor(0xff999999);
	        mSelectedPaint.setStyle(Paint.Style.FILL);
	        
	        mWeekDayPaint = new Paint(mMonthDayPaint);
	        mWeekDayPaint.setTypeface(android.graphics.Typeface.create(mWeekDayPaint.getTypeface(), android.graphics.Typeface.BOLD));
	        
	        mMonthHeaderPaint = new Paint(mWeekDayPaint);
	        mMonthHeaderPaint.setTextSize(mMonthHeaderPaint.getTextSize() * 1.3f);
	        
	        mTodayPaint = new Paint(mSelectedPaint);
	        mTodayPaint.setColor(0xff6699cc);
	        
	        mMonthHeader = Utils.dateToMonthYearStr(date);
	        
	        //Calculate height
	        int weeks = (mItems.size() + 6) / 7;
	        
	        // Rows round up to whole weeks. For 35 cells that is 5 rows, and with text 11, header
	        // 14.3, week margin 4 and month margin 10 the height is 55 + 16, then 86, 106, and
	        // finally 128 after the int cast.
	        mHeight = (int)(weeks * mMonthDayPaint.getTextSize()) + /*margins*/ (weeks-1) * mWeekMargin;
	        mHeight += mWeekDayPaint.getTextSize() + mWeekMargin;
	        mHeight += 2 * mMonthMargin;
	        mHeight += mMonthHeaderPaint.getTextSize() + (2 * mWeekMargin);
	        
	        setOnClickListener(this);
		}
		
		public int getPreferredHeight() {
			return mHeight;
		}
		
		public long getDate() {
			return mMonthDay;
		}
		
		@Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
	        setMeasuredDimension(width, mHeight);
	    }
		
		@Override
		protected void onDraw(Canvas c) {
			// The grid is centred and takes 80% of the width, or 50% on tablets; week numbers go
			// in the left margin. Each baseline is curY minus the font ascent, so the text top
			// sits at curY.
			double widthPc = Utils.isTabletHardware() ? 0.5 : 0.8;
			
			int width = (int)(getWidth() * widthPc);
			int leftMargin = (getWidth() - width) / 2;
			int curX = leftMargin, curY = mMonthMargin;
			int dayWidth[] = Utils.getSizeArray(width, 7);
			Paint.FontMetrics metrics;
			Rect textBounds = new Rect();
			
			//Draw month header
			metrics = mMonthHeaderPaint.getFontMetrics();
			mMonthHeaderPaint.getTextBounds(mMonthHeader, 0, mMonthHeader.length(), textBounds);
			c.drawText(mMonthHeader, (width - textBounds.width()) / 2 + curX, curY - metrics.ascent, mMonthHeaderPaint);
			
			curY += mMonthHeaderPaint.getTextSize() + 2 * mWeekMargin;
			
			//Draw week day headers
			metrics = mWeekDayPaint.getFontMetrics();
			
			for (int i = 0; i < mWeekDayName.length; i++) {
				mWeekDayPaint.getTextBounds(mWeekDayName[i], 0, mWeekDayName[i].length(), textBounds);
				c.drawText(mWeekDayName[i], (dayWidth[i] - textBounds.width()) / 2 + curX, curY - metrics.ascent, mWeekDayPaint);
				curX += dayWidth[i];
			}
			curY += mWeekDayPaint.getTextSize() + mWeekMargin;
			
			//Draw month days
			metrics = mMonthDayPaint.getFontMetrics();
			curX = leftMargin;
			
			for (int i = 0; i < mItems.size(); i++) {
				// Week numbers come from the row's last cell, mDates at i + 6. The divider beside
				// them drops the trailing margin on the last row.
				if (i % 7 == 0 && i <= mItems.size() - 6 - 1 && mPrefs.getBoolean("EventMonthShowWeekNumber")) {
					long date = mDates.elementAt(i + 6);
					int week = Utils.dateToWeekOfTheYear(date);
					String strWeek = "" + week;
					mMonthDayPaint.getTextBounds(strWeek, 0, strWeek.length(), textBounds);
					c.drawText(strWeek, (leftMargin - textBounds.width()) / 2, curY - metrics.ascent, mMonthDayPaint);
					c.drawLine(leftMargin, curY, leftMargin, curY + mMonthDayPaint.getTextSize() + ((i + 6 >= mItems.size() - 1) ? 0 : mWeekMargin), new Paint());
				}
				
				String strDay = mItems.elementAt(i);
				
				if (strDay.length() > 0) {
					long date = mDates.elementAt(i);
					
					//Draw selected day highlight
					if (date >= mDateFrom && date <= mDateTo) {
						// The band reaches half a week margin above and below the text.
						c.drawRect(curX, curY - mWeekMargin / 2, curX + dayWidth[i % 7], curY + mMonthDayPaint.getTextSize() + mWeekMargin / 2, mSelectedPaint);
					}
					
					//Draw today highlight
					if (date == Utils.getToday()) {
						c.drawRoundRect(new RectF(curX + mWeekMargin / 2,
								curY, curX + dayWidth[i % 7] - mWeekMargin / 4,
								curY + mMonthDayPaint.getTextSize()), mWeekMargin, mWeekMargin, mTodayPaint);
					}
					
					mMonthDayPaint.getTextBounds(strDay, 0, strDay.length(), textBounds);
					c.drawText(strDay, (dayWidth[i % 7] - textBounds.width()) / 2 + curX, curY - metrics.ascent, mMonthDayPaint);
				}
				
				curX += dayWidth[i % 7];
				
				if (i % 7 == 6) {
					curX = leftMargin;
					curY += mMonthDayPaint.getTextSize() + mWeekMargin;
				}
			}
		}
		
		@Override
	    public boolean onTouchEvent(MotionEvent event) {
			// onClick gets no coordinates, so the lift point is stored before super.onTouchEvent
			// handles the tap.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mClickX = (int)event.getX();
				mClickY = (int)event.getY();
			}
			
			return super.onTouchEvent(event);
		}
		
		public void onClick(View v) {
			long finalDate = 0;
			
			// Zero means no lift was recorded; a tap exactly at x or y 0 is ignored as well.
			if (mClickX == 0 || mClickY == 0) {
				mClickX = mClickY = 0;
				return;
			}
			
			double widthPc = Utils.isTabletHardware() ? 0.5 : 0.8;
			
			//Check where did user click and calculate date
			int width = (int)(getWidth() * widthPc);
			int leftMargin = (getWidth() - width) / 2;
			// Repeats onDraw's geometry: the rows start below the month header and week day line,
			// and monthRect covers only the day rows.
			int curX = leftMargin, curY =
				mMonthMargin + (int)(mMonthHeaderPaint.getTextSize() + /*margins*/ 2 * mWeekMargin + mWeekDayPaint.getTextSize() + mWeekMargin);
			Rect monthRect = new Rect(leftMargin, curY, leftMargin + width, curY + (int)(((mItems.size() / 7) * (mMonthDayPaint.getTextSize() + mWeekMargin)) - mWeekMargin));
			
			if (!monthRect.contains(mClickX, mClickY)) {
				mClickX = mClickY = 0;
				return;
			}
			
			curX = monthRect.left;
			curY = monthRect.top;
			
			int dayWidth[] = Utils.getSizeArray(width, 7);
			
			// Walks the cells in drawing order until a cell's right edge passes the click x in a
			// row whose bottom is below the click y. finalDate keeps the last day cell reached; if
			// it stays 0, the listener is not called.
			for (int i = 0; i < mItems.size(); i++) {
				String strDay = mItems.elementAt(i);
				
				if (strDay.length() > 0) {
					finalDate = mDates.elementAt(i);
				}
				
				curX += dayWidth[i % 7];
				
				if (curX > mClickX &&
					curY + mMonthDayPaint.getTextSize() + mWeekMargin > mClickY)
					break;
				
				if (i % 7 == 6) {
					curX = monthRect.left;
					curY += mMonthDayPaint.getTextSize() + mWeekMargin;
				}
			}
			
			if (mListener != null && finalDate != 0) {
				final long date = finalDate;
				// The listener runs later on the handler, not inside the click dispatch.
				mHandler.post(new Runnable() {
					public void run() {
						mListener.onDateSelected(date);
					}
				});
			}
			
			// Cleared so a later click with no stored lift point is ignored.
			mClickX = mClickY = 0;
		}
	}
}
