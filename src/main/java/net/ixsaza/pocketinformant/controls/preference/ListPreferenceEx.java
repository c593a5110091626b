/*
 * List preference that also shows the selected entry's text in a label added to its row, cut short
 * when long. The label is found or created in getView and refreshed there and after every dialog
 * close.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ListPreferenceEx extends ListPreference {

	/**
	 * Set once this instance has a label in its row; updateLabel writes nothing until then.
	 */
	TextView mDetails;
	ViewGroup mParent;
	protected static final String VALUE_TAG = "ListPreferenceValue"; //$NON-NLS-1$
	
	public ListPreferenceEx(Context context) {
		super(context);
	}

	public ListPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		if (! (view instanceof ViewGroup)) {
			return view;
		}
		final ViewGroup container = (ViewGroup) view;

		// A recycled row's tagged label is reused and its container remembered, so one row never
		// gets two labels.
		boolean controlExists = false;
		for (int i = 0; i < container.getChildCount(); ++i) {
			View control = container.getChildAt(i);
			if (VALUE_TAG.equals(control.getTag())) {
				controlExists = true;
				mDetails = (TextView) control;
				mParent = container;
				break;
			}
		}
		
		if (!controlExists) {
			mDetails = new TextView(getContext());
			mDetails.setTag(VALUE_TAG);
			mParent = container;
			container.addView(mDetails);
		}

		updateLabel();
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		updateLabel();
		// notifyChanged asks the hosting list to rebind the row, so getView runs again with the
		// new value.
		notifyChanged();
	}
	
	private void updateLabel() {
		// Nothing is written while no entry matches the current value, so the label keeps its
		// previous text.
		if (mDetails != null && mParent != null && getEntry() != null) {
			String label = getEntry().toString();
			// Entries up to 17 characters are shown whole; longer ones become their first 15
			// characters plus "...", so a 20-character entry shows as 18.
			if (label.length() < 18) {
				mDetails.setText(label);
			} else {
				mDetails.setText(label.substring(0, 15) + "..."); //$NON-NLS-1$
			}
		}		
	}	
}
