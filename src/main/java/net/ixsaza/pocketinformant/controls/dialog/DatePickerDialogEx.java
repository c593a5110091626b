/*
 * Shows a date chooser: a DatePicker with a weekday label, quick-jump buttons (plus or minus a
 * week, today, tomorrow, next day-of-week 1) and OK/Cancel. onCreate builds the layout once via
 * prepareContentView. All buttons share this class's onClick, and the picker calls back
 * onDateChanged so the weekday label follows every change. Jumps read the picker's date with
 * getPickerDate, shift it through Utils and write it back with setPickerDate. Only OK calls the
 * listener, passing the picked date as a long whose non-date fields come from the initial date
 * before Utils.truncateDate is applied.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

public class DatePickerDialogEx extends Dialog implements View.OnClickListener, android.widget.DatePicker.OnDateChangedListener {

	public interface OnDateChangedListener {
		void dateChanged(long date);
	}
	
	DatePicker mPicker;
	Button mOkButton;
	Button mCancelButton;
	Button mPlusWeek;
	Button mMinusWeek;
	Button mToday;
	Button mTomorrow;
	Button mNextMonday;
	TextView mWeekday;
	
	/**
	 * Besides seeding the picker, this supplies every non-date Calendar field that getPickerDate
	 * and onDateChanged rebuild.
	 */
	private final long mInitialDate;
	private final OnDateChangedListener mListener;

	public DatePickerDialogEx(Context context, OnDateChangedListener listener, long initialDate) {
		super(context);
		mListener = listener;
		mInitialDate = initialDate;
	}
	
	/**
	 * Wraps the given views in one centred horizontal row appended to layout. It is used for
	 * single views as well as for placing the picker beside the week buttons.
	 */
	void addRowOfButtons(LinearLayout layout, View[] buttons) {
		LinearLayout buttonsContainer = new LinearLayout(getContext());
		buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonsContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		buttonsContainer.setGravity(Gravity.CENTER);
		for (int i = 0; i < buttons.length; i++) {
			buttonsContainer.addView(buttons[i]);
		}
		layout.addView(buttonsContainer);
	}
	
	/**
	 * Both arguments are resource IDs. The drawable goes to the left of the text, and clicks are
	 * routed to this dialog's onClick.
	 */
	Button createButton(int text, int drawableId) {
		Button button = new Button(getContext()); 
		button.setText(getContext().getString(text));
		button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(drawableId), null, null, null);
		button.setOnClickListener(this);
		return button;
	}

	public View prepareContentView() {
		
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(10, 10, 10, 10);
		
		mPicker = new DatePicker(getContext());
		// This runs before mWeekday exists, which is why setPickerDate checks it for null; the
		// label text is set separately below.
		setPickerDate(mInitialDate);
		
		mPlusWeek = createButton(R.string.button_week, R.drawable.button_plus);
		mMinusWeek = createButton(R.string.button_week, R.drawable.button_minus);
		mToday = createButton(R.string.button_today, R.drawable.event_small);
		mTomorrow = createButton(R.string.button_tomorrow, R.drawable.event_small);
		mNextMonday = createButton(R.string.button_next_monday, R.drawable.event_small);
		
		mWeekday = new TextView(getContext()); 
		mWeekday.setText(Utils.dateToWeekdayFullString(mInitialDate));
		mWeekday.setPadding(5, 5, 5, 5);
		
		mOkButton = new Button(getContext()); 
		mOkButton.setText(getContext().getString(R.string.button_ok));
		mOkButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		mOkButton.setOnClickListener(this);
		mCancelButton = new Button(getContext()); 
		mCancelButton.setText(getContext().getString(R.string.button_cancel));
		mCancelButton.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		mCancelButton.setOnClickListener(this);
		
		LinearLayout buttonsContainer = new LinearLayout(getContext());
		buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
		buttonsContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		buttonsContainer.addView(mOkButton);
		buttonsContainer.addView(mCancelButton);
		
		// Display orientation.
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		boolean bPortrait = true;
		// Tablets always get the portrait arrangement, while other devices switch only when the
		// display is wider than tall.
		if (!Utils.isTabletHardware() && display.getHeight() < display.getWidth())
			bPortrait = false;
		
		if (bPortrait)
		{
			// Fill the layout.
			addRowOfButtons(layout, new View[] {mWeekday});
			layout.addView(mPicker);
			addRowOfButtons(layout, new View[] {mPlusWeek, mMinusWeek});
			addRowOfButtons(layout, new View[] {mToday, mTomorrow});
			addRowOfButtons(layout, new View[] {mNextMonday});
		}
		else
		{
			addRowOfButtons(layout, new View[] {mWeekday});
			
			LinearLayout weekContainer = new LinearLayout(getContext());
			weekContainer.setOrientation(LinearLayout.VERTICAL);
			weekContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			weekContainer.addView(mPlusWeek);
			weekContainer.addView(mMinusWeek);
			// In landscape the picker and a vertical stack of the week buttons share one row to
			// save height.
			addRowOfButtons(layout, new View[] {mPicker, weekContainer});
			
			addRowOfButtons(layout, new View[] {mToday, mTomorrow, mNextMonday});
		}
		
		layout.addView(buttonsContainer);
		return layout;
	}
	
	void setPickerDate(long date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(date));
		// init both sets the date and registers this dialog as the date-change listener.
		// Calendar.MONTH is zero-based, matching DatePicker.
		mPicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
		if (mWeekday != null)
			mWeekday.setText(Utils.dateToWeekdayFullString(date));
	}
	
	long getPickerDate()
	{
		Calendar c = Calendar.getInstance();
		// Starts from the initial date so that fields the picker does not hold come from it, then
		// overwrites year, month and day.
		c.setTime(new Date(mInitialDate));
		c.set(Calendar.YEAR, mPicker.getYear());
		c.set(Calendar.MONTH, mPicker.getMonth());
		c.set(Calendar.DAY_OF_MONTH, mPicker.getDayOfMonth());
		return Utils.truncateDate(c.getTimeInMillis());
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(prepareContentView());
	}

	public void onClick(View v) {
		// Clear the focus from the date control, so that the changes made are seen in the getPickerDate().
		mPicker.clearFocus();
		// The branches are independent ifs on the clicked view; OK reports the date first and only
		// then dismisses.
		if (v == mOkButton)
		{
			mListener.dateChanged(getPickerDate());
		}
		if (v == mOkButton || v == mCancelButton)
		{
			dismiss();
		}
		if (v == mPlusWeek)
		{
			// The picked date is read, moved seven days with Utils.addDays and written back, which
			// also refreshes the weekday label.
			setPickerDate(Utils.addDays(getPickerDate(), 7));
		}
		if (v == mMinusWeek)
		{
			setPickerDate(Utils.addDays(getPickerDate(), -7));
		}
		if (v == mToday)
		{
			setPickerDate(Utils.getToday());
		}
		if (v == mTomorrow)
		{
			setPickerDate(Utils.addDays(Utils.getToday(), 1));
		}
		if (v == mNextMonday)
		{
			// Steps forward at least one day before testing, so when today already has day-of-week
			// value 1, the result is seven days ahead rather than today.
			long lDate = Utils.getToday();
			do {
				lDate = Utils.addDays(lDate, 1);
			} while (Utils.dateToDayOfTheWeek(lDate) != 1);
			setPickerDate(lDate);
		}
	}

	/**
	 * Rebuilds the date the same way as getPickerDate, but from the callback arguments. It only
	 * refreshes the label and never calls the listener.
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(mInitialDate));
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, monthOfYear);
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		long date = Utils.truncateDate(c.getTimeInMillis());
		
		mWeekday.setText(Utils.dateToWeekdayFullString(date));
	}
}
