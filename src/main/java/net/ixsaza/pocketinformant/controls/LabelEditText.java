/*
 * Pairs an optional black label with an edit field in one horizontal row, with the field taking
 * the full width. The text and the edit control are read and written through this view.
 * setDigitsOnly restricts typing to digits.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabelEditText extends LinearLayout
{
	TextView mLabel;
	EditText mEdit;
	
	public LabelEditText(Context context, int iLabel) {
		super(context);
		
		setOrientation(HORIZONTAL);
		
		mLabel = new TextView(context);
		mLabel.setTextColor(0xff000000);
		mLabel.setBackgroundColor(0x00000000);
		mEdit = new EditText(context);
		
		if (iLabel != 0) addView(mLabel);
		addView(mEdit);
		// The edit field gets full width and wrap-content height, so it takes the row space after
		// the label.
		mEdit.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		if (iLabel != 0) setLabelText(iLabel);
	}
	
	public void setLabelText(int iLabel) {
		mLabel.setText(iLabel);
	}
	
	public void setText(String strValue) {
		mEdit.setText(strValue);
	}
	
	public String getText() {
		return mEdit.getText().toString();
	}
	
	public void setDigitsOnly() {
		// A DigitsKeyListener built with no arguments accepts the digits 0 to 9 only, with no sign
		// or decimal point.
		mEdit.setKeyListener(new DigitsKeyListener());
	}
	
	public EditText getControl() {
		return mEdit;
	}
	
	public TextView getLabelControl() {
		return mLabel;
	}
}
