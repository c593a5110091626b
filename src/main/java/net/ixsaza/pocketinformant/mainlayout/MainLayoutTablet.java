/*
 * Splits a tablet screen into panes and positions every child by scaling fixed coordinates from
 * background artwork by the ratio of pane width to artwork intrinsic width. In landscape a
 * quarter-width LeftView shows the main view helper under a mode title, and a RightView shows the
 * main view container with its toolbars. In portrait there is no left pane; the right pane's left
 * toolbar gets an arrow button that opens the helper modally instead. RightView builds its view
 * selector only in setMainViewContainer and measures it unconditionally, so that call must come
 * before the first measure pass.
 */
package net.ixsaza.pocketinformant.mainlayout;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionMenu;
import net.ixsaza.pocketinformant.controls.GradientButton;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.mainview.BaseMainView;
import net.ixsaza.pocketinformant.mainview.ViewSelectorTablet;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Which panes, toolbar buttons and right-hand artwork exist is fixed from the orientation at
 * construction time; only the drawables' inset methods read the orientation again on each call.
 */
public class MainLayoutTablet extends BaseMainLayout {

	/**
	 * Left pane: draws its artwork as background and places the helper view in the artwork's
	 * content area with a mode title centred in the band above it.
	 */
	private class LeftView extends ViewGroup {
		LeftViewBackgroundDrawable mBg;
		TextView mTitle;
		/**
		 * Null until setMainViewHelper runs; onMeasure and onLayout skip the content while it is
		 * null.
		 */
		View mMainViewHelper;
		BaseMainView.MainViewHelper mHelper;
		
		public LeftView(Context ctx) {
			super(ctx);
			mBg = new LeftViewBackgroundDrawable(ctx);
			setBackgroundDrawable(mBg);
		}

		/**
		 * Rebuilds the children from scratch, so calling it again replaces the previous helper
		 * view and title rather than stacking them.
		 */
		public void setMainViewHelper(BaseMainView.MainViewHelper helper) {
			removeAllViews();			

			// Setup helper
			mMainViewHelper = helper.getView();
			addView(helper.getView());
			
			// Setup title
			mTitle = new TextView(getContext());
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
			mTitle.setTextColor(0xFF808080);
			// The context must be a MainActivity or this cast throws. The task, today and contact
			// modes pick their labels, and any other mode shows the calendar label.
			MainActivity parent = (MainActivity)getContext();
			int text;
			switch (parent.getMode()) {
			case MainActivity.VIEW_TASK:
				text = R.string.label_tab_tasks;
				break;

			case MainActivity.VIEW_TODAY:
				text = R.string.label_tab_today;
				break;
				
			case MainActivity.VIEW_CONTACT:
				text = R.string.label_tab_contacts;
				break;
				
			default:
				text = R.string.label_tab_calendar;
				break;
			}
			mTitle.setText(text);
			addView(mTitle);
		}

		public void viewUpdated(BaseMainView view) {
			if (mHelper != null)
				mHelper.viewUpdated(view);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
			
			if (mTitle != null)
				measureChild(mTitle, widthSpecSize, heightSpecSize);
			
			if (mMainViewHelper != null) {
				// Measure and layout both derive the content rect through insetMainContent, so the
				// exact size measured here matches the rect the view is later laid out in.
				Rect mainView = new Rect(0, 0, widthSpecSize, heightSpecSize);
				mBg.insetMainContent(mainView);
				mMainViewHelper.measure(MeasureSpec.makeMeasureSpec(mainView.width(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mainView.height(), MeasureSpec.EXACTLY));
			}
			
			setMeasuredDimension(widthSpecSize, heightSpecSize);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Title
			Rect title = new Rect(0, 0, r - l, b - t);
			mBg.insetTitle(title);
			if (mTitle != null) {
				mTitle.layout((title.right + title.left - mTitle.getMeasuredWidth()) / 2, 
						(title.bottom + title.top - mTitle.getMeasuredHeight()) / 2, 
						(title.right + title.left + mTitle.getMeasuredWidth()) / 2, 
						(title.bottom + title.top + mTitle.getMeasuredHeight()) / 2);
			}
			
			// Content
			if (mMainViewHelper != null) {
				Rect mainView = new Rect(0, 0, r - l, b - t);
				mBg.insetMainContent(mainView);
				mMainViewHelper.layout(mainView.left, mainView.top, mainView.right, mainView.bottom);
			}

		}
	}
	
	/**
	 * The constants are pixel positions in the artwork; every method scales them by pane width
	 * divided by artwork intrinsic width, so positions track the artwork however wide the pane is.
	 */
	public class LeftViewBackgroundDrawable extends Drawable {
		private static final int HEIGHT = 986;
		private static final int WIDTH = 296;
		private static final int MARGIN_TOP = 58;
		private static final int MARGIN_LEFT = 0;
		private static final int TITLE_TOP = 5;
		boolean mPortrait;
		Drawable mArtwork;

		public LeftViewBackgroundDrawable(Context ctx) {
			mArtwork = ctx.getResources().getDrawable(R.drawable.tablet_background_left);
		}

		/**
		 * With a scale of 0.5, the content starts 29 down, is 148 wide and at most 493 tall. The
		 * bottom is also clipped to a scaled five units above the pane bottom, whichever is
		 * higher.
		 */
		public void insetMainContent(Rect bounds) {
			float scaleFactor = (float)bounds.width() / (float)mArtwork.getIntrinsicWidth();
			int marginLeft = (int)((float)MARGIN_LEFT * scaleFactor);
			int marginTop = (int)((float)MARGIN_TOP * scaleFactor);
			int contentWidth = (int)((float)WIDTH * scaleFactor);
			int contentHeight = (int)((float)HEIGHT * scaleFactor);
			
			bounds.left += marginLeft;
			bounds.right = bounds.left + contentWidth;
			bounds.top = bounds.top + marginTop;
			bounds.bottom = Math.min(bounds.bottom - Utils.scale(TITLE_TOP), bounds.top + contentHeight);
		}

		/**
		 * The title band runs from the scaled TITLE_TOP down to the scaled MARGIN_TOP. At scale 1,
		 * top is 5 and bottom is 5 + 58 - 5 = 58, meeting the content area's top.
		 */
		public void insetTitle(Rect bounds) {
			float scaleFactor = (float)bounds.width() / (float)mArtwork.getIntrinsicWidth();
			int marginLeft = (int)((float)MARGIN_LEFT * scaleFactor);
			int marginTop = (int)((float)TITLE_TOP * scaleFactor);
			int height = (int)((float)MARGIN_TOP * scaleFactor);
			int contentWidth = (int)((float)WIDTH * scaleFactor);
			
			bounds.left += marginLeft;
			bounds.right = bounds.left + contentWidth;
			bounds.top = bounds.top + marginTop;
			bounds.bottom = bounds.top + height - marginTop;
		}

		/**
		 * The artwork is stretched to the full bounds width with its aspect ratio kept, so its
		 * height follows the width rather than the bounds height.
		 */
		@Override
		public void draw(Canvas c) {
			Rect bounds = this.getBounds();
			
			int artWidth = bounds.width();
			int artHeight = ((artWidth * mArtwork.getIntrinsicHeight()) / 
					mArtwork.getIntrinsicWidth());
			mArtwork.setBounds(bounds.left, bounds.top, bounds.left + artWidth, bounds.top + artHeight);
			mArtwork.draw(c);
		}

		/**
		 * Translucent fits draw, which leaves any part of the bounds below the scaled artwork
		 * unpainted.
		 */
		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		/**
		 * Alpha and colour filters have no effect on this drawable.
		 */
		@Override
		public void setAlpha(int alpha) { }

		@Override
		public void setColorFilter(ColorFilter cf) { }
		
	}	
	
	/**
	 * Right pane: hosts the main view container, left and right toolbars supplied by the current
	 * view, a centred title, a view selector and the search, settings and optional sync buttons.
	 */
	private class RightView extends ViewGroup implements View.OnClickListener {
		RightViewBackgroundDrawable mBg;
		IconButton mSettings;
		IconButton mSync;
		IconButton mSearch;
		TextView mTitle;
		ViewSelectorTablet mViewToolbar;
		View mMainViewContainer;
		/**
		 * Both toolbar lists are refilled on every setMainViewContainer call; the left one may
		 * start with the portrait selector button.
		 */
		Vector<View> mToolbarLeft;
		Vector<View> mToolbarRight;
		/**
		 * Created only in portrait; stays null in landscape, where the helper lives in the left
		 * pane.
		 */
		GradientButton mButtonLeftSelector;
		/**
		 * Set only through the outer setMainViewHelper when there is no left pane; the selector
		 * button uses it to show the helper modally.
		 */
		BaseMainView.MainViewHelper mHelper;
		AppPreferences mPrefs;
		
		@SuppressWarnings("deprecation")
		public RightView(Context ctx) {
			super(ctx);
			
			mPrefs = new AppPreferences(ctx, false);
			mBg = new RightViewBackgroundDrawable(ctx);
			setBackgroundDrawable(mBg);
			
			mToolbarLeft = new Vector<View>();
			if (getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_PORTRAIT) {
				// On Kindle the icon size passed is 30 instead of 32, while the button size stays
				// 32.
				int iconSizeAdjust = 0;
				if (Utils.isKindle())
					iconSizeAdjust = 2;
				
				mButtonLeftSelector = new GradientButton(ctx, 
						0xFF808080, 
						R.drawable.arrow_left, 
						Utils.scale(32),
						Utils.scale(32 - iconSizeAdjust));
				mButtonLeftSelector.setOnClickListener(this);
				mToolbarLeft.add(mButtonLeftSelector);
			}			
			
			mToolbarRight = new Vector<View>();
			
			mTitle = new TextView(this.getContext());
			// This size holds only until the first measure, which resets it to 22 or 18 dip.
			mTitle.setTextSize(Utils.scale(22));
			mTitle.setTypeface(mTitle.getTypeface(), Typeface.BOLD);
			mTitle.setGravity(Gravity.CENTER);
			mTitle.setTextColor(0xFF808080);
			// Long-pressing the title opens the helper context menu; the fling flag is cleared
			// first.
			mTitle.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu,
						View v, ContextMenu.ContextMenuInfo menuInfo) {
					BaseMainView.clearFlingJustHappened();
					ActionMenu.createHelperContextMenu(getContext(), menu);					
				}
			});
			
			// The three icon buttons are created once and re-added on every setMainViewContainer
			// call.
			mSettings = new IconButton(ctx, 
					ctx.getResources().getDrawable(R.drawable.settings), 
					Utils.scale(8));
			mSettings.setOnClickListener(this);
			
			mSync = new IconButton(ctx, 
					ctx.getResources().getDrawable(R.drawable.sync), 
					Utils.scale(8));
			mSync.setOnClickListener(this);

			mSearch = new IconButton(ctx, 
					ctx.getResources().getDrawable(R.drawable.search), 
					Utils.scale(8));
			mSearch.setOnClickListener(this);			
		}

		/**
		 * Clears all children, then adds them back in order: container, view selector, left
		 * buttons, right buttons, title, search, settings and, if enabled, sync.
		 */
		public void setMainViewContainer(View container, BaseMainView view) {
			removeAllViews();
			
			mMainViewContainer = container;
			addView(container);			

			mToolbarRight.clear();
			view.getToolbarButtons(mToolbarRight);			

			// Remembers whether the portrait selector was in the left toolbar before clearing, so
			// it stays first ahead of the view's own left buttons.
			boolean selector = mToolbarLeft.contains(mButtonLeftSelector);
			mToolbarLeft.clear();
			if (selector && mButtonLeftSelector != null)
				mToolbarLeft.add(mButtonLeftSelector);
			view.getLeftToolbarButtons(mToolbarLeft);			
			
			// A fresh selector is built for each view and initialised only after it is attached.
			mViewToolbar = new ViewSelectorTablet(getContext());
			addView(mViewToolbar);
			mViewToolbar.initControls(view);			
			
			for (View v : mToolbarLeft) {
				if (v != null) {
					// A view can have only one parent, so buttons still attached to an earlier
					// parent are detached before being added here.
					if (v.getParent() != null && v.getParent() instanceof ViewGroup)
						((ViewGroup)v.getParent()).removeView(v);
					addView(v);
				}
			}
			for (View v : mToolbarRight) {
				if (v != null) {
					if (v.getParent() != null && v.getParent() instanceof ViewGroup)					
						((ViewGroup)v.getParent()).removeView(v);
					addView(v);
				}
			}
			
			addView(mTitle);
			// Runs after the title is attached so it shows the new view's header label at once.
			viewUpdated(view);			
			addView(mSearch);
			addView(mSettings);
			// The sync preference is read again in onMeasure and onLayout, so each pass uses the
			// value current at that time.
			if (mPrefs.getBoolean("SyncShowButton")) {
				addView(mSync);
			}
		}

		/**
		 * Relative to this pane; the outer layout adds the pane's own offset.
		 */
		public int getMainViewX() {
			return mMainViewContainer.getLeft();
		}
		
		public int getMainViewY() {
			return mMainViewContainer.getTop();
		}
		
		public void setMainViewHelper(BaseMainView.MainViewHelper helper) {
			mHelper = helper;
		}

		/**
		 * Only the title text depends on the view; a view without a header leaves the previous
		 * label in place.
		 */
		public void viewUpdated(BaseMainView view) {
			if (view == null || view.getHeader() == null)
				return;	// Whoa --- got updated before view created

			mTitle.setText(view.getHeader().getLabel());
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			// Measure buttons first -- they get preference
			measureChild(mViewToolbar, widthMeasureSpec, heightMeasureSpec);

			// Content
			Rect mainView = new Rect(0, 0, widthSpecSize, heightSpecSize);
			mBg.insetMainContent(mainView);
			if (mMainViewContainer != null) {
				mMainViewContainer.measure(MeasureSpec.makeMeasureSpec(mainView.width(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(mainView.height(), MeasureSpec.EXACTLY));
			}
			
			// The title gets the content width left after each toolbar button and its scaled
			// 8-unit gap. With a content width of 600 and two 40-wide buttons, that is 600 - 48 -
			// 48 = 504.
			int width = mainView.width();
			Enumeration<View> e = mToolbarLeft.elements();
			while (e.hasMoreElements()) {
				View v = e.nextElement();
				v.measure(widthMeasureSpec, heightSpecSize);
				width -= v.getMeasuredWidth() + Utils.scale(8);
			}
			e = mToolbarRight.elements();
			while (e.hasMoreElements()) {
				View v = e.nextElement();
				v.measure(widthMeasureSpec, heightSpecSize);
				width -= v.getMeasuredWidth() + Utils.scale(8);
			}

			// Now, title 
			mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
			mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
			if (mTitle.getLineCount() > 1) {
				mTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
						MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST));
			}
			
			measureChild(mSettings, widthMeasureSpec, heightMeasureSpec);
			measureChild(mSearch, widthMeasureSpec, heightMeasureSpec);
			if (mPrefs.getBoolean("SyncShowButton")) {
				measureChild(mSync, widthMeasureSpec, heightMeasureSpec);
			}

			setMeasuredDimension(widthSpecSize, heightSpecSize);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {			
			// Content
			if (mMainViewContainer != null) {
				Rect mainView = new Rect(0, 0, r - l, b - t);
				mBg.insetMainContent(mainView);
				mMainViewContainer.layout(mainView.left, mainView.top, mainView.right, mainView.bottom);
			}

			Rect toolbar = new Rect(0, 0, r - l, b - t);
			mBg.insetToolbar(toolbar);
			// Left buttons go left to right from the toolbar's left edge, each centred vertically
			// in the band with a scaled 8-unit gap.
			int curX = toolbar.left;
			
			Enumeration<View> e = mToolbarLeft.elements();
			while (e.hasMoreElements()) {
				View button = e.nextElement();
				button.layout(curX,  
						toolbar.top + (toolbar.height() - button.getMeasuredHeight()) / 2, 
						curX + button.getMeasuredWidth(), 
						toolbar.top + (toolbar.height() + button.getMeasuredHeight()) / 2);
				curX += button.getMeasuredWidth() + Utils.scale(8);
			}

			// The title sits centred between the last left button and the first right button. For
			// a band of 38 to 680 with one 40-wide button on each side, it centres on (86 + 632) /
			// 2 = 359.
			int titleLeft = curX;
			curX = toolbar.right;			
			
			// Right buttons go right to left from the toolbar's right edge, so the list's first
			// button is the rightmost.
			e = mToolbarRight.elements();
			while (e.hasMoreElements()) {
				View button = e.nextElement();
				button.layout(curX - button.getMeasuredWidth(),  
						toolbar.top + (toolbar.height() - button.getMeasuredHeight()) / 2, 
						curX,  
						toolbar.top + (toolbar.height() + button.getMeasuredHeight()) / 2);
				curX -= button.getMeasuredWidth() + Utils.scale(8);
			}
			mTitle.layout((curX + titleLeft - mTitle.getMeasuredWidth()) / 2, 
					toolbar.top + (toolbar.height() - mTitle.getMeasuredHeight()) / 2, 
					(curX + titleLeft + mTitle.getMeasuredWidth()) / 2, 
					toolbar.top + (toolbar.height() + mTitle.getMeasuredHeight()) / 2);
			// The title is hidden only when it still wraps after the 18-dip retry and is also no
			// wider than a scaled 100 units.
			mTitle.setVisibility(mTitle.getMeasuredWidth() > Utils.scale(100) || 
					mTitle.getLineCount() == 1 ? VISIBLE : INVISIBLE);
			
			// popup menu toolbar
			int menuLeft = mBg.getMenuLeft(r - l);
			int menuTop = mBg.getMenuTop(r - l);
			mViewToolbar.layout(menuLeft, menuTop, 
					menuLeft + mViewToolbar.getMeasuredWidth(), menuTop + mViewToolbar.getMeasuredHeight());

			// Settings
			mSettings.layout(r - l - mSettings.getMeasuredWidth(), 
					b - t - mSettings.getMeasuredHeight(), 
					r - l, b - t);

			// Sync
			if (mPrefs.getBoolean("SyncShowButton")) {
				mSync.layout(r - l - mSettings.getMeasuredWidth(), 
						b - t - mSettings.getMeasuredHeight() * 2, 
						r - l, b - t - mSettings.getMeasuredHeight() * 1);
			}
			
			// Search
			mSearch.layout(r - l - mSearch.getMeasuredWidth(), 
					0, 
					r - l, mSearch.getMeasuredHeight());
		}

		/**
		 * Buttons are matched by identity. Settings, search and sync act only when the context is
		 * a MainActivity, and the selector acts only when a helper is set.
		 */
		public void onClick(View v) {
			if (v == mButtonLeftSelector) {
				if (mHelper != null)
					mHelper.showModal();
			} else if (v == mSettings) {
				if (getContext() instanceof MainActivity)
					((MainActivity)getContext()).showSettings();
			} else if (v == mSearch) {
				if (getContext() instanceof MainActivity)
					((MainActivity)getContext()).doSearch();
			} else if (v == mSync) {
				if (getContext() instanceof MainActivity)
					((MainActivity)getContext()).doSync();
			}
		}
	}
	
	/**
	 * Same scaling scheme as the left artwork, with separate content sizes and selector positions
	 * for each orientation. The artwork itself is chosen once, at construction.
	 */
	public class RightViewBackgroundDrawable extends Drawable {
		private static final int HEIGHT_LANDSCAPE = 986;
		private static final int WIDTH_LANDSCAPE = 802;
		private static final int HEIGHT_PORTRAIT = 1114;
		private static final int WIDTH_PORTRAIT = 642;
		private static final int MARGIN_TOP = 58;
		private static final int MARGIN_LEFT = 38;
		private static final int TOOLBAR_TOP = 5;
		private static final int MENU_LEFT = 855; 
		private static final int MENU_LEFT_PORTRAIT = 697; 
		private static final int MENU_TOP = 40; 
		boolean mPortrait;

		Drawable mArtwork;

		public RightViewBackgroundDrawable(Context ctx) {
			int id;
			if (getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE) 
				id = R.drawable.tablet_background_right_landscape;
			else
				id = R.drawable.tablet_background_right_portrait;
			
			mArtwork = ctx.getResources().getDrawable(id);
		}

		public void insetMainContent(Rect bounds) {
			float scaleFactor = (float)bounds.width() / (float)mArtwork.getIntrinsicWidth();
			// Orientation is read here on each call, while mArtwork was picked in the constructor.
			int contentWidth = (int)((float)(getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE ? 
							WIDTH_LANDSCAPE : WIDTH_PORTRAIT) 
							* scaleFactor);
			int contentHeight = (int)((float)(getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE ? 
							HEIGHT_LANDSCAPE : HEIGHT_PORTRAIT) 
							* scaleFactor);
			int marginLeft = (int)((float)MARGIN_LEFT * scaleFactor);
			int marginTop = (int)((float)MARGIN_TOP * scaleFactor);			
			
			bounds.left = bounds.left + marginLeft;
			bounds.right = bounds.left + contentWidth;
			bounds.top = bounds.top + marginTop;
			// Like the left pane, the bottom is the lower of the scaled artwork height and a
			// scaled five units above the pane bottom.
			bounds.bottom = Math.min(bounds.bottom - Utils.scale(TOOLBAR_TOP), bounds.top + contentHeight);
		}

		/**
		 * Unlike LeftViewBackgroundDrawable.insetTitle, the band's height is the full scaled
		 * MARGIN_TOP added below its scaled top, without subtracting the top margin.
		 */
		public void insetToolbar(Rect bounds) {
			float scaleFactor = (float)bounds.width() / (float)mArtwork.getIntrinsicWidth();
			int marginLeft = (int)((float)MARGIN_LEFT * scaleFactor);
			int marginTop = (int)((float)TOOLBAR_TOP * scaleFactor);
			int maxHeight = (int)((float)MARGIN_TOP * scaleFactor);
			int contentWidth = (int)((float)(getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE ? 
							WIDTH_LANDSCAPE : WIDTH_PORTRAIT) * scaleFactor);
			
			bounds.left = bounds.left + marginLeft;
			bounds.right = bounds.left + contentWidth;
			bounds.top = bounds.top + marginTop;
			bounds.bottom = bounds.top + maxHeight;
		}
		
		/**
		 * Both menu getters take the full pane width, so they must be given the same width the
		 * artwork is drawn at.
		 */
		public int getMenuLeft(int width) {
			float scaleFactor = (float)width / (float)mArtwork.getIntrinsicWidth();
			return (int)((float)(getResources().getConfiguration().orientation == 
					Configuration.ORIENTATION_LANDSCAPE ? 
							MENU_LEFT : MENU_LEFT_PORTRAIT) * scaleFactor);
		}		
		
		public int getMenuTop(int width) {
			float scaleFactor = (float)width / (float)mArtwork.getIntrinsicWidth();
			return (int)((float)MENU_TOP * scaleFactor);
		}		
		
		@Override
		public void draw(Canvas c) {
			Rect bounds = this.getBounds();
						
			int artWidth = bounds.width();
			int artHeight = ((artWidth * mArtwork.getIntrinsicHeight()) / 
					mArtwork.getIntrinsicWidth());
			mArtwork.setBounds(bounds.left, bounds.top, bounds.left + artWidth, bounds.top + artHeight);
			mArtwork.draw(c);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setAlpha(int alpha) { }

		@Override
		public void setColorFilter(ColorFilter cf) { }		
	}

	/**
	 * mLeftView is null in portrait, and each method that uses it checks for that.
	 */
	LeftView mLeftView;
	RightView mRightView;

	public MainLayoutTablet(Context ctx) {
		super(ctx);
		if (getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE) {
			mLeftView = new LeftView(ctx);
			addView(mLeftView);
		}
		mRightView = new RightView(ctx);
		addView(mRightView);

		// Added last so the progress view is drawn over both panes.
		addView(mProgress);
	}	
	
	@Override
	public void setMainViewContainer(View container, BaseMainView view) {
		mRightView.setMainViewContainer(container, view);
	}
	
	/**
	 * Offset of the main view container within this layout: the right pane's left edge plus the
	 * container's left edge inside it.
	 */
	public int getMainViewX() {
		return mRightView.getLeft() + mRightView.getMainViewX();
	}
	
	public int getMainViewY() {
		return mRightView.getTop() + mRightView.getMainViewY();
	}	

	/**
	 * In landscape the helper is embedded in the left pane; otherwise the right pane keeps it for
	 * its selector button.
	 */
	@Override
	public void setMainViewHelper(BaseMainView.MainViewHelper helper) {
		if (mLeftView != null)
			mLeftView.setMainViewHelper(helper);
		else
			mRightView.setMainViewHelper(helper);
	}

	@Override
	public void viewUpdated(BaseMainView view) {
		mRightView.viewUpdated(view);
		if (mLeftView != null)
			mLeftView.viewUpdated(view);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// The progress view is always a fixed scaled 32-by-32 square.
		mProgress.measure(MeasureSpec.makeMeasureSpec(Utils.scale(32), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.scale(32), MeasureSpec.EXACTLY));

		int width = widthSpecSize;
		int height = heightSpecSize;
		if (mLeftView != null) {
			// The left pane takes a quarter of the width and the right pane the rest; 1280 splits
			// into 320 and 960.
			int leftWidth = widthSpecSize / 4;
			mLeftView.measure(MeasureSpec.makeMeasureSpec(leftWidth, MeasureSpec.EXACTLY), 
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			width -= leftWidth;
		}		
		mRightView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int curX = 0;
		int curY = 0;

		// The progress view is pinned a scaled 4 units from the top-left corner, over whichever
		// pane is leftmost.
		mProgress.layout(Utils.scale(4), Utils.scale(4), 
				Utils.scale(4) + mProgress.getMeasuredWidth(), 
				Utils.scale(4) + mProgress.getMeasuredHeight());
		
		if (mLeftView != null) {
			mLeftView.layout(curX, curY, 
					curX + mLeftView.getMeasuredWidth(), 
					curY + b);
			curX = curX + mLeftView.getMeasuredWidth();
		}
		mRightView.layout(curX, curY, 
				curX + mRightView.getMeasuredWidth(), 
				curY + b);
	}	
}
