/*
 * Dialog preference holding a color int in shared preferences under its key, defaulting to
 * Color.BLACK when nothing is stored. getView adds a swatch to the row, and the dialog is a
 * palette picker seeded with the stored color and the app's default for this key. A palette pick
 * or a positive close commits the color and redraws the swatch. setNoneAllowed must be called
 * before the dialog is created to affect it.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.graphics.Color;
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

public class ColorPreference extends DialogPreference {

	ImageView details;
	ViewGroup mContentView;
	private static final String VALUE_TAG = "ColorPreferenceValue"; //$NON-NLS-1$
	/**
	 * Passed to the palette picker when the dialog view is built; changing it later leaves an open
	 * dialog unchanged.
	 */
	boolean mNoneAllowed = false;
	
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);

		if (! (view instanceof ViewGroup)) {
			return view;
		}
		final ViewGroup container = (ViewGroup) view;

		// Recycled rows already carry the tagged swatch, so it is found and reused; without this
		// search each bind would add another ImageView.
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

		updateColor();
		return view;
	}
		
	public void setNoneAllowed(boolean value) {
		mNoneAllowed = value;
	}

	@Override
	protected View onCreateDialogView() {
		ColorPalettePickerDialog dialog = new ColorPalettePickerDialog(
				getContext(),
				new ColorPalettePickerDialog.OnColorChangedListener() {
					
					// The picker hands back a string, which Utils.strToInt turns into the int
					// stored under the key; commit writes before the swatch rereads it.
					public void colorChanged(String color) {
						getSharedPreferences().edit().putInt(
								getKey(), Utils.strToInt(color)).commit();
						updateColor();
						getDialog().dismiss();					
					}
				},
				getSharedPreferences().getInt(
						getKey(),
						Color.BLACK), mNoneAllowed, false);
		// Gives the picker this key's app default alongside the current value, which comes from
		// shared preferences with black as fallback.
		dialog.setDefaultValue(AppPreferences.getDefaultColor(getKey()));
		mContentView = (ViewGroup) dialog.prepareContentView();
		return mContentView;	
	}
	
	private void updateColor() {
		if (details != null) {
			int curColor = getSharedPreferences().getInt(getKey(), Color.BLACK);
			ColorPicker.ColorPickerDrawable colorIndicator = new ColorPicker.ColorPickerDrawable(curColor);
			// Swatch size follows the scaled default Paint text size: a scaled size of 18 gives
			// height 18 / 1.5 * 2 = 24 and width 36.
			int height = (int) (Utils.scale((new Paint()).getTextSize()) / 1.5f * 2);
			colorIndicator.setSize((int)(height * 1.5), height);
			details.setImageDrawable(colorIndicator);
		}		
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Negative closes keep the stored color; a positive close saves the color of every
		// ColorPickerView among the content's direct children.
		if (positiveResult && mContentView != null) {
			for (int i = 0; i < mContentView.getChildCount(); ++i) {
				View child = mContentView.getChildAt(i);
				if (child instanceof ColorPickerDialog.ColorPickerView) {
					ColorPickerDialog.ColorPickerView picker = (ColorPickerDialog.ColorPickerView)child;
					getSharedPreferences().edit().putInt(getKey(), picker.getColor()).commit();
					updateColor();
				}
			}			
		}		
	}
}
