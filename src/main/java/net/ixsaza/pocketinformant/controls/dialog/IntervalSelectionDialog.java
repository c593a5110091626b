/*
 * Lets the user enter a time interval as a number plus a unit of minutes, hours, days or weeks.
 * The constructor takes the current value in minutes, and prepareContentView shows it in the
 * largest unit that divides it exactly. onClick converts the entry back to milliseconds for the
 * listener when OK is pressed. The soft keyboard is opened when the dialog shows and hidden before
 * either button dismisses it.
 */
package net.ixsaza.pocketinformant.controls.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.LabelEditText;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class IntervalSelectionDialog extends Dialog implements View.OnClickListener {

	public interface OnIntervalChangedListener {
		void intervalChanged(long interval);
	}
	
	LabelEditText mInterval;
	ButtonComboBox mUnit;
	Button mOkButton;
	Button mCancelButton;
	
    private final OnIntervalChangedListener mListener;
    AppPreferences mPrefs;
    /**
     * Minutes; this is only read when the content view is built.
     */
    int mCurrentValue;
	Drawable mBgFocusDrawable;
    
	public IntervalSelectionDialog(Context context, OnIntervalChangedListener listener, int nCurrentValue) {
		super(context);
		mPrefs = new AppPreferences(context, false);
		mListener = listener;
		mCurrentValue = nCurrentValue;
		
		// Opens the soft keyboard when the dialog shows, since the dialog is built around a
		// number field.
		setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (mgr != null)
				{
					mgr.showSoftInput(mInterval.getControl(), InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}
	
	public View prepareContentView() {
		
		LinearLayout layout = new LinearLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
				Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				// Measures normally, then, if the result is narrower than three quarters of the
				// display's shorter side, measures again at exactly that width. On a 480 by 800
				// display the minimum is 360.
				if (getMeasuredWidth() < (Math.min(display.getWidth(), display.getHeight()) * 3 / 4))
					super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(display.getWidth(), display.getHeight()) * 3 / 4, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(10, 10, 10, 10);
		
		mInterval = new LabelEditText(getContext(), R.string.label_interval);
		// Trailing spaces separate the label from the field.
		mInterval.getLabelControl().setText(mInterval.getLabelControl().getText() + "   ");
		mInterval.getLabelControl().setTextColor(Color.WHITE);
		mInterval.getControl().setInputType(InputType.TYPE_CLASS_NUMBER);
		mInterval.getLabelControl().setBackgroundColor(Color.TRANSPARENT);
		
		mUnit = new ButtonComboBox(getContext(), R.string.label_unit, new int[] {R.string.label_minutes, R.string.label_hours, R.string.label_days, R.string.label_weeks});
		mUnit.getLabelControl().setTextColor(Color.WHITE);
		mUnit.getLabelControl().setBackgroundColor(Color.TRANSPARENT);
		
		// Picks the largest unit that divides the value exactly, stepping from minutes to hours to
		// days to weeks. So 90 stays 90 minutes, 120 becomes 2 hours, 2880 becomes 2 days and
		// 10080 becomes 1 week, while zero or negative values stay in minutes.
		if (mCurrentValue < 60 || mCurrentValue % 60 != 0)
		{
			// Set minutes. 
			mInterval.setText("" + mCurrentValue);
			mUnit.setSelectedIndex(0);
		}
		else
		{
			int hours = mCurrentValue / 60;
			if (hours < 24 || hours % 24 != 0)
			{
				// Set hours. 
				mInterval.setText("" + hours);
				mUnit.setSelectedIndex(1);
			}
			else
			{
				int days = hours / 24;
				if (days < 7 || days % 7 != 0)
				{
					// Set days. 
					mInterval.setText("" + days);
					mUnit.setSelectedIndex(2);
				}
				else
				{
					mInterval.setText("" + days / 7);
					mUnit.setSelectedIndex(3);
				}
			}
		}
		// Selecting the whole number lets typing replace it at once.
		mInterval.getControl().selectAll();
		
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
		buttonsContainer.setGravity(Gravity.CENTER);
		buttonsContainer.addView(mOkButton);
		buttonsContainer.addView(mCancelButton);
		
		layout.addView(mInterval);
		layout.addView(mUnit);
		layout.addView(buttonsContainer);
		
		return layout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(R.string.title_interval_selector); 
		setContentView(prepareContentView());
	}

	public void onClick(View v) {
		if (v == mOkButton)
		{
			// Interval in milliseconds, starting from minutes.
			long interval = Utils.strToInt(mInterval.getText()) * 60000L;
			// Factors accumulate with the unit index: 3 hours gives 3 * 60000 * 60 = 10,800,000
			// ms, and 1 week gives 60000 * 60 * 24 * 7 = 604,800,000 ms.
			if (mUnit.getSelectedIndex() > 0)
				interval *= 60;
			if (mUnit.getSelectedIndex() > 1)
				interval *= 24;
			if (mUnit.getSelectedIndex() > 2)
				interval *= 7;
			mListener.intervalChanged(interval);
		}
		
		if (v == mOkButton || v == mCancelButton)
		{
			InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (mgr != null)
				mgr.hideSoftInputFromWindow(mInterval.getControl().getWindowToken(), 0);
			dismiss();
		}
	}
}
