package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * A class for tabs on the main activity that allow the selection between
 * calendar and task views
 */
public class ViewSelectorToolbar extends ViewGroup implements View.OnClickListener, View.OnCreateContextMenuListener {
	
	// a vector with all the calendar view buttons
	Vector<IconButton> mViewButtons;
	
	// the active color
	Paint mActivePaint;
	
	// the width of the toolbar when it is vertical
	int mWidth;
	
	// the height of the toolbar when it is horizontal
	int mHeight;
	
	// indicates if the view can be toggled
	boolean mToggleSupported;
	
	// the position of the tab control
	int mPosition;
	
	// position of the toolbar
	public static final int TOOLBAR_HIDE = 0;
	public static final int TOOLBAR_TOP = 1;
	public static final int TOOLBAR_BOTTOM = 2;
	public static final int TOOLBAR_LEFT = 3;
	public static final int TOOLBAR_RIGHT = 4;
	
	// the parent view layout
	ViewGroup mParent;
	
	// the preferences 
	AppPreferences mPrefs;
	
	// the background drawable
	Drawable mBgDrawable;
	
	// constructor
	public ViewSelectorToolbar(Context context, int position, ViewGroup parent) {		
		super(context);
		mPosition = position;
		
		mPrefs = new AppPreferences(context, false);
		mParent = parent;
		
		// create the paint objects for the active view
		mActivePaint = new Paint();		
		mActivePaint.setColor(0xff999999);
		mActivePaint.setStyle(Paint.Style.FILL);
		mActivePaint.setAntiAlias(true);
		// setColor also sets the alpha to opaque, so this call must come after it; the highlight
		// is drawn half transparent.
		mActivePaint.setAlpha(128);
		
		// get the background drawable
		mBgDrawable = context.getResources().getDrawable(
				isHorizontal() ? R.drawable.footer_bg : R.drawable.footer_land_bg);

		// enable the onDraw on the viewgroup
		setWillNotDraw(false);
	}

	// indicates if the toolbar is vertical or horizontal 
	public boolean isHorizontal() {
		// Only top and bottom count as horizontal; left, right and TOOLBAR_HIDE are all laid out
		// vertically.
		return mPosition == TOOLBAR_TOP || mPosition == TOOLBAR_BOTTOM;
	}

	// a helper function to add a button to the toolbar
	private void addButton(int drawableId, int mode) {
		IconButton button = new IconButton(getContext(), 
				(BitmapDrawable)getContext().getResources().getDrawable(drawableId),			
					Utils.scale(4.0F));
		
		// The tag carries the view mode; onClick, getActiveIndex and initControls read it back as
		// an Integer.
		button.setTag(new Integer(mode));
		mViewButtons.add(button);
	}
	
	// initialize the controls for the toolbar
	public void initControls(BaseMainView current) {
		
		final MainActivity parent = (MainActivity)getContext();
		
		int lastToolbarScroll = mPrefs.getInt("LastToolbarScroll");
		
		// The scroll is applied from a global layout listener because before layout the toolbar
		// has no measured size to scroll within. The listener removes itself after its first run.
		if (lastToolbarScroll != 0) {
			
			final int lastScroll = lastToolbarScroll;
			
			mParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					mParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if (mParent instanceof ScrollView) {
						mParent.scrollTo(0, lastScroll);
					}
					else if (mParent instanceof HorizontalScrollView) {
						mParent.scrollTo(lastScroll, 0);
					}					
				}
			});
				
		}
		else {
			
			mParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					mParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int activeTab = getActiveIndex();
					final int pageSize = Utils.strToInt(mPrefs.getString("ToolbarScrollPageSize"));
					
					// scroll if we have items after the scroll area
					if (activeTab >= pageSize) {
						
						if (mParent instanceof ScrollView) {
							
							mParent.scrollTo(0, getMeasuredHeight() - mParent.getMeasuredHeight());
							
						}
						else if (mParent instanceof HorizontalScrollView) {
					
							mParent.scrollTo(getMeasuredWidth() - mParent.getMeasuredWidth(), 0);
							
						}
					}
				}
			});

		}
		
		mViewButtons = new Vector<IconButton>();
		
		// The order of these checks sets the button order on screen and the indexes used by
		// getActiveIndex; it is not the numeric order of the modes.
		if (mPrefs.getBoolean("ToolbarShowContacts")) {
			addButton(R.drawable.contact, MainActivity.VIEW_CONTACT);
		}

		if (mPrefs.getBoolean("ToolbarShowEventDay")) {
			addButton(R.drawable.day, MainActivity.VIEW_EVENT_DAY);
		}		

		if (mPrefs.getBoolean("ToolbarShowEventWeek")) {
			addButton(R.drawable.week, MainActivity.VIEW_EVENT_WEEK);
		}

		if (mPrefs.getBoolean("ToolbarShowEventMonth")) {
			addButton(R.drawable.month, MainActivity.VIEW_EVENT_MONTH);
		}		

		if (mPrefs.getBoolean("ToolbarShowEventAgenda")) {
			addButton(R.drawable.agenda, MainActivity.VIEW_EVENT_AGENDA);
		}

		if (mPrefs.getBoolean("ToolbarShowEventToday")) {
			addButton(R.drawable.today, MainActivity.VIEW_TODAY);
		}		

		if (mPrefs.getBoolean("ToolbarShowTasks")) {
			addButton(R.drawable.task, MainActivity.VIEW_TASK);
		}		
		
		mToggleSupported = current.supportsToggle();
		
		// add all the buttons to the toolbar and set their listeners
		for(Enumeration<IconButton> e = mViewButtons.elements(); e.hasMoreElements();){			
			IconButton button = e.nextElement();
			
			this.addView(button);
			
			// if the tag ( view mode ) is the same as the current view,
			// and we don't support toggling, don't set the listener
			if (!mToggleSupported && ((Integer)button.getTag()) == parent.getMode()) {				
				button.setFocusable(false);
				button.setClickable(false);
			}
			else {				
				button.setOnClickListener(this);
			}
			
			if (mToggleSupported && ((Integer)button.getTag()) == parent.getMode()) {
				button.setOnCreateContextMenuListener(this);
			}
			 
		}
		
		// Both fields hold the same thickness, taken from the background across the toolbar's
		// axis.
		mHeight = isHorizontal() ? 
				mBgDrawable.getIntrinsicHeight() : 
				mBgDrawable.getIntrinsicWidth();
		mWidth = mHeight;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mViewButtons.size() == 0) {
			// no buttons, no screen estate
			setMeasuredDimension(0, 0);
			return;
		}
		
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec); 
		
		// first measure all the child views to get the max height
		for(Enumeration<IconButton> e = mViewButtons.elements(); e.hasMoreElements();){			
			IconButton button = e.nextElement();
			measureChild(button, widthMeasureSpec, heightMeasureSpec);
		}	
		
		// measure the space we have left for the horizontal margins
		int freeSpace = isHorizontal() ? 
				parentWidth :
				parentHeight;

		final int pageSize = Utils.strToInt(mPrefs.getString("ToolbarScrollPageSize"));
		
		// With more buttons than one page, the toolbar grows by one button-plus-gap slot per extra
		// button so that a page fills the viewport and the rest can be scrolled to. For example,
		// with 48 px buttons, margins[0] of 48, 7 buttons and a page size of 5, it grows by (48 +
		// 48) * 2 = 192.
		if (mViewButtons.size() > pageSize) {
			int [] margins = Utils.getSizeArray(
				freeSpace - mViewButtons.elementAt(0).getMeasuredWidth() * pageSize, pageSize);			
			
			// set the width to be the same as for the scroller to have enough space
			freeSpace +=  ((margins[0] + mViewButtons.elementAt(0).getMeasuredWidth()) 
					* (mViewButtons.size() - pageSize)); 
		}
		
		if (isHorizontal()) {
			setMeasuredDimension(freeSpace, mHeight);			
		}
		else {
			setMeasuredDimension(mWidth, freeSpace);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mViewButtons.size() == 0) {
			// no buttons, no screen estate
			return;
		}
			
		// center into the the available height ( toolbar height )
		int curY = (mHeight - mViewButtons.elementAt(0).getMeasuredHeight()) / 2;
		
		int freeSpace = isHorizontal() ? (r - l) : (b - t);
		
		// get the margin sizes between the buttons
		int [] margins = Utils.getSizeArray(
				freeSpace - mViewButtons.elementAt(0).getMeasuredWidth() * mViewButtons.size(), 
					mViewButtons.size());

		// The first button is offset by half of the first margin. Each later button advances by
		// one button plus the next margin, so margins[i + 1] never goes past the last button's
		// index.
		int curX = margins[0] / 2;

		// The along-axis and cross-axis offsets are swapped for a vertical toolbar.
		if (!isHorizontal()) {
			int iTmp = curX;
			curX = curY; 
			curY = iTmp;
		}
		
		int i = 0;
		for(Enumeration<IconButton> e = mViewButtons.elements(); e.hasMoreElements();){			
			IconButton button = e.nextElement();
			
			button.layout(curX, curY, 
					curX + button.getMeasuredWidth(), 
						curY + button.getMeasuredHeight() );

			if (e.hasMoreElements()) {
				if (isHorizontal()) curX += button.getMeasuredWidth() + margins[i + 1];
				else curY += button.getMeasuredWidth() + margins[i + 1];
			}
			
			i++;
		}		
	}

	@Override
	public void onClick(View view) {
		// try to get the clicked button
		MainActivity parent = (MainActivity)getContext();
		
		for(Enumeration<IconButton> e = mViewButtons.elements(); e.hasMoreElements();){			
			IconButton button = e.nextElement();

			if (button != view) {
				continue;
			}
			
			int mode = (Integer)button.getTag();
			
			// if we're in the same mode, we will try to toggle the 
			// view
			if (mode == parent.getMode()) {
				parent.toggleView();
				return; 
			}
			else {
				// The new view opens on the day currently shown.
				parent.setMode(mode,
						parent.getView().getCurrentDay());
				break;
			}
		}		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		MainActivity parent = (MainActivity)getContext();
		parent.getView().addToggleContextMenu(menu, view, menuInfo);		
	}
	
	// get the index of the button for the active mode, or -1 if there is none
	private int getActiveIndex() {	
		int activeTab = 0;
		// get the current selected tab
		MainActivity parent = (MainActivity)getContext();
		for(Enumeration<IconButton> e = mViewButtons.elements(); e.hasMoreElements();){
			IconButton button = e.nextElement();
			if (parent.getMode() == ((Integer)button.getTag()).intValue()) {
				
				break;
			}
			
			activeTab++;
		}
		
		// The mode's button was hidden by the preferences.
		if (activeTab >= mViewButtons.size()) activeTab = -1;
		
		return activeTab;
	}
	
	// retrieved the current scrolling position
	public int getScrollPosition() {
		// This is the offset along the scroll axis, matching what initControls restores; it is 0
		// for any other parent.
		if (mParent instanceof ScrollView) {
			return mParent.getScrollY();
		}
		else if (mParent instanceof HorizontalScrollView) {
			return mParent.getScrollX();
		}
		
		return 0;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (mViewButtons.size() == 0) {
			// no buttons, no screen estate
			return;
		}
		
		// the step between the tiles of the background drawable
		final int drawableSize = Utils.scale(25);

		if (isHorizontal()) {
			
			// This is the ceiling of (length - tile) / step, so the last tile reaches the end. For
			// example, a length of 480, a tile of 100 and a step of 25 give 16, so tiles start at
			// 0 to 400 and the last ends at 500.
			int i = (getMeasuredWidth() - mBgDrawable.getIntrinsicWidth()
					+ drawableSize - 1)/drawableSize;
			
			// A view shorter than one tile still gets the single tile at 0.
			if (i < 0) 
				i = 0;
			
			// Tiles are painted from last to first, so where tiles overlap the earlier one covers
			// the later one.
			for(; i >= 0; i--)
			{	
				mBgDrawable.setBounds(i * drawableSize, 0, 
					i * drawableSize + mBgDrawable.getIntrinsicWidth(), mBgDrawable.getIntrinsicHeight());

				// draw the background tile
				mBgDrawable.draw(canvas);
			}
			
		}
		else {
			
			int i = (getMeasuredHeight() - mBgDrawable.getIntrinsicHeight()
					+ drawableSize - 1)/drawableSize;
			
			if (i < 0) 
				i = 0;
			
			for(; i >= 0; i--)
			{	
				mBgDrawable.setBounds(0, i * drawableSize, 
					mBgDrawable.getIntrinsicWidth(), i * drawableSize + mBgDrawable.getIntrinsicHeight());

				// draw the background tile
				mBgDrawable.draw(canvas);
			}
			
		}
		
		// get the current selected tab
		int activeTab = getActiveIndex();
		// The highlight is drawn in onDraw, before the children are drawn, so it sits behind the
		// active icon.
		if (activeTab != -1) {
			
			// get the initial position
			float curX, curY;
			
			float width = (float)mViewButtons.elementAt(0).getMeasuredWidth();
			float height = (float)mViewButtons.elementAt(0).getMeasuredWidth();			

			RectF rectModeTab;
			float buttonLeft = isHorizontal() ? 
					(float)mViewButtons.elementAt(activeTab).getLeft() : 
						(float)mViewButtons.elementAt(activeTab).getTop();

			float roundRadius = Utils.scale(4.0F);
			if (isHorizontal())  {
				curX = buttonLeft;
				curY = (mHeight - mViewButtons.elementAt(0).getMeasuredHeight()) / 2;
				
				rectModeTab = new RectF(curX, curY, curX + width, curY + height);
				canvas.drawRoundRect(rectModeTab, 
						roundRadius, roundRadius , mActivePaint);
			}
			else {
				curX = (mWidth - mViewButtons.elementAt(0).getMeasuredWidth()) / 2;
				curY = buttonLeft;

				rectModeTab = new RectF(curX, curY, curX + width, curY + height);
				canvas.drawRoundRect(rectModeTab, 
						roundRadius, roundRadius, mActivePaint);
			}						
		}
		
		super.onDraw(canvas);
	}
	
	
	/**
	 * A parent horizontal scroll view class for the footer
	 */
	public static class ViewSelectorParentHorizontal extends HorizontalScrollView {

		public ViewSelectorToolbar mContainer;
		
		public ViewSelectorParentHorizontal(Context context, int position)
		{
			super(context);
					
			mContainer = new ViewSelectorToolbar(context, position, this);
			addView(mContainer);
			
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			setHorizontalFadingEdgeEnabled(false);
			setHorizontalScrollBarEnabled(false);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The container gets the scroller's own specs and may come out longer than the
			// viewport. That extra length is the scroll range.
			mContainer.measure(widthMeasureSpec, heightMeasureSpec);
			
		    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);			
			
			// set the scroller dimensions to match its contents
			setMeasuredDimension(parentWidth, mContainer.getMeasuredHeight());
		}			
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The container keeps its full measured size at the origin, so scrolling runs over its
			// whole length.
			mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
		}					
		
	}
	
	/**
	 * A vertical scroll view class for the footer
	 */
	public static class ViewSelectorParentVertical extends ScrollView {		
		
		public ViewSelectorToolbar mContainer;		
		
		public ViewSelectorParentVertical(Context context, int position)
		{
			super(context);
					
			mContainer = new ViewSelectorToolbar(context, position, this);
			
			addView(mContainer);
			
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT));
			
			setVerticalFadingEdgeEnabled(false);
			setVerticalScrollBarEnabled(false);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			mContainer.measure(widthMeasureSpec, heightMeasureSpec);
			
		    int parentHeight = MeasureSpec.getSize(heightMeasureSpec); 
			
			// set the scroller dimensions to match its contents
			setMeasuredDimension(mContainer.getMeasuredWidth(), parentHeight);
		}			
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {			
			mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
		}				
	}	
}
