/*
 * Shows a from button and a to button for one day, whose times are stored under the preference key
 * plus "Start" and "End". getView finds or adds the tagged buttons and fills them through
 * updateTimes. A click remembers which button was pressed and opens a TimePickerDialogEx, and
 * timeChanged writes the picked offset under the matching key and redraws. updateTimes is public
 * so WorkHoursAllPreference can redraw this row after it changes all days.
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

public class WorkHoursPreference extends Preference implements View.OnClickListener, TimePickerDialogEx.OnTimeChangedListener {

	private static final String TAG_FROM = "WorkHoursFrom";
	private static final String TAG_TO = "WorkHoursTo";
	
	public WorkHoursPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Button triggerFrom;
	Button triggerTo;

    @Override
    public View getView(View convertView, ViewGroup parent) {
       	View view = super.getView(convertView, parent);
    	
        if (view instanceof ViewGroup) {
        	ViewGroup viewGroup = (ViewGroup) view;
            
            // Reset so buttons from an earlier view are not reused. The loop picks up tagged
            // buttons already in a recycled view, and new ones are added only when absent.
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

    /**
     * Does nothing until getView has set both buttons, which matters when another preference calls
     * it before this row is shown.
     */
    public void updateTimes() {
    	if (triggerFrom != null && triggerTo != null) {
			long hoursFrom = getSharedPreferences().getLong(getKey() + "Start", 28800000L);
	    	updateTimes(triggerFrom, hoursFrom);

			long hoursTo = getSharedPreferences().getLong(getKey() + "End", 61200000L);
			updateTimes(triggerTo, hoursTo);
    	}
    }

	private void updateTimes(Button control, long value) {
		// The stored value is an offset added to Utils.getToday() and shown in the device's time
		// format.
		control.setText(DateFormat.getTimeFormat(getContext()).format(new Date(Utils.getToday() + value)));
	}

	Button mCurrentTrigger;
	
	@Override
	public void onClick(View v) {
		mCurrentTrigger = (Button) v;

		long time;

		if (v == triggerFrom) {
			time = getSharedPreferences().getLong(getKey() + "Start", 28800000L);
		} else {
			time = getSharedPreferences().getLong(getKey() + "End", 61200000L);
		}
		
		TimePickerDialogEx dlg = new TimePickerDialogEx(getContext(), this, Utils.getDate(1, 1, 2000) + time);
		dlg.show();
	}

	@Override
	public void timeChanged(long time) {
		// mCurrentTrigger, set in onClick, decides whether the offset goes to the Start key or the
		// End key.
		long t = time - Utils.truncateDate(time); 
		if (mCurrentTrigger == triggerFrom) {
			getSharedPreferences().edit().putLong(getKey() + "Start", t).commit();
		} else {
			getSharedPreferences().edit().putLong(getKey() + "End", t).commit();
		}
		
		updateTimes();
	}
}
