/*
 * List preference whose value label is drawn at a size scaled by the font-size multiplier for the
 * chosen entry, giving a live preview of the setting. The label's base size is captured on the
 * first bind and reused afterwards.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class FontSizePreference extends ListPreferenceEx {

	float mFontSize;
	
	public FontSizePreference(Context context) {
		super(context);
	}

	public FontSizePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		// mDetails is null only before the first bind, so the base size is captured just once;
		// reading it again later would pick up an already multiplied size and compound it.
		boolean bLoad = (mDetails == null);
		View view = super.getView(convertView, parent);

		if (mDetails != null) {
			// Hack to get at original font size
			if (bLoad) {
				// The label's pixel size is converted back to the unscaled units that setTextSize
				// expects.
				mFontSize = Utils.unScaleFloat(mDetails.getTextSize());
			}
			
			// With a base size of 14 and a multiplier of 1.5 for the current value, the label is
			// drawn at 21.
			mDetails.setTextSize(mFontSize * AppPreferences.getFontSizeMultiplierByValue(getValue()));
		}
		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (mDetails != null) {			
			mDetails.setTextSize(mFontSize * AppPreferences.getFontSizeMultiplierByValue(getValue()));
		}
	}
	
}
