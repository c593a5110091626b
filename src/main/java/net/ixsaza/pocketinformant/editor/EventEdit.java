/*
 * Drives the event editing screen on top of BaseEdit. It builds a ModelEvent or ModelEventAndroid
 * from intent extras or saved state and hands it to a ControllerEventEdit, together with the edit
 * mode, the template flag and the optional-fields flag. The recurrence pattern is held by the
 * controller, so reload, saveModel, restoreModel and createController carry it across controller
 * rebuilds and saved state. commitModel writes the result along one of two paths, split on the
 * sign of the calendar id, and may split a recurring series according to the edit mode. Commands
 * from the options menu or the tablet floating button toggle optional fields, configure visible
 * fields, copy the item or save it as a template.
 */
package net.ixsaza.pocketinformant.editor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.SingleValueEnterActivity;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerEventEdit;
import net.ixsaza.pocketinformant.controller.utils.EditFieldsConfigurator;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.dialog.ButtonDialog;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.database.TableEventAndroid;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelAttendee;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelEventAndroid;
import net.ixsaza.pocketinformant.model.ModelException;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Activity that renders Event editing screen
 */
public class EventEdit extends BaseEdit
{
	/**
	 * Values of editMode; in commitModel, THIS detaches one occurrence from its series, FUTURE
	 * ends the old series the day before the edited start, and any other mode commits the edited
	 * pattern as the series pattern.
	 */
	public static final int EVENT_EDIT_MODE_THIS = 0;
	public static final int EVENT_EDIT_MODE_ALL = 1;
	public static final int EVENT_EDIT_MODE_FUTURE = 2;
	
	/**
	 * Read from "eventEditMode"; a missing extra yields 0, which is EVENT_EDIT_MODE_THIS.
	 */
	int editMode;
	/**
	 * In template mode the configure-view command is hidden, and commitModel sets calendar id 0
	 * and fills in a default template name.
	 */
	boolean mTemplate;
	boolean mTemplatesPresent;
	/**
	 * Pattern recovered by restoreModel; recurRestored marks it as pending, so only the next
	 * createController passes it, null included, to the new controller.
	 */
	ModelRecur recurModel;
	boolean recurRestored = false;
	/**
	 * Passed to every new controller; toggleOptional flips it and rebuilds the screen.
	 */
	boolean mAllFields = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mTemplatesPresent = mDb.mTblEvent.isTemplatesPresent();
	}
	
	@Override
	boolean isObservedTable(String tag)
	{
		// Only changes tagged "TableEvent" reach processChange.
		return tag.equals("TableEvent");
	}

	@Override
	void reload()
	{
		// Save recur model
		ModelRecur recur = ((ControllerEventEdit) mController).getRecurModel();

		// The pattern is read from the controller before super.reload and set on mController
		// afterwards, so recurrence edits made on screen survive the rebuild.
		super.reload();

		// Restore recur
		((ControllerEventEdit) mController).setRecurModel(recur);
	}
	
	@Override
	void initContent(boolean bFirst)
	{
		Button moreButton = null;
		
		// On tablet hardware a floating more button offers the same commands as the options menu;
		// elsewhere moreButton stays null.
		if (Utils.isTabletHardware()) {
        	
        	moreButton = FloatingButtonsLayout.initButton(this, 0, android.R.drawable.ic_menu_more, new View.OnClickListener() {
				@Override
				public void onClick(final View v)
				{
        			// Visibility is rebuilt from the stored preference over the defaults, so the
        			// optional-field toggle is offered only when it differs from the defaults, as
        			// in onPrepareOptionsMenu.
        			AppPreferences.PreferenceBooleanHashtable vis = new AppPreferences.PreferenceBooleanHashtable(
        					mPrefs.getString("EventVisibleFields_6"),
        					ControllerEventEdit.getDefaultVisibility());

        			final AppPreferences.PreferenceBooleanHashtable vDefault = ControllerEventEdit
							.getDefaultVisibility();
					
					// Labels, icons and runnables are matched by position; a label is 0 where a
					// command does not apply (template mode, default visibility, new item).
					ButtonDialog.show(v.getContext(), v.getContext().getString(R.string.title_more_commands), new int[] {
    		        	    		mTemplate ? 0 : R.string.menu_configure_view,
    		        	    		
    		        	    		vis.equals(vDefault) ? 0 :
    		        	    			(mAllFields ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields),
    		        	    		isNew(mModel) ? 0 : R.string.menu_copy,
    		        	    		R.string.menu_save_as_template
							},
							new int[] {
    		        	    		mTemplate ? 0 : R.drawable.configure_view,
    		        	    		R.drawable.toggle_fields,
    		        	    		android.R.drawable.ic_menu_edit,
    		        	    		R.drawable.apply_template
							},
							new Runnable[] {
								new Runnable()
								{
									@Override
									public void run()
									{
										configureView();
									}
								},
								new Runnable()
								{
									@Override
									public void run()
									{
										toggleOptional();
									}
								},
								new Runnable()
								{
									@Override
									public void run()
									{
										copy();
									}
								},
								new Runnable()
								{
									@Override
									public void run()
									{
										saveAsTemplate();
									}
								}
							});
				}
			});
        }
		
		super.initContent(bFirst, moreButton);
	}
	
	@Override
	BaseController createController(boolean firstCall)
	{
		ControllerEventEdit controller =
				new ControllerEventEdit(this, mDb, (ModelEvent)mModel.elementAt(0), mTemplate, editMode, mAllFields);
		
		if (recurRestored)
		{
			controller.setRecurModel(recurModel);
			
			recurRestored = false;
		}
		
		// Defaults are applied only on the first creation of a new event: a copy source takes
		// priority, otherwise the default event template preference, unless a template itself is
		// being edited.
		if (firstCall && isNew(mModel))
		{
			if (mCopyFromId != 0)
			{
				// The second argument follows the sign of the id: a positive copy id reads with 0,
				// a negative one such as -5 with 1.
				ModelEvent source = mDb.mTblEvent.get(mCopyFromId, mCopyFromId > 0 ? 0 : 1);
				
				controller.applyTemplate(source);
			}
			else if (!mTemplate && mPrefs.getLong("TemplateDefaultEvent") != 0)
			{
				ModelEvent template = mDb.mTblEvent.get(mPrefs.getLong("TemplateDefaultEvent"), 0);
				
				// The stored id is used only if it still resolves to a template.
				if (template != null && template.isTemplate())
				{
					controller.applyTemplate(template);
				}
			}
		}
		
		return controller;
	}

	@Override
	Vector<BaseModel> getModel(Bundle extras, boolean modelOnly)
	{
		ModelEvent model = new ModelEvent();

		if (extras != null)
		{
			int type = extras.getInt("virtualType");
			
			// When modelOnly is set, the edit mode and template flag keep their current values.
			if (!modelOnly)
			{
				editMode = extras.getInt("eventEditMode");
			
				extras.getBundle("eventOriginalEvent");
				
				mTemplate = extras.getBoolean("templateMode");
			}
					
			// Without "eventTemporaryStorage" the result is an empty ModelEvent; with it,
			// virtualType 0 gives a ModelEvent and any other value a ModelEventAndroid.
			Bundle modelState =
				extras.getBundle("eventTemporaryStorage");
			
			if (modelState != null)
			{
				model = (type == 0) ? new ModelEvent(modelState) : new ModelEventAndroid(modelState, mDb);
			}
			
			if (model == null) model = new ModelEvent();
		}
		
		Vector<BaseModel> retVal = new Vector<BaseModel>();
		
		retVal.add(model);
		
		return retVal;
	}

	@Override
	BaseModel restoreModel(Bundle savedInstanceState, boolean modelOnly)
	{
		if (!modelOnly)
		{
			// Cleared first, so a saved state without "recurTemporaryStorage" makes
			// createController set a null pattern.
			recurModel = null;
			recurRestored = true;
			
			if (savedInstanceState.containsKey("recurTemporaryStorage"))
			{
				recurModel = new ModelRecur(savedInstanceState.getBundle("recurTemporaryStorage"));
			}
		}
		
		int type = savedInstanceState.getInt("virtualType");

		// Same virtualType rule as getModel.
		return (type == 0) ? new ModelEvent(savedInstanceState) : new ModelEventAndroid(savedInstanceState, mDb);
	}

	@Override
	void restoreExtraInfo(Bundle savedInstanceState)
	{
		editMode = savedInstanceState.getInt("eventEditMode");
		mTemplate = savedInstanceState.getBoolean("templateMode");
	}
	
	@Override
	int getNewTitle()
	{
		return R.string.title_event_new;
	}

	@Override
	int getEditTitle()
	{
		return R.string.title_event_edit;
	}

	@Override
	int getSaveChangesTitle()
	{
		return R.string.title_event_modified;
	}

	@Override
	void saveModel(Bundle outState)
	{
		super.saveModel(outState);
		
		// The pattern is saved under its own key because it belongs to the controller, not to the
		// model saved by super.saveModel.
		ModelRecur recur = ((ControllerEventEdit) mController).getRecurModel();
		
		if (recur != null)
		{
			Bundle recurState = new Bundle();
			
			recur.save(recurState);

			outState.putBundle("recurTemporaryStorage", recurState);
		}
		
		outState.putInt("eventEditMode", editMode);
		outState.putBoolean("templateMode", mTemplate);
	}

	@Override
	void commitModel()
	{
		ModelEvent event = (ModelEvent) mModel.elementAt(0);

		ModelRecur recur = ((ControllerEventEdit) mController).getRecurModel();
		
		// The pattern start is resynced to the event start before anything is written, so later
		// commits use the edited date.
		if (recur != null)
		{
			// Resync start date
			recur.setPatternDateStart(event.getDateStart());
		}

		event.modify();

		// Templates are forced to calendar id 0 before convert; the converted event replaces the
		// local one, and the negative-calendar branch casts it to ModelEventAndroid.
		if (mTemplate) event.setCalendarId(0l);
		event = mDb.mTblEvent.convert(event);
		
		if (mTemplate && (event.getTemplateName() == null || event.getTemplateName().length() == 0))
		{
			event.setTemplateName(getString(R.string.label_template_no_name));
		}
		
		// A non-negative calendar id takes the local branch.
		if (event.getCalendarId() >= 0) // If local calendar
		{
			// The edited pattern is committed first so that its id can be linked on the event.
			if (recur != null && editMode != EVENT_EDIT_MODE_THIS)
			{
				mDb.mTblRecur.commit(recur);
				
				event.setRecurId(recur.getId());
			}
	
			// Without a pattern, any old recurrence link is cleared.
			if (recur == null)
			{
				event.setRecurId(0l);
			}
	
			// An exception is recorded against the series at the original occurrence's start date,
			// and the pattern and original event are recommitted; the edited event then loses its
			// id, recurrence link and UID, so the commit below stores it as a standalone event
			// that points at the exception.
			if (editMode == EVENT_EDIT_MODE_THIS && recur != null)
			{
				ModelEvent modelOriginal = event.getOriginal(mDb);
				
				ModelException exception = new ModelException(modelOriginal, event.getRecurId(),
						((ModelEvent)mOriginalModel.elementAt(0)).getDateStart(), true);
	
				mDb.mTblException.commit(exception);
				
				recur.invalidateCache();
				recur.setModified(System.currentTimeMillis());
				mDb.mTblRecur.commit(recur);
	
				modelOriginal.modify();
				mDb.mTblEvent.commit(modelOriginal);
				
				event.setExceptionID(exception.getId());
				event.setId(0l);
				event.setRecurId(0l);
				event.setExternalUID("");
			}
	
			// The original series is cut to end the day before the edited start: an edit starting
			// on the 10th makes the old pattern end on the 9th. The edited event loses its id and
			// UID so it is stored as a new event, linked to the pattern committed above.
			if (editMode == EVENT_EDIT_MODE_FUTURE && recur != null)
			{
				ModelEvent modelOriginal = event.getOriginal(mDb);
				ModelRecur recurOriginal = modelOriginal.getPattern(mDb);
				
				recurOriginal.setPatternDateEnd(Utils.addDays(event.getDateStart(), -1));	
				recurOriginal.invalidateCache();
				recurOriginal.setModified(System.currentTimeMillis());
				mDb.mTblRecur.commit(recurOriginal);
	
				modelOriginal.modify();
				mDb.mTblEvent.commit(modelOriginal);
				
				event.setId(0l);
				event.setExternalUID("");			
			}
	
			// The returned event is kept because its id is needed to set the pattern's parent
			// below.
			event = mDb.mTblEvent.commit(event);
			
			// The parent can only be set once the event has been committed.
			if (recur != null && editMode != EVENT_EDIT_MODE_THIS)
			{
				recur.setParent(event);
				
				mDb.mTblRecur.commit(recur);
			}
		}
		else // If Android calendar
		{
			// On this path the pattern travels with the event through setPattern instead of the
			// recurrence table. An exception is created only when the original model is a
			// ModelEventAndroid, and the sync id is cleared so the detached copy is saved as new.
			if (editMode == EVENT_EDIT_MODE_THIS && recur != null)
			{
				if (mOriginalModel.elementAt(0) instanceof ModelEventAndroid) TableEventAndroid.createException((ModelEventAndroid) mOriginalModel.elementAt(0), mDb);
				
				event.setId(0l);
				event.setRecurId(0l);
				event.setExternalUID("");
				
				((ModelEventAndroid) event).setSyncId(null);
			}
			else if (editMode == EVENT_EDIT_MODE_FUTURE && recur != null)
			{
				// Same day-before cut as on the local path, but the shortened pattern is attached
				// to the original event rather than committed separately.
				ModelEvent modelOriginal = event.getOriginal(mDb);
				ModelRecur recurOriginal = modelOriginal.getPattern(mDb);
				
				recurOriginal.setPatternDateEnd(Utils.addDays(event.getDateStart(), -1));	
				recurOriginal.invalidateCache();
				recurOriginal.setModified(System.currentTimeMillis());
				
				((ModelEventAndroid) modelOriginal).setPattern(recurOriginal);
				
				modelOriginal.modify();
				mDb.mTblEvent.commit(modelOriginal);
				
				event.setId(0l);
				event.setExternalUID("");
				
				((ModelEventAndroid) event).setPattern(recur);
				((ModelEventAndroid) event).setSyncId(null);
			}
			else
			{
				((ModelEventAndroid) event).setPattern(recur);
			}
			
			mDb.mTblEvent.commit(event);
		}
	}
	
	public void saveAsTemplate()
	{
		Intent i = new Intent(this, SingleValueEnterActivity.class);
		i.putExtra("labelId", R.string.label_event_template);
		// Request code 700 is handled in onActivityResult, which saves the edit and then stores
		// the template under the entered name.
		startActivityForResult(i, 700);
	}
	
	public void copy()
	{
		ActionModel.copyItem(this, mModel.elementAt(0));
		// Copying abandons the current edit with RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public void configureView()
	{
		// Uses the same preference key as the visibility checks; the screen is reloaded once the
		// configuration has been applied.
		EditFieldsConfigurator.show(this, "EventVisibleFields_6",
				ControllerEventEdit.getConfigureKeys(), ControllerEventEdit.getConfigureLabels(),
				new Runnable() {
					@Override
					public void run()
					{
						reload();
					}
				});
	}
	
	public void toggleOptional()
	{
		mAllFields = !mAllFields;
		
		reload();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// The menu is rebuilt on each preparation; ids 502, 503, 405 and 507 are dispatched in
		// onOptionsItemSelected.
		menu.clear();
		
		if (!mTemplate) menu.add(0, 502, 0, R.string.menu_configure_view)
 			.setIcon(R.drawable.configure_view);
		
		AppPreferences.PreferenceBooleanHashtable v = new AppPreferences.PreferenceBooleanHashtable(
				mPrefs.getString("EventVisibleFields_6"),
				ControllerEventEdit.getDefaultVisibility());
		
		AppPreferences.PreferenceBooleanHashtable vDefault = ControllerEventEdit
				.getDefaultVisibility();
		
        if (!v.equals(vDefault))
        {
        	menu.add(0, 503, 0,
        			mAllFields ? R.string.menu_hide_optional_fields : R.string.menu_show_optional_fields)
         				.setIcon(R.drawable.toggle_fields);
        }
		
		if (!isNew(mModel)) menu.add(0, 405, 0, R.string.menu_copy)
 			.setIcon(android.R.drawable.ic_menu_edit);
		
		menu.add(0, 507, 0, R.string.menu_save_as_template)
				.setIcon(R.drawable.apply_template);
		
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = true;		

		switch (item.getItemId())
		{
			case 503:
				toggleOptional();
				break;
			case 502:
				configureView();
				break;
			case 405:
				copy();
				break;
			case 507:
				saveAsTemplate();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		
		return retVal;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	    super.onActivityResult(requestCode, resultCode, intent);

	    // Cancelled or failed results are ignored for every request code.
	    if (resultCode != RESULT_OK) return;

	    switch (requestCode)
	    {
	    	// The chosen template is applied only if the id still resolves to a template, then the
	    	// screen is reloaded to show it.
	    	case 500:
	    	{
	    		long id = intent.getExtras().getLong("templateId");
	    		ModelEvent template = mDb.mTblEvent.get(id, 0);
	    		
	    		if (template != null && template.isTemplate())
	    		{
	    			((ControllerEventEdit) mController).applyTemplate(template);
	    			
                    reload();	    			
	    		}
	    		break;
	    	}
	    	case 204:
	    		// The returned data doubles as the name unless a contact found by rowId supplies a
	    		// display name; an attendee is added only when both are non-empty.
	    		String email = intent.getStringExtra("data");
	    		String name = email;
	    		if(intent.hasExtra("rowId"))
	    		{
	    			long id = intent.getLongExtra("rowId", 0);
	    			ModelContact contact = TableContact.get(this, id);
	    			if(contact != null)
	    			{
	    				name = contact.getDisplayName();
	    			}
	    		}
	    		if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name))
	    		{
		    		ModelAttendee attendee = new ModelAttendee();
		    		attendee.setEmail(email);
		    		attendee.setName(name);
		    		
		    		((ControllerEventEdit) mController).addAttendee(attendee);
	    		}
	    		break;
	    	// The edit is saved before the template is created from the model and the current
	    	// pattern; the screen closes only if no unsaved changes remain.
	    	case 700:
	    		String templateName = intent.getExtras().getString("value");
	
	    		// Save changes to db
	    		save();
	    		
	            ActionModel.saveAsTemplate(mDb, mModel.elementAt(0), ((ControllerEventEdit) mController).getRecurModel(), templateName);
	            
	            if (!mController.isModified(mOriginalModel))
	            {
	            	finish();
	            }
	            break;
	    }
	}
	
    /**
     * Implement event processing
     * 
     * @param what Type of change.
     * @param rowId ID of changed row.
     */
    @Override
	void processChange(int what, long rowId)
    {
    	// Check if we are still open
        
    	if (rowId == 0)
    	{
    		// A change with rowId 0 triggers a check that the original event still exists, closing
    		// the editor if it was deleted; new events skip the check.
    		if (!mOriginalModel.elementAt(0).isNew())
    		{
    			ModelEvent event = mDb.mTblEvent.get(mOriginalModel.elementAt(0).getId(), ((ModelEvent)mOriginalModel.elementAt(0)).getType());
    		
    			if (event == null)
    			{
    				setResult(RESULT_CANCELED);
    			
    				finish();
    			}
    		}
    	}
    	else
    	{
    		super.processChange(what, rowId);
    	}
    }
}
