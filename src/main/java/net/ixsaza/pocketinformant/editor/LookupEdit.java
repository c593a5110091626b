/*
 * Edits one ModelLookup record, whose type chooses between context and project titles. The model
 * is loaded by the "rowId" extra, or created with the "type" extra when that id is 0, and an empty
 * ModelLookup replaces a null lookup result. commitModel marks the model modified and writes it to
 * the lookup table.
 */
package net.ixsaza.pocketinformant.editor;

import android.os.Bundle;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerLookup;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelLookup;

/**
 * Activity that renders the "Project" and "Context" editing screen
 */
public class LookupEdit extends BaseEdit
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	boolean isObservedTable(String tag)
	{
		// Only changes tagged "TableLookup" are observed.
		return tag.equals("TableLookup");
	}

	@Override
	BaseController createController(boolean firstCall)
	{
		return new ControllerLookup(this, mDb, (ModelLookup) mModel.elementAt(0));
	}

	@Override
	Vector<BaseModel> getModel(Bundle extras, boolean modelOnly)
	{
		ModelLookup model = new ModelLookup();

		if (extras != null)
		{
			long lId = extras.getLong("rowId");

			// A missing "rowId" reads as 0, so the model is then treated as new.
			if (lId != 0)
			{
				model = mDb.mTblLookup.get(lId);
			}
			else
			{
				model.setType(extras.getInt("type"));
			}
		}

		// Covers an id that no longer resolves to a record.
		if (model == null) model = new ModelLookup();
		
		Vector<BaseModel> retVal = new Vector<BaseModel>();
		
		retVal.add(model);
		
		return retVal;
	}

	@Override
	BaseModel restoreModel(Bundle savedInstanceState, boolean modelOnly)
	{
		return new ModelLookup(savedInstanceState);
	}

	@Override
	void commitModel()
	{
		((ModelLookup) mModel.elementAt(0)).modify();
		// The model is marked modified before it is committed.
		mDb.mTblLookup.commit((ModelLookup) mModel.elementAt(0));
	}

	@Override
	int getNewTitle()
	{
		ModelLookup model = (ModelLookup) mModel.elementAt(0);
		
		switch (model.getType())
		{
			// TYPE_CONTEXT selects the context titles; every other type, including unknown ones,
			// gets the project titles.
			case ModelLookup.TYPE_CONTEXT:
				return R.string.title_context_new;
			default:
				return R.string.title_project_new;
		}
	}

	@Override
	int getEditTitle()
	{
		ModelLookup model = (ModelLookup) mModel.elementAt(0);

		// Same type rule as getNewTitle: only TYPE_CONTEXT selects the context title.
		switch (model.getType())
		{
			case ModelLookup.TYPE_CONTEXT:
				return R.string.title_context_edit;
			default:
				return R.string.title_project_edit;
		}
	}

	@Override
	int getSaveChangesTitle()
	{
		ModelLookup model = (ModelLookup) mModel.elementAt(0);
		
		// Same type rule as getNewTitle, applied to the unsaved-changes title.
		switch (model.getType())
		{
			case ModelLookup.TYPE_CONTEXT:
				return R.string.title_context_modified;
			default:
				return R.string.title_project_modified;
		}
	}
}
