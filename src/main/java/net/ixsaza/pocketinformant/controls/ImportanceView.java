/*
 * Wraps a single radio button that stands for one importance level. Its text is that level's
 * label, and on its right sits a badge drawable in the color the preferences give for that level.
 * The level index is stored so a caller holding the button from getControl can map it back through
 * getImportance.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.EmptyBadgeDrawable;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ImportanceView extends LinearLayout {
	int mImportance;
	RadioButton mControl;
	
	public ImportanceView(Context ctx, int importance) {
		super(ctx);
		setOrientation(HORIZONTAL);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layout);
		
		mImportance = importance;
		mControl = new RadioButton(ctx);
		// The same LayoutParams instance is applied to both the container and the button, so both
		// are full width and wrap their content's height.
		mControl.setLayoutParams(layout);
		// The importance value is used directly as an index, so it must lie within
		// ModelTask.LABELS_IMPORTANCE, or this line throws ArrayIndexOutOfBoundsException.
		mControl.setText(ModelTask.LABELS_IMPORTANCE[importance]);
		mControl.setTextColor(0xff000000);
		AppPreferences prefs = new AppPreferences(ctx, false);
		mControl.setCompoundDrawablesWithIntrinsicBounds(null, null,
			new EmptyBadgeDrawable(Utils.scale(32), Utils.scale(32),
				Utils.scale(24), Utils.scale(24), ModelTask.getImportanceColor(prefs, importance)),
				null);
		addView(mControl);
	}
	
	public int getImportance() {
		return mImportance;
	}
	
	public RadioButton getControl() {
		return mControl;
	}
}
