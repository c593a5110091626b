/*
 * Editor for one category: it loads the row given by the "rowId" extra or starts a new category,
 * and commits the first model to the category table.
 */
package net.ixsaza.pocketinformant.editor;

import android.os.Bundle;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controller.ControllerCategory;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelCategory;

public class CategoryEdit extends BaseEdit
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// All loading and setup happens in the base class.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	boolean isObservedTable(String table)
	{
		return table.equals("TableCategory");
	}

	@Override
	BaseController createController(boolean bFirst)
	{
		return new ControllerCategory(this, mDb, (ModelCategory)mModel.elementAt(0));
	}

	@Override
	Vector<BaseModel> getModel(Bundle extras, boolean bOriginal)
	{
		ModelCategory model = new ModelCategory();
		
		if (extras != null)
		{
			// A missing or zero rowId, or a lookup that returns null, leaves a new category.
			long id = extras.getLong("rowId");
			if (id != 0)
				model = mDb.mTblCategory.get(id);
		}

		if (model == null)
			model = new ModelCategory();

		Vector<BaseModel> retVal = new Vector<BaseModel>();
		retVal.add(model);
		
		return retVal;
	}

	@Override
	BaseModel restoreModel(Bundle bundle, boolean bOriginal)
	{
		// Restored models are rebuilt from their bundles without any extra state.
		return new ModelCategory(bundle);
	}
	
	@Override
	void commitModel()
	{
		((ModelCategory)mModel.elementAt(0)).modify();
		mDb.mTblCategory.commit((ModelCategory)mModel.elementAt(0));
	}

	@Override
	int getNewTitle()
	{
		return R.string.title_category_new;
	}

	@Override
	int getEditTitle()
	{
		return R.string.title_category_edit;
	}

	@Override
	int getSaveChangesTitle()
	{
		return R.string.title_category_modified;
	}
}
