/*
 * Preference that stores a time as a millisecond offset added to a base date and shows it as a
 * button in the row. Tapping the button opens a TimePickerDialogEx at the base date plus that
 * offset, and the chosen time is stored back as its offset from 1 January 2000 and redrawn. For
 * display the offset is added to Utils.getToday, formatted with the device's time format.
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

public class TimePreference extends Preference implements View.OnClickListener, TimePickerDialogEx.OnTimeChangedListener {

	private static final String TAG_TRIGGER = "timeTrigger"; //$NON-NLS-1$	
	Button mTrigger;
	Button mCurrentTrigger;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		if (! (view instanceof ViewGroup)) {
			return view;
		}
		ViewGroup container = (ViewGroup) view;
		// Cleared on each bind so a recycled row without a tagged button gets a new one; a button
		// found by tag keeps the click listener it was given when created.
		mTrigger = null;
		for (int i = 0; i < container.getChildCount(); ++i) {
			View control = container.getChildAt(i);
			if (TAG_TRIGGER.equals(control.getTag())) {
				mTrigger = ((Button) control);
			}
		}
		if (mTrigger == null) {
			mTrigger = new Button(getContext());
			mTrigger.setOnClickListener(this);
			mTrigger.setTag(TAG_TRIGGER);
			container.addView(mTrigger);
		}
		updateTimes();
		return view;
	}

	private void updateTimes() {
		if (mTrigger != null) {
			// With nothing stored, the offset is 28800000 ms, which is eight hours past the base
			// date.
			long startTime = getSharedPreferences().getLong(getKey(), 28800000L);
			updateTimes(mTrigger, startTime);
		}
	}

	private void updateTimes(Button control, long value) {
		// Only the time of day is displayed, so the date used as the base does not show.
		Date startDate = new Date(Utils.getToday() + value);
		java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
		control.setText(timeFormat.format(startDate));
	}

	
	public void onClick(View v) {
		mCurrentTrigger = ((Button) v);
		long startTime = getSharedPreferences().getLong(getKey(), 28800000L);
		// The picker starts at the stored offset added to 1 January 2000, the same base that
		// timeChanged subtracts.
		TimePickerDialogEx dlg = new TimePickerDialogEx(getContext(), this, Utils.getDate(1, 1, 2000) + startTime);
		dlg.show();
	}

	
	public void timeChanged(long date) {
		// Picking a time two hours after the base date stores 7200000, keeping the value a pure
		// offset.
		getSharedPreferences().edit().putLong(getKey(), date - Utils.getDate(1, 1, 2000)).commit();
		updateTimes();
	}
	
}
