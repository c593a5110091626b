/*
 * Plain preference whose row shows a caller-supplied string in a label added next to the standard
 * title and summary. The string is held in mValue and copied into the label each time the row is
 * bound.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LabelValuePreference extends Preference {

	TextView details;
	String mValue;
	protected static final String VALUE_TAG = "LabelValuePreference"; //$NON-NLS-1$
	
	public LabelValuePreference(Context context) {
		super(context);
	}

	public LabelValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		if (! (view instanceof ViewGroup)) {
			return view;
		}
		final ViewGroup container = (ViewGroup) view;

		// The tagged label from an earlier bind is reused so recycled rows hold only one.
		boolean controlExists = false;
		for (int i = 0; i < container.getChildCount(); ++i) {
			View control = container.getChildAt(i);
			if (VALUE_TAG.equals(control.getTag())) {
				controlExists = true;
				details = (TextView) control;
				break;
			}
		}
		
		if (!controlExists) {
			details = new TextView(getContext());
			details.setTag(VALUE_TAG);
			container.addView(details);
		}

		// A null mValue leaves the label empty.
		details.setText(mValue);
		return view;
	}

	/**
	 * Only stores the text; the label changes on the row's next getView, not at once.
	 */
	public void setValue(String value) {
		mValue = value;
	}


	

}
