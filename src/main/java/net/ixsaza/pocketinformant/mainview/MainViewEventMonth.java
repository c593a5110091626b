/*
 * Shows a month grid with a day view of the selected day below it. The grid reports taps through
 * the daySelected callback. setCurrentDay leads to fillData, which runs daySelected to update the
 * day view and the header, then reloads the grid and hides the progress indicator in the grid's
 * completion callback. A stored preference decides whether the day pane is visible; the trigger
 * button or a vertical swipe flips it. MonthViewLayout splits the height by a stored percentage.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.DayView;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.controls.MonthGridView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class MainViewEventMonth extends BaseMainViewEvent implements MonthGridView.OnDaySelected
{
	long 			mCurrentDay;
	MonthGridView	mGridView;
	DayView 		mDayView;
	MonthViewLayout	mLayout;
	
	/**
	 * createControls must run before setCurrentDay, which reads mGridView for the header.
	 */
	public MainViewEventMonth(Context context, MainDbInterface db, long lDay) {
		super(context, db, "FontMonth", !Utils.isTabletSetting());
		mHeader.setShowYear(true);
		
		createControls();
		setCurrentDay(lDay, false);
	}
	
	@Override
	public int getViewIndex() {
		return VIEW_INDEX_MONTH;
	}
	
	/**
	 * Besides the base cleanup, closes the grid and day views if they were created.
	 */
	@Override
	public void onClose() {
		super.onClose();
		if (mGridView != null) mGridView.onClose();
		if (mDayView != null) mDayView.onClose();
	}

	@Override
	public int getViewNavigationMode() {
		return NAVIGATION_MODE_MONTH;
	}

	@Override
	public void onNavigate(int button) {
		// The view in place is read from the activity. When it is a month view, curDay is walked
		// one day at a time into the month the grid shows. Prev and next then step from the shown
		// month rather than the selected day. Example: selected day Mar 31 with April shown walks
		// forward to Apr 1.
		MainActivity parent = (MainActivity)getContext();
		BaseMainView view = parent.getView();
		long curDay = parent.getCurrentDay();
		
		if (view instanceof MainViewEventMonth) {
			long gridDay = ((MainViewEventMonth)view).mGridView.getMonthDay();
			while (Utils.dateToMonth(curDay) != Utils.dateToMonth(gridDay)) {
				curDay = Utils.addDays(curDay, curDay < gridDay ? 1 : -1);
			}
		}
		
		int curMonth = Utils.dateToMonth(curDay);
		switch (button) {
		case NAV_PREV: {
			long newDate;
			// Months are 0-based here: 0 wraps from 11 and 12 wraps to 0.
			int newMonth = curMonth - 1;
			if (newMonth == -1) newMonth = 11;
	       	newDate = Utils.subMonthFromDate(curDay);
	        // If subtracting a month gives a date that is not in the previous month, the date is
	        // moved forward a day at a time until it is.
	        while (Utils.dateToMonth(newDate) != newMonth) {
	        	newDate = Utils.addDays(newDate, 1);
	        }
	        setCurrentDay(newDate);
	        break; }
		case NAV_NEXT: {
			long newDate;
			int newMonth = curMonth + 1;
			if (newMonth == 12) newMonth = 0;
			newDate = Utils.addMonthToDate(curDay);
	        // If adding a month overshoots, for example Jan 31 landing in March, the date steps
	        // back a day at a time until it reaches the next month.
	        while (Utils.dateToMonth(newDate) != newMonth) {
	        	newDate = Utils.addDays(newDate, -1);
	        }
	        setCurrentDay(newDate);
	        break; }
		default:
			super.onNavigate(button);
			break;
		}
	}
	
	public long getCurrentDay() {
		return mCurrentDay;
	}
	
	public void setCurrentDay(long lDay) {
		setCurrentDay(lDay, true);
	}
	
	/**
	 * Day changes reload with force=false, while a plain fillData() forces. The header shows the
	 * grid's month day, not the selected day.
	 */
	public void setCurrentDay(long lDay, boolean fillData) {
		super.setCurrentDay(lDay);
		
    	mCurrentDay = lDay;
    	
    	if (fillData) fillData(false);
    	mHeader.setCurrentDay(mGridView.getMonthDay());
    	postSetCurrentDay(lDay);
    }

	@Override
	public long getDateFrom() {
		return mGridView != null ? mGridView.getMonthDay() : getCurrentDay();
	}

	@Override
	public long getDateTo() {
		// Last day of the shown month: the grid's month day plus one month, minus one day.
		return mGridView != null ? Utils.addDays(Utils.addMonthToDate(mGridView.getMonthDay()), -1) : getCurrentDay();
	}
	
	/**
	 * Flips the stored visibility. requestLayout makes MonthViewLayout split the height again.
	 */
	public void toggleDayView() {
		mPrefs.setBoolean(AppPreferences.monthViewDayVisibleKey(getContext()), !mPrefs.getBoolean(AppPreferences.monthViewDayVisibleKey(getContext())));
		mLayout.requestLayout();
	}
	
    /**
     * A negative direction opens a hidden day pane. A positive one closes a visible pane only when
     * the swipe starts within the header and grid area. It returns true only when the pane was
     * toggled.
     */
    public boolean processVerticalSwipe(final int direction, MotionEvent e1, MotionEvent e2) {
		boolean value = false;
    	
		if (direction < 0 && !mPrefs.getBoolean(AppPreferences.monthViewDayVisibleKey(getContext()))) {
    		toggleDayView();
    		value = true;
    	} else if (direction > 0 && mPrefs.getBoolean(AppPreferences.monthViewDayVisibleKey(getContext())) && (e1.getY() < mGridView.getMeasuredHeight() + mHeader.getMeasuredHeight())) {
    		toggleDayView();
    		value = true;
    	}
		
		return value;
    }
	
	public void createControls() {
		super.createControls();

		// Any earlier grid and day view are closed before new ones replace them.
		if (mGridView != null) mGridView.onClose();
		mGridView = new MonthGridView(getContext(), this, mDb);
		mGridView.setOnDaySelected(this);
		
    	if (mDayView != null) mDayView.onClose();
		mDayView = new DayView(getContext(), this, mDb, "FontMonth", false, mPrefs.getBoolean("EventMonthShowTimeline"));

		mLayout = new MonthViewLayout(getContext(), mGridView, mDayView);
		
    	mContentView.addView(mLayout);
		
		postCreateControls();
	}
	
	/**
	 * Called by the grid and by fillData with click=false. The day view update gets an empty
	 * completion callback. On tablets a real click opens the day list popup at the day's cell
	 * rectangle, which is shifted by the grid's position into its parent's coordinates.
	 */
	public void daySelected(MonthGridView view, long lDay, boolean click) {
		super.setCurrentDay(lDay);
    	
    	mCurrentDay = lDay;
    	mDayView.setCurrentDay(lDay, new Runnable() {
			public void run() {
			}
		});
    	
    	mHeader.setCurrentDay(mGridView.getMonthDay());
    	
    	MainActivity parent = (MainActivity)getContext();
    	parent.getLayout().viewUpdated(this);
    	
    	if (Utils.isTabletSetting() && click && getContext() instanceof MainActivity) {
	    	Rect dayRect = new Rect();
	    	view.getDayRect(lDay, dayRect);
	    	dayRect.offset(view.getLeft(), view.getTop());
    		((MainActivity)getContext()).showDayListPopup(lDay, dayRect);
    	}
	}
	
	@Override
	public void fillData() {
		fillData(true);
	}

	public void fillData(boolean force) {
		super.fillData();
    	
		// Progress is shown here and hidden only in the grid's completion callback.
		mHeader.showProgress(true);		
    	daySelected(mGridView, mCurrentDay, false);
    	mGridView.setCurrentDay(mCurrentDay, force, new Runnable() {
			public void run() {
				mHeader.showProgress(false);		
			}
		});
    }
	
	@Override
    public void cleanup() {
    	if (mDayView != null) mDayView.cleanup();
    }
	
	@Override
	public boolean supportsToggle() {
		return true;
	}
	
	public int getOrientation() {
		return mPrefs.getOrientation("OrientationMonth");
	}

	public void addMenuItems(Menu menu) {
		menu.add(0, 101, 0, R.string.menu_new_event).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, 102, 0, R.string.menu_new_task).setIcon(android.R.drawable.ic_menu_add);

		addShowHideCompletedMenuItems(menu);
	}
	
	/**
	 * The show/hide-completed item appears only when tasks are shown in the month view. Its title
	 * reflects the current ShowCompleted value.
	 */
	public void addShowHideCompletedMenuItems(Menu menu) {
		if (mPrefs.getBoolean("EventMonthShowTasks")) {
	        menu.add(0, 511, 0, mPrefs.getBoolean("ShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed).setIcon(R.drawable.toggle_completed_task);
	    }
	}
	
	private class MonthViewLayout extends ViewGroup
	{
		MonthGridView	mGridView;
		DayView			mDayView;
		IconButton		mTrigger;
		
		public MonthViewLayout(Context ctx, MonthGridView gridView, DayView dayView) {
			super(ctx);
			
			mGridView = gridView;
			mDayView = dayView;
			
			addView(mGridView);
	    	addView(mDayView);
	    	
	    	// The trigger button exists only on phones. On tablets onMeasure treats the day pane
	    	// as hidden, so the grid fills the height.
	    	if (!Utils.isTabletSetting()) {
				mTrigger = new IconButton(ctx, (BitmapDrawable)ctx.getResources().getDrawable(R.drawable.dot_arrow_down_24), 3);
				mTrigger.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						toggleDayView();
					}
				});
				addView(mTrigger);
	    	}
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);
			boolean dayVisible = Utils.isTabletSetting() ? false : mPrefs.getBoolean(AppPreferences.monthViewDayVisibleKey(getContext()));
			
			int gridViewHeight = h;
			if (dayVisible) {
				// Day view height is stored as a percentage of the total height, kept within 30..70
				int dayViewHeight = Utils.strToInt(mPrefs.getString("EventMonthCurDayHeight"));
				if (dayViewHeight < 30) dayViewHeight = 30; else
				if (dayViewHeight > 70) dayViewHeight = 70;
				mPrefs.setString("EventMonthCurDayHeight", "" + dayViewHeight);
				
				dayViewHeight = h * dayViewHeight / 100;
				gridViewHeight -= dayViewHeight;
			}
	        
			// The arrow points down while the pane is visible and up while it is hidden.
			if (mTrigger != null) mTrigger.setIcon((BitmapDrawable)getContext().getResources().getDrawable(dayVisible ? R.drawable.dot_arrow_down_24 : R.drawable.dot_arrow_up_24));
			
			mGridView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gridViewHeight, MeasureSpec.EXACTLY));
			mDayView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - gridViewHeight, MeasureSpec.EXACTLY));
			if (mTrigger != null) mTrigger.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
			
			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			int x = 0;
	        int y = 0;
	        
	        mGridView.layout(x, y, x + mGridView.getMeasuredWidth(), y + mGridView.getMeasuredHeight());
	        
	        y += mGridView.getMeasuredHeight();
	        
	        // The trigger is at the right edge. With the pane visible it sits just below the grid;
	        // otherwise it overlaps the bottom of the grid.
	        if (mTrigger != null) {
			    if (mPrefs.getBoolean(AppPreferences.monthViewDayVisibleKey(getContext()))) {
			    	mTrigger.layout(x + mGridView.getMeasuredWidth() - mTrigger.getMeasuredWidth(), y, x + mGridView.getMeasuredWidth(), y + mTrigger.getMeasuredHeight());
			    } else {
			    	mTrigger.layout(x + mGridView.getMeasuredWidth() - mTrigger.getMeasuredWidth(), y - mTrigger.getMeasuredHeight(), x + mGridView.getMeasuredWidth(), y);
			    }
	        }
	        
	        // The day view gets h minus the grid height, which is 0 when the pane is hidden.
	        mDayView.layout(x, y, x + mDayView.getMeasuredWidth(), y + mDayView.getMeasuredHeight());
		}
	}
}
