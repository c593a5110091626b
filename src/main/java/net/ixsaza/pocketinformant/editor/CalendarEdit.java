/*
 * Editor for one calendar record that also edits the default event and default task calendar ids.
 * Those ids come from preferences on a fresh start and from the saved state after recreation; the
 * controller holds them while editing, and commit writes its values back to preferences.
 */
package net.ixsaza.pocketinformant.editor;

import android.os.Bundle;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerCalendar;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;

public class CalendarEdit extends BaseEdit
{
	long mDefaultEventCalendarId;
	long mDefaultTaskCalendarId;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Read before super.onCreate, because the base onCreate builds the controller, which
		// receives these ids.
		if (savedInstanceState != null)
		{
			mDefaultEventCalendarId = savedInstanceState.getLong("defaultEventCalendarId");
			mDefaultTaskCalendarId = savedInstanceState.getLong("defaultTaskCalendarId");
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	boolean isObservedTable(String table)
	{
		return table.equals("TableCalendar");
	}

	@Override
	BaseController createController(boolean bFirst)
	{
		// Only the first model is edited.
		return new ControllerCalendar(this, mDb, (ModelCalendar)mModel.elementAt(0), mDefaultEventCalendarId, mDefaultTaskCalendarId);
	}

	@Override
	Vector<BaseModel> getModel(Bundle extras, boolean bOriginal)
	{
		ModelCalendar model = new ModelCalendar();
		
		if (extras != null)
		{
			// A missing or zero rowId, or a lookup that returns null, leaves a new calendar.
			long id = extras.getLong("rowId");
			if (id != 0)
				model = mDb.mTblCalendar.get(id);
		}

		// Preferences are read on each call, so both the edited and the original load see the same
		// defaults.
		mDefaultEventCalendarId = mPrefs.getLong("CalendarDefaultEvent");
		mDefaultTaskCalendarId = mPrefs.getLong("CalendarDefaultTask");

		if (model == null)
			model = new ModelCalendar();

		Vector<BaseModel> retVal = new Vector<BaseModel>();
		retVal.add(model);
		
		return retVal;
	}

	@Override
	BaseModel restoreModel(Bundle bundle, boolean bOriginal)
	{
		// Keeps the current field values when the model bundle lacks these keys.
		mDefaultEventCalendarId = bundle.getLong("defaultEventCalendarId", mDefaultEventCalendarId);
		mDefaultTaskCalendarId = bundle.getLong("defaultTaskCalendarId", mDefaultTaskCalendarId);
		return new ModelCalendar(bundle);
	}
	
	@Override
	void saveModel(Bundle outState)
	{
		super.saveModel(outState);
		// The controller's values are stored, so a recreated editor shows the defaults as the user
		// last set them.
		outState.putLong("defaultEventCalendarId", ((ControllerCalendar)mController).getDefaultEventCalendarId());
		outState.putLong("defaultTaskCalendarId", ((ControllerCalendar)mController).getDefaultTaskCalendarId());
	}

	@Override
	void commitModel()
	{
		((ModelCalendar)mModel.elementAt(0)).modify();
		mDb.mTblCalendar.commit((ModelCalendar)mModel.elementAt(0));
		// Preferences change only on commit, so cancelling leaves the saved defaults as they were.
		mPrefs.setLong("CalendarDefaultEvent", ((ControllerCalendar)mController).getDefaultEventCalendarId());
		mPrefs.setLong("CalendarDefaultTask", ((ControllerCalendar)mController).getDefaultTaskCalendarId());
	}

	@Override
	int getNewTitle()
	{
		return R.string.title_calendar_new;
	}

	@Override
	int getEditTitle()
	{
		return R.string.title_calendar_edit;
	}

	@Override
	int getSaveChangesTitle()
	{
		return R.string.title_calendar_modified;
	}
}
