/*
 * Draws one calendar day as a vertical time grid and places the day's events on it, used both as a
 * full day view and as a column of a week view (mDayMode). init builds one DayViewCell per
 * mScale-minute slot from mFirstHour to mLastHour, then a TimeIndicatorLine, then one DayViewEvent
 * button per event. Cells must exist before the events, because each event's pixel position uses
 * mCellHeight. Each event's pixel span is registered in mEventColumns, which packs overlapping
 * events into side-by-side columns; onLayout stacks the cells and asks the columns for each
 * event's rectangle. Clicks open an event, and long-presses give either the event's menu or a new
 * event or task at the slot's time.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controls.drawable.RoundedColorDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ClassicDayView extends ViewGroup implements View.OnClickListener, View.OnCreateContextMenuListener
{	
	/**
	 * Returns the same vector that was handed to init.
	 */
	public Vector<ModelEvent> getItems()
	{
		return mEvents;
	}
	
	/**
	 * The colours and font sizes are read before init runs, because the DayViewCell constructor
	 * reads them.
	 */
	public ClassicDayView(Context context, MainDbInterface db, long day, Vector<ModelEvent> items, boolean dayMode)
    {
    	super(context);

		mDb = db;
		mDayMode = dayMode;
		mPrefs = new AppPreferences(context, false);
		mDayViewFontSize = mPrefs.getFontSizeMultiplierByKey("FontDay");
		mWeekViewFontSize = mPrefs.getFontSizeMultiplierByKey("FontWeekHorizontal");
		
		// One drawable shared by every cell, forced into the focused and pressed state so that it
		// always draws as a highlight; cells set its bounds on each draw.
		mFocusDrawable = context.getResources().getDrawable(android.R.drawable.list_selector_background); 
		mFocusDrawable.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_window_focused, android.R.attr.state_pressed});
		
		mWorkColor = mPrefs.getInt("ColorWork_1");
		// The lighter and darker shades are the two ends of the left-to-right gradient that
		// day-mode cells use.
		mWorkingHourColor1 = Utils.getLighterColor(mWorkColor);
		mWorkingHourColor2 = Utils.getDarkerColor(mWorkColor);
		
		mNonWorkColor = mPrefs.getInt("ColorNonWork_1");
		mNonWorkingHourColor1 = Utils.getLighterColor(mNonWorkColor);
		mNonWorkingHourColor2 = Utils.getDarkerColor(mNonWorkColor);
		
		init(day, items);
    }

	/**
	 * Pixel offset of the first slot starting at or after the work start, found by ceiling
	 * division into slots. For example, with work starting at 9:00, mFirstHour 0 and mScale 30,
	 * 32,400,000 / 1,800,000 gives 18, so the offset is 18 * mCellHeight.
	 */
	public int getFirstWorkhourOffset()
	{
		return (int)(((mWorkingHoursStart - mFirstHour + mScale * 60 * 1000 - 1) / (mScale * 60 * 1000)) * mCellHeight);
	}
	
	/**
	 * Converts the time elapsed today, less mFirstHour, into pixels, rounding up. For example, at
	 * 10:15 with mFirstHour 8:00, mScale 60 and mCellHeight 40: 8,100,000 * 40 / 3,600,000 = 90
	 * px.
	 */
	public int getCurrentTimeOffset()
	{
		long curTime = System.currentTimeMillis() - Utils.getToday();
		return (int)(((curTime - mFirstHour) * mCellHeight + mScale * 60 * 1000 - 1) / (mScale * 60 * 1000));
	}
	
	/**
	 * Rebuilds every child, the column packing and the height totals, so it can be called again to
	 * show another day or a new list.
	 */
	public void init(long day, Vector<ModelEvent> items)
	{
		mEvents = items;
		mEventColumns = new Columns();
		mCurDay = day;
		mWorkingHoursStart = mPrefs.getWorkHoursStart(mCurDay); 
		mWorkingHoursEnd = mPrefs.getWorkHoursEnd(mCurDay);
		
 		long lDayStart = Utils.truncateDate(mCurDay);
		long lDayEnd = Utils.addDays(lDayStart, 1);
		mFirstHour = 0;
		// By default the visible range is the whole day, from 0 to the day's length in
		// milliseconds.
		mLastHour = Utils.addDays(day, 1) - Utils.truncateDate(day);
		
		long initialLastHour = mLastHour;

 		// When non-working hours are hidden in day mode, the range is narrowed to run from the
 		// start of the first timed event in list order to the end of the last one, then widened to
 		// cover the working hours.
 		if (!mPrefs.getBoolean("EventDayShowNonWorking") && mDayMode)
		{
			ModelEvent firstEvent = null;
			ModelEvent lastEvent = null;
  			
  			for (int i = 0; i < mEvents.size(); i++)
 			{
 				firstEvent = mEvents.elementAt(i);
 				if (!firstEvent.getAllDay())
 					break;
 				firstEvent = null;
 			}
  			for (int i = mEvents.size() - 1; i >= 0; i--)
 			{
 				lastEvent = mEvents.elementAt(i);
 				if (!lastEvent.getAllDay())
 					break;
 				lastEvent = null;
 			}

 			mFirstHour = mWorkingHoursStart;
			mLastHour = mWorkingHoursEnd;

			if (firstEvent != null)
			{
				long lStart = firstEvent.getDateStart();
				if (lStart < lDayStart)
					lStart = lDayStart;
				// The start is clamped to the start of the day, so an event that began earlier
				// gives offset 0.
				mFirstHour = (lStart - Utils.truncateDate(lStart));
			}
			
			if (lastEvent != null)
			{
				long lEnd = lastEvent.getDateEnd();
				if (lEnd > lDayEnd)
					lEnd = lDayEnd;
				// The end is clamped to the day end and stored as an offset from the day start.
				mLastHour = (lEnd - lDayStart);
				if (mLastHour > initialLastHour)
				mLastHour = initialLastHour;
			}
			
			// Equal start and end are treated as having no working hours. With no timed events,
			// the range then starts and ends at the same time and no cells are created.
			if (mWorkingHoursStart != mWorkingHoursEnd)
			{
				if (mFirstHour > mWorkingHoursStart)
					mFirstHour = mWorkingHoursStart;
				if (mLastHour < mWorkingHoursEnd)
					mLastHour = mWorkingHoursEnd;
			}
			
			// Round the visible range out to whole hours
			mFirstHour = mFirstHour / (3600 * 1000) * (3600 * 1000);
			// Rounds up to the next hour, so an end at 17:20 becomes 18:00.
			mLastHour = (mLastHour + 3600 * 1000 - 1) / (3600 * 1000) * (3600 * 1000);
		}

 		// Minutes per cell. It must be set before the cell loop and before any DayViewEvent is
 		// created.
 		mScale = Utils.strToInt(mPrefs.getString(mDayMode? "EventDayTimeGridScale_1": "EventWeekTimeGridScale"));
 		
 		mHeight = 0;
		mCellHeight = 0;
		mLeftEventMargin = 0;

		removeAllViews();
		for (long hour = mFirstHour; hour < mLastHour; hour += mScale * 60 * 1000)
		{
			// When mScale is over 30, every cell shows an hour label instead of a bare minute
			// count.
			DayViewCell cell = new DayViewCell(getContext(), hour, day, mScale > 30);
			cell.setOnClickListener(this);
			cell.setOnCreateContextMenuListener(this);
			addView(cell);
			// All cells use the same font, so the first cell's height stands for every cell.
			// DayViewEvent depends on this value.
			if (mCellHeight == 0)
				mCellHeight = cell.getMinimumHeight();
			mHeight += cell.getMinimumHeight();
			
			if (mDayMode)
				mLeftEventMargin = Math.max(mLeftEventMargin, cell.getLabelWidth());
		}
		mTimeIndicator = new TimeIndicatorLine(getContext());
		if (!mDayMode)
			mTimeIndicator.setDrawStart(false);
		// Children draw in the order they were added, so events added after this line are drawn
		// over both the cells and the indicator.
		addView(mTimeIndicator);
		
		if (mDayMode)
			mLeftEventMargin += 2;

		for (Enumeration<ModelEvent> e = mEvents.elements(); e.hasMoreElements();)
		{
			ModelEvent model = e.nextElement();
			DayViewEvent event = new DayViewEvent(getContext(), mCurDay, mFirstHour, model);
			event.setOnClickListener(this);
			event.setOnCreateContextMenuListener(this);
			// Columns are filled in event-list order, in pixel coordinates, and stay fixed until
			// the next init.
			mEventColumns.addInterval(new Interval(event, event.getEventTopPos(), event.getEventBottomPos()));
			addView(event);
		}

		requestLayout();
	}
	
	public void setDayView(boolean value)
	{
		mDayMode = value;
	}
	
	/**
	 * Returns the model of the focused event button, or null if no event has focus.
	 */
	public BaseModel getSelectedItem()
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View v = getChildAt(i);
			if (v instanceof DayViewEvent)
				if (v.isFocused())
					return ((DayViewEvent)v).getModel();
		}
		return null;
	}
	

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int x = 0;
		int y = 0;
		
		// Must come before getIntervalRect, because event rectangles are computed from these width
		// values.
		mEventColumns.setWidthParams(mLeftEventMargin, getWidth() - mLeftEventMargin);
		
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof DayViewCell)
			{
				DayViewCell cell = (DayViewCell)child;
				// Cells are stacked in child order at their fixed heights. This matches the sum
				// kept in mHeight.
				cell.layout(x, y, x + getWidth(), y + cell.getMinimumHeight());
				y += cell.getMinimumHeight();
			}
			else if (child instanceof DayViewEvent)
			{
				DayViewEvent event = (DayViewEvent)child;
				Rect eventRect = new Rect();
				mEventColumns.getIntervalRect(event, eventRect);
				// Trimming one scaled pixel on the right leaves a visible gap between events in
				// adjacent columns.
				event.layout(eventRect.left, eventRect.top, eventRect.right - Utils.scale(1), eventRect.bottom);
			}
		}

		if (Utils.truncateDate(mCurDay) == Utils.getToday())
		{
			mTimeIndicator.setVisibility(View.VISIBLE);
			// The indicator is shifted up by marginToCenter so that its drawn line, rather than
			// its top edge, sits at the current time.
			int indicatorPos = getCurrentTimeOffset() - mTimeIndicator.marginToCenter();
			mTimeIndicator.layout(0, indicatorPos, mTimeIndicator.getMeasuredWidth(), indicatorPos + mTimeIndicator.getMeasuredHeight());
		}
		else
			mTimeIndicator.setVisibility(View.INVISIBLE);
  }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view's own height is always the sum of the cell heights from init, whatever the
		// parent offers.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeight);
		
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child instanceof DayViewCell)
			{
				DayViewCell cell = (DayViewCell)child;
				cell.measure(MeasureSpec.getSize(widthMeasureSpec), cell.getMinimumHeight());
			}
		}

		mTimeIndicator.measure(widthMeasureSpec, heightMeasureSpec);
	}

	public void onClick(View v)
	{
		// Clears the pressed look before acting. A click on a cell does nothing more.
		v.setPressed(false);
		v.postInvalidate();
		
		if (v instanceof DayViewEvent)
			ActionModel.openItem(getContext(), mDb, ((DayViewEvent)v).getModel());
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Menus are suppressed right after a fling gesture, so a swipe does not also open a menu.
		if (!BaseMainView.getFlingJustHappened())
		{
			if (v instanceof DayViewEvent)
				ActionMenu.createContextMenu(getContext(), menu, mDb, ((DayViewEvent)v).getModel());
			else if (v instanceof DayViewCell)
			{
				long time = ((DayViewCell)v).getTime();
				// The slot's offset from midnight, added to the day start, gives the time for a
				// new item.
				final long newItemTime = Utils.truncateDate(mCurDay) + time;
				
				if (mDayMode)
					menu.setHeaderTitle(Utils.dateToHoursMinutesStr(newItemTime));
				else
					menu.setHeaderTitle(Utils.dateToWeekDateTimeStr(newItemTime));
				
				final Context finalContext = getContext();
				MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener()
				{
			    	public boolean onMenuItemClick(MenuItem item)
					{
						switch (item.getItemId())
						{
						// These match the ids given to the menu items below.
						case R.id.Mnu_NewEvent:
							ModelEvent model = new ModelEvent();
							model.moveToDateTime(newItemTime);
							ActionModel.editItem(finalContext, mDb, model);
							return true;
						case R.id.Mnu_NewTask:
							ModelTask task = new ModelTask();
							// Tasks take only the date; the slot's time of day is dropped.
							task.moveToDate(Utils.truncateDate(newItemTime), false);
							ActionModel.editItem(finalContext, mDb, task);
							return true;
						}
						return false;
					}
				};
				
				menu.add(0, R.id.Mnu_NewEvent, 0, R.string.menu_new_event).setOnMenuItemClickListener(listener);
				menu.add(0, R.id.Mnu_NewTask, 0, R.string.menu_new_task).setOnMenuItemClickListener(listener);
			}
			
			// The main view is told that a menu is showing only when some item was added.
			if (menu.size() > 0)
				BaseMainView.setContextMenuShown();
		}
	}

	/**
	 * A vertical pixel span, [mFrom, mTo), tagged with the view it belongs to. The comparison is
	 * strict, so spans that only touch do not intersect: with [0,40) and [40,80), the test 40 < 40
	 * is false.
	 */
	private class Interval
	{
		public Interval(Object cookie, int from, int to)
		{
			mFrom = from;
			mTo = to;
			mCookie = cookie;
		}
		public Object getCookie()
		{
			return mCookie;
		}
		public boolean intersects(Interval interval)
		{
			return (interval.mFrom < mTo) && (interval.mTo > mFrom);
		}
		
		int mFrom;
		int mTo;
		Object mCookie;
	}

	/**
	 * Holds intervals that do not overlap one another.
	 */
	private class Column extends Vector<Interval>
	{
		private static final long serialVersionUID = 1L;
		
		public boolean hasFreeSpaceFor(Interval interval)
		{
			for (Enumeration<Interval> e = elements(); e.hasMoreElements();)
			{
				if (e.nextElement().intersects(interval))
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Greedy first-fit packing: each interval goes into the first column where it overlaps
	 * nothing; otherwise a new column is appended.
	 */
	private class Columns extends Vector<Column>
	{
		private static final long serialVersionUID = 1L;

		public void addInterval(Interval interval)
		{
			for (Enumeration<Column> e = elements(); e.hasMoreElements();)
			{
				Column c = e.nextElement();

				if (c.hasFreeSpaceFor(interval))
				{
					c.add(interval);
					return;
				}
			}

			Column newColumn = new Column();
			newColumn.add(interval);
			add(newColumn);
		}
		
		public void setWidthParams(int left, int width)
		{
			mLeft = left;
			mWidth = width;
		}
		
		/**
		 * Finds the interval by reference and fills r. If the cookie is not found, r is left
		 * unchanged.
		 */
		public void getIntervalRect(Object cookie, Rect r)
		{
			for (int iColumn = 0; iColumn < size(); iColumn++)
			{
				Column c = elementAt(iColumn);
				for (Enumeration<Interval> e = c.elements(); e.hasMoreElements();)
				{
					Interval interval = e.nextElement();
					if (interval.getCookie() == cookie)
					{
						r.top = interval.mFrom;
						r.bottom = interval.mTo;
						
						// Widen the interval over neighbouring columns that are free for it
						int firstColumn = iColumn - 1;
						int lastColumn = iColumn + 1;
						
						while (firstColumn >= 0 && elementAt(firstColumn).hasFreeSpaceFor(interval))
							firstColumn--;
						// The loop stops on the first blocked column, or at -1, so stepping
						// forward by one gives the leftmost free column. lastColumn ends as an
						// exclusive bound.
						firstColumn++;
						
						while (lastColumn < size() && elementAt(lastColumn).hasFreeSpaceFor(interval))
							lastColumn++;
						
						// The width is split evenly among all the columns, and any remainder
						// pixels stay unused on the right. For example, with 3 columns, mWidth
						// 300, mLeft 50, and an event in column 0 whose columns 1 and 2 are free,
						// r spans from 50 to 350.
						int columnSize = mWidth / size();
						
						r.left = mLeft + columnSize * firstColumn;
						r.right = mLeft + columnSize * lastColumn;
						return;
					}
				}
			}
		}
		
		int mLeft;
		int mWidth;
	}
	
	/**
	 * One time slot of the grid. It reads the outer view's working hours, colours, mScale and
	 * mDayMode.
	 */
	class DayViewCell extends View
	{
		public DayViewCell(Context context, long time, long baseDate, boolean alwaysShowHour)
		{
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			
			mTime = time;
			mLeftMargin = 0;
			// A slot counts as working when its start offset lies in [start, end).
			boolean workingHour = (mTime >= mWorkingHoursStart && mTime < mWorkingHoursEnd);
			int baseColor = workingHour ? mWorkColor: mNonWorkColor;
			
			// The gradient is used only in day mode and only when the colour is not -1; otherwise
			// the cell is filled with the flat base colour.
			if (mDayMode && baseColor != -1)
			{
				mColor1 = workingHour ? mWorkingHourColor1: mNonWorkingHourColor1;
				mColor2 = workingHour ? mWorkingHourColor2: mNonWorkingHourColor2;
				mBgDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{mColor1, mColor2});
				mBgDrawable.setDither(true);
			}
			else
				mBgDrawable = new ColorDrawable(baseColor);
			
			
			mTextPaint = new Paint();
			// Week mode uses a fixed multiplier of 1.3 instead of the font preference.
			float fontSize = mDayMode? mDayViewFontSize: 1.3f; 
			mTextPaint.setTextSize(Utils.scaleFloat(fontSize / 1.2f * 1.3f * mTextPaint.getTextSize()));
			mTextPaint.setColor(Utils.getContrastColor(baseColor));
			mTextPaint.setAntiAlias(true);
			
			if (mDayMode)
			{
				// Row height is derived from the text size: 2.5 times it in day mode, reduced by a
				// factor of 1.5 on tablet hardware, and 2 times it in week mode.
				mHeight = (int)(mTextPaint.getTextSize() * 2.5);
				if (Utils.isTabletHardware())
					mHeight = (int)(mHeight / 1.5);
			}
			else
				mHeight = (int)(mTextPaint.getTextSize() * 2.0);
			
			int minutes = (int)(mTime % (60 * 60 * 1000)) / (60 * 1000); 
			int hours = Utils.dateToHours(baseDate + time);
			
			mBorderPaint = new Paint();
			
			// Cells that start past the hour show only their minutes, unless alwaysShowHour is
			// set. Their bottom line is solid black when the next slot starts on the hour: with
			// mScale 15 at minute 45, (15 + 45) % 60 is 0.
			if (minutes != 0 && !alwaysShowHour)
			{
				mLabel = "" + minutes;
				mLeftMargin = Utils.scale(4); 
				mTextPaint.setTypeface(Typeface.create(mTextPaint.getTypeface(), Typeface.NORMAL));
				mBorderPaint.setColor(((mScale + minutes) % 60) == 0? Color.BLACK: 0xFF666666);
			}
			else
			{
				String minutesStr = (minutes == 0)? "": String.format(":%02d", minutes); 
				if (DateFormat.is24HourFormat(getContext()))
					mLabel = hours + minutesStr;
				else
				{
					// In 12-hour format, 0 or 24 gives "12am", 12 gives "12pm" and 15 gives "3pm".
					// The 12am label omits the minutes.
					if (hours == 0 || hours == 24)
						mLabel = "12am";
					else
					if (hours < 13)
						mLabel = hours + minutesStr + (hours == 12? "pm": "am");
					else
						mLabel = hours - 12 + minutesStr + "pm";
				}
				mTextPaint.setTypeface(Typeface.create(mTextPaint.getTypeface(), Typeface.BOLD));
				// An hour cell's bottom line is black only when a cell spans a full hour or more.
				mBorderPaint.setColor(mScale >= 60? Color.BLACK: 0xFF666666);
			}
			
			// Minor grid lines are drawn dashed
			if (mBorderPaint.getColor() == 0xFF666666)
				mBorderPaint.setPathEffect(new DashPathEffect(new float[]{Utils.scale(1), Utils.scale(2)}, 0));

			setFocusable(true);
		}
		
		public long getTime()
		{
			return mTime;
		}

		public int getMinimumHeight()
		{
			return mHeight; 
		}
		
		/**
		 * init uses this width to place events clear of the labels.
		 */
		public int getLabelWidth()
		{
			Rect bounds = new Rect();
			mTextPaint.getTextBounds(mLabel, 0, mLabel.length(), bounds);
			return bounds.width() + mLeftMargin;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, mHeight);
		}
		
		@Override
		protected void onDraw(Canvas c)
		{
			// A focused or pressed cell draws the shared highlight instead of its own background.
			Drawable bg = (isFocused() || isPressed())? mFocusDrawable: mBgDrawable;
			bg.setBounds(new Rect(0, 0, getWidth(), getHeight()));
			bg.draw(c);
			
			if (mDayMode)
				c.drawText(mLabel, mLeftMargin, mTextPaint.getTextSize(), mTextPaint);
			c.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1, mBorderPaint);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
		    boolean retValue = super.onTouchEvent(event);
		    // Redraws on every touch so that the pressed highlight appears and clears.
		    postInvalidate();
		    return retValue;
		}

		long mTime;
		int mHeight;
		Paint mTextPaint;
		Paint mBorderPaint;
		String mLabel;
		Drawable mBgDrawable;
		int mColor1;
		int mColor2;
		int mLeftMargin;
	}

	/**
	 * Marker object handed to the extra tag handler alongside the custom tag.
	 */
	static class DrawableFrom {}

	/**
	 * A button for one event, sized to the part of the event that falls on this day.
	 */
	class DayViewEvent extends Button
	{
		public DayViewEvent(Context context, long day, long firstHour, ModelEvent model)
		{
			super(context, null, 0);

			mModel = model;

			// Pixels per hour. For example, mScale 15 with mCellHeight 30 gives 4 * 30 = 120. The
			// 60 / mScale division is integer division.
			int hourHeight = mCellHeight * (60 / mScale);
			mTimeStart = mModel.getDateStart();
			mTimeEnd = mModel.getDateEnd();
			// Times are clamped to this day, so multi-day events fill only the visible portion.
			if (mTimeStart < day)
				mTimeStart = day;
			if (mTimeEnd > Utils.addDays(day, 1))
				mTimeEnd = Utils.addDays(day, 1);
			
			// Whole minutes since mFirstHour are converted to pixels. For example, a 9:30 start
			// with mFirstHour 8:00 and hourHeight 120 gives 90 * 120 / 60 = 180.
			mTop = (int)((mTimeStart - day - firstHour) / 60000 * hourHeight / 60);
			mBottom = (int)((mTimeEnd - day - firstHour) / 60000 * hourHeight / 60);
			mHeight = mBottom - mTop;
			// A zero-length event gets one cell of height so that it stays visible and clickable.
			if (mHeight == 0)
			{
				mHeight = mCellHeight;
				mBottom = mTop + mHeight;
			}
			
			// User text is HTML-encoded before being wrapped in markup.
			String subject = TextUtils.htmlEncode(model.getDisplaySubject(context, mDb));
			if (model.getLocation() != null && model.getLocation().length() != 0)
				subject += " (" + TextUtils.htmlEncode(model.getLocation()) + ")";
			// The colour placeholder is filled in only once the text colour is known, further
			// down.
			subject = Utils.tag(subject, "font", "color=\"%LABEL_COLOR%\"");
			
			final String DRAWABLE_FROM_TAG = "drawableFrom";
			
			float fontSize = mDayMode? mDayViewFontSize : mWeekViewFontSize;
			Drawable drawableFrom = null;
			// Timed events in day mode get a start-time prefix. If the event began on an earlier
			// day, an arrow image is shown instead of the start time.
			if (mDayMode && !mModel.getAllDay())
			{
				long dateStart = mModel.getDateStart();
				if (dateStart < day)
				{
					// Event started on an earlier day: show an arrow instead of the start time
					drawableFrom = context.getResources().getDrawable(R.drawable.time_button_up);
					// The image is sized like text: the default paint size, scaled, times the font
					// multiplier.
					float imageSize = Utils.scaleFloat(new Paint().getTextSize());
					imageSize *= fontSize;
					drawableFrom.setBounds(0, 0, (int)imageSize, (int)imageSize);
					subject = "<" + DRAWABLE_FROM_TAG + ">&nbsp;</" + DRAWABLE_FROM_TAG + "> " + subject;
				}
				else
					subject = Utils.tag(Utils.dateToHoursMinutesStr(dateStart), "font", "color=\"%LABEL_COLOR%\"") + " " + subject;
			}
			subject = Utils.tagFontSize(subject, fontSize / 1.1f);

			if (mModel.getDateEnd() < System.currentTimeMillis() && mPrefs.getBoolean("EventPastItalic"))
				subject = Utils.tag(subject, "i");

			int textColor;
			
			// In category-colour-as-text mode, the button has no background colour. Otherwise the
			// background is the event colour and, when no text colour is set, the text gets a
			// contrasting colour.
			if (Utils.isEventCategoryColorText())
			{
				textColor = model.getTextColor(mPrefs);
				if (textColor == 0)
					textColor = model.getColor(mDb);
				mBgColor = 0;
			}
			else
			{
				mBgColor = model.getColor(mDb);
				textColor = model.getTextColor(mPrefs);
				if (textColor == 0)
					textColor = mBgColor == 0 ? 0 : Utils.getContrastColor(mBgColor);
			}
			
			String customTags[] = new String[1];
			customTags[0] = DRAWABLE_FROM_TAG;
			Object customMarks[] = new Object[1];
			customMarks[0] = new DrawableFrom();
			Object customSpans[] = new Object[1];
			// The span is built even when drawableFrom is null, but the custom tag is inserted
			// into subject only when an arrow drawable was set.
			customSpans[0] = new ImageSpan(drawableFrom, ImageSpan.ALIGN_BASELINE);
			
			subject = subject.replaceAll("%LABEL_COLOR%", Utils.htmlColor(textColor));
			
			setGravity(Gravity.TOP | Utils.getAlignment(context));
			setText(Html.fromHtml(subject, null, new Utils.ExtraTagsHandler(customTags, customMarks, customSpans)));
			setPadding(Utils.scale(4), Utils.scale(2), Utils.scale(4), Utils.scale(2));
			
			// The icons go on the right, and the dark-background flag lets them suit mBgColor.
			Drawable d = model.getIconsDrawable(context, mPrefs, !mDayMode, Utils.isDarkColor(mBgColor), true); 
			setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
			
			// Corner radius is 4 scaled px in day mode and 2 in week mode.
			mButtonDrawable = new RoundedColorDrawable(mBgColor, mDayMode? Utils.scale(4): Utils.scale(2));
		}
		
		public ModelEvent getModel()
		{
			return mModel;
		}
		
		public int getEventTopPos()
		{
			return mTop;
		}

		public int getEventBottomPos()
		{
			return mBottom;
		}

		@Override
		public int getMinimumHeight()
		{
			return mHeight; 
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			super.onMeasure(widthMeasureSpec, mHeight);
		}
		
		@Override
		protected void onDraw(Canvas c)
		{
			Rect bgRect = new Rect(0, 0, getWidth(), getHeight());
			// The rounded colour is skipped while focused or pressed, leaving the button's own
			// state background in view.
			if (!(isFocused() || isPressed()))
			{
				Drawable bg = mButtonDrawable;
				bg.setBounds(bgRect);
				bg.draw(c);
			}
			super.onDraw(c);
		}
		
		ModelEvent mModel;
		long mTimeStart;
		long mTimeEnd;
		int mTop;
		int mBottom;
		int mHeight;
		Drawable mButtonDrawable;
		int mBgColor;
	}
	
	/**
	 * The current-time marker: a start cap followed by a repeated segment across the width.
	 */
	public static class TimeIndicatorLine extends View
	{

		public TimeIndicatorLine(Context context)
		{
			super(context);
			
			setBackgroundColor(Color.TRANSPARENT);
			
			mStart = context.getResources().getDrawable(R.drawable.time_indicator_start);
			mRest = context.getResources().getDrawable(R.drawable.time_indicator_rest);
			mHeight = mRest.getIntrinsicHeight(); 
			mDrawStart = true;
		}
		
		/**
		 * The offset from the top of the view to the line, taken as a third of its height.
		 */
		public int marginToCenter()
		{
			return mHeight / 3;
		}
		
		public void setDrawStart(boolean value)
		{
			mDrawStart = value;
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// Height is fixed to the intrinsic height of the repeated segment.
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mHeight, MeasureSpec.EXACTLY));
		}

		@Override
		protected void onDraw(Canvas c)
		{
			int x = 0;
			if (mDrawStart)
			{
				// Drawn only when requested; week columns disable it in init.
				mStart.setBounds(x, 0, x + mStart.getIntrinsicWidth(), mStart.getIntrinsicHeight());
				mStart.draw(c);
				x += mStart.getIntrinsicWidth();
			}
			// Tile the rest of the line across the width
			while (x < getWidth())
			{
				mRest.setBounds(x, 0, x + mRest.getIntrinsicWidth(), mRest.getIntrinsicHeight());
				mRest.draw(c);
				x += mRest.getIntrinsicWidth();
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
		    boolean retValue = super.onTouchEvent(event);
		    postInvalidate();
		    return retValue;
		}

		int mHeight;
		Drawable mStart;
		Drawable mRest;
		boolean mDrawStart;
	}
	
	/**
	 * The working hours, visible range and slot times are all millisecond offsets from the start
	 * of the day.
	 */
	long mWorkingHoursStart;
	long mWorkingHoursEnd;
	long mFirstHour;
	long mLastHour;
	/**
	 * Minutes per grid cell, parsed from preferences.
	 */
	int mScale;
	int mCellHeight;

	Vector<ModelEvent> mEvents;
	Columns mEventColumns;
	
	MainDbInterface mDb;
	boolean mDayMode;
	TimeIndicatorLine mTimeIndicator;
	AppPreferences mPrefs;
	Drawable mFocusDrawable;

	/**
	 * Sum of the cell heights, used as the measured height.
	 */
	int mHeight;
	long mCurDay;
	
	float mDayViewFontSize;
	float mWeekViewFontSize;
	
	int mNonWorkColor;
	int mWorkColor;
	int mNonWorkingHourColor1;
	int mNonWorkingHourColor2;
	int mWorkingHourColor1;
	int mWorkingHourColor2;
	
	/**
	 * Left edge for events: the widest label plus 2 px in day mode, and 0 in week mode.
	 */
	int mLeftEventMargin;
}
