/*
 * Shows one pair of from/to buttons that edits the start and end times of all seven day keys at
 * once. getView finds or adds the two buttons, and updateTimes reads every day's Start and End
 * values, showing a common time or an asterisk when the days differ. onClick opens a
 * TimePickerDialogEx whose result arrives in timeChanged, which writes the picked offset to every
 * day and then asks each matching WorkHoursPreference, and this row, to redraw.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Date;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.TimePickerDialogEx;

public class WorkHoursAllPreference extends Preference implements View.OnClickListener, TimePickerDialogEx.OnTimeChangedListener {

	private static final String TAG_FROM = "WorkHoursFrom";
	private static final String TAG_TO = "WorkHoursTo";
	
	/**
	 * Day prefixes. Each is joined with "Start" or "End" to form a stored key, and is also looked
	 * up as a preference key in timeChanged.
	 */
	private static final String[] keys = { "CalendarWorkMonday", "CalendarWorkTuesday", "CalendarWorkWednesday", "CalendarWorkThursday",
											"CalendarWorkFriday", "CalendarWorkSaturday", "CalendarWorkSunday" }; 
	
	public WorkHoursAllPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Button triggerFrom;
	Button triggerTo;

    @Override
    public View getView(View convertView, ViewGroup parent) {
       	View view = super.getView(convertView, parent);
    	
        if (view instanceof ViewGroup) {
        	ViewGroup viewGroup = (ViewGroup) view;
            
            // Cleared first so buttons from an earlier view are not kept. A recycled view hands
            // its tagged buttons back in the loop, and new ones are added only when they are
            // absent.
            triggerFrom = null;
            triggerTo = null;
            
    		for (int i = 0; i < viewGroup.getChildCount(); i++) {
    			View control = viewGroup.getChildAt(i);
    			
    			if (TAG_FROM.equals(control.getTag())) triggerFrom = (Button) control;
    			else if (TAG_TO.equals(control.getTag())) triggerTo = (Button) control;
    		}
    			
			if (triggerFrom == null) {
		        triggerFrom = new Button(getContext());
		        triggerFrom.setOnClickListener(this);
		        triggerFrom.setTag(TAG_FROM);
		        viewGroup.addView(triggerFrom);
			}

			if (triggerTo == null) {
		        triggerTo = new Button(getContext());
		        triggerTo.setOnClickListener(this);
		        triggerTo.setTag(TAG_TO);
		        viewGroup.addView(triggerTo);
			}
	        
	        updateTimes();
        }
        
        return view;
    }

    private void updateTimes() {
    	if (triggerFrom != null && triggerTo != null) {
	    	long hoursFrom = 0;
	    	long hoursTo = 0;

	    	// -1 marks days that differ from each other
	    	for (int i=0; i<keys.length; i++) {
				long curFrom = getSharedPreferences().getLong(keys[i] + "Start", 28800000L);
				long curTo = getSharedPreferences().getLong(keys[i] + "End", 61200000L);
				
				// The first day sets the value. Once a day differs, -1 sticks for the rest of
				// the loop.
				if (i == 0) hoursFrom = curFrom;
				else if (hoursFrom != -1 && hoursFrom != curFrom) hoursFrom = -1;
				
				if (i == 0) hoursTo = curTo;
				else if (hoursTo != -1 && hoursTo != curTo) hoursTo = -1;

				// Once both values are -1, later days cannot change what is shown. Example: Monday
				// Start 1000 and Tuesday Start 2000 set hoursFrom to -1 at Tuesday, and if End
				// also differs there, the loop stops.
				if (hoursFrom == -1 && hoursTo == -1) break;
	    	}

	    	updateTimes(triggerFrom, hoursFrom);
			updateTimes(triggerTo, hoursTo);
    	}
    }

	private void updateTimes(Button control, long value) {
    	// -1 is the mixed marker from updateTimes(). Any other value is an offset added to
    	// Utils.getToday() for display.
    	if (value == -1) {
    		control.setText("   *   ");
    	} else {
			control.setText(DateFormat.getTimeFormat(getContext()).format(new Date(Utils.getToday() + value)));
    	}
	}

	Button mCurrentTrigger;
	
	@Override
	public void onClick(View v) {
		mCurrentTrigger = (Button) v;

		long time;
		
		// The dialog starts from Monday's (keys[0]) stored value even when the days differ.
		if (v == triggerFrom) time = getSharedPreferences().getLong(keys[0] + "Start", 28800000L);
		else time = getSharedPreferences().getLong(keys[0] + "End", 61200000L);
		
		TimePickerDialogEx dlg = new TimePickerDialogEx(getContext(), this, Utils.getDate(1, 1, 2000) + time);
		dlg.show();
	}

	@Override
	public void timeChanged(long date) {
		// Keeps only the picked value minus Utils.truncateDate of it, the same kind of offset that
		// updateTimes adds back to Utils.getToday().
		long time = date - Utils.truncateDate(date); 
		
		for (int i=0; i<keys.length; i++) {
    		String key;
    		
    		if (mCurrentTrigger == triggerFrom) key = keys[i] + "Start";
    		else key = keys[i] + "End";

    		// Each day is committed before its row is refreshed, so the WorkHoursPreference reads
    		// the new value.
    		getSharedPreferences().edit().putLong(key, time).commit();
			
	        Preference pref = getPreferenceManager().findPreference(keys[i]);
	        
	        if (pref instanceof WorkHoursPreference) {
	        	((WorkHoursPreference)pref).updateTimes();
	        }
		}
		
		updateTimes();
	}
}
