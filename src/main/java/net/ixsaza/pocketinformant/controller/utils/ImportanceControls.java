package net.ixsaza.pocketinformant.controller.utils;

import android.content.Context;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Importance chooser: each option is the importance colour dot and its name. The option index is
 * the importance value itself (0 none to 4 top).
 */
public class ImportanceControls extends ButtonComboBox {

	public ImportanceControls(Context ctx, AppPreferences prefs) {
		super(ctx, R.string.label_task_importance, null);

		Vector<CharSequence> options = new Vector<CharSequence>();
		for (int i = 0; i < ModelTask.LABELS_IMPORTANCE.length; i++) {
			options.add(ModelTask.getImportanceCharSequence(prefs, i, Utils.scale(24.0F), Utils.scale(24.0F)));
		}
		setOptions(options);
	}
}
