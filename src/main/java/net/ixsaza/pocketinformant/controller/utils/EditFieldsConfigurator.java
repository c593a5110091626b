package net.ixsaza.pocketinformant.controller.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Chooser of the optional editor fields. keys and labels are index-aligned; the choice is stored
 * under prefKey in the key:value form of AppPreferences.PreferenceBooleanHashtable, the same
 * setting the editor controllers read.
 */
public class EditFieldsConfigurator {

	/**
	 * Shows the multi-choice dialog; OK stores the choice and runs onChanged. A key missing from
	 * the stored setting counts as shown.
	 */
	public static void show(Context ctx, final String prefKey, final String[] keys, int[] labels, final Runnable onChanged) {
		final AppPreferences prefs = new AppPreferences(ctx, false);
		final AppPreferences.PreferenceBooleanHashtable visible = new AppPreferences.PreferenceBooleanHashtable(prefs.getString(prefKey), new AppPreferences.PreferenceBooleanHashtable());

		CharSequence[] names = new CharSequence[keys.length];
		final boolean[] checked = new boolean[keys.length];
		for (int i = 0; i < keys.length; i++) {
			names[i] = ctx.getString(labels[i]);
			checked[i] = !Boolean.FALSE.equals(visible.get(keys[i]));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.label_select_fields);
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < keys.length; i++) {
					visible.put(keys[i], Boolean.valueOf(checked[i]));
				}
				prefs.setString(prefKey, visible.toString());
				onChanged.run();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}
}
