/*
 * Shows a range of days (three, five or seven, chosen by mMode) as a grid of DayView children and
 * fills each with events for consecutive dates. The constructor, createControls, setCurrentDay and
 * fillData run in that order: views are built, a date is chosen, then fillData assigns dates to
 * the views and starts loading them. Loading runs one view per step, using the shared cursor
 * fields mCurrentDayLoadIndex and mCurrentDayLoadDate. The inner WeekViewLayout sizes and places
 * the views and one-pixel borders, with a separate arrangement for each mode.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.DayView;
import net.ixsaza.pocketinformant.database.MainDbInterface;

public class MainViewEventWeek extends BaseMainViewWeek {

	/**
	 * Day views in display order; index 0 holds the earliest date, and getDateFrom and getDateTo
	 * read the first and last entries.
	 */
	Vector<DayView> mDays;
	/**
	 * The date the user selected. It can differ from the first shown date when fillData snaps back
	 * to a week start.
	 */
	long mCurrentDay;
	/**
	 * Date to give the next view the loader fills. It advances by one day per step, skipping
	 * weekends in five-day mode.
	 */
	private long mCurrentDayLoadDate;
	/**
	 * Index in mDays of the next view the loader will fill; loading is finished once it reaches
	 * mDays.size().
	 */
	private int mCurrentDayLoadIndex;
	
	public MainViewEventWeek(Context context, MainDbInterface db, long lDay, int mode) {
		super(context, db, "FontWeek", mode);
		// The view's own header shows year and optional week number but not the day, since each
		// DayView has its own day header.
		mHeader.setShowDay(false);
		mHeader.setShowYear(true);
		mHeader.setShowWeekNumber(mPrefs.getBoolean("EventWeekShowWeekNumber"));
		// Must be assigned before createControls, which calls mDays.clear() without a null check.
		mDays = new Vector<DayView>();
		createControls();
		// Passing false sets the date without loading data at construction time.
		setCurrentDay(lDay, false);
	}

	@Override
	public void onClose() {
		super.onClose();
		// Each child DayView is closed after the base view so none is left open.
		if (mDays != null) {
			Enumeration<DayView> e = mDays.elements();
			while (e.hasMoreElements())
				e.nextElement().onClose();
		}
	}

	@Override
	public void updateHeader() {
		super.updateHeader();
		// With the header preference off, the first day's header carries the year instead; its
		// second argument is true only for the four-row and three-day modes.
		if (mDays.size() > 0) {
			if (mPrefs.getBoolean("EventWeekShowHeader") == true) 
				; // nothing to do - all headers are visible
			else if (mMode == MODE_7_DAY_4_ROW ||
					mMode == MODE_3_DAY)
				mDays.elementAt(0).getHeader().setShowYear(true, true);
			else
				mDays.elementAt(0).getHeader().setShowYear(true, false);
		}
	}

	@Override
	public long getCurrentDay() {
		return mCurrentDay;
	}

	@Override
	public void setCurrentDay(long lDay) {
		setCurrentDay(lDay, true);
	}
	
	/**
	 * Five-day mode never rests on a weekend: a weekend date is pushed forward to the next
	 * non-weekend date before anything else sees it. bFillData false only updates state and
	 * headers.
	 */
	public void setCurrentDay(long lDay, boolean bFillData) {
		if (mMode == MODE_5_DAY) {
			while (Utils.isWeekend(lDay))
				lDay = Utils.addDays(lDay, 1);
		}
		super.setCurrentDay(lDay);
		mCurrentDay = lDay;
		mHeader.setCurrentDay(mCurrentDay);
		if (bFillData)
			fillData(true);
		// Runs after the data load starts, so the load has already begun when it is called.
		postSetCurrentDay(lDay);
	}

	@Override
	public long getDateFrom() {
		// Falls back to the selected day when there are no views, so callers always get a usable
		// date.
		if (mDays == null || mDays.size() == 0)
			return getCurrentDay();
		// The first view's header date is set by fillData, so this is the actual start of the
		// shown range, which may lie before mCurrentDay.
		return mDays.elementAt(0).mHeader.getCurrentDay();
	}

	@Override
	public long getDateTo() {
		if (mDays == null || mDays.size() == 0)
			return getCurrentDay();
		return mDays.elementAt(mDays.size() - 1).mHeader.getCurrentDay();
	}

	@Override
	public void cleanup() {
		if (mDays != null) {
			Enumeration<DayView> e = mDays.elements();
			while (e.hasMoreElements())
				e.nextElement().cleanup();
		}
	}
	
	@Override
	public void createControls() {
		// Every existing DayView is closed and dropped, so a mode change rebuilds the whole set. A
		// fresh WeekViewLayout is then added holding the new views.
		super.createControls();
		// Destroy current controls
		if (mDays != null) {
			Enumeration<DayView> e = mDays.elements();
			while (e.hasMoreElements())
				e.nextElement().onClose();
		}
		mDays.clear();
		// Create the new sequence of views
		if (mMode == MODE_7_DAY_CLASSIC) {
			// In classic mode, views 0 and 3 head the two columns of the layout, so only they keep
			// full-size headers.
			for (int i=0; i<7; i++) {
				DayView dayview;
				dayview = new DayView(getContext(), this, mDb, "FontWeek", true);
				if (i != 3 && i != 0)
					dayview.getHeader().makeSmall();
				dayview.addHeaderContextMenu();
				dayview.setSingleLine(mPrefs.getBoolean("EventWeekSingleLine"));
				mDays.add(dayview);
			}
		}
		else {	// 3 days in mode 0, 5 days in mode 2, otherwise a full week
			int nCount = 7;
			if (mMode == MODE_3_DAY)
				nCount = 3;
			else if (mMode == MODE_5_DAY)
				nCount = 5;
			for (int i=0; i<nCount; i++) {
				DayView dayview;
				dayview = new DayView(getContext(), this, mDb, "FontWeek", true);
				// In the other modes only the first view keeps a full-size header.
				if (i != 0)
					dayview.getHeader().makeSmall();
				dayview.addHeaderContextMenu();
				dayview.setSingleLine(mPrefs.getBoolean("EventWeekSingleLine"));
				mDays.add(dayview);
			}
		}
		// And add them to the layout
		if (mDays.size() > 0)
			mDays.elementAt(0).setHeaderIcon(R.drawable.week_small);
		// The layout shares this same Vector, so later changes to mDays are seen by onMeasure and
		// onLayout.
		mContentView.addView(new WeekViewLayout(getContext(), mDays));
		postCreateControls();
	}
	
	@Override
	public void fillData() {
		fillData(false);
	}
	
	/**
	 * bCleanup is true when called from setCurrentDay and false from fillData(). When true, each
	 * view's cleanup runs before its data is reloaded.
	 */
	public void fillData(boolean bCleanup) {
		super.fillData();

		// In week-scroll mode (not in three-day mode), the start date walks back day by day until
		// its weekday equals day0. For example, if day0 is 1 and mCurrentDay's weekday number is
		// 4, it steps back three days.
		long lDate = mCurrentDay;
		if (mMode != MODE_3_DAY &&
				mPrefs.getBoolean("EventWeekScrolByWeeks") == true) {
			int day0;
			// The EventWeekFirstDay preference picks day0: "2" uses today's weekday, "0" uses the
			// first weekday from Utils, and any other value uses 1.
			if (mPrefs.getString("EventWeekFirstDay").equals("2"))		// Current Day
				day0 = Utils.dateToDayOfTheWeek(Utils.getToday());
			else if (mPrefs.getString("EventWeekFirstDay").equals("0"))	// First weekday
				day0 = Utils.getFirstWeekday();
			else 														// fixed first day
				day0 = 1;
			while (Utils.dateToDayOfTheWeek(lDate) != day0)
				lDate = Utils.addDays(lDate, -1);
			// After snapping back, five-day mode moves forward past weekend dates so the first
			// view is not a weekend.
			if (mMode == MODE_5_DAY)
				while (Utils.isWeekend(lDate))
					lDate = Utils.addDays(lDate, 1);
		}

		// lDate0 keeps the range's first date; it is used for the week-number test and as the
		// loader's start date.
		long lDate0 = lDate;
		Enumeration<DayView> e = mDays.elements();
		while (e.hasMoreElements()) {
			DayView day = e.nextElement();
			// Now associate the day view with its date
			day.onClose();
			day.mHeader.setCurrentDay(lDate);
			// show week number indicator on the first view and at each week start
			if (lDate == lDate0 || Utils.isFirstWeekDay(lDate))
				day.mHeader.setShowWeekNumber(mPrefs.getBoolean("EventWeekShowWeekNumber"));
			else
				day.mHeader.setShowWeekNumber(false);
			// and reload the data
			if (bCleanup)
				day.cleanup();
			// The date only advances while views remain, so lDate stops at the last shown date.
			// Weekends are skipped in five-day mode, matching the loader below.
			if (e.hasMoreElements()) {
				lDate = Utils.addDays(lDate, 1);
				if (mMode == MODE_5_DAY)
					while (Utils.isWeekend(lDate))
						lDate = Utils.addDays(lDate, 1);
			}
		}
		/*
		 * Begin loading the days one by one
		 */
		mCurrentDayLoadIndex = 0;
		// These cursors are reset before the runnable is made. Each run takes one step and reads
		// and updates them.
		mCurrentDayLoadDate = lDate0;
		// Show the progress indicator
		((MainActivity) getContext()).showProgress(true);
		// Now run the loading thread..
		mLoadSingleDay = new Thread() {
			// Each run fills one view, then advances the shared index and date; the last run hides
			// the progress indicator on the handler. The runnable passes itself to
			// DayView.setCurrentDay, so more steps happen only when that call runs or posts it.
			public void run() {
				// Still something needs to be loaded?
				if (mCurrentDayLoadIndex >= mDays.size()) {
					// Done loading
					mHandler.post(new Runnable() {
						@Override public void run() {
							// no more loading
							((MainActivity) getContext()).showProgress(false);
						} });
					return;
				}
				// Fill the next view
				DayView day = mDays.elementAt(mCurrentDayLoadIndex++);
				// and repost
				day.setCurrentDay(mCurrentDayLoadDate, mLoadSingleDay);
				// move the date to next day
				mCurrentDayLoadDate = Utils.addDays(mCurrentDayLoadDate, 1);
				// The date is stepped the same way as in the assignment loop above, so each view
				// loads the date its header already shows.
				if (mMode == MODE_5_DAY)
					while (Utils.isWeekend(mCurrentDayLoadDate))
						mCurrentDayLoadDate = Utils.addDays(mCurrentDayLoadDate, 1);
			}
		};
		// run() is called directly, so the first view starts filling on the calling thread before
		// fillData returns.
		mLoadSingleDay.run();
	}

	/**
	 * Holds the loader so that the anonymous class can pass itself on to each DayView.
	 */
	private Runnable mLoadSingleDay;
	
	@Override
	public void addMenuItems(Menu menu) {
		// Item ids 101 and 102 create an event and a task; 306 and 307 are the category filter
		// items.
		menu.add(0, 101, 0, R.string.menu_new_event)
				.setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, 102, 0, R.string.menu_new_task)
				.setIcon(android.R.drawable.ic_menu_add);
		// The filter items are offered only when the view header is hidden. The clear item appears
		// only while a filter is active.
		if (mPrefs.getBoolean("EventWeekShowHeader") == false) {
			menu.add(0, 306, 0, R.string.menu_category_filter)
					.setIcon(R.drawable.category_filter);
			if (mCategoryFilter.isNoFilter() == false)
				menu.add(0, 307, 0, R.string.menu_clear_category_filter)
						.setIcon(R.drawable.category_filter);
		}
		addShowHideCompletedMenuItems(menu);
	}

	private class WeekViewLayout extends ViewGroup {
		
		/**
		 * Set in onMeasure and read in onLayout. It decides where classic mode places day 6 and
		 * its border.
		 */
		boolean mLandscape;
		Vector<DayView> mDays;
		View mBorder;
		View mBorderWeekend;
		
		public WeekViewLayout(Context context, Vector<DayView> days) {
			super(context);
			mDays = days;
			Enumeration<DayView> e = days.elements();
			while (e.hasMoreElements())
				addView(e.nextElement());
			// No mode but three-day has a vertical column border. Only classic mode has the extra
			// weekend border, so the other modes leave mBorderWeekend null.
			if (mMode != MODE_3_DAY) {
				mBorder = getBorder();
				addView(mBorder);
			}
			if (mMode == MODE_7_DAY_CLASSIC) {
				mBorderWeekend = getBorder();
				addView(mBorderWeekend);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int nWidth = MeasureSpec.getSize(widthMeasureSpec);
			int nHeight = MeasureSpec.getSize(heightMeasureSpec);
			mLandscape = (nWidth > nHeight);
			// set child view sizes
			if (mMode == MODE_7_DAY_CLASSIC) {
				// Width minus one leaves a pixel for the vertical border between columns.
				// ySize3[2] is the height of the bottom row, and xwSize2 splits the right column's
				// width minus one for the weekend border.
				int xSize2[] = Utils.getSizeArray(nWidth-1, 2);
				int ySize3[] = Utils.getSizeArray(nHeight, 3);
				int ywSize2[] = Utils.getSizeArray(ySize3[2], 2);
				int xwSize2[] = Utils.getSizeArray(xSize2[1]-1, 2);
				mDays.elementAt(0).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[0], MeasureSpec.EXACTLY));
				mDays.elementAt(1).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[1], MeasureSpec.EXACTLY));
				mDays.elementAt(2).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
				mDays.elementAt(3).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[0], MeasureSpec.EXACTLY));
				mDays.elementAt(4).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[1], MeasureSpec.EXACTLY));
				// In landscape, days 5 and 6 share the bottom-right cell side by side with a
				// one-pixel border. In portrait they stack and split its height, and the weekend
				// border is measured at zero size.
				if (mLandscape) {
					mDays.elementAt(5).measure(MeasureSpec.makeMeasureSpec(xwSize2[0], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
					mDays.elementAt(6).measure(MeasureSpec.makeMeasureSpec(xwSize2[1], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
					mBorderWeekend.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
				}
				else {
					mDays.elementAt(5).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(ywSize2[0], MeasureSpec.EXACTLY));
					mDays.elementAt(6).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(ywSize2[1], MeasureSpec.EXACTLY));
					mBorderWeekend.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
				}
				mBorder.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY));
			}
			else if (mMode == MODE_7_DAY_4_ROW) {
				// Four rows: day 0 spans the full width of the top row, and the other six pair up
				// two per row in the three rows below.
				int xSize2[] = Utils.getSizeArray(nWidth-1, 2);
				int ySize4[] = Utils.getSizeArray(nHeight, 4);
				mDays.elementAt(0).measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[0], MeasureSpec.EXACTLY));
				mDays.elementAt(1).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[1], MeasureSpec.EXACTLY));
				mDays.elementAt(2).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[1], MeasureSpec.EXACTLY));
				mDays.elementAt(3).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[2], MeasureSpec.EXACTLY));
				mDays.elementAt(4).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[2], MeasureSpec.EXACTLY));
				mDays.elementAt(5).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[3], MeasureSpec.EXACTLY));
				mDays.elementAt(6).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize4[3], MeasureSpec.EXACTLY));
				// The column border starts below the full-width first row, so its height is the
				// total minus that row's height.
				mBorder.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(nHeight-ySize4[0], MeasureSpec.EXACTLY));
			}
			else if (mMode == MODE_5_DAY) {
				// Same scheme as the four-row mode, with three rows: day 0 across the top, then
				// days 1 to 4 in two rows of two.
				int xSize2[] = Utils.getSizeArray(nWidth-1, 2);
				int ySize3[] = Utils.getSizeArray(nHeight, 3);
				mDays.elementAt(0).measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[0], MeasureSpec.EXACTLY));
				mDays.elementAt(1).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[1], MeasureSpec.EXACTLY));
				mDays.elementAt(2).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[1], MeasureSpec.EXACTLY));
				mDays.elementAt(3).measure(MeasureSpec.makeMeasureSpec(xSize2[0], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
				mDays.elementAt(4).measure(MeasureSpec.makeMeasureSpec(xSize2[1], MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
				mBorder.measure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(nHeight-ySize3[0], MeasureSpec.EXACTLY));
			}
			else if (mMode == MODE_3_DAY) {
				// Three full-width rows, one per day, with no border.
				int ySize3[] = Utils.getSizeArray(nHeight, 3);
				mDays.elementAt(0).measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[0], MeasureSpec.EXACTLY));
				mDays.elementAt(1).measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[1], MeasureSpec.EXACTLY));
				mDays.elementAt(2).measure(MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(ySize3[2], MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(nWidth, nHeight);
		}

		@Override
		protected void onLayout(boolean bChanged, int nLeft, int nTop, int nRight, int nBottom) {
			// Children are placed down each column by adding measured heights to y. x then moves
			// past the left column's width plus the one-pixel border.
			int x, y;
			x = 0;
			y = 0;
			if (mMode == MODE_7_DAY_CLASSIC) {
				// Classic: days 0 to 2 fill the left column, the border runs full height, and days
				// 3 to 5 fill the right column.
				mDays.elementAt(0).layout(x, y, x+mDays.elementAt(0).getMeasuredWidth(), y+mDays.elementAt(0).getMeasuredHeight());
				y += mDays.elementAt(0).getMeasuredHeight();
				mDays.elementAt(1).layout(x, y, x+mDays.elementAt(1).getMeasuredWidth(), y+mDays.elementAt(1).getMeasuredHeight());
				y += mDays.elementAt(1).getMeasuredHeight();
				mDays.elementAt(2).layout(x, y, x+mDays.elementAt(2).getMeasuredWidth(), y+mDays.elementAt(2).getMeasuredHeight());
				x += mDays.elementAt(2).getMeasuredWidth();
				y = 0;
				mBorder.layout(x, y, x+1, y+mBorder.getMeasuredHeight());
				x += 1;
				mDays.elementAt(3).layout(x, y, x+mDays.elementAt(3).getMeasuredWidth(), y+mDays.elementAt(3).getMeasuredHeight());
				y += mDays.elementAt(3).getMeasuredHeight();
				mDays.elementAt(4).layout(x, y, x+mDays.elementAt(4).getMeasuredWidth(), y+mDays.elementAt(4).getMeasuredHeight());
				y += mDays.elementAt(4).getMeasuredHeight();
				mDays.elementAt(5).layout(x, y, x+mDays.elementAt(5).getMeasuredWidth(), y+mDays.elementAt(5).getMeasuredHeight());
				// In landscape day 6 goes to the right of day 5 after the weekend border. In
				// portrait it goes below day 5, and the weekend border is laid out empty at the
				// origin.
				if (mLandscape) {
					x += mDays.elementAt(5).getMeasuredWidth();
					mBorderWeekend.layout(x, y, x+1, y+mBorderWeekend.getMeasuredHeight());
					x++;
					mDays.elementAt(6).layout(x, y, x+mDays.elementAt(6).getMeasuredWidth(), y+mDays.elementAt(6).getMeasuredHeight());
				}
				else {
					y += mDays.elementAt(5).getMeasuredHeight();
					mDays.elementAt(6).layout(x, y, x+mDays.elementAt(6).getMeasuredWidth(), y+mDays.elementAt(6).getMeasuredHeight());					
					mBorderWeekend.layout(0, 0, 0, 0);
				}
			}
			else if (mMode == MODE_7_DAY_4_ROW) {
				// The left column takes odd days (1, 3, 5) and the right column takes even days
				// (2, 4, 6), so each row holds two consecutive days.
				mDays.elementAt(0).layout(x, y, x+mDays.elementAt(0).getMeasuredWidth(), y+mDays.elementAt(0).getMeasuredHeight());
				y += mDays.elementAt(0).getMeasuredHeight();
				mDays.elementAt(1).layout(x, y, x+mDays.elementAt(1).getMeasuredWidth(), y+mDays.elementAt(1).getMeasuredHeight());
				y += mDays.elementAt(1).getMeasuredHeight();
				mDays.elementAt(3).layout(x, y, x+mDays.elementAt(3).getMeasuredWidth(), y+mDays.elementAt(3).getMeasuredHeight());
				y += mDays.elementAt(3).getMeasuredHeight();
				mDays.elementAt(5).layout(x, y, x+mDays.elementAt(5).getMeasuredWidth(), y+mDays.elementAt(5).getMeasuredHeight());
				// The right column starts after the left column's width, at the top of the second
				// row.
				x += mDays.elementAt(1).getMeasuredWidth();
				y = mDays.elementAt(0).getMeasuredHeight();
				mBorder.layout(x, y, x+1, y+mBorder.getMeasuredHeight());
				x += 1;
				mDays.elementAt(2).layout(x, y, x+mDays.elementAt(2).getMeasuredWidth(), y+mDays.elementAt(2).getMeasuredHeight());
				y += mDays.elementAt(2).getMeasuredHeight();
				mDays.elementAt(4).layout(x, y, x+mDays.elementAt(4).getMeasuredWidth(), y+mDays.elementAt(4).getMeasuredHeight());
				y += mDays.elementAt(4).getMeasuredHeight();
				mDays.elementAt(6).layout(x, y, x+mDays.elementAt(6).getMeasuredWidth(), y+mDays.elementAt(6).getMeasuredHeight());
			}
			else if (mMode == MODE_5_DAY) {
				// As in the four-row mode: days 1 and 3 go on the left and days 2 and 4 on the
				// right, below full-width day 0.
				mDays.elementAt(0).layout(x, y, x+mDays.elementAt(0).getMeasuredWidth(), y+mDays.elementAt(0).getMeasuredHeight());
				y += mDays.elementAt(0).getMeasuredHeight();
				mDays.elementAt(1).layout(x, y, x+mDays.elementAt(1).getMeasuredWidth(), y+mDays.elementAt(1).getMeasuredHeight());
				y += mDays.elementAt(1).getMeasuredHeight();
				mDays.elementAt(3).layout(x, y, x+mDays.elementAt(3).getMeasuredWidth(), y+mDays.elementAt(3).getMeasuredHeight());
				x += mDays.elementAt(1).getMeasuredWidth();
				y = mDays.elementAt(0).getMeasuredHeight();
				mBorder.layout(x, y, x+1, y+mBorder.getMeasuredHeight());
				x += 1;
				mDays.elementAt(2).layout(x, y, x+mDays.elementAt(2).getMeasuredWidth(), y+mDays.elementAt(2).getMeasuredHeight());
				y += mDays.elementAt(2).getMeasuredHeight();
				mDays.elementAt(4).layout(x, y, x+mDays.elementAt(4).getMeasuredWidth(), y+mDays.elementAt(4).getMeasuredHeight());
			}
			else if (mMode == MODE_3_DAY) {
				// The three days stack top to bottom, each at the full measured width.
				mDays.elementAt(0).layout(x, y, x+mDays.elementAt(0).getMeasuredWidth(), y+mDays.elementAt(0).getMeasuredHeight());
				y += mDays.elementAt(0).getMeasuredHeight();
				mDays.elementAt(1).layout(x, y, x+mDays.elementAt(1).getMeasuredWidth(), y+mDays.elementAt(1).getMeasuredHeight());
				y += mDays.elementAt(1).getMeasuredHeight();
				mDays.elementAt(2).layout(x, y, x+mDays.elementAt(2).getMeasuredWidth(), y+mDays.elementAt(2).getMeasuredHeight());
			}
		}
	}
}
