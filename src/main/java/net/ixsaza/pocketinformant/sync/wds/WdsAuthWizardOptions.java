/*
 * Builds the sync options page of the setup wizard: a merge mode spinner, an event calendar
 * picker, a task calendar picker and a yes/no spinner for syncing completed tasks. save packs
 * these choices into the activity's result Intent, and onSaveInstanceState stores the same keys in
 * the same form so that onRestoreInstanceState can undo them. The merge spinner index is shifted
 * by BaseSync.MERGE_FIRST when stored and shifted back when restored. createControls assigns every
 * control field, so it must run before save, getScaryWarning or the instance state callbacks.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.utils.CalendarControls;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardOptions;
import net.ixsaza.pocketinformant.sync.BaseSync;

public class WdsAuthWizardOptions extends BaseAuthWizardOptions {
	
	CalendarControls mEventCalendar;
	CalendarControls mTaskCalendar;
	ButtonSpinner mMerging;
	ButtonSpinner mTaskCompleted;

	@Override
	public void save() {
		Intent i = new Intent();
		
		// Calendar ids go out as longs under the same keys that onSaveInstanceState uses.
		i.putExtra("calendarEvents", mEventCalendar.getSelectedCalendar());
	    i.putExtra("calendarTasks", mTaskCalendar.getSelectedCalendar());

	    // Stores the merge mode, not the spinner index; onRestoreInstanceState subtracts
	    // MERGE_FIRST to get the index back.
	    i.putExtra("mergingRecords", mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST);
	    // Index 0 is the Yes label (see createControls), so true means completed tasks are synced.
	    i.putExtra("syncTaskCompleted", (mTaskCompleted.getSelectedIndex() == 0));		
		
	    // Only records the result; this method does not finish the activity.
	    setResult(RESULT_OK, i);
	}

	@Override
	public void setDefaults() { }
	
	@Override
	public int getScaryWarning() {
		// Merge mode values start at 100; mode 100 overwrites the server data
		return mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST == BaseSync.MERGE_PI_TO_SERVER ? R.string.alert_overwrite_server : 0;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Uses the same keys and conversions as save, which onRestoreInstanceState relies on when
		// it reverses them.
		outState.putLong("calendarEvents", mEventCalendar.getSelectedCalendar());
		outState.putLong("calendarTasks", mTaskCalendar.getSelectedCalendar());
		
	    outState.putInt("mergingRecords", mMerging.getSelectedIndex() + BaseSync.MERGE_FIRST);
	    outState.putBoolean("syncTaskCompleted", (mTaskCompleted.getSelectedIndex() == 0));		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mEventCalendar.setSelectedCalendar(savedInstanceState.getLong("calendarEvents"));
		mTaskCalendar.setSelectedCalendar(savedInstanceState.getLong("calendarTasks"));
		
		// Turns the stored mode back into an index, so a stored MERGE_FIRST + 1 selects index 1.
		mMerging.setSelectedIndex(savedInstanceState.getInt("mergingRecords") - BaseSync.MERGE_FIRST);
		// Maps true to index 0 (Yes) and false to index 1 (No), mirroring onSaveInstanceState.
		mTaskCompleted.setSelectedIndex(savedInstanceState.getBoolean("syncTaskCompleted") ? 0 : 1);
			
		this.updateControls();
	}

	@Override
	public void createControls() {
		super.createControls();

		MainDbInterface db = new MainDbInterface(this);
		AppPreferences settings = new AppPreferences(this, false);
		
        mParentView.addView(getHtmlLabel(R.string.label_sync_options_merge));

		mMerging = this.createMergeControl();
		// The default is index 1, which save reports as mode MERGE_FIRST + 1.
		mMerging.setSelectedIndex(1);
		mParentView.addView(mMerging);

		mParentView.addView(getLabel(R.string.label_events));
		mParentView.addView(getLabel(R.string.label_sync_calendar));
		mEventCalendar = new CalendarControls(db, false);
		// If the default event calendar can't be selected, it tries the default task calendar
		// first and then the first calendar whose id differs from it. Events then land in a
		// separate calendar when one exists, and stay on the task calendar when it is the only
		// one.
		if(! mEventCalendar.setSelectedCalendar(settings.getLong("CalendarDefaultEvent"))) {
			mEventCalendar.setSelectedCalendar(settings.getLong("CalendarDefaultTask"));
			Vector<ModelCalendar> calendars = mEventCalendar.getCalendars();
			for(ModelCalendar c : calendars) {
				if(c.getId() != settings.getLong("CalendarDefaultTask")) {
					mEventCalendar.setSelectedCalendar(c.getId());
					break;
				}
			}
		}
		// The picker's own label is hidden because the labels added just above already name it.
		mEventCalendar.getLabelControl().setVisibility(View.GONE);
		mParentView.addView(mEventCalendar);

		mParentView.addView(getLabel(R.string.label_tasks));
		mParentView.addView(getLabel(R.string.label_sync_calendar));
		mTaskCalendar = new CalendarControls(db, false);
		mTaskCalendar.setSelectedCalendar(settings.getLong("CalendarDefaultTask"));
		mTaskCalendar.getLabelControl().setVisibility(View.GONE);
		mParentView.addView(mTaskCalendar);
		
		mParentView.addView(getLabel(R.string.label_sync_options_sc));
		
		mTaskCompleted = new ButtonSpinner(this, new int[]{R.string.label_sync_options_yes, R.string.label_sync_options_no});
		mTaskCompleted.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		// Defaults to No, so completed tasks are not synced unless the user changes it.
		mTaskCompleted.setSelectedIndex(1);
		mTaskCompleted.setTriggerMode(true);
		mParentView.addView(mTaskCompleted);
		
		updateControls();
	}
	
	private void updateControls() { }
}
