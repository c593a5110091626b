/*
 * Preference row with two buttons from a custom layout, labelled from the two halves of a title
 * written as "first|second". Each button forwards clicks to the listener stored in its slot of
 * mListeners.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.ixsaza.pocketinformant.R;

public class TwoButtonPreference extends Preference {

	/**
	 * Always two slots, index 0 for the first button and 1 for the second; both constructors
	 * create the array.
	 */
	View.OnClickListener[] mListeners;

	public TwoButtonPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.two_button_preference_layout);
		mListeners = new View.OnClickListener[2];
	}

	public TwoButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.two_button_preference_layout);
		mListeners = new View.OnClickListener[2];
	}

	/**
	 * index must be 0 or 1; a listener set after binding is still used, since the wrappers read
	 * the array at click time.
	 */
	public void setClickListener(int index, View.OnClickListener listener) {
		mListeners[index] = listener;
	}


	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// split takes a regular expression, so the bar is escaped; "Save|Load" gives the first
		// button "Save" and the second "Load", and the title needs a bar for the second button to
		// have a label.
		String[] vTitle = getTitle().toString().split("\\|"); //$NON-NLS-1$
		Button btn = ((Button) view.findViewById(R.id.button_preference_button_1));
		if (btn != null) {
			btn.setText(vTitle[0]);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mListeners[0] != null) {
						mListeners[0].onClick(v);
					}
				}
			});			
		}
		btn = ((Button) view.findViewById(R.id.button_preference_button_2));
		if (btn != null) {
			btn.setText(vTitle[1]);
			btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (mListeners[1] != null) {
						mListeners[1].onClick(v);
					}
				}
			});			
		}
	}

}
