/*
 * Preference row drawn from a custom layout whose one button shows the preference title, with
 * clicks forwarded to whatever listener was last passed to setClickListener.
 */
package net.ixsaza.pocketinformant.controls.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import net.ixsaza.pocketinformant.R;

public class ButtonPreference extends Preference {

	View.OnClickListener mListener;

	public ButtonPreference(Context context) {
		super(context);
		setLayoutResource(R.layout.button_preference_layout);
	}

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.button_preference_layout);
	}

	public void setClickListener(View.OnClickListener listener) {
		mListener = listener;
	}


	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Button btn = ((Button) view.findViewById(R.id.button_preference_button));
		if (btn != null) {
			btn.setText(getTitle());
			// The wrapper reads mListener at click time, so a listener set after the row is bound
			// still takes effect, and while it is null a click does nothing.
			btn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClick(v);
					}
				}
			});			
		}
		
	}

}
