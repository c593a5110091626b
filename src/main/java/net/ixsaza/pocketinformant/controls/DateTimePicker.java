/*
 * Edits an optional date and time: a checkbox turns the value on or off, and while it is on a row
 * of date and/or time buttons shows the value. Each button opens a dialog whose result updates
 * mDate, refreshes the button labels and notifies the listener. getDate reports 0 while disabled,
 * but the stored value is kept, so re-checking restores it.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.dialog.TimePickerDialogEx;

public class DateTimePicker extends LinearLayout {

	Button mDateDate;
	Button mDateTime;
	CheckBox mDateEnabled;
	LinearLayout mDateEdit;
	/**
	 * Milliseconds; starts at the current time so the buttons have a value before setDate runs.
	 */
	long mDate;
	boolean mEnabled;
	OnDateTimeChangeListener mListener;
	
	public DateTimePicker(Context ctx, int label, boolean bDatePart, boolean bTimePart) {
		super(ctx);

		setGravity(Gravity.CENTER_VERTICAL);

		mDate = System.currentTimeMillis();
		mEnabled = false;

		mDateEnabled = new CheckBox(ctx);
		mDateEnabled.setOnCheckedChangeListener(new DateEnabledListener());
		mDateEnabled.setTextColor(Color.BLACK);
		mDateEnabled.setText(label);
		
		mDateDate = new Button(ctx);
		mDateDate.setOnClickListener(new DateTimeClickListener());
		
		mDateTime = new Button(ctx);
		mDateTime.setOnClickListener(new DateTimeClickListener());

		mDateEdit = new LinearLayout(ctx);
        mDateEdit.setOrientation(LinearLayout.HORIZONTAL);
        mDateEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        mDateEdit.setGravity(Gravity.RIGHT);
		
        setOrientation(LinearLayout.HORIZONTAL);
		addView(mDateEnabled);
		// Only the requested parts get buttons; the other button is created but never shown.
		if (bDatePart) mDateEdit.addView(mDateDate);
		if (bTimePart) mDateEdit.addView(mDateTime);
		addView(mDateEdit);
	}

	public void setOnDateTimeChangeListener(OnDateTimeChangeListener listener) {
		mListener = listener;
	}

	public void setDate(boolean bEnabled, long lDate) {
		mEnabled = bEnabled;
		mDate = lDate;
		// Visibility is updated first so the button row exists when the checkbox is synced below.
		refreshControlsVisibility();
		refreshControlsValue();
	}
	
	public long getDate() {
		// Disabled reads as 0; use getDateIgnoreEnabled for the stored value.
		return mEnabled ? mDate : 0;
	}
	
	public boolean getDateEnabled() {
		return mEnabled;
	}
	
	public long getDateIgnoreEnabled() {
		return mDate;
	}
	
	private void refreshControlsVisibility() {
		if (mEnabled && mDateEdit.getParent() == null) {
			// Reinserts the button row right after the checkbox so the row order stays fixed.
			addView(mDateEdit, indexOfChild(mDateEnabled) + 1);
		} else if (!mEnabled && mDateEdit.getParent() != null) {
			removeView(mDateEdit);
		}
	}

	private void refreshControlsValue() {
		// Only a mismatch calls setChecked, whose change fires DateEnabledListener and so the
		// listener.
		if (mDateEnabled.isChecked() != mEnabled) {
			mDateEnabled.setChecked(mEnabled);
		}
		mDateDate.setText(Utils.dateToWeekDayYearStr(mDate));
		mDateTime.setText(DateFormat.getTimeFormat(getContext()).format(new Date(mDate)));
	}

	private class DateEnabledListener implements CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mEnabled = isChecked;
			refreshControlsVisibility();
			if (mListener != null) {
				// Unlike the dialog callbacks, this passes the current value, 0 when unchecked,
				// not the previous one.
				mListener.onDateTimeChanged(DateTimePicker.this, getDate(), true);
			}
		}
		
	}
	
	private class DateTimeClickListener implements View.OnClickListener, 
			MonthGridDatePickerDialog.OnDateChangedListener, 
			TimePickerDialogEx.OnTimeChangedListener {

		@Override
		public void onClick(View v) {
			boolean bDatePart = false;
			if (v ==  mDateDate || v == mDateDate) {
				bDatePart = true;
			}
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(mDate));
			if (bDatePart) {
				MonthGridDatePickerDialog datePickerDialog = new MonthGridDatePickerDialog(
						getContext(), 
						this, 
						mDate);
				datePickerDialog.show();
			} else {
				TimePickerDialogEx timePickerDialog = new TimePickerDialogEx(
						getContext(), 
						this, 
						mDate);
				timePickerDialog.show();
			}
		}

		@Override
		public void timeChanged(long time) {
			long oldDate = mDate;
			mDate = time;
			if (mListener != null) {
				// The listener gets the old value and false for a time change; the new value is
				// available from getDate.
				mListener.onDateTimeChanged(DateTimePicker.this, oldDate, false);
			}
			refreshControlsValue();
		}

		@Override
		public void dateChanged(long date) {
			long oldDate = mDate;
			// Keeps mDate's offset from Utils.truncateDate(mDate) and adds it to the picked date:
			// with a 9h30 offset, picking date d gives d plus 9h30.
			mDate = mDate - Utils.truncateDate(mDate) + date;
			if (mListener != null) {
				mListener.onDateTimeChanged(DateTimePicker.this, oldDate, true);
			}
			refreshControlsValue();
		}
		
	};

	public interface OnDateTimeChangeListener {
		/**
		 * oldDate is the value before the change, except from the checkbox, where it is the new
		 * getDate result.
		 */
		public void onDateTimeChanged(View picker, long oldDate, boolean bDatePart);
	}
	
	
}
