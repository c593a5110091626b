/*
 * Edits a comma-separated list of alarm offsets in minutes as a vertical stack of rows under a
 * header whose button appends a new row preset to 15. setAlarms parses the string into one
 * AlarmView per entry, and getAlarms joins each row's current value back with commas, so an
 * untouched "15,60" gives two rows and comes back as "15,60". Each AlarmView pairs a ButtonSpinner
 * of preset intervals with a delete button that hands the row to an AlarmDeleteListener, which
 * drops it from both mAlarmControls and the layout. mAlarmControls lists the rows in the order
 * they were added and is the only thing getAlarms reads.
 */
package net.ixsaza.pocketinformant.controller.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.controls.dialog.IntervalSelectionDialog;

public class AlarmControls extends LinearLayout {
	/**
	 * Alarm rows in display order, kept in step with the child views so that removal and
	 * serialization see the same set.
	 */
	Vector<AlarmView> mAlarmControls;
	
	ImageButton mHeaderButton;
	
	public AlarmControls(Context ctx) {
		super(ctx);
		
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
		BaseController.ModelFieldEditHeaderView header = new BaseController.ModelFieldEditHeaderView(getContext(), R.string.label_alarms, Utils.scale(40));
		mHeaderButton = header.getButton();
		header.getButton().setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// New rows start at 15 minutes, which matches a preset, so that entry is
					// selected directly.
					AlarmView control = new AlarmView(getContext(), 15, new AlarmDeleteListener());
					addView(control);
					mAlarmControls.add(control);
				}
			}
		);
		addView(header);
		
		mAlarmControls = new Vector<AlarmView>();
	}

	public void setAlarms(String alarmList) {
		createControls(alarmList);
	}
	
	public String getAlarms() {
		Vector<String> vAlarms = new Vector<String>();
		for (Iterator<AlarmView> e = mAlarmControls.iterator(); e.hasNext(); ) {
			vAlarms.add("" + e.next().getAlarmValue());
		}
		return Utils.strAssemble(",", vAlarms);
	}
	
	private void createControls(String alarmList) {
		// Old rows must leave the layout before the list is cleared, or they would stay on screen
		// without being tracked.
		for (Iterator<AlarmView> e = mAlarmControls.iterator(); e.hasNext();) {
			removeView(e.next());
		}
		mAlarmControls.clear();
		
		String[] vAlarms = alarmList.split(",");
		// Splitting an empty string yields one empty element, so this check keeps an empty list
		// from producing a row.
		if (!TextUtils.isEmpty(alarmList)) {
			for (String alarm: vAlarms) {
				int iAlarm = Utils.strToInt(alarm);
				AlarmView control = new AlarmView(getContext(), iAlarm, new AlarmDeleteListener());
				addView(control);
				mAlarmControls.add(control);
			}
		}
	}
	
	private class AlarmDeleteListener implements OnClickListener {
		public void onClick(View v) {
			// v is the AlarmView itself, because the row's delete button passes AlarmView.this
			// rather than the button.
			mAlarmControls.remove(v);
			removeView(v);
		}
	}
	
	public class AlarmView extends ViewGroup implements AdapterView.OnItemSelectedListener, IntervalSelectionDialog.OnIntervalChangedListener {
		ButtonSpinner mSelector;
		ImageButton mDeleteButton;
		
		Vector<CharSequence> mOptionLabels;
		Vector<Integer> mOptionValues;
		OnClickListener mDeleteListener;
		
		int mValue;
		
	    private final int[] optionLabels = {
	    	R.string.label_alarm_5_minutes,
	    	R.string.label_alarm_10_minutes,
	    	R.string.label_alarm_15_minutes,
	    	R.string.label_alarm_20_minutes,
	    	R.string.label_alarm_25_minutes,
	    	R.string.label_alarm_30_minutes,
	    	R.string.label_alarm_45_minutes,
	    	R.string.label_alarm_1_hour,
	    	R.string.label_alarm_2_hours,
	    	R.string.label_alarm_3_hours,
	    	R.string.label_alarm_6_hours,
	    	R.string.label_alarm_12_hours,
	    	R.string.label_alarm_1_day,
	    	R.string.label_alarm_2_days,
	    	R.string.label_alarm_1_week,
	    	R.string.label_custom
	    };

	    /**
	     * Minutes that run parallel to optionLabels, e.g. 1440 for one day. The last entry,
	     * Integer.MAX_VALUE, pairs with the custom label, and no int is larger, so the search in
	     * initControls always stops on or before it.
	     */
	    private final int[] optionValues = {
	    	5,	10,	15,	20,	25,	30,	45,	60,	120,	180,	360,	720,	1440,	2880,	10080,	Integer.MAX_VALUE,
	    };
	    
		public AlarmView(Context ctx, int alarmValue, OnClickListener deleteListener) {
			super(ctx);
			
			mDeleteListener = deleteListener;
			mValue = alarmValue;
			
	        mSelector = new ButtonSpinner(ctx, null);
	        mSelector.setOnItemSelectedListener(this);
	        addView(mSelector);
	        
	        mDeleteButton = new ImageButton(ctx);
	        mDeleteButton.setImageResource(R.drawable.button_minus);
	        mDeleteButton.setBackgroundResource(R.drawable.empty_button);
	        mDeleteButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mDeleteListener != null) {
						mDeleteListener.onClick(AlarmView.this);
					}
				}
	        });
	        addView(mDeleteButton);
	        
	        initControls(alarmValue);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The delete button is fixed at 40x44 scaled pixels, the selector gets exactly the
			// remaining width, and the row is at least 44 scaled pixels tall.
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			int mainFieldWidth = width;
			
			final int buttonHeight = MeasureSpec.makeMeasureSpec(Utils.scale(44), MeasureSpec.EXACTLY);
			final int buttonWidth = MeasureSpec.makeMeasureSpec(Utils.scale(40), MeasureSpec.EXACTLY);
			mDeleteButton.measure(buttonWidth, buttonHeight);
			mainFieldWidth -= mDeleteButton.getMeasuredWidth();
			
			mSelector.measure(MeasureSpec.makeMeasureSpec(mainFieldWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			
			setMeasuredDimension(width, Math.max(Utils.scale(44), mSelector.getMeasuredHeight()));
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// The selector sits on the left and the delete button right after it, each centred
			// vertically within the row.
			mSelector.layout(
					0,
					(getMeasuredHeight() - mSelector.getMeasuredHeight()) / 2,
					mSelector.getMeasuredWidth(), 
					(getMeasuredHeight() + mSelector.getMeasuredHeight()) / 2
			);
			
			int curX = mSelector.getMeasuredWidth();
			mDeleteButton.layout(
					curX,
					(getMeasuredHeight() - mDeleteButton.getMeasuredHeight()) / 2,
					curX + mDeleteButton.getMeasuredWidth(), 
					(getMeasuredHeight() + mDeleteButton.getMeasuredHeight()) / 2
			);
		}
		
		/**
		 * Rebuilds the options with value selected. A value that is not a preset gets its own
		 * entry just before the first larger preset: for 90, presets 5 to 60 fill indices 0 to 7,
		 * then 120 triggers an entry labelled from 5,400,000 ms at index 8, which is selected, and
		 * 120 moves to index 9.
		 */
		public void initControls(int value) {
	        mOptionLabels = new Vector<CharSequence>();
	        mOptionValues = new Vector<Integer>();
	        mValue = value;
	        
	        int iIndex = -1;
	        for (int i = 0; i < optionValues.length; i++) {
	        	if (iIndex == -1) {
					if (optionValues[i] == value) {
						iIndex = i;
					} else if (optionValues[i] > value) {
						iIndex = i;
	
						// The cast to long keeps the minutes-to-milliseconds product from
						// overflowing int for large values.
						mOptionLabels.add(Utils.formatInterval(getContext(), (long)value * 1000 * 60, false));
						mOptionValues.add(value);
					}
	        	}
				
				mOptionLabels.add(getContext().getString(optionLabels[i]));
				mOptionValues.add(optionValues[i]);
	        }
			// If no entry matched, the last (custom) entry is selected.
			if (iIndex == -1) {
				iIndex = mOptionLabels.size() - 1;
			}
	        mSelector.setOptions(mOptionLabels);
	        mSelector.setSelectedIndex(iIndex);
		}
		
		/**
		 * An out-of-range selection, such as -1 when nothing is selected, falls back to the first
		 * option's value.
		 */
		public int getAlarmValue() {
			return (mSelector.getSelectedIndex() >= 0
					&& mSelector.getSelectedIndex() < mOptionValues.size()) ?
					mOptionValues.elementAt(mSelector.getSelectedIndex())
					: mOptionValues.elementAt(0);
		}
		
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    	// Choosing the last (custom) entry opens the interval dialog seeded with the current
	    	// value. The list is rebuilt around mValue at once, so the selector shows the previous
	    	// value until the dialog calls intervalChanged. Any other choice just records its
	    	// minutes.
	    	if (mOptionValues != null && position == mOptionValues.size() - 1) {
	    		new IntervalSelectionDialog(getContext(), this, mValue).show();
	    		initControls(mValue);
	    	} else {
	    		mValue = getAlarmValue();
	    	}
		}

	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	    
		public void intervalChanged(long interval) {
			// The dialog reports milliseconds, and dividing by 60000 gives whole minutes, e.g.
			// 5,400,000 becomes 90.
			initControls((int)(interval / 60000));
		}
	}
}
