/*
 * Adapts the shared calendar view to the single-day layout, reading day-specific preferences for
 * header numbering, orientation and whether tasks are shown. Its toggle context menu stores the
 * chosen day layout as "1" or "0" under "EventDayViewMode" and then hands the hosting MainActivity
 * its own current mode again so the stored choice is applied. The base class asks the active view
 * for this menu when the already-selected view segment is long-pressed.
 */
package net.ixsaza.pocketinformant.mainview;

import android.content.Context;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;

abstract public class BaseMainViewDay extends BaseMainViewEvent {

    public BaseMainViewDay(Context context, MainDbInterface db, String sTag, boolean bActiveTitle) {
        // The active title is forced off under the tablet setting, so a caller passing true on a
        // tablet still gets false.
        super(context, db, sTag, bActiveTitle && !Utils.isTabletSetting());
        mHeader.setShowDayNumber(mPrefs.getBoolean("EventDayShowDayNumber"));
        mHeader.setShowWeekNumber(mPrefs.getBoolean("EventDayShowWeekNumber"));
    }

    @Override
    public int getViewIndex() {
        return BaseMainViewEvent.VIEW_INDEX_DAY;
    }

    @Override
    public boolean supportsToggle() {
        return true;
    }

    @Override
    public int getOrientation() {
        return mPrefs.getOrientation("OrientationDay");
    }

    @Override
    public void addToggleContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        
        menu.setHeaderTitle(R.string.title_view_day);
        
        final MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String sSelection = null;
                
                switch (item.getItemId()) {
                    // Item 701 stores "1" and item 702 stores "0"; the same two strings decide
                    // which item is checked further down.
                    case 701:
                        sSelection = "1";
                        break;  
                    case 702:
                        sSelection = "0";
                        break;  
                }
                
                // Passing the activity's current mode back to setMode re-applies that mode once
                // the new preference has been written.
                if (sSelection != null && getContext() instanceof MainActivity) {
                    mPrefs.setString("EventDayViewMode", sSelection);
                    MainActivity parent = (MainActivity)getContext();
                    parent.setMode(parent.getMode());
                }
                
                // Returning false leaves the click unconsumed, so Android's normal menu handling
                // still runs afterwards.
                return false;
            }
        };
        
        // Entries are added only when hosted by MainActivity; in any other context the menu keeps
        // its title but has no items.
        if (getContext() instanceof MainActivity) {
            String sMode = mPrefs.getString("EventDayViewMode");
            
            MenuItem itemClassic = menu.add(0, 701, 0, R.string.label_event_day_mode_classic);
            itemClassic.setOnMenuItemClickListener(listener);
            itemClassic.setCheckable(true);
            itemClassic.setChecked(sMode.equals("1"));
                
            MenuItem itemSimple = menu.add(0, 702, 0, R.string.label_event_day_mode_simple);
            itemSimple.setOnMenuItemClickListener(listener);
            itemSimple.setCheckable(true);
            itemSimple.setChecked(sMode.equals("0"));
        }
    }

    @Override
    public void addShowHideCompletedMenuItems(Menu menu) {
        // Item 511 appears only while the day view shows tasks, and its label follows
        // "ShowCompleted", so it offers "hide" while completed tasks are visible and "show"
        // otherwise.
        if (mPrefs.getBoolean("EventDayShowTasks")) {
            MenuItem item = menu.add(0, 511, 0, mPrefs.getBoolean("ShowCompleted") ? R.string.menu_hide_completed : R.string.menu_show_completed);
            item.setIcon(R.drawable.toggle_completed_task);
        }
    }

}
