package net.ixsaza.pocketinformant.controller;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelLookup;

/**
 * Edits the name of a single lookup value. Type 1 is labelled as a context; every other type is
 * labelled as a project.
 */
public class ControllerLookup extends BaseController {
	
	ModelLookup mModel;
	ScrollView mScrollParent;
	ViewGroup mParentView;
	EditText mNameField;
	TextView mNameLabel;

	public ControllerLookup(Context context, MainDbInterface db, ModelLookup model) {
		super(context, db, true);
		mModel = model;
		
		int stringId;
		
		switch (mModel.getType()) {
		case ModelLookup.TYPE_CONTEXT: // context
			stringId = R.string.label_context_name;
			break;
		default:
			stringId = R.string.label_project_name;
		}
		
		mNameLabel = Utils.getTextLabel(context, stringId);
		mNameField = new EditText(mCtx);
		mNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_CLASS_TEXT);
		
		// load() writes into mNameField, so it must run after the field is created.
		load(false);
		
		mScrollParent = new ScrollView(mCtx);
		mParentView = new LinearLayout(mCtx);
		((LinearLayout)mParentView).setOrientation(LinearLayout.VERTICAL);
		mScrollParent.addView(mParentView);
		
		mParentView.addView(mNameLabel);
		mParentView.addView(mNameField);

	}

	// VIEWS
	
	/** Obtain the outer view surrounding the controller. If the controller needs be 
	 * surrounded by a scrollpane or frame, it is done here. Callers may wish to add extra
	 * controls outside the newly created controller's scope, for example add a button
	 * bar to the bottom.
	 */
	@Override
	public View getParentView() {
		return mScrollParent;
	}

	/** Obtain the layout where controls should be added and removed.
	 */
	@Override
	public ViewGroup getLayoutView() {
		return mParentView;
	}

	@Override
	public void load(boolean loadTemplate) {
		mNameField.setText(mModel.getValue());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// None
	}
	
	@Override
	public boolean isModified(Vector<BaseModel> original) {
		// Only the first element of original is compared, so it must exist and be a ModelLookup.
		ModelLookup lookup = (ModelLookup)original.elementAt(0);
		return !lookup.getValue().equals(mNameField.getText().toString());
	}
	
	@Override
	public void save() {
		// Copies the field text into the model only.
		mModel.setValue(mNameField.getText().toString());
	}

}
