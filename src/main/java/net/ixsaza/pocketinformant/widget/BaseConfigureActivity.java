package net.ixsaza.pocketinformant.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Settings of one widget, started by the launcher when the widget is placed and by the widget's
 * configure button: list or grid mode and orientation. Saving stores them under the widget's id,
 * redraws the widget and returns RESULT_OK with the id.
 */
abstract class BaseConfigureActivity extends Activity {

	private int mWidgetId;
	private AppPreferences mPrefs;
	private ButtonComboBox mMode;
	private ButtonComboBox mOrientation;

	/**
	 * @return the widget provider that draws the configured widget.
	 */
	abstract Class<?> getWidgetClass();

	abstract int getTitleRes();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.initFormats(this);
		setTitle(getTitleRes());
		// Leaving without saving cancels; a launcher then drops a widget that is being placed.
		setResult(RESULT_CANCELED);

		mWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (mWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		mPrefs = new AppPreferences(this, false);

		LinearLayout parent = new LinearLayout(this);
		parent.setOrientation(LinearLayout.VERTICAL);
		parent.setPadding(Utils.scale(10), Utils.scale(10), Utils.scale(10), Utils.scale(10));

		// Option indexes are the stored values: WIDGET_MODE_LIST/GRID, WIDGET_ORIENTATION_SENSOR/PORTRAIT
		mMode = new ButtonComboBox(this, R.string.label_widget_mode,
				new int[] { R.string.label_widget_mode_list, R.string.label_widget_mode_grid });
		mMode.setSelectedIndex(mPrefs.getInt(AppPreferences.WIDGET_MODE, mWidgetId));
		parent.addView(mMode);
		parent.addView(getLabel(R.string.label_widget_mode_help));

		mOrientation = new ButtonComboBox(this, R.string.label_widget_orientation,
				new int[] { R.string.label_widget_orientation_sensor, R.string.label_widget_orientation_portrait });
		mOrientation.setSelectedIndex(mPrefs.getInt(AppPreferences.WIDGET_ORIENTATION, mWidgetId));
		parent.addView(mOrientation);
		parent.addView(getLabel(R.string.label_widget_orientation_help));

		ScrollView scrollParent = new ScrollView(this);
		scrollParent.addView(parent);

		Button rbCancel = FloatingButtonsLayout.initButton(this, R.string.button_cancel, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Button rbOk = FloatingButtonsLayout.initButton(this, R.string.button_ok, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				save();
			}
		});
		setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] { rbCancel, rbOk }));
	}

	private TextView getLabel(int nTitle) {
		TextView label = new TextView(this);
		label.setTextColor(Color.BLACK);
		label.setText(nTitle);
		label.setPadding(Utils.scale(5), 0, 0, Utils.scale(10));
		return label;
	}

	private void save() {
		mPrefs.setInt(AppPreferences.WIDGET_MODE, mWidgetId, mMode.getSelectedIndex());
		mPrefs.setInt(AppPreferences.WIDGET_ORIENTATION, mWidgetId, mOrientation.getSelectedIndex());

		// Redraw the widget now, through its provider's usual update path
		Intent update = new Intent(this, getWidgetClass());
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { mWidgetId });
		sendBroadcast(update);

		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId));
		finish();
	}
}
