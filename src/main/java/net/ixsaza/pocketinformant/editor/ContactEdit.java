/*
 * Editor for one contact, held as one model per raw contact record. Deletion broadcasts are
 * matched against each raw record's contact id rather than its own row id. A new contact can be
 * prefilled from another contact named by copyFromId, and commit writes every raw record, then
 * sets the contact's starred flag if any raw record was starred.
 */
package net.ixsaza.pocketinformant.editor;

import android.os.Bundle;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerContactEdit;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;

public class ContactEdit extends BaseEdit
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	boolean isObservedTable(String table)
	{
		return table.equals("TableContact");
	}
	
	@Override
	void processChange(int change, long rowId)
	{
		for (BaseModel m : mModel)
		{
			// A rowId of 0 matches any contact; otherwise it must equal the raw record's contact
			// id.
			if ((change == BaseProvider.CHANGE_DELETED) && ((rowId == 0) || (rowId == ((ModelContactRaw)m).getContactId())))
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				break;
			}
		}
	}

	@Override
	BaseController createController(boolean bFirst)
	{
		ControllerContactEdit controller = null;
		
		// Copying needs a fresh start, only new models and a source id, so a recreated editor
		// never copies again over its restored edits.
		if (bFirst && isNew(mModel) && (mCopyFromId != 0))
		{
			ModelContact m = TableContact.get(this, mCopyFromId);
			if (m != null)
			{
				Vector<ModelContactRaw> recs = m.getRawContacts(this);
				Vector<BaseModel> sourceModels = new Vector<BaseModel>();

				for (ModelContactRaw r : recs)
					sourceModels.add(r);
				
				// The controller starts from the source contact's raw records and is then given
				// mModel through replaceModels.
				controller = new ControllerContactEdit(this, mDb, sourceModels);
				controller.replaceModels(mModel);
			}
		}
		
		// Used when no copy applies or the source contact is not found.
		if (controller == null)
			controller = new ControllerContactEdit(this, mDb, mModel);
		
		return controller;
	}

	@Override
	Vector<BaseModel> getModel(Bundle extras, boolean bOriginal)
	{
		ModelContact model = new ModelContact();
		
		if (extras != null)
		{
			long id = extras.getLong("rowId");
			if (id != 0)
				model = TableContact.get(this, id);
		}

		if (model == null)
			model = new ModelContact();
		
		// Every raw record of the contact becomes one edited model.
		Vector<ModelContactRaw> recs = model.getRawContacts(this);
		Vector<BaseModel> retVal = new Vector<BaseModel>();

		for (ModelContactRaw r : recs)
			retVal.add(r);

		return retVal;
	}

	@Override
	BaseModel restoreModel(Bundle bundle, boolean bOriginal)
	{
		// Contact is always represented as a "raw" contact inside the editor.

		return new ModelContactRaw(bundle);
	}
	
	@Override
	void commitModel()
	{
		long contactId = 0;
		boolean bStarred = false;
		
		for (BaseModel m : mModel)
		{
			// OR across records: raw records with false and true give true.
			bStarred |= ((ModelContactRaw)m).getStarred();
			TableContact.commit(this, (ModelContactRaw)m);
			
			// Re-read after commit to get its contact id; the last record with a nonzero id
			// decides which contact is updated.
			ModelContactRaw r = TableContact.getRaw(this, m.getId());
			if ((r != null) && (r.getContactId() != 0))
				contactId = r.getContactId();
		}
		
		ModelContact contact = TableContact.get(this, contactId);
		if (contact != null)
		{
			contact.setStarred(bStarred);
			// Only the "starred" column is written.
			TableContact.commit(this, contact, new String[]{"starred"});
		}
	}

	@Override
	int getNewTitle()
	{
		return R.string.title_contact_new;
	}

	@Override
	int getEditTitle()
	{
		return R.string.title_contact_edit;
	}

	@Override
	int getSaveChangesTitle()
	{
		return R.string.title_contact_modified;
	}
}
