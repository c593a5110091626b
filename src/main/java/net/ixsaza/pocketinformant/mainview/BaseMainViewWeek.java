/*
 * The week family of calendar views, whose layout mode is one of seven 3-, 5- and 7-day variants
 * fixed at construction. The toggle menu writes a digit 0 to 6, matching the MODE_ constants,
 * under "EventWeekViewMode_1". It then re-applies the activity's current mode so the chosen layout
 * is used. getViewNavigationMode combines a preference with the mode to choose the scroll step. A
 * static helper builds the thin vertical divider used between columns.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;

abstract public class BaseMainViewWeek extends BaseMainViewEvent {

    /**
     * These values line up with the strings stored by the toggle menu. Item 801 stores "0" for
     * MODE_3_DAY, and so on up to item 807, which stores "6" for MODE_7_DAY_DAY.
     */
    public final static int MODE_3_DAY = 0;
    public final static int MODE_3_DAY_DAY = 1;
    public final static int MODE_5_DAY = 2;
    public final static int MODE_5_DAY_DAY = 3;
    public final static int MODE_7_DAY_CLASSIC = 4;
    public final static int MODE_7_DAY_4_ROW = 5;
    public final static int MODE_7_DAY_DAY = 6;

    /**
     * Set once by the constructor; a later change to the stored layout preference does not alter
     * it in this object.
     */
    int mMode;

    public BaseMainViewWeek(Context context, MainDbInterface db, String sTag, int iMode) {
        // As in the other views, the title is active only when the tablet setting is off.
        super(context, db, sTag, !Utils.isTabletSetting());

        mMode = iMode;
    }

    @Override
    public int getViewIndex() {
        return BaseMainViewEvent.VIEW_INDEX_WEEK;
    }

    @Override
    public boolean supportsToggle() {
        return true;
    }

    @Override
    public int getOrientation() {
        return mPrefs.getOrientation("OrientationWeek");
    }

    @Override
    public void addToggleContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(R.string.title_view_week);

        final MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String sSelection = null;

                // Each item id minus 801 gives the digit that is stored, so 804 stores "3".
                switch (item.getItemId()) {
                case 801:
                    sSelection = "0";
                    break;
                case 802:
                    sSelection = "1";
                    break;
                case 803:
                    sSelection = "2";
                    break;
                case 804:
                    sSelection = "3";
                    break;
                case 805:
                    sSelection = "4";
                    break;
                case 806:
                    sSelection = "5";
                    break;
                case 807:
                    sSelection = "6";
                    break;
                }

                if (sSelection != null && getContext() instanceof MainActivity) {
                    mPrefs.setString("EventWeekViewMode_1", sSelection);
                    MainActivity parent = (MainActivity) getContext();
                    parent.setMode(parent.getMode());
                }

                return false;
            }
        };

        // Each item is checked when the stored string equals its digit, so a stored value between
        // "0" and "6" checks exactly one item.
        if (getContext() instanceof MainActivity) {
            String sMode = mPrefs.getString("EventWeekViewMode_1");

            MenuItem item = menu.add(0, 801, 0, R.string.label_event_week_mode_3_day);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("0"));

            item = menu.add(0, 802, 0, R.string.label_event_week_mode_3_day_day);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("1"));

            item = menu.add(0, 803, 0, R.string.label_event_week_mode_5_day);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("2"));

            item = menu.add(0, 804, 0, R.string.label_event_week_mode_5_day_day);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("3"));

            item = menu.add(0, 805, 0, R.string.label_event_week_mode_7_day_classic);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("4"));

            item = menu.add(0, 806, 0, R.string.label_event_week_mode_7_day_4_row);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("5"));

            item = menu.add(0, 807, 0, R.string.label_event_week_mode_7_day_day);
            item.setOnMenuItemClickListener(listener);
            item.setCheckable(true);
            item.setChecked(sMode.equals("6"));
        }
    }
    
    @Override
    public void addShowHideCompletedMenuItems(Menu menu) {
        // Item 511 follows the same rule as in the day view but reads the week view's own task
        // preference.
        if (mPrefs.getBoolean("EventWeekShowTasks")) {
            MenuItem item = menu.add(0, 511, 0, mPrefs.getBoolean("ShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed);
            item.setIcon(R.drawable.toggle_completed_task);
        }
    }

    @Override
    public int getViewNavigationMode() {
        // Scrolling by weeks uses mode 3 for the 3-day layouts and 1 for the others
        if (mPrefs.getBoolean("EventWeekScrolByWeeks")) {
            if (mMode == MODE_3_DAY || mMode == MODE_3_DAY_DAY) {
                return NAVIGATION_MODE_3_DAYS;
            }
            return NAVIGATION_MODE_WEEK;
        }

        // Without the scroll-by-weeks preference every layout steps one day at a time.
        return NAVIGATION_MODE_DAY;
    }

    static public View getBorderStatic(Context context) {
        View border = new View(context);
        // A 1-pixel-wide, full-height, opaque light-grey strip.
        border.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT));
        border.setBackgroundColor(0xFFCCCCCC);

        return border;
    }
    
    /**
     * Each call builds a fresh View, since a single view can have only one parent and cannot be
     * reused as several dividers.
     */
    View getBorder() {
        return getBorderStatic(getContext());
    }
}
