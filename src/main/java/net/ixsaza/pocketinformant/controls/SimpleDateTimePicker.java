package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.dialog.MonthGridDatePickerDialog;
import net.ixsaza.pocketinformant.controls.dialog.TimePickerDialogEx;

/**
 * Label, date button and time button in one row. mDate holds the full timestamp in milliseconds.
 */
public class SimpleDateTimePicker extends ViewGroup {
	TextView mDateLabel;
	Button mDateDate;
	Button mDateTime;
	long mDate;
	OnDateTimeChangeListener mListener;
	
	public interface OnDateTimeChangeListener {
		public void onDateTimeChanged(View v,long lDate,boolean bDateChanged);
	}

	/**
	 * One class handles both button clicks and both dialog results. Each button gets its own
	 * instance.
	 */
	private class DateTimeClickListener implements OnClickListener, MonthGridDatePickerDialog.OnDateChangedListener, TimePickerDialogEx.OnTimeChangedListener {
		@Override
		public void onClick(View v) {
			//Find which part of date time was changed(true if date part).
			boolean bDatePart = (v == mDateDate || v == mDateDate);
			
			//Prepare the work calendar.
			Calendar c = Calendar.getInstance();
			c.setTime(new Date(mDate));

			//Create appropriate dialog.
			if (bDatePart) {
	            // The date dialog receives only the truncated date.
	            MonthGridDatePickerDialog dlg = new MonthGridDatePickerDialog(getContext(),this,Utils.truncateDate(mDate));
				dlg.show();
			} else {
				TimePickerDialogEx dlg = new TimePickerDialogEx(getContext(),this,mDate);
				dlg.show(); 
			}
		}

		@Override
		public void timeChanged(long date) {
			//Set the new date and time.
			long oldDate = mDate;
			mDate = date;

			//Notify
			if (mListener != null) {
				// The listener gets the previous value. The new one is read through getDate. The
				// flag is false for a time change.
				mListener.onDateTimeChanged(SimpleDateTimePicker.this, oldDate, false);
			}
			
			//Refresh.
			refreshControlsValue();
		}

		@Override
		public void dateChanged(long date) {
			//Change date part.
			long oldDate = mDate;
			// Keeps the time-of-day offset and adds it to the picked value. For example, 09:30
			// keeps 34,200,000 ms.
			mDate = (mDate-Utils.truncateDate(mDate)) + date;
			
			//Notify
			if (mListener != null) {
				mListener.onDateTimeChanged(SimpleDateTimePicker.this, oldDate, true);
			}
			
			//Refresh.
			refreshControlsValue();
		}
	}

	public SimpleDateTimePicker(Context ctx,int iLabel,boolean bShowDate, boolean bShowTime) {
		super(ctx);
		// Button text is first filled by setDate, setTime or a dialog change.
		mDate = System.currentTimeMillis();
		mListener = null;

		//Create child control.
		mDateLabel = new TextView(ctx);
		mDateLabel.setText(iLabel);
		mDateLabel.setTextColor(Color.BLACK);
		mDateLabel.setBackgroundColor(Color.TRANSPARENT);
		mDateDate = new Button(ctx);
		mDateDate.setOnClickListener(new DateTimeClickListener());
		mDateTime = new Button(ctx);
		mDateTime.setOnClickListener(new DateTimeClickListener());

		//Add all the child.
		addView(mDateLabel);
		addView(mDateDate);
		addView(mDateTime);
		
		//Hide or display the control.
		setShowDate(bShowDate);
		setShowTime(bShowTime);
	}
	
	public void setOnDateTimeChangeListener(OnDateTimeChangeListener listener) {
		mListener = listener;
	}
	public void setDate(long lDate) {
		mDate = lDate;
		refreshControlsValue();
	}
	public void setTime(long lDate) {
		// 0 is ignored. Otherwise only the time of day of lDate is taken, and the date part of
		// mDate is kept.
		if (lDate != 0) {
			long time = lDate - Utils.truncateDate(lDate);
			mDate = Utils.truncateDate(mDate) + time;
			refreshControlsValue();
		}
	}
	public long getDate() {
		return mDate;
	}
	public void setShowTime(boolean bShow) {
		mDateTime.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}
	public void setShowDate(boolean bShow) {
		mDateDate.setVisibility(bShow ? View.VISIBLE : View.GONE);
	}

	private void refreshControlsValue() {
		mDateDate.setText(Utils.dateToWeekDayYearStr(mDate));
        mDateTime.setText(DateFormat.getTimeFormat(getContext()).format(new Date(mDate)));
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Sets a provisional size, which setMeasuredDimension below overwrites.
		super.onMeasure(widthSpec, heightSpec);

		//Variable for calculation.
		int widthSize = MeasureSpec.getSize(widthSpec);
		int mainFieldWidth = widthSize;
		
		//Measure the label.
		mDateLabel.measure(MeasureSpec.makeMeasureSpec((int) (mainFieldWidth / 4.5f), MeasureSpec.EXACTLY), heightSpec);

		//Reduce the space left with the size of the label.
		mainFieldWidth -= mDateLabel.getMeasuredWidth();

		//Measure the width of date and time control.
		if (mDateTime.getVisibility() == View.VISIBLE && mDateDate.getVisibility() == View.VISIBLE) {
			//Split between date and time but give more size for the date.
			int dateWidth = mainFieldWidth / 2;
        	// Integer times float truncates. For example, 350 left gives 175, which becomes 192,
        	// and time gets the remaining 158.
        	dateWidth *= 1.1f;
	        
			//Measure the date.
			mDateDate.measure(MeasureSpec.makeMeasureSpec(dateWidth, MeasureSpec.EXACTLY), heightSpec);
			
			//Reduce the space left with the size of the date.
			mainFieldWidth -= mDateDate.getMeasuredWidth();
			// Time takes the remainder, so the three widths sum to the full width.
			mDateTime.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightSpec);
		} else if (mDateTime.getVisibility() == View.VISIBLE) {
			//No need to split between date and time.
			mDateTime.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightSpec);
		} else {
			//No need to split between date and time.
			mDateDate.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightSpec);
		}
		
		//Set the dimension of the control.
		setMeasuredDimension(widthSize, Math.max(mDateDate.getMeasuredHeight(), mDateTime.getMeasuredHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		//Variable for calculation.
		int curX = 0;
		
		//Layout the label.
		mDateLabel.layout(0, (getMeasuredHeight() - mDateLabel.getMeasuredHeight())/2, mDateLabel.getMeasuredWidth(), (getMeasuredHeight() + mDateLabel.getMeasuredHeight())/2);
		curX += mDateLabel.getMeasuredWidth();
		
		// GONE buttons are skipped, so a lone time button starts right after the label.
		if (mDateDate.getVisibility() == View.VISIBLE) {
			//Layout the date.
			mDateDate.layout(curX, (getMeasuredHeight() - mDateDate.getMeasuredHeight())/2, curX + mDateDate.getMeasuredWidth(), (getMeasuredHeight() + mDateDate.getMeasuredHeight())/2);
			curX += mDateDate.getMeasuredWidth();
		}
		
		//Layout the time.
		if (mDateTime.getVisibility() == View.VISIBLE) {
			mDateTime.layout(curX, (getMeasuredHeight() - mDateTime.getMeasuredHeight())/2, curX + mDateTime.getMeasuredWidth(), (getMeasuredHeight() + mDateTime.getMeasuredHeight())/2);
			curX += mDateTime.getMeasuredWidth();
		}
	}
}
