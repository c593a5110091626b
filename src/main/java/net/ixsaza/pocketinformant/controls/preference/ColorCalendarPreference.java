/*
 * Dialog preference that shows and edits one calendar's color, which it keeps through
 * AppPreferences keyed by calendarId rather than in this preference's own key. getView adds a
 * color swatch to the row, and onCreateDialogView builds the dialog body from a palette picker.
 * Both a palette pick and a positive dialog close write the color and redraw the swatch.
 * setCalendarId should be called before the row or dialog is shown, since until then calendarId is
 * 0 and that id is read and written.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.controls.dialog.ColorPalettePickerDialog;
import net.ixsaza.pocketinformant.controls.dialog.ColorPickerDialog;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ColorCalendarPreference extends DialogPreference {

	ImageView details;
	ViewGroup mContentView;
	long calendarId;
	private static final String VALUE_TAG = "ColorCalendarPreferenceValue"; //$NON-NLS-1$
	
	public ColorCalendarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		if (! (view instanceof ViewGroup)) {
			return view;
		}
		final ViewGroup container = (ViewGroup) view;

		// Rows can be handed back through convertView, so a swatch already tagged VALUE_TAG is
		// reused instead of stacking a second one.
		boolean controlExists = false;
		for (int i = 0; i < container.getChildCount(); ++i) {
			View control = container.getChildAt(i);
			if (VALUE_TAG.equals(control.getTag())) {
				controlExists = true;
				details = (ImageView) control;
				break;
			}
		}
		
		if (!controlExists) {
			details = new ImageView(getContext());
			details.setTag(VALUE_TAG);
			
			container.addView(details);
		}

		// The swatch is redrawn on every bind, so it tracks a color changed elsewhere since the
		// last display.
		updateColor();
		return view;
	}
		
	public void setCalendarId(long calendarId) {
		this.calendarId = calendarId;
	}

	@Override
	protected View onCreateDialogView() {
		ColorPalettePickerDialog dialog = new ColorPalettePickerDialog(
				getContext(),
				new ColorPalettePickerDialog.OnColorChangedListener() {
					
					// A palette pick saves the color straight away, refreshes the swatch and
					// closes the dialog itself.
					public void colorChanged(String color) {
						AppPreferences.setCalendarColor(getContext(), calendarId, Utils.strToInt(color));
						updateColor();
						getDialog().dismiss();					
					}
				},		
				AppPreferences.getCalendarColor(calendarId), false, false);
		mContentView = (ViewGroup) dialog.prepareContentView();
		return mContentView;	
	}
	
	private void updateColor() {
		if (details != null) {
			int curColor = AppPreferences.getCalendarColor(calendarId);
			ColorPicker.ColorPickerDrawable colorIndicator = new ColorPicker.ColorPickerDrawable(curColor);
			// The height is the scaled default Paint text size times 2/1.5, and the width is 1.5
			// times that; a scaled size of 18 gives 24 high by 36 wide.
			int height = (int) (Utils.scale((new Paint()).getTextSize()) / 1.5f * 2);
			colorIndicator.setSize((int)(height * 1.5), height);
			details.setImageDrawable(colorIndicator);
		}		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Only a positive close reads a value back, taken from each ColorPickerView that is a
		// direct child of the dialog content, and each match saves and redraws once.
		if (positiveResult && mContentView != null) {
			for (int i = 0; i < mContentView.getChildCount(); ++i) {
				View child = mContentView.getChildAt(i);
				if (child instanceof ColorPickerDialog.ColorPickerView) {
					ColorPickerDialog.ColorPickerView picker = (ColorPickerDialog.ColorPickerView)child;
					AppPreferences.setCalendarColor(getContext(), calendarId, picker.getColor());
					updateColor();
				}
			}			
		}		
	}
}
