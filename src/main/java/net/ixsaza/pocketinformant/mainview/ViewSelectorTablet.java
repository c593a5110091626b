/*
 * Draws a tablet-style vertical strip of four overlapping tabs: Today, Calendar, Tasks and
 * Contacts. initControls must run before measuring or layout, because onMeasure and onLayout read
 * mViewButtons. It creates the buttons for the activity's current mode and orders them so the
 * active tab is drawn on top. Layout stacks each tab half a button height below the previous one
 * and nudges inactive tabs right by ACTIVE_TAB_SHIFT. Clicking an inactive tab asks MainActivity
 * to switch to that tab's mode.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.IconButton;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ViewSelectorTablet extends ViewGroup 
							    implements View.OnClickListener, View.OnCreateContextMenuListener {

    /**
     * The tab constants double as indexes into mViewButtons, and the icon placement in onDraw
     * relies on that.
     */
    public final static int TAB_TODAY    = 0;
	public final static int TAB_CALENDAR = 1;
	public final static int TAB_TASKS    = 2;
	public final static int TAB_CONTACTS = 3;

    // Constants
    public final static int ACTIVE_TAB_SHIFT = 4;

    // Prefs
    AppPreferences mPrefs;

    // Views
    TabButton [] mViewButtons;
    /**
     * Vertical step between tabs: half of the first button's height, computed in onLayout.
     */
    int mButtonDelta;
    
    // State
    int mActiveTab;
    boolean mToggleSupported;
    
    // Paints
    Paint mActivePaint;
    
    public ViewSelectorTablet(Context context) {
        super(context);
        
        mPrefs = new AppPreferences(context, false);
        
        mActivePaint = new Paint();
        mActivePaint.setColor(Color.argb(255, 153, 153, 153));
        mActivePaint.setStyle(Style.FILL);
        mActivePaint.setAntiAlias(true);
        // Set after setColor, so it overrides the color's full alpha and gives a half-transparent
        // gray.
        mActivePaint.setAlpha(128);
        
        setBackgroundColor(Color.TRANSPARENT);
        // ViewGroups skip onDraw by default, and this turns drawing back on.
        setWillNotDraw(false);
    }
    
    public void initControls(BaseMainView currentView) {
    	MainActivity parent = (MainActivity)getContext();
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
    											   ViewGroup.LayoutParams.WRAP_CONTENT));
    	mViewButtons = new TabButton[4];
    	mViewButtons[0] = new TabButton(getContext(), TAB_TODAY, parent.getMode());
    	mViewButtons[1] = new TabButton(getContext(), TAB_CALENDAR, parent.getMode());
    	mViewButtons[2] = new TabButton(getContext(), TAB_TASKS, parent.getMode());
    	mViewButtons[3] = new TabButton(getContext(), TAB_CONTACTS, parent.getMode());
    	
    	// Add highlighted button on top
    	int nActiveTab = -1;
    	// Only inactive tabs get the click listener, so tapping the active tab does nothing.
    	for (int i = 0; i < mViewButtons.length; i++) {
    		if (mViewButtons[i].isActive()) {
    			nActiveTab = i;
    		} else {
    			mViewButtons[i].setOnClickListener(this);
    		}
    	}
    	// Children draw in the order they are added. For example, with tab 1 active the order is
    	// 0, 3, 2, 1: each tab overlaps the one before it and the active tab covers all. If no tab
    	// is active, no buttons are added at all.
    	if (nActiveTab != -1) {
        	for (int i = 0; i < nActiveTab; i++)
        		addView(mViewButtons[i]);
        	for (int i = mViewButtons.length - 1; i > nActiveTab; i--)
        		addView(mViewButtons[i]);
        	addView(mViewButtons[nActiveTab]);
    	}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int nWidth = MeasureSpec.getSize(widthMeasureSpec);
        int nHeight = MeasureSpec.getSize(heightMeasureSpec);
        int nWidthActive = 0;
    	for (int i = 0; i < mViewButtons.length; i++) {
			measureChild(mViewButtons[i], widthMeasureSpec, heightMeasureSpec);
    		nWidthActive = Math.max(nWidthActive, mViewButtons[i].getMeasuredWidth());
    	}
        // For example, a widest button of 60 px gives a strip 64 px wide, leaving room for the
        // shift applied to inactive tabs.
        setMeasuredDimension(nWidthActive + ACTIVE_TAB_SHIFT, nHeight);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	int nX = 0;
    	int nY = 0;
    	// Every tab uses button 0's height for the step. For example, with 100 px buttons the tops
    	// fall at 0, 50, 100 and 150, so neighbours overlap by half.
    	mButtonDelta = (int)(mViewButtons[0].getMeasuredHeight() / 2.0f);
        Context context = getContext();
        MainActivity parent = (MainActivity)context;
    	for (int i = 0; i < mViewButtons.length; i++) {
    		// The active tab sits at x 0, and inactive tabs are pushed right by ACTIVE_TAB_SHIFT.
    		int nShift = (mViewButtons[i].isActive() ? 0 : ACTIVE_TAB_SHIFT);
    		mViewButtons[i].layout(nX + nShift, 
    				nY, 
    				nX + nShift + mViewButtons[i].getMeasuredWidth(), 
    				nY + mViewButtons[i].getMeasuredHeight());
    		nY += mButtonDelta;
    	}
    }    
    
    //
    // TabButton
    //
    
	public class TabButton extends IconButton {
    	int mTab;
    	int mMode;
    	boolean mActive;
    	
    	Drawable mTabBg;
    	Drawable mTabIcon;
    	
    	String mLabel;
    	Paint mLabelPaint;
    	Rect mLabelBounds;
    	
    	public TabButton(Context context, int nTab, int nMode) {
    		super(context, null);
    		
    		mTab = nTab;
    		mMode = nMode;
    		// Computed once from the mode given at construction; it only changes when the buttons
    		// are rebuilt.
    		mActive = isActive(nTab, nMode);
    		
    		switch (mTab) {
    			case TAB_TODAY:
    				mTabBg = context.getResources().getDrawable(R.drawable.tablet_tab_red);
    				mTabIcon = context.getResources().getDrawable(R.drawable.tablet_tab_icon_today);
    				mLabel = context.getString(R.string.label_tab_today);
    				break;
    			case TAB_CALENDAR:
    				mTabBg = context.getResources().getDrawable(R.drawable.tablet_tab_blue);
    				
    				// Builds the calendar icon by drawing the base image into a bitmap and then
    				// cutting today's day-of-month out of it with a DST_OUT paint, so the digits
    				// become transparent. For example, a 40 by 40 icon gets 20 px text, centered
    				// horizontally, with its baseline at y 30.
    				Drawable sDay = context.getResources().getDrawable(R.drawable.tablet_tab_icon_calendar);
    				Bitmap sBmp = Bitmap.createBitmap(sDay.getIntrinsicWidth(), sDay.getIntrinsicHeight(), 
    						Bitmap.Config.ARGB_8888);
    				Canvas sBmpCanvas = new Canvas(sBmp);
    				sDay.setBounds(0, 0, sDay.getIntrinsicWidth(), sDay.getIntrinsicHeight());
    				sDay.draw(sBmpCanvas);
    				Paint sPaint = new Paint();
    				sPaint.setColor(Color.BLACK);
    				sPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    				sPaint.setTypeface(Typeface.create(sPaint.getTypeface(), Typeface.BOLD));
    				sPaint.setTextSize(sDay.getIntrinsicHeight() / 2);
    				sPaint.setAntiAlias(true);
    				String sDayStr = "" + Utils.dateToDayOfTheMonth(Utils.getToday());
    				Rect sRect = new Rect();
    				sPaint.getTextBounds(sDayStr, 0, sDayStr.length(), sRect);
    				int nDx = (sDay.getIntrinsicWidth() - sRect.width()) / 2;
    				int nDy = sDay.getIntrinsicHeight() * 3 / 4;
    				sBmpCanvas.drawText(sDayStr, nDx, nDy, sPaint);
    				
    				mTabIcon = new BitmapDrawable(context.getResources(), sBmp);
    				
    				mLabel = context.getString(R.string.label_tab_calendar);
    				break;
    			case TAB_TASKS:
    				mTabBg = context.getResources().getDrawable(R.drawable.tablet_tab_violet);
    				mTabIcon = context.getResources().getDrawable(R.drawable.tablet_tab_icon_tasks);
    				mLabel = context.getString(R.string.label_tab_tasks);
    				break;
    			case TAB_CONTACTS:
    				mTabBg = context.getResources().getDrawable(R.drawable.tablet_tab_yellow);
    				mTabIcon = context.getResources().getDrawable(R.drawable.tablet_tab_icon_contacts);
        			mLabel = context.getString(R.string.label_tab_contacts);
    				break;
    		}
    		
    		mLabelPaint = new Paint();
    		mLabelPaint.setColor(Color.WHITE);
    		mLabelPaint.setAntiAlias(true);
    		mLabelPaint.setTypeface(Typeface.create(mLabelPaint.getTypeface(), Typeface.BOLD));
    		// Label text is a quarter of the background width, and its bounds are measured once
    		// here for centering in onDraw.
    		mLabelPaint.setTextSize(mTabBg.getIntrinsicWidth() / 4);
    		mLabelBounds = new Rect();
    		mLabelPaint.getTextBounds(mLabel, 0, mLabel.length(), mLabelBounds);
    		
    		// Fixes the button's size to the background drawable's intrinsic size.
    		setOverrideSize(mTabBg.getIntrinsicWidth(), mTabBg.getIntrinsicHeight());
    		setDrawFocus(false);
    	}
    	
    	@Override
    	protected void onDraw(Canvas canvas) {
    		super.onDraw(canvas);

    		// Draw background
    		mTabBg.setBounds(0, 0, getWidth(), getHeight());
    		mTabBg.draw(canvas);
    		
    		// Draw icon
    		int nIconMargin = (getWidth() - mTabIcon.getIntrinsicWidth()) / 4;
    		int nIconBottom = nIconMargin * 4;
    		if (!isActive()) {
    			// Tabs below the active one have their upper part covered by it, so their icon
    			// goes near the bottom. Tabs above it have their lower half covered by the next
    			// tab, so their icon goes near the top.
    			boolean bActiveAbove = false;
    			for (int i = mTab - 1; i >= 0; i--) {
    				if (isActive(i, mMode)) {
    					bActiveAbove = true;
    					break;
    				}
    			}
    			if (bActiveAbove)
    				mTabIcon.setBounds(
            			nIconMargin, 
            			getHeight() - nIconBottom - mTabIcon.getIntrinsicHeight(), 
            			nIconMargin + mTabIcon.getIntrinsicWidth(), 
            			getHeight() - nIconBottom);
    			else
	        		mTabIcon.setBounds(
	        			nIconMargin, 
	        			nIconBottom, 
	        			nIconMargin + mTabIcon.getIntrinsicWidth(), 
	        			nIconBottom + mTabIcon.getIntrinsicHeight());
    		} else {
    			
    			canvas.save();
    			// After a 90 degree rotation, the x argument measures down the tab and a negative
    			// y moves right. The first draw is a half-transparent black copy one pixel to the
    			// right, acting as a shadow under the white label.
    			canvas.rotate(90f);
    			int nTextY = -((getWidth() * 3 / 4 - mLabelBounds.height()) / 2) - Utils.scale(3);
    			mLabelPaint.setColor(0x80000000);
				canvas.drawText(mLabel, getWidth() * 5 / 12, nTextY - 1, mLabelPaint);
				mLabelPaint.setColor(0xFFFFFFFF);
				canvas.drawText(mLabel, getWidth() * 5 / 12, nTextY, mLabelPaint);
				canvas.restore();
				
        		mTabIcon.setBounds(
            		nIconMargin, 
            		getHeight() - nIconBottom - mTabIcon.getIntrinsicHeight(), 
            		nIconMargin + mTabIcon.getIntrinsicWidth(), 
            		getHeight() - nIconBottom);
    		}
    		mTabIcon.draw(canvas);
    	}
 
    	public int getMode() {
    		// Falls back to today's mode for an unknown tab. The calendar tab returns the last
    		// calendar view stored in preferences.
    		int nMode = MainActivity.VIEW_TODAY; 
    		switch (mTab) {
    			case TAB_TODAY:
    				nMode = MainActivity.VIEW_TODAY;
    				break;
    			case TAB_CALENDAR:
    				nMode = mPrefs.getInt("LastCalendarView");
    				break;
    			case TAB_TASKS:
    				nMode = MainActivity.VIEW_TASK;
    				break;
    			case TAB_CONTACTS:
    				nMode = MainActivity.VIEW_CONTACT;
    				break;
    		}
    		return nMode;
    	}
    	
    	public boolean isActive() {
    		return mActive;
    	}
    	
    	public boolean isActive(int nTab, int nMode) {
    		boolean bActive = false;
    		switch (nTab) {
    			case TAB_TODAY:
    				bActive = (nMode == MainActivity.VIEW_TODAY);
    				break;
    			case TAB_CALENDAR:
    				// Any of the four event views makes the calendar tab active.
    				bActive = (nMode == MainActivity.VIEW_EVENT_AGENDA ||
    						   nMode == MainActivity.VIEW_EVENT_DAY ||
    						   nMode == MainActivity.VIEW_EVENT_WEEK ||
    						   nMode == MainActivity.VIEW_EVENT_MONTH);
    				break;
    			case TAB_TASKS:
    				bActive = (nMode == MainActivity.VIEW_TASK);
    				break;
    			case TAB_CONTACTS:
    				bActive = (nMode == MainActivity.VIEW_CONTACT);
    				break;
    		}
    		return bActive;
    	}
    }
    
    //
    // View
    //
    
    public void onClick(View v) {
    	MainActivity parent = (MainActivity)getContext();
    	// Maps the clicked button back to its mode; only inactive buttons reach here.
    	for (int i = 0; i < mViewButtons.length; i++) {
    		if (mViewButtons[i] == v) {
    			parent.setMode(mViewButtons[i].getMode());
    			break;
    		}
    	}
    }
    
	/**
	 * Left empty, so these tabs show no context menu.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		// no context menu
	}

}
