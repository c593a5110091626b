/*
 * Provides the shared screen frame for the main views: a ViewGroup that stacks an optional
 * ButtonScreenHeader above a vertical content layout, with a category filter, date navigation,
 * swipe handling and a multiselect toolbar that overlays the bottom of the content. The
 * constructor builds the header and content container, createControls empties the container and
 * re-adds the toolbar, and fillData marks the view as filled so later update broadcasts for
 * observed tables trigger a refill. Touches go to the activity's gesture detector first, and
 * doFling turns a horizontal swipe into navigation on the activity's next view. Two static flags,
 * for context-menu and fling state, are shared by every instance and reset on each ACTION_DOWN.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Vector;

import net.ixsaza.pocketinformant.DataLoader;
import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.MainActivityUtils;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonScreenHeader;
import net.ixsaza.pocketinformant.controls.GradientButton;
import net.ixsaza.pocketinformant.controls.ModelMultiselectToolbar;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.controls.model.EventTreeItemView;
import net.ixsaza.pocketinformant.controls.model.TaskTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Base view definition
 * 
 * Sets up header and allows view to add controls to the area below
 * the header.
 */
public abstract class BaseMainView extends ViewGroup implements MonthGridDatePickerDialog.OnDateChangedListener, TreeViewGroup.MultiselectChangeListener {
	/** Contains the configuration info for the category filter. */
	public static class CategoryFilterInfo {
		/**
		 * Mode values are stored as the first field of the encoded string and select the OR or AND
		 * branch in check().
		 */
		public static final int MODE_AND = 0;
		public static final int MODE_OR = 1;
		
		// Encoded form: [Mode]["|"][None]["|"][Categories]["|"][Not]
		// Mode = MODE_... (Defaults to MODE_OR)
		// Categories = comma delimited list of category strings.
		
		/** Comma delimited category names. */
		String mCategories;
		/** True when the filter lets every item through. */
		boolean mNoFilter;
		/** Either MODE_AND or MODE_OR */
		int mMode;
		
		/** Should the model represent those items that have NO categories? */
		boolean mNone;
		
		/** Should the model NOT match the categories list (except if none=TRUE, in which case the list is not used at all) */
		boolean mNot;
		
		/** Array of category identifiers. */
		String[] mvCategories;
		
		/** Copy constructor. */
		public CategoryFilterInfo(CategoryFilterInfo filter) {
			// Going through init re-derives mvCategories and mNoFilter from the source's fields
			// instead of copying its array.
			this.init(filter.mCategories, filter.mMode, filter.mNone, filter.mNot);
		}
		
		public CategoryFilterInfo() {
			this("", MODE_OR, false, false);
		}
		
		public CategoryFilterInfo(String strCategories, int iMode, boolean bNone, boolean bNot) {
			this.init(strCategories, iMode, bNone, bNot);
		}
		
		/** Set up from the string output from toString(). */
		public CategoryFilterInfo(String encodedString) {
			// split takes a regex, so the pipe must be escaped; "1|0|Work,Home|1" yields four
			// fields, and String.split drops trailing empty fields, which can lower the count.
			String[] vFields = encodedString.split("\\|");
			
			// The three-field form has no Not field, so Not is taken as false.
			if (vFields.length == 3) {
				this.init(vFields[2], Utils.strToInt(vFields[0]), Utils.strToBoolean(vFields[1]), false);
			} else if (vFields.length == 4) {
				this.init(vFields[2], Utils.strToInt(vFields[0]), Utils.strToBoolean(vFields[1]), Utils.strToBoolean(vFields[3]));
			} else {
				// There was a problem parsing. Fill in "reasonable defaults".
				this.init("", MODE_OR, false, false);
			}
		}
		
		private void init(String strCategories, int iMode, boolean bNone, boolean bNot) {
			mCategories = strCategories;
			// With an empty string mvCategories stays null, and check() tests for that null before
			// looping.
			if (mCategories.length() != 0)
				mvCategories = mCategories.split(",");
			mMode = iMode;
			mNone = bNone;
			mNot = bNot;
			
			// Nothing is filtered when neither "none" nor any category is set
			mNoFilter = ((!mNone) && (mCategories.length() == 0));
		}
		
		public String getCategories() {
			return mCategories;
		}
		
		public int getMode() {
			return mMode;
		}
		
		public boolean getNot() {
			return mNot;
		}
		
		public boolean getNone() {
			return mNone;
		}
		
		public boolean isNoFilter() {
			return mNoFilter;
		}
		
		/**
		 * Writes mode, none, categories and not in the order the four-field branch of the String
		 * constructor reads them back.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(mMode);
			sb.append("|");
			sb.append(Utils.booleanToStr(mNone));
			sb.append("|");
			sb.append(mCategories);
			sb.append("|");
			sb.append(Utils.booleanToStr(mNot));
			return sb.toString();
		}
		
		/** Returns text to describe the filter. */
		public String getTitle(Context ctx) {
			// Returns an empty string when neither None nor any category is set; otherwise each
			// piece starts with a space so it can be appended to a header label.
			String strTitle = "";

			if ((getNone()) || (getCategories().length() != 0)) {
				if (getNone()) {
					if (getNot())
						strTitle += " " + ctx.getString(R.string.label_category_filter_mode_not);
					
					strTitle += " " + ctx.getString(R.string.label_filter_no_categories);
				} else {
					String strCategories = Utils.strAssemble(", ", getCategories().split(","));

					if (getNot())
						strTitle += " " + ctx.getString(R.string.label_category_filter_mode_not);
					
					strTitle += (" (" + strCategories + ")");
				}
			} 
			
			return strTitle;
		}
		
		/** Returns true if the categories string matches the filter object in its current state. */
		public boolean check(String strModelCategories) {
			// With None set, only items without categories match, or only items with categories
			// when Not is also set; with neither None, categories nor Not, every item matches.
			boolean bChecks = false;
			boolean bModelCategoriesEmpty = (strModelCategories.length() == 0);
			
			if (mNone) {
				if (mNot)
					bChecks = !bModelCategoriesEmpty;
				else
					bChecks = bModelCategoriesEmpty;
			} else if (((mvCategories != null) && (mvCategories.length != 0)) || (mNot)) {
				// An item with no categories fails a plain category filter, but with Not it goes
				// on to the loop, where split("") gives one empty entry that matches nothing, so
				// it passes.
				if ((!bModelCategoriesEmpty) || (mNot)) {
					bChecks = false;
					
					String[] vModelCategories = strModelCategories.split(",");

					// With NOT set the model matches when it has none of the filter categories.
					// Otherwise OR needs at least one of them and AND needs all of them.
					if (mNot) {
						// If Not is set with no filter categories the loop never runs and bChecks
						// stays false, so nothing matches.
						if (mvCategories != null)
							for (String strFilterCategory: mvCategories) {
								bChecks = true;
								if (vModelCategories != null)
									for (String strModelCategory: vModelCategories)
										if (strModelCategory.equalsIgnoreCase(strFilterCategory)) {
											bChecks = false;
											break;
										}
								
								if (!bChecks) break;
							}
					} else if (mMode == MODE_OR) {
						if (vModelCategories != null)
							for (String strModelCategory: vModelCategories) {
								if (mvCategories != null)
									for (String strFilterCategory: mvCategories)
										 if (strModelCategory.equalsIgnoreCase(strFilterCategory)) {
											 bChecks = true;
											 break;
										 }
								if (bChecks) break;
							}
					} else {
						// AND example: filter "Work,Home" and item "Work" fail, because the outer
						// loop stops at the first filter category the item lacks.
						if (mvCategories != null)
							for (String strFilterCategory: mvCategories) {
								bChecks = false;
								
								if (vModelCategories != null)
									for (String strModelCategory: vModelCategories)
										 if (strModelCategory.equalsIgnoreCase(strFilterCategory)) {
											 bChecks = true;
											 break;
										 }
								if (!bChecks) break;
							}
					}
				}
			} else {
				bChecks = true;
			}
			
			return bChecks;
		}
	}

	/**
	 * Minimum swipe distance, compared in doFling with the difference of MotionEvent coordinates
	 * in pixels.
	 */
	private static int HORIZONTAL_SCROLL_THRESHOLD = 50;
	private static int VERTICAL_SCROLL_THRESHOLD = 50;
	/**
	 * Directions passed to onNavigate; NAV_PREV and NAV_NEXT are the ones doFling sends.
	 */
	public static final int NAV_PREV = 0;
	public static final int NAV_NEXT = 1;
	public static final int NAV_TODAY_TOMORROW = 2;
	public static final int NAV_SELECT_DATE = 3;

	/**
	 * Returned by getViewNavigationMode to choose the step onNavigate takes: 1, 7 or 3 days, or a
	 * month.
	 */
	public static final int NAVIGATION_MODE_DAY = 0;
	public static final int NAVIGATION_MODE_WEEK = 1;
	public static final int NAVIGATION_MODE_MONTH = 2;
	public static final int NAVIGATION_MODE_3_DAYS = 3;
	
	/**
	 * Duration in milliseconds of the toolbar's slide-in and slide-out TranslateAnimation.
	 */
	public static final int MULTISELECT_TOOLBAR_ANIMATION = 400;
	
	/**
	 * Static, so shared by all views; dispatchTouchEvent clears both on ACTION_DOWN, and while
	 * mContextMenuShown is set doFling ignores swipes.
	 */
	static volatile boolean mContextMenuShown = false;
	static volatile boolean mFlingJustHappened = false;
	
	public interface MainViewHelper {
		void viewUpdated(BaseMainView view);
		
		void showModal();
		
		View getView();
	}
	
	public abstract boolean supportsToggle();
	
	/**
	 * Decides whether an update broadcast naming this table should refill the view.
	 */
	public abstract boolean isObservedTable(String strTable);
	
	public abstract void addMenuItems(Menu menu);
	
	public abstract void addShowHideCompletedMenuItems(Menu menu);
	
	public abstract int getOrientation();
	
	/** Subclasses should override to add custom elements. */
	public void getToolbarButtons(Vector<View> vButtons) {
	}
	
	/** Subclasses should override to add custom elements on the left side if they work from there. */
	public void getLeftToolbarButtons(Vector<View> vButtons) {
	}

    protected void setMultiselectEnabled(boolean value) {
        mMultiselectEnabled = value;
    }

	public void onClose() {
		mDataLoader.checkCompletion();
	}
	
	public ButtonScreenHeader getHeader() {
		return mHeader;
	}
	
	/**
	 * The refill is posted to the view's message queue, and it happens only after fillData has run
	 * once, so a view that was never filled ignores updates.
	 */
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			String table = intent.getStringExtra("table");

			if (mDataFilled && isObservedTable(table))
				post(new Runnable() {
					public void run() {
						fillData();
					}
				});
		}
	};
	
	boolean mDataFilled = false;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Registration follows window attachment, so only attached views get update broadcasts.
		getContext().registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so
		// failures are logged instead of being raised.
		try {
			getContext().unregisterReceiver(mDataUpdateReceiver);
		} catch (Exception e) {
			Utils.logException(e);
		}
	}
	
	LinearLayout mContentView;
	
	ButtonScreenHeader mHeader;
	
	public BaseMainView(Context ctx, MainDbInterface db, String fontSizeKey, boolean showHeader) {
		super(ctx);

		mDb = db;
		mPrefs = new AppPreferences(ctx, false);
		// The header shows only if requested and, for the "FontWeek" key, only when the
		// EventWeekShowHeader preference is also on.
		mShowHeader = showHeader && ((!fontSizeKey.equals("FontWeek")) || (mPrefs.getBoolean("EventWeekShowHeader")));
		mDataLoader = new DataLoader();
		mSwipeActive = false;
		mMultiselectEnabled = false;
		mSwipeNavigationSupported = true;
		
		int iconSizeAdjust = 0;
		if (Utils.isKindle()) {
			iconSizeAdjust = 2;
		}
		
		// Tablets get a solid grey base and phones a translucent one; on Kindle the icon size is
		// reduced by 2 before scaling.
		mCategoryFilterSelector = new GradientButton(ctx, Utils.isTabletSetting() ? 0xff808080 : 0x40808080, R.drawable.funnel_white, Utils.scale(16.0f * 2), Utils.scale(16 * 2 - iconSizeAdjust));
		mCategoryFilterSelector.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getContext() instanceof MainActivity) {
					((MainActivity) v.getContext()).showCategoryFilter();
				}
			}
		});
		
		mFlingEnabled = true;
		mHandler = new Handler();
		mCategoryFilter = new CategoryFilterInfo();
		mMainHeaderLabel = "";
		
		mFontSizeKey = fontSizeKey;
		mFontSize = mPrefs.getFontSizeMultiplierByKey(mFontSizeKey);
		
		mHeader = new ButtonScreenHeader(ctx, mFontSizeKey);

		// On phones the filter button sits at the header's right; tablets do not place it here.
		if (!Utils.isTabletSetting()) {
			mHeader.setRightControl(mCategoryFilterSelector);
		}
		
		// Phony trigger
		View phonyTrigger = new View(ctx);
		phonyTrigger.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
		
		// The header is added before the content, so when shown it is child 0.
		if (mShowHeader)
			addView(mHeader);
		// The content container takes the full size it is given, ignoring its children, and draws
		// and lays them out itself.
		mContentView = new LinearLayout(ctx) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
			}
			
			@Override
			protected void dispatchDraw(Canvas canvas) {
				// A hidden view is still drawn while it is mViewInAnimation, and the toolbar is
				// held back so it is drawn after everything else.
				boolean multiselectToolbarPresent = false;
				
				for (int i = 0; i < getChildCount(); i++) {
					View v = getChildAt(i);
					if (v != mMultiselectToolbar) {
						if (v.getVisibility() == View.VISIBLE || v == mViewInAnimation)
							drawChild(canvas, v, getDrawingTime());
					} else {
						multiselectToolbarPresent = true;
					}
				}
				
				// The toolbar is drawn last so it stays on top of the content
				if (multiselectToolbarPresent && (mMultiselectToolbar.getVisibility() == View.VISIBLE || mMultiselectToolbarAnimation))
					drawChild(canvas, mMultiselectToolbar, getDrawingTime());
			}
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Children are stacked top to bottom by measured height, and the tallest is kept
				// in mLargestContentView, which decides whether toolbar show and hide animate.
				int curY = 0;
				boolean multiselectToolbarPresent = false;
				
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					
					if (child == mMultiselectToolbar) {
						multiselectToolbarPresent = true;
						continue;
					}
					
					if (child.getVisibility() != View.GONE || child == mViewInAnimation) {
						child.layout(0, curY, child.getMeasuredWidth(), child.getMeasuredHeight() + curY);
						curY += child.getMeasuredHeight();
						
						if (mLargestContentView == null) {
							mLargestContentView = child;
						} else {
							if (mLargestContentView.getMeasuredHeight() < child.getMeasuredHeight())
								mLargestContentView = child;
						}
						
					}
				}
				
				// The toolbar overlays the bottom of the content area
				if (multiselectToolbarPresent)
					mMultiselectToolbar.layout(0, (b - t) - mMultiselectToolbar.getMeasuredHeight(), mMultiselectToolbar.getMeasuredWidth(), (b - t));
			}
		};
		
		mContentView.setOrientation(LinearLayout.VERTICAL);

		// The alpha byte of 0xffffff is zero, so both backgrounds are fully transparent.
		setBackgroundColor(0xffffff);
		mContentView.setBackgroundColor(0xffffff);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mContentView.setLayoutParams(params);
		
		addView(mContentView);
	}
	
	public void postInitControls() {
	}
	
	boolean mSwipeActive; // If true a swipe is in progress.
	
	public void setSwipeActive(boolean bValue) {
		mSwipeActive = bValue;
	}

	public boolean isSwipeActive() {
		return mSwipeActive;
	}

	boolean mMultiselectEnabled;
	
	ModelMultiselectToolbar mMultiselectToolbar;
	boolean mMultiselectToolbarAnimation;
	View mViewInAnimation;
	
	/**
	 * Needs the toolbar created by createControls. Visibility is not changed here: the toolbar's
	 * onAnimationEnd flips it to GONE when the slide ends. With no measured content it hides at
	 * once.
	 */
	public void hideMultiselectToolbar() {
		if ((mMultiselectToolbar.getVisibility() == View.VISIBLE) && (!mMultiselectToolbarAnimation)) {
			if ((mLargestContentView != null) && (mLargestContentView.getMeasuredHeight() != 0)) {
				TranslateAnimation animGroup = new TranslateAnimation(0, 0, 0,
						mMultiselectToolbar.getMeasuredHeight());
				animGroup.setDuration(MULTISELECT_TOOLBAR_ANIMATION);
				mMultiselectToolbar.setAnimation(animGroup);
				mMultiselectToolbarAnimation = true;
			} else {
				mMultiselectToolbar.setVisibility(View.GONE);
			}
		}
	}
	
	public void showMultiselectToolbar() {
		if ((mMultiselectToolbar.getVisibility() == View.GONE) && (!mMultiselectToolbarAnimation)) {
			if ((mLargestContentView != null) && (mLargestContentView.getMeasuredHeight() != 0)) {
				// The toolbar may never have been measured while GONE, so it is measured at the
				// content width to get the height the slide starts from.
				mMultiselectToolbar.measure(MeasureSpec.makeMeasureSpec(mContentView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));

				TranslateAnimation animGroup = new TranslateAnimation(0, 0,
						mMultiselectToolbar.getMeasuredHeight(), 0);
				animGroup.setDuration(MULTISELECT_TOOLBAR_ANIMATION);
				mMultiselectToolbar.setAnimation(animGroup);
				mMultiselectToolbarAnimation = true;
			} else {
				mMultiselectToolbar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void updateMultiselectToolbar(Vector<BaseModel> vModels) {
		mMultiselectToolbar.update(vModels);
	}

	CategoryFilterInfo mCategoryFilter;
	GradientButton mCategoryFilterSelector;
	String mMainHeaderLabel;
	MainDbInterface mDb;
	DataLoader mDataLoader;
	
	View mLargestContentView;
	
	public int getViewNavigationMode() {
		return NAVIGATION_MODE_DAY;
	}
	
	boolean mSwipeNavigationSupported;
	
	public boolean isSwipeNavigationSupported() {
		return mSwipeNavigationSupported;
	}
	
	public void setSwipeNavigationSupported(boolean supported) {
		this.mSwipeNavigationSupported = supported;
	}
	
	/**
	 * Assumes the context is a MainActivity. NAV_TODAY_TOMORROW goes to today, or to tomorrow if
	 * today is already shown.
	 */
	public void onNavigate(int nDirection) {
		MainActivity parent = (MainActivity) getContext();
		long curDay = parent.getCurrentDay();
		
		switch (nDirection) {
		case NAV_TODAY_TOMORROW:
			long date = Utils.getToday();
			
			if (curDay == date)
				date = Utils.addDays(date, 1);	
			
			setCurrentDay(date);
			break;
		case NAV_SELECT_DATE:
			new MonthGridDatePickerDialog(getContext(), this, curDay).show();
			break;
		case NAV_NEXT:
			switch (this.getViewNavigationMode()) {
			case NAVIGATION_MODE_DAY:
				setCurrentDay(Utils.addDays(curDay, 1));
				break;
			case NAVIGATION_MODE_WEEK:
				setCurrentDay(Utils.addDays(curDay, 7));
				break;
			case NAVIGATION_MODE_MONTH:
				setCurrentDay(Utils.addMonthToDate(curDay));
				break;
			case NAVIGATION_MODE_3_DAYS:
				setCurrentDay(Utils.addDays(curDay, 3));
				break;
			}
			break;
		case NAV_PREV:
			switch (this.getViewNavigationMode()) {
			case NAVIGATION_MODE_DAY:
				setCurrentDay(Utils.addDays(curDay, -1));
				break;	
			case NAVIGATION_MODE_WEEK:
				setCurrentDay(Utils.addDays(curDay, -7));
				break;
			case NAVIGATION_MODE_MONTH:
				setCurrentDay(Utils.subMonthFromDate(curDay));
				break;
			case NAVIGATION_MODE_3_DAYS:
				setCurrentDay(Utils.addDays(curDay, -3));
				break;				
			}
			break;
		}
	}

	Handler mHandler;
	float mFontSize;
	boolean mShowHeader;
	String mFontSizeKey;
	AppPreferences mPrefs;
	
	/**
	 * Clears the content and the tallest-child record; subclasses add their views after this. The
	 * toolbar is created once and re-added on each call, so setMultiselectEnabled must come first.
	 */
	public void createControls() {
		mContentView.removeAllViews();
		mLargestContentView = null;

		if (mMultiselectEnabled) {
			if (mMultiselectToolbar == null) {
				mMultiselectToolbar = new ModelMultiselectToolbar(getContext(), mDb) {
					@Override
					protected void onAnimationEnd() {
						// A show animation starts from GONE and a hide from VISIBLE, so flipping
						// here sets the end state; clearing the flag lets the next show or hide
						// run.
						if (mMultiselectToolbar.getVisibility() == View.GONE)
							mMultiselectToolbar.setVisibility(View.VISIBLE);
						else
							mMultiselectToolbar.setVisibility(View.GONE);
						mMultiselectToolbarAnimation = false;
						
						super.onAnimationEnd();
					}
				};
				mMultiselectToolbar.setVisibility(View.GONE);
			}

			// Added as a content child, but the container's onLayout and dispatchDraw handle it
			// apart from the others.
			mContentView.addView(mMultiselectToolbar);
		}
	}

	public void postCreateControls() {
	}

	public void dateChanged(long date) {
		setCurrentDay(date);
	}

	public long getCurrentDay() {
		return 0;
	}

	/**
	 * cleanup runs only when the day actually changes; the base getCurrentDay returns 0, so any
	 * nonzero day counts as a change here.
	 */
	public void setCurrentDay(long lDay) {
		if (lDay != getCurrentDay())
			cleanup();
		
		mDataLoader.checkCompletion();
		
		updateCurrentDay(lDay);
	}
	
	public void postSetCurrentDay(long lDay) {
		if (getContext() instanceof MainActivity)
			((MainActivity) getContext()).setCurrentDay(lDay, false);
	}
	
	public long getDateFrom() {
		return getCurrentDay();
	}
	
	public long getDateTo() {
		return getCurrentDay();
	}
	
	public void adjustNewItem(BaseModel model) {
		
	}

	public void updateCurrentDay(long lDay) {
	}
	
	/**
	 * In a portrait configuration with height <= width, for example 800x480, the header is skipped
	 * and the content gets the whole 480 height; onLayout repeats this test so the two agree.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Portrait configuration with a wide area: hide the header
		boolean forceBigViewMode = false;
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (height <= width)) {
			forceBigViewMode = true;
		}
		
		if ((mShowHeader) && (!forceBigViewMode))
			measureChild(mHeader, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);

		height -= (((mShowHeader) && (!forceBigViewMode)) ? mHeader.getMeasuredHeight() : 0);
		
		mContentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	/**
	 * Places the header at the top when shown and gives the rest of the height to the content
	 * view.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int curY = 0;
		int curX = 0;
		int contentHeight = b - t;
		int contentWidth = r - l;

		boolean forceBigViewMode = false;
		if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (contentHeight <= contentWidth)) {
			forceBigViewMode = true;
		}

		if ((mShowHeader) && (!forceBigViewMode)) {
			mHeader.layout(curX, curY, curX + contentWidth, curY + mHeader.getMeasuredHeight());
			contentHeight -= mHeader.getMeasuredHeight();
			curY += mHeader.getMeasuredHeight();
		}
		mContentView.layout(curX, curY, curX + contentWidth, (curY + contentHeight));
		curY += contentHeight;
	}

	public CategoryFilterInfo getCategoryFilter() {
		return mCategoryFilter;
	}

	/**
	 * The filter object is stored by reference, so after applySettings the two views share one
	 * CategoryFilterInfo.
	 */
	public void setCategoryFilter(CategoryFilterInfo filter, boolean bUpdateView) {
		if (this instanceof MainViewTask)
			((MainViewTask) this).mResetGroups = true;
		
		mCategoryFilter = filter;
		updateHeader();
		
		if (bUpdateView)
			fillData();
	}

	public void setMainHeaderLabel(String strLabel) {
		mMainHeaderLabel = strLabel;
		updateHeader();
	}
	
	/**
	 * The filter button turns red while a filter is active and returns to its default grey
	 * otherwise.
	 */
	public void updateHeader() {
		mHeader.setLabel(mMainHeaderLabel);

		// Special colors for categories in case the user has selected a category
		if (mCategoryFilter.isNoFilter())
			mCategoryFilterSelector.setBaseColor(Utils.isTabletSetting() ? 0xff808080 : 0x40808080);
		else
			mCategoryFilterSelector.setBaseColor(0xffcc3333);
	}
	
	public void updateTime() {
	}
	
	public void addMenuItemsToTheEnd(Menu menu) {
	}

	/**
	 * Overrides need to call this so mDataFilled is set; without it the update receiver never
	 * refills the view.
	 */
	public void fillData() {
		mDataFilled = true;
	}
	
	public void addToggleContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	public void applySettings(BaseMainView prev) {
		setCategoryFilter(prev.getCategoryFilter(), false);
	}
	
	public boolean processVerticalSwipe(int deltaY, MotionEvent e1, MotionEvent e2) {
		return false;
	}
	
	public void cleanup() {
		
	}

	/**
	 * Only views with a nonzero current day and swipe navigation enabled react. Example: deltaX
	 * -120, deltaY 30 is horizontal and negative, so the next view goes forward; the next view
	 * copies the filter and navigates before the activity swaps views.
	 */
	public boolean doFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if ((getCurrentDay() != 0) && (isSwipeNavigationSupported())) {
			int deltaX = (int) e2.getX() - (int) e1.getX();
			int deltaX_abs = Math.abs(deltaX);
		
			int deltaY = (int) e2.getY() - (int) e1.getY();
			int deltaY_abs = Math.abs(deltaY);
		
			MainActivity parent = (MainActivity) getContext();
			
			if ((deltaX_abs >= HORIZONTAL_SCROLL_THRESHOLD) && (deltaX_abs > deltaY_abs) && (!mContextMenuShown)) {
				mFlingJustHappened = true;
				boolean switchForward = deltaX < 0;
			
				BaseMainView view = parent.getNextView();
				BaseMainView currentView = parent.getView();
		
				// Make sure that activity doesn't do anything...
				currentView.setSwipeActive(true);
				view.setSwipeActive(false);
		
				view.applySettings(currentView);
				view.onNavigate(switchForward ? NAV_NEXT : NAV_PREV);
		
				// Let the activity know
				MainActivityUtils.switchViews(parent, switchForward);
				return true;
			} else if ((deltaY_abs >= VERTICAL_SCROLL_THRESHOLD) && (deltaY_abs > deltaX_abs) && (!mContextMenuShown)) {
				BaseMainView currentView = parent.getView();
		
				if (currentView.processVerticalSwipe(deltaY, e1, e2))
					return true;
			}
		}

		return false;
	}
	
	boolean mFlingEnabled;
	
	/**
	 * When the activity's gesture detector consumes an event, the children never see it.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mFlingEnabled) {
			return super.dispatchTouchEvent(ev);
		} else {
			MainActivity parent = (MainActivity) getContext();
		
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				mFlingJustHappened = false;
				mContextMenuShown = false;
			}
			
			if (parent.mGestureDetector.onTouchEvent(ev)) {
				invalidate();
			
				return true;
			}

			return super.dispatchTouchEvent(ev);
		}
	};
	
	public static boolean getFlingJustHappened() {
		return mFlingJustHappened;
	}

	public static void clearFlingJustHappened() {
		mFlingJustHappened = false;
	}

	public static void setContextMenuShown() {
		mContextMenuShown = true;
	}

	/**
	 * Returning true for down, move, up and cancel keeps the rest of the gesture coming to this
	 * view so the detector sees the whole stream.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mFlingEnabled) {
			return super.onTouchEvent(ev);
		} else {
			final int action = ev.getAction();
			MainActivity parent = (MainActivity) getContext();
		
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				parent.mGestureDetector.onTouchEvent(ev);
				invalidate();
				return true;
			}
			
			if (parent.mGestureDetector.onTouchEvent(ev)) {
				return true;
			}
			
			return super.onTouchEvent(ev);
		}
	}
	
	@Override
	public void onMultiselectChanged(ArrayList<TreeViewGroup.TreeItem> selection) {
		// Only task, event and contact item views give models; other selected items are skipped,
		// and an empty selection hides the toolbar.
		if (selection.size() != 0) {
			showMultiselectToolbar();
			
			Vector<BaseModel> vModels = new Vector<BaseModel>();
			for (TreeViewGroup.TreeItem item: selection) {
				if (item.getView() instanceof TaskTreeItemView) {
					vModels.add(((TaskTreeItemView) item.getView()).getModel());
				} else if (item.getView() instanceof EventTreeItemView) {
					vModels.add(((EventTreeItemView) item.getView()).getModel());
				} else if (item.getView() instanceof ContactTreeItemView) {
					vModels.add(((ContactTreeItemView) item.getView()).getModel());
				}
			}
			
			updateMultiselectToolbar(vModels);
		} else {
			hideMultiselectToolbar();
		}
	}
}
