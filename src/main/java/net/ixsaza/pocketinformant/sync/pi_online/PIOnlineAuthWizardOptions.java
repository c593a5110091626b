/*
 * Shows three option spinners (merge mode, whether completed tasks are synced, sync priority)
 * under their labels and maps their selected indices to the values mergingRecords,
 * syncTaskCompleted and syncPriority. save puts these values in the activity result, and
 * onSaveInstanceState puts them in the state Bundle under the same keys. onRestoreInstanceState
 * applies the inverse mapping. save, getScaryWarning and both state callbacks read the spinners
 * without a null check, so createControls must have built them first.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardOptions;
import net.ixsaza.pocketinformant.sync.BaseSync;

/**
 * Second wizard step. It collects the sync options and hands them back to
 * PIOnlineAuthWizardCredentials.configureAccount through the result Intent.
 */
public class PIOnlineAuthWizardOptions extends BaseAuthWizardOptions
{
	public static final String TAG = "PIOnlineAuthWizardOptions";

	/**
	 * Index 0 means yes and index 1 means no; the result and the saved state keep only the boolean
	 * index == 0.
	 */
	ButtonSpinner mTaskCompleted;
	ButtonSpinner mMerging;
	ButtonSpinner mSyncPriority;

	@Override
	public void save()
	{
		final Intent i = new Intent();
		// Merge mode is sent as index + 100; in the yes/no spinner index 0 is "yes".
		i.putExtra("mergingRecords", mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST );
		i.putExtra("syncTaskCompleted", mTaskCompleted.getSelectedIndex() == 0 );
		i.putExtra("syncPriority", mSyncPriority.getSelectedIndex() );
		setResult(RESULT_OK, i);
	}

	/**
	 * Merge mode 100 overwrites the server data.
	 */
	@Override
	public int getScaryWarning()
	{
		// Uses the same index + MERGE_FIRST mapping as save and compares it with
		// MERGE_PI_TO_SERVER; for any other mode 0 is returned instead of a string resource id.
		return mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST == BaseSync.MERGE_PI_TO_SERVER ? R.string.alert_overwrite_server : 0;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Uses the same keys and the same offset as save, so onRestoreInstanceState can undo the
		// mapping exactly.
		outState.putInt("mergingRecords", mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST );
		outState.putBoolean("syncTaskCompleted", mTaskCompleted.getSelectedIndex() == 0 );
		outState.putInt("syncPriority", mSyncPriority.getSelectedIndex() );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Subtracting MERGE_FIRST undoes the offset added when saving; a saved MERGE_FIRST + 2
		// restores index 2.
		mMerging.setSelectedIndex(savedInstanceState.getInt("mergingRecords") - BaseSync.MERGE_FIRST);
		// true goes back to index 0 (yes) and false to index 1 (no).
		mTaskCompleted.setSelectedIndex(savedInstanceState.getBoolean("syncTaskCompleted") ? 0 : 1 );
		mSyncPriority.setSelectedIndex(savedInstanceState.getInt("syncPriority"));
	}

	@Override
	public void createControls()
	{
		super.createControls();

		mParentView.addView( getHtmlLabel(R.string.label_sync_options_merge) );
		mMerging = createMergeControl();
		// Preselects index 1, which save sends as MERGE_FIRST + 1 unless the user picks another
		// mode.
		mMerging.setSelectedIndex(1);
		mParentView.addView( mMerging );

		mParentView.addView( getLabel(R.string.label_sync_options_sc) );
		mTaskCompleted = new ButtonSpinner(this, new int[] {R.string.label_sync_options_yes, R.string.label_sync_options_no});
		mTaskCompleted.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
		// Defaults to "no", so syncTaskCompleted is false unless the user changes it.
		mTaskCompleted.setSelectedIndex(1);
		mTaskCompleted.setTriggerMode(true);
		mParentView.addView( mTaskCompleted );

		mParentView.addView( getLabel(R.string.label_sync_options_priority) );
		mSyncPriority = createPriorityControl();
		// The priority index is sent and saved as is, with no offset.
		mSyncPriority.setSelectedIndex(0);
		mParentView.addView( mSyncPriority );
	}
}
