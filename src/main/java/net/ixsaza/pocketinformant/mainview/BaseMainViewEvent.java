/*
 * Shared base for the calendar views. The constructor cuts today's day-of-month out of a calendar
 * icon and then builds one of two control sets. With the tablet setting it creates three toolbar
 * segment buttons. Otherwise it creates a single calendar button on the header's left. Segment
 * clicks arrive at segmentClicked, which creates a task or event, switches between day, week,
 * month and agenda through MainActivity modes, or navigates dates. Long-pressing the segment of
 * the view already shown delegates to the active view's addToggleContextMenu, which subclasses
 * such as the day and week views fill with layout choices.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.View;

import java.util.Vector;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionEvent;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.controls.GradientButton;
import net.ixsaza.pocketinformant.controls.GradientSegmentButton;
import net.ixsaza.pocketinformant.database.MainDbInterface;

abstract public class BaseMainViewEvent extends BaseMainView implements
    GradientSegmentButton.OnSegmentClickListener {

    /**
     * Indices of the view-switch segments, in the same order as the four icons given to
     * mCurrentView; each subclass reports its own through getViewIndex.
     */
    public static final int VIEW_INDEX_DAY = 0;
    public static final int VIEW_INDEX_WEEK = 1;
    public static final int VIEW_INDEX_MONTH = 2;
    public static final int VIEW_INDEX_AGENDA = 3;

    /**
     * Assigned only under the tablet setting, as are the two segment buttons below; otherwise they
     * stay null.
     */
    GradientSegmentButton mCurrentView;
    GradientSegmentButton mNewItem;
    GradientSegmentButton mDateNavigation;
    /**
     * Assigned only when the tablet setting is off.
     */
    GradientButton mButtonCalendarSelector;

    public BaseMainViewEvent(Context context, MainDbInterface db, String sTag, boolean bActiveTitle) {
        super(context, db, sTag, bActiveTitle);
        
        // The icon is rendered into a fresh mutable ARGB bitmap so the day number can be drawn
        // onto it.
        Drawable drawableOriginal = context.getResources().getDrawable(R.drawable.calendar);
        Bitmap drawBmp = Bitmap.createBitmap(drawableOriginal.getIntrinsicWidth(),
            drawableOriginal.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888);
        
        final Canvas canvas = new Canvas(drawBmp);
        drawableOriginal.setBounds(0, 0, drawableOriginal.getIntrinsicWidth(),
            drawableOriginal.getIntrinsicHeight());
        drawableOriginal.draw(canvas);
       
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        // With DST_OUT the black glyphs erase the icon's pixels where they fall, so the number
        // shows as transparent holes rather than black text.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        p.setTypeface(Typeface.create(p.getTypeface(), Typeface.BOLD));
        // The text size is half the icon height; for a 32-pixel icon that gives 16.
        p.setTextSize(drawableOriginal.getIntrinsicHeight() / 2);
        p.setAntiAlias(true);
        
        // Today is read once here, so the icon keeps this day number for as long as this view
        // object exists.
        final String sText = "" + Utils.dateToDayOfTheMonth(Utils.getToday());
        final Rect rectText = new Rect();
        p.getTextBounds(sText, 0, sText.length(), rectText);
        
        // The text is centred horizontally using its measured width and sits on a baseline at
        // three quarters of the height; for a 32x32 icon and a 14-pixel-wide number, x = 9 and y =
        // 24.
        canvas.drawText(sText, (drawableOriginal.getIntrinsicWidth() - rectText.width()) / 2,
            drawableOriginal.getIntrinsicHeight() * 3 / 4, p);
        
        final int width = drawableOriginal.getIntrinsicWidth();
        final int height = drawableOriginal.getIntrinsicHeight();
        
        // The anonymous subclass reports the source drawable's intrinsic size instead of
        // dimensions derived from the bitmap.
        Drawable calendar = new BitmapDrawable(drawBmp) {
            @Override
            public int getIntrinsicWidth() {
                return width;
            }

            @Override
            public int getIntrinsicHeight() {
                return height;
            }
        };

        if (Utils.isTabletSetting()) {
            
            // On Kindle the segment icon size drops by two before scaling, giving 30 instead of
            // 32.
            int iIconSizeAdjust = 0;
            if (Utils.isKindle()) {
                iIconSizeAdjust = 2;
            }
            
            mCurrentView = new GradientSegmentButton(context, 0xFF808080,
                new int[] {R.drawable.day_small, R.drawable.week_small, R.drawable.month_small,
                    R.drawable.agenda_small}, 
                    new int[] {Utils.scale(36), Utils.scale(36), Utils.scale(36), Utils.scale(36)},
                    Utils.scale(32 - iIconSizeAdjust));
            // Preselects this view's own segment, so a click on that segment toggles instead of
            // switching views.
            mCurrentView.setSelectedIndex(getViewIndex());
            mCurrentView.setOnSegmentClickListener(this);
            
            // Segment 0 creates a task and segment 1 creates an event, as handled in
            // segmentClicked.
            mNewItem = new GradientSegmentButton(context, 0xFF808080,
                new int[] {R.drawable.new_task, R.drawable.new_item}, 
                new int[] {Utils.scale(44), Utils.scale(38)}, Utils.scale(32 - iIconSizeAdjust));
            mNewItem.setOnSegmentClickListener(this);
            
            // Segment 0 is the generated day-number icon and opens the date selector; segment 1 is
            // the today button.
            mDateNavigation = new GradientSegmentButton(context, 0xFF808080,
                new Drawable[] {calendar, context.getResources().getDrawable(R.drawable.today_button)}, 
                new int[] {Utils.scale(38), Utils.scale(38)}, Utils.scale(32 - iIconSizeAdjust));
            mDateNavigation.setOnSegmentClickListener(this);
            
        } else {
            // On phones this single header button replaces the toolbar segments and opens the
            // endless calendar.
            mButtonCalendarSelector = new GradientButton(context, 0x40808080, calendar,
                Utils.scale(32), Utils.scale(32));
            mButtonCalendarSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)getContext()).showEndlessCalendar();
                }
            });
            mHeader.setLeftControl(mButtonCalendarSelector);
        }
    }
    
    abstract public int getViewIndex();

    @Override
    public boolean isObservedTable(String sTable) {
        // Only changes to the event and task tables are reported as relevant to calendar views.
        return sTable.equals("TableEvent") || sTable.equals("TableTask");
    }

    @Override
    public void getLeftToolbarButtons(Vector<View> vButtons) {
        vButtons.add(mCurrentView);
    }

    @Override
    public void getToolbarButtons(Vector<View> vButtons) {
        vButtons.add(mNewItem);
        vButtons.add(mDateNavigation);
        vButtons.add(mCategoryFilterSelector);
    }

    @Override
    public void segmentClicked(GradientSegmentButton view, int iSegment) {

        // The three checks are independent, but each click matches at most one because the buttons
        // are distinct objects.
        if (view == mNewItem) {
            switch (iSegment) {
            case 0:
                // A new task is seeded with the current day of the activity's active view, while a
                // new event receives no date.
                ActionTask.newTask(getContext(), ((MainActivity)getContext()).getDb(), ((MainActivity)getContext()).getView().getCurrentDay());
                break;
            case 1:
                ActionEvent.newEvent(getContext(), ((MainActivity)getContext()).getDb());
                break;
            default:
                break;
            }
        }

        if (view == mCurrentView) {
            if (getContext() instanceof MainActivity) {
                // Clicking another segment maps its index to the matching MainActivity mode, and
                // any index other than 0 to 2 falls through to agenda. Clicking the segment
                // already shown calls toggleView instead.
                if (iSegment != getViewIndex()) {
                    int iMode;
                    switch (iSegment) {
                    case VIEW_INDEX_DAY:
                        iMode = MainActivity.VIEW_EVENT_DAY;
                        break;
                    case VIEW_INDEX_WEEK:
                        iMode = MainActivity.VIEW_EVENT_WEEK;
                        break;
                    case VIEW_INDEX_MONTH:
                        iMode = MainActivity.VIEW_EVENT_MONTH;
                        break;
                    default:
                        iMode = MainActivity.VIEW_EVENT_AGENDA;
                    }

                    ((MainActivity)getContext()).setMode(iMode);
                } else {
                    ((MainActivity)getContext()).toggleView();
                }  
            }
        }
        
        if (view == mDateNavigation) {
            if (getContext() instanceof MainActivity) {
                // Segment 0 opens the date selector and segment 1 calls gotoTodayTomorrow; other
                // indices are ignored.
                switch(iSegment) {
                case 0:
                    ((MainActivity)getContext()).showDateSelector();
                    break;
                case 1:
                    ((MainActivity)getContext()).gotoTodayTomorrow();
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateSegmentContextMenu(GradientSegmentButton view, int iSegment, ContextMenu menu,
        View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        if (view == mCurrentView) {
            if (getContext() instanceof MainActivity) {
                // Only the selected segment gets a context menu. It is filled by the activity's
                // current view rather than by this object.
                if (iSegment == getViewIndex()) {
                    MainActivity parent = (MainActivity)getContext();
                    parent.getView().addToggleContextMenu(menu, v, menuInfo);
                }
            }
        }
    }

}
