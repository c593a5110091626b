/*
 * Second wizard step, collecting sync options: the calendar that receives tasks, how existing
 * records are merged, whether completed tasks are synced, and which side has priority.
 * createControls builds the widgets with their defaults. save packs the choices into the result
 * intent under the keys that GTaskAuthWizardCredentials.configureAccount reads. Instance state
 * uses the same keys and encodings, so a recreated activity shows the same choices.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.utils.CalendarControls;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardOptions;
import net.ixsaza.pocketinformant.sync.BaseSync;

public class GTaskAuthWizardOptions extends BaseAuthWizardOptions {
	public static final String TAG = "GTaskAuthWizardOptions";

	ButtonSpinner mTaskCompleted;

	CalendarControls mSyncToCalendar;

	ButtonSpinner mTaskMerging;

	ButtonSpinner mSyncPriority;

	@Override
	public void save() {
		Intent i = new Intent();
		i.putExtra("calendarTasks", mSyncToCalendar.getSelectedCalendar());
		// Merge choices are stored as spinner position plus MERGE_FIRST, so the default position 1
		// yields MERGE_FIRST + 1; onRestoreInstanceState subtracts MERGE_FIRST to get the position
		// back.
		i.putExtra("mergingRecords", mTaskMerging.getSelectedIndex()
				+ BaseSync.MERGE_FIRST);
		// Position 0 is the Yes entry, so the flag is true only for Yes; the default position 1
		// gives false.
		i.putExtra("syncTaskCompleted", mTaskCompleted.getSelectedIndex() == 0);
		i.putExtra("syncPriority", mSyncPriority.getSelectedIndex());

		setResult(Activity.RESULT_OK, i);
	}

	@Override
	public int getScaryWarning() {
		// Returns a warning string only when the chosen mode is MERGE_PI_TO_SERVER; 0 means no
		// warning.
		return (mTaskMerging.getSelectedIndex() + BaseSync.MERGE_FIRST == BaseSync.MERGE_PI_TO_SERVER) ? R.string.alert_overwrite_server
				: 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState
				.putLong("calendarTasks", mSyncToCalendar.getSelectedCalendar());
		outState.putInt("mergingRecords", mTaskMerging.getSelectedIndex()
				+ BaseSync.MERGE_FIRST);
		outState.putBoolean("syncTaskCompleted",
				mTaskCompleted.getSelectedIndex() == 0);
		outState.putInt("syncPriority", mSyncPriority.getSelectedIndex());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mSyncToCalendar.setSelectedCalendar(savedInstanceState
				.getLong("calendarTasks"));
		mTaskMerging.setSelectedIndex(savedInstanceState
				.getInt("mergingRecords")
				- BaseSync.MERGE_FIRST);
		// Inverts the encoding used when saving: true goes back to position 0, false to position
		// 1.
		mTaskCompleted.setSelectedIndex(savedInstanceState
				.getBoolean("syncTaskCompleted") ? 0 : 1);
		mSyncPriority.setSelectedIndex(savedInstanceState.getInt("syncPriority"));
		updateControls();
	}

	@Override
	public void createControls() {
		super.createControls();

		
		// Sync To Calender
		mParentView.addView(getLabel(R.string.label_sync_calendar));
		MainDbInterface db = new MainDbInterface(this);
		mSyncToCalendar = new CalendarControls(db, false);
		AppPreferences prefs = new AppPreferences(this, false);
		// Preselects the calendar from the app's CalendarDefaultTask preference.
		mSyncToCalendar.setSelectedCalendar(prefs
				.getLong("CalendarDefaultTask"));
		// Its own label is hidden because a separate label is added just above it.
		mSyncToCalendar.getLabelControl().setVisibility(View.GONE);
		mParentView.addView(mSyncToCalendar);
		
		// Merging options
		mParentView.addView(getHtmlLabel(R.string.label_sync_options_merge));
		mTaskMerging = createMergeControl();
		mTaskMerging.setSelectedIndex(1);
		mParentView.addView(mTaskMerging);

		// Show completed
		mParentView.addView(getLabel(R.string.label_sync_options_sc));
		mTaskCompleted = new ButtonSpinner(this, new int[] {
				R.string.label_sync_options_yes, R.string.label_sync_options_no });
		mTaskCompleted.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTaskCompleted.setSelectedIndex(1);
		mTaskCompleted.setTriggerMode(true);
		mParentView.addView(mTaskCompleted);
		
		// Sync Priority
		mParentView.addView(getLabel(R.string.label_sync_options_priority));
		mSyncPriority = createPriorityControl();
		mSyncPriority.setSelectedIndex(0);
		mParentView.addView(mSyncPriority);


		updateControls();

	}

	private void updateControls() {
	}
}
