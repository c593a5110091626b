/*
 * Second step of the Toodledo account wizard. It adds a calendar picker and four choice controls
 * to the base options layout, then packs the user's choices into the result intent when saved. The
 * same five values, under the same keys that ToodledoAuthWizardCredentials.configureAccount reads,
 * are written to the instance state and read back on restore. createControls must have built the
 * controls before save or restore runs.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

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

public class ToodledoAuthWizardOptions extends BaseAuthWizardOptions
{
	public static final String TAG = "ToodledoAuthWizardOptions";

	/**
	 * These controls are package-private and stay null until createControls runs.
	 */
	ButtonSpinner mTaskCompleted;
	ButtonSpinner mTaskAlarms;
	ButtonSpinner mTaskMerging;
	ButtonSpinner mSyncPriority;
	CalendarControls mSyncToCalendar;

	@Override
	public void save()
	{
		final Intent i = new Intent();
		
		i.putExtra("calendarTasks", mSyncToCalendar.getSelectedCalendar() );
		// The spinner index is zero-based, so MERGE_FIRST is added to turn it into a BaseSync
		// merge constant; index 1 becomes MERGE_FIRST + 1.
		i.putExtra("mergingRecords", mTaskMerging.getSelectedIndex() + BaseSync.MERGE_FIRST );
		// Index 0 is the Yes choice in both yes/no spinners, so a selection of 0 means true.
		i.putExtra("syncTaskCompleted", mTaskCompleted.getSelectedIndex() == 0 );
		i.putExtra("syncTaskAlarms", mTaskAlarms.getSelectedIndex() == 0 );
		// Priority is stored as the raw index, with no offset, unlike the merge mode.
		i.putExtra("syncPriority", mSyncPriority.getSelectedIndex() );
		
		ToodledoAuthWizardOptions.this.setResult(RESULT_OK, i);
	}
	
	@Override
	public int getScaryWarning()
	{
		// Only MERGE_PI_TO_SERVER returns a warning, the overwrite-server string id; every other
		// mode returns 0, meaning no warning.
		if (mTaskMerging.getSelectedIndex() + BaseSync.MERGE_FIRST == BaseSync.MERGE_PI_TO_SERVER ) 
			return R.string.alert_overwrite_server;
		return 0;
	}

	private void updateControls()
	{
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("calendarTasks", mSyncToCalendar.getSelectedCalendar() );
		outState.putInt("mergingRecords", mTaskMerging.getSelectedIndex() + BaseSync.MERGE_FIRST );
		outState.putBoolean("syncTaskCompleted", mTaskCompleted.getSelectedIndex() == 0 );
		outState.putBoolean("syncTaskAlarms", mTaskAlarms.getSelectedIndex() == 0 );
		outState.putInt("syncPriority", mSyncPriority.getSelectedIndex() );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		mSyncToCalendar.setSelectedCalendar(savedInstanceState.getLong("calendarTasks"));
		// Reverses the mapping used when saving. MERGE_FIRST is subtracted back out, and for both
		// yes/no controls true maps to index 0 (Yes) and false to index 1.
		mTaskMerging.setSelectedIndex(savedInstanceState.getInt("mergingRecords") - BaseSync.MERGE_FIRST);
		mTaskCompleted.setSelectedIndex(savedInstanceState.getBoolean("syncTaskCompleted") ? 0 : 1 );
		mTaskAlarms.setSelectedIndex(!savedInstanceState.getBoolean("syncTaskAlarms") ? 1 : 0 );
		mSyncPriority.setSelectedIndex(savedInstanceState.getInt("syncPriority"));
		updateControls();
	}

	// Add label/control pairs to the parent linear layout
	@Override
	public void createControls()
	{
		super.createControls();
		
		// Calendar for synced tasks
		mParentView.addView( getLabel(R.string.label_sync_calendar) );
		
		MainDbInterface db = new MainDbInterface(this);
		mSyncToCalendar = new CalendarControls(db, false);
		AppPreferences prefs = new AppPreferences(this, false);
		// Starts on the app's default task calendar, read from the CalendarDefaultTask preference.
		// The control's own label is hidden because a label is added above it.
		mSyncToCalendar.setSelectedCalendar(prefs.getLong("CalendarDefaultTask"));
		mSyncToCalendar.getLabelControl().setVisibility(View.GONE);
		mParentView.addView( mSyncToCalendar );

		// Add the type of merging
		mParentView.addView( getHtmlLabel(R.string.label_sync_options_merge) );
		mTaskMerging = createMergeControl();
		// Defaults are merge index 1, completed tasks No, alarms Yes and priority index 0.
		mTaskMerging.setSelectedIndex(1);
		mParentView.addView( mTaskMerging );
		
		// Add a yes/no choice for syncing completed tasks
		mParentView.addView( getLabel(R.string.label_sync_options_sc) );
		mTaskCompleted = new ButtonSpinner(this, new int[] {R.string.label_sync_options_yes, R.string.label_sync_options_no});
		mTaskCompleted.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
		mTaskCompleted.setSelectedIndex(1);
		mTaskCompleted.setTriggerMode(true);
		mParentView.addView( mTaskCompleted );

		// Add a yes/no choice for syncing alarms
		mParentView.addView( getLabel(R.string.label_sync_options_alarms) );
		mTaskAlarms = new ButtonSpinner(this, new int[] {R.string.label_sync_options_yes, R.string.label_sync_options_no});
		mTaskAlarms.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
		mTaskAlarms.setSelectedIndex(0);
		mTaskAlarms.setTriggerMode(true);
		mParentView.addView( mTaskAlarms );

		// Add the sync priority
		mParentView.addView( getLabel(R.string.label_sync_options_priority) );
		mSyncPriority = createPriorityControl();
		mSyncPriority.setSelectedIndex(0);
		mParentView.addView( mSyncPriority );
		
		updateControls();
	}	
}
