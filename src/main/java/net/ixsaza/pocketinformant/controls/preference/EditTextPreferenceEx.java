/*
 * Text preference that also prints its current text in a label added to the preference row. The
 * label is found by tag on recycled rows or created once, filled on every bind, and refilled when
 * the edit dialog closes, whether or not the edit was accepted.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class EditTextPreferenceEx extends EditTextPreference {

	TextView details;
	private static final String VALUE_TAG = "EditTextPreferenceValue"; //$NON-NLS-1$
	
	public EditTextPreferenceEx(Context context) {
		super(context);
	}

	public EditTextPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextPreferenceEx(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		if (! (view instanceof ViewGroup)) {
			return view;
		}
		final ViewGroup container = (ViewGroup) view;

		// The tagged TextView from an earlier bind is reused, so recycled rows never get a second
		// label.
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
		
		// Every bind refreshes the label, so it shows the current text even when the row was
		// recycled.
		details.setText(getText());
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// details stays null until the row has been bound once; after that it is refreshed on any
		// close, since a cancelled edit leaves getText unchanged anyway.
		if (details != null) {
			details.setText(getText());
		}
	}
}
