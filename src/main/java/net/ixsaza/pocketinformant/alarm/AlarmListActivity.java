/*
 * Shows the pending alarms of one type, events or tasks as picked by the "AlarmType" value, as a
 * list above a row holding a snooze-all and a dismiss-all button. onCreate builds the views in
 * code, then fillData loads the alarms from AlarmService through getWithCurrentFilter and binds
 * them with a SimpleAdapter. Clicking a row, or choosing dismiss, mark completed or a snooze
 * length from its context menu, broadcasts to AlarmReceiver and adds the alarm id to mDismissed so
 * the rebuilt list hides that row. The activity finishes once the list is empty, and mDismissed is
 * kept across recreation as one comma-joined string in the saved state.
 */
package net.ixsaza.pocketinformant.alarm;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.actions.ActionTask;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class AlarmListActivity extends ListActivity implements View.OnClickListener {

    
    // List item keys
    public static final String KEY_ITEM_ICON        = "icon";
    /**
     * Row map keys: icon, subject and details are bound to the row views by fillData, while id and
     * alarm id are only read back when a row is clicked or long-pressed.
     */
    public static final String KEY_ITEM_ID          = "id";
    public static final String KEY_ITEM_SUBJECT     = "subject";
    public static final String KEY_ITEM_DETAILS     = "details";
    
    // Alarm id item key and saved instance key
    public static final String KEY_ALARM_ID           = "alarmId";
    /**
     * Saved-state key under which mDismissed is stored as a comma-joined string.
     */
    public static final String KEY_DISMISSED_IDS      = "dismissedIds";

    
    /**
     * Used both to load the alarm list and to fetch the event or task behind a row.
     */
    MainDbInterface mDb;
    /**
     * Compared against "AlarmEvent" and "AlarmTask" throughout; it must be non-null by the time
     * setTitle runs, because that line calls mType.equals.
     */
    String mType;               // Alarm type
    /**
     * Rows now shown, in list order, so a list position indexes straight into it.
     */
    ArrayList<HashMap<String, String>> mItems;
    
    /**
     * Alarm ids, as strings, that this activity has already opened, dismissed or snoozed;
     * getWithCurrentFilter skips them even if AlarmService still returns them.
     */
    Vector<String> mDismissed;
    /**
     * Both buttons are matched by identity in onClick.
     */
    Button mSnoozeAll;
    Button mDismissAll;
    AppPreferences mPrefs;
    
    /**
     * Called when the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve intent args and initialize
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras mType stays null.
            mType = extras != null ? extras.getString("AlarmType") : null;
            
            // No dismissed items
            mDismissed = new Vector<String>();
            
        } else {
            // Reinit. Grab old values
            mType = savedInstanceState.getString("AlarmType");
            // Splits the string written by onSaveInstanceState back into the id list.
            mDismissed = Utils.asVector(savedInstanceState.getString(KEY_DISMISSED_IDS).split(","));
        }
        
        // Make sure Utils has been init'd       
        Utils.initFormats(this);
    
        // Get preference settings
        mPrefs = new AppPreferences(this, false);
        
        mDb = new MainDbInterface(this);
        
        // BUTTONS
        // ------------------------------------------------------------
        mSnoozeAll = new Button(this);
        String msg = getString(R.string.button_snooze_all);
        // Default snooze preference is in minutes
        long interval = Utils.strToInt(mPrefs.getString("AlarmDefaultSnooze_1")) * 60L * 1000L;
        // The default snooze preference is in minutes, so 10 becomes 10 * 60 * 1000 = 600,000 ms,
        // and its formatted form is shown on the button's second line.
        String timeval = Utils.formatInterval(this, interval, false);
        mSnoozeAll.setText(msg + "\n(" + timeval + ")");
        mSnoozeAll.setOnClickListener(this);
        // Both buttons get weight 1.0, so they split the row's width equally.
        mSnoozeAll.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        
        mDismissAll = new Button(this);
        mDismissAll.setText(R.string.button_dismiss_all);
        mDismissAll.setOnClickListener(this);
        mDismissAll.setLayoutParams(new LinearLayout.LayoutParams( 
                LinearLayout.LayoutParams.FILL_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        // After the normal measure pass the snooze button's size is known, and the dismiss button
        // is measured again to exactly that width and height, so the two match even when their
        // labels wrap differently.
        final LinearLayout buttonsContainer = new LinearLayout(this) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Measure buttons, then give the dismiss button the exact size
                // of the snooze button
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                mDismissAll.measure(
                        MeasureSpec.makeMeasureSpec(mSnoozeAll.getMeasuredWidth(), MeasureSpec.EXACTLY), 
                        MeasureSpec.makeMeasureSpec(mSnoozeAll.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
        };
        buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        buttonsContainer.setGravity(Gravity.CENTER);
        buttonsContainer.setBackgroundColor(0xffffffff);
        buttonsContainer.addView(mSnoozeAll);
        buttonsContainer.addView(mDismissAll); 

        // LIST VIEW
        // ------------------------------------------------------------
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);  // This makes setListAdapter() work
        
        // LAYOUT
        // ------------------------------------------------------------
        ViewGroup container = new ViewGroup(this) {
            // Measures the button row first, allowed at most the full height, then gives the list
            // exactly the height that is left; for example 800 px of height with a 120 px button
            // row leaves the list 680 px.
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Calculate max size to give to each child
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                buttonsContainer.measure(
                    MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                list.measure(
                        MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightSize-buttonsContainer.getMeasuredHeight(), MeasureSpec.EXACTLY));
                setMeasuredDimension(widthSize, heightSize);
            }
            
            // Places the list from the top down to the start of the button row and pins the button
            // row to the bottom edge, using the heights measured in onMeasure.
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                // Calculate position for each child
                list.layout(l, t, r, b - buttonsContainer.getMeasuredHeight());
                buttonsContainer.layout(l, b-buttonsContainer.getMeasuredHeight(), r, b);
            }
        };
        // The order of the two addView calls does not set position, because onLayout places each
        // child itself.
        container.addView(buttonsContainer);
        container.addView(list);
        setContentView(container);
        
        // Initialize title
        // ------------------------------------------------------------
        setTitle(getString(mType.equals("AlarmEvent") ? R.string.title_event_alarms : R.string.title_task_alarms));

        // Initialize List View
        getListView().setBackgroundColor(0xffffffff);
        // Long-pressing a row therefore calls onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
        
        // ------------------------------------------------------------
        fillData();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    
        outState.putString("AlarmType", mType);
        // Written as one comma-joined string and split again in onCreate.
        outState.putString(KEY_DISMISSED_IDS, Utils.strAssemble(",", mDismissed));
    }
    
    /**
     * Retrieve all the alarms for the current type and filter
     * by any dismissed ids.
     */
    private ArrayList<HashMap<String, String>> getWithCurrentFilter() {
        
        // Get them all
        Vector<AlarmService.AlarmInfo> models = AlarmService.getAlarmItems(mDb, mType);

        // Filter
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
        // Each AlarmInfo whose alarm id is not in mDismissed becomes one row map.
        for (Enumeration<AlarmService.AlarmInfo> e=models.elements(); e.hasMoreElements();) {
            AlarmService.AlarmInfo alarmInfo = e.nextElement();

            // Check dismissed
            // ----------------------------------------
            if (mDismissed.contains(alarmInfo.mAlarmId + "")) {
                // Alarm was manually removed or manually snoozed. It won't appear in the list
                continue;
            }

            HashMap<String, String> item = new HashMap<String, String>();
            // Values are stored as strings because SimpleAdapter binds string values; the icon
            // string is a drawable resource id that SimpleAdapter sets on the image view.
            item.put(KEY_ITEM_ID, "" + alarmInfo.mModel.getId());
            item.put(KEY_ALARM_ID, "" + alarmInfo.mAlarmId);
            item.put(KEY_ITEM_ICON, (mType.equals("AlarmEvent") ? R.drawable.event : R.drawable.task) + "");
        
            // Build strings
            // ----------------------------------------
            if (alarmInfo.mModel instanceof ModelEvent) {
                ModelEvent event = (ModelEvent)alarmInfo.mModel;
    
                item.put(KEY_ITEM_SUBJECT, event.getDisplaySubject(this, mDb));
                
                long lStart = event.getDateStart(); 
                long lEnd = event.getDateEnd();
                
                String strDate;
                // An all-day event that ends on a later day shows "start - end" week days, one on
                // a single day shows just its start day, and a timed event shows its start day and
                // time.
                if (event.getAllDay()) {
                    if (Utils.truncateDate(lStart) != Utils.truncateDate(lEnd)) {
                        strDate = Utils.dateToWeekDayStr(lStart) + " - " + Utils.dateToWeekDayStr(lEnd);
                    } else {
                        strDate = Utils.dateToWeekDayStr(lStart);
                    }
                } else {
                    strDate = Utils.dateToWeekDayStr(lStart) + " " + Utils.dateToHoursMinutesStr(lStart);
                }
                item.put(KEY_ITEM_DETAILS, strDate);
                
            } else if (alarmInfo.mModel instanceof ModelTask) {
                ModelTask task = (ModelTask)alarmInfo.mModel;
    
                item.put(KEY_ITEM_SUBJECT, task.getDisplaySubject(this));
                
                String strDate = "";
                // A task date of 0 means no date, so its details line is left empty.
                if (task.getDate() != 0) {
                    strDate = Utils.dateToWeekDayStr(task.getDate());
                }
                item.put(KEY_ITEM_DETAILS, strDate);
            }

            // A model that is neither an event nor a task still gets a row with only its icon and
            // ids.
            items.add(item);
        }
        
        return items;
    }

    /**
     * Initialize list's items and show it
     */
    private void fillData() {

        // Every call reloads from AlarmService and applies mDismissed again, so the list reflects
        // both the service state and local dismissals.
        mItems = getWithCurrentFilter();
        
        // Create adapter to bind data to the view
        SimpleAdapter items = new SimpleAdapter(this,
                mItems,
                R.layout.alarm_list_item,
                new String[] {KEY_ITEM_ICON, KEY_ITEM_SUBJECT, KEY_ITEM_DETAILS},
                new int[] {R.id.alarm_list_icon, R.id.alarm_list_subject, R.id.alarm_list_details});
        
        // Replaces the previous adapter each time fillData runs.
        setListAdapter(items);
    }

    
    /**
     * Callback for when an item is selected in the list
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mItems, which matches the adapter's order.
        long modelId = Utils.strToLong(mItems.get(position).get(KEY_ITEM_ID));
        long alarmId = Utils.strToLong(mItems.get(position).get(KEY_ALARM_ID));
    
        // Recorded before the delete broadcast so fillData below hides the row even if the service
        // has not yet removed the alarm.
        mDismissed.add("" + alarmId);

        if (mType.equals("AlarmEvent")) {
            // Event rows carry an instance id, so events are looked up by instance; if the item no
            // longer exists nothing opens, but the alarm is still deleted.
            ModelEvent event = mDb.mTblEvent.getByInstanceId(modelId);
            if (event != null) {
                ActionModel.openItem(this, mDb, event);
            }
            
        } else if (mType.equals("AlarmTask")) {
            ModelTask task = mDb.mTblTask.get(modelId);
            if (task != null) {
                ActionModel.openItem(this, mDb, task);
            }
        }

        // Delete the alarm
        Intent intent = new Intent();
        intent.setClass(this, AlarmReceiver.class);
        intent.setAction("delete");
        intent.putExtra("AlarmType", mType);
        intent.putExtra("AlarmItemId", alarmId);
        sendBroadcast(intent);

        // Update list
        fillData();
        // Closes the activity once the last alarm has been handled.
        if (mItems.size() == 0) {
            finish(); // go back
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A menu info that is not an adapter context menu info carries no list position, so no
        // menu is shown.
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }
        
        // Get current list item data
        HashMap<String, String> item = mItems.get(info.position);

        // Captured as finals for the listener, which runs later when an item is chosen.
        final long alarmId = Utils.strToLong(item.get(KEY_ALARM_ID));
        final long modelId = Utils.strToLong(item.get(KEY_ITEM_ID));
        
        menu.setHeaderTitle(item.get(KEY_ITEM_SUBJECT));

        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                // Mark completed first completes the task and then falls through into the dismiss
                // case, so the alarm is also deleted and hidden; this item is only added when the
                // task was found with progress below 100.
                case Menu.FIRST+400:
                {
                    ModelTask task = mDb.mTblTask.get(modelId);
                    ActionTask.completeTask(AlarmListActivity.this, mDb, task, true);
                }
                // fall through
                    
                case Menu.FIRST+1000: 
                {
                    // Delete the alarm
                    Intent intent = new Intent();
                    intent.setClass(AlarmListActivity.this, AlarmReceiver.class);
                    intent.setAction("delete");
                    intent.putExtra("AlarmType", mType);
                    intent.putExtra("AlarmItemId", alarmId);
                    sendBroadcast(intent);

                    mDismissed.add("" + alarmId);
                    fillData();
                    if (mItems.size() == 0) {
                        finish(); // go back
                    }
                    return true;
                }
                
                // Maps the snooze item ids to minutes in the same order they are added below; for
                // example FIRST+1007 gives 2*60 = 120 minutes.
                default:
                {
                    // Snooze interval in minutes
                    int snoozeInterval = 0;
                    switch (item.getItemId()) {
                    case Menu.FIRST+1001: snoozeInterval = 5; break;
                    case Menu.FIRST+1002: snoozeInterval = 10; break;
                    case Menu.FIRST+1003: snoozeInterval = 15; break;
                    case Menu.FIRST+1004: snoozeInterval = 20; break;
                    case Menu.FIRST+1005: snoozeInterval = 30; break;
                    case Menu.FIRST+1006: snoozeInterval = 60; break;
                    case Menu.FIRST+1007: snoozeInterval = 2*60; break;
                    case Menu.FIRST+1008: snoozeInterval = 4*60; break;
                    case Menu.FIRST+1009: snoozeInterval = 8*60; break;
                    case Menu.FIRST+1010: snoozeInterval = 12*60; break;
                    case Menu.FIRST+1011: snoozeInterval = 24*60; break;
                    case Menu.FIRST+1012: snoozeInterval = 2*24*60; break;
                    // Any other id is not one of these items, so the click is left unhandled.
                    default: return false;
                    }
                  
                    // Snooze the alarm
                    Intent intent = new Intent();
                    intent.setClass(AlarmListActivity.this, AlarmReceiver.class);
                    intent.setAction("snooze");
                    intent.putExtra("AlarmType", mType);
                    // The interval is sent in minutes, the same unit the snooze-all button sends.
                    intent.putExtra("SnoozeInterval", snoozeInterval);
                    intent.putExtra("AlarmItemId", alarmId);
                    sendBroadcast(intent);
                
                    // Hidden locally right away, as with dismiss, then the list is rebuilt and the
                    // activity closes if it is empty.
                    mDismissed.add("" + alarmId);
                    fillData();
                    if (mItems.size() == 0) {
                        finish(); // go back
                    }
                }
                return true;
                }
            }
        };
        

        // Add menu items
        menu.add(Menu.NONE, Menu.FIRST+1000, Menu.NONE, R.string.menu_dismiss).setOnMenuItemClickListener(listener);

        // Mark completed option
        if (mType.equals("AlarmTask")) {
            // Mark completed is only offered for a task that exists and is not already at progress
            // 100.
            ModelTask task = mDb.mTblTask.get(modelId);
            if (task != null && task.getProgress() != 100) {
                menu.add(Menu.NONE, Menu.FIRST+400, Menu.NONE, R.string.menu_mark_completed).setOnMenuItemClickListener(listener);
            }
        }

        // Ids run up from FIRST+1001 in this order, which must stay in step with the minute values
        // in the listener's switch.
        int id = Menu.FIRST+1001;
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_5_min).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_10_min).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_15_min).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_20_min).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_30_min).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_1_hr).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_2_hr).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_4_hr).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_8_hr).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_12_hr).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_1_day).setOnMenuItemClickListener(listener);
        menu.add(Menu.NONE, id++, Menu.NONE, R.string.menu_snooze_2_days).setOnMenuItemClickListener(listener);
    }
    
    /**
     * Callback for when a button is clicked
     */
    public void onClick(View v) {
        // No AlarmItemId is sent here, so the delete covers every alarm of this type.
        if (v == mDismissAll) {
            // Cancel whole group
            Intent intent = new Intent();
            intent.setClass(this, AlarmReceiver.class);
            intent.setAction("delete");
            intent.putExtra("AlarmType", mType);
            sendBroadcast(intent);
            finish();
            
        } else if (v == mSnoozeAll) {
            // Snooze whole group
            Intent intent = new Intent();
            intent.setClass(this, AlarmReceiver.class);
            // Snoozes every alarm of this type by the default snooze preference in minutes, with
            // no item id.
            intent.setAction("snooze");
            intent.putExtra("AlarmType", mType);
            intent.putExtra("SnoozeInterval", 
            		Utils.strToInt(mPrefs.getString("AlarmDefaultSnooze_1")));
            sendBroadcast(intent);
            finish();
            
        }
    }
}
