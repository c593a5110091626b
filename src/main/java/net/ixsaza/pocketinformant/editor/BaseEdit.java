/*
 * Shared base for editor activities: subclasses supply the models, the controller and the title
 * strings through the abstract methods, and this class places the controller's view in a save,
 * cancel and delete button layout. On a fresh start the models come from getModel with the intent
 * extras; after recreation they are rebuilt from the "currentModel_i" and "originalModel_i"
 * bundles that onSaveInstanceState writes. save() has the controller persist its view fields into
 * the models, and commit() then stores them through commitModel and returns RESULT_OK with the
 * first model's id. A receiver registered in onCreate and unregistered in onDestroy closes the
 * editor when a row it edits is deleted.
 */
package net.ixsaza.pocketinformant.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.actions.ActionModel;
import net.ixsaza.pocketinformant.controller.BaseController;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.database.BaseProvider;

/**
 * Base class for editor Activities. Keeps the edited and the original models
 * across activity recreation and handles save, cancel and delete.
 */

public abstract class BaseEdit extends Activity
{
	/**
	 * Models being edited; subclasses may hold one record or, as for contacts, several.
	 */
	Vector<BaseModel> mModel;
	/**
	 * Separate snapshot built with bOriginal true; a BACK press compares the controller against it
	 * to decide whether to ask about saving.
	 */
	Vector<BaseModel> mOriginalModel;
	BaseController mController;
	MainDbInterface mDb;
	AppPreferences mPrefs;
	/**
	 * Id of a record to copy from, from the "copyFromId" extra or the saved state; 0 means no
	 * copy.
	 */
	long mCopyFromId;
	
	/**
	 * Set on BACK key down and cleared once key up has handled it.
	 */
	boolean mBackPushed;

	/**
	 * Hook that receives the saved state before any model is restored; the default does nothing.
	 */
	void restoreExtraInfo(Bundle bundle)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Initialize date formatters
		Utils.initFormats(this);
		mDb = new MainDbInterface(this);
		mPrefs = new AppPreferences(this, false);
		mCopyFromId = 0;
		
		if (savedInstanceState != null)
		{
			int i;
			
			mModel = new Vector<BaseModel>();
			
			restoreExtraInfo(savedInstanceState);
			// Models are stored under consecutive indexes, and restoring stops at the first
			// missing key, so "currentModel_0" and "currentModel_1" give two models.
			for (i = 0; savedInstanceState.containsKey("currentModel_" + i); i++)
			{
				Bundle b = savedInstanceState.getBundle("currentModel_" + i);
				BaseModel m = restoreModel(b, false);
				mModel.add(m);
			}
			
			i = 0;
			mOriginalModel = new Vector<BaseModel>();
			for (; savedInstanceState.containsKey("originalModel_" + i); i++)
			{
				Bundle b = savedInstanceState.getBundle("originalModel_" + i);
				BaseModel m = restoreModel(b, true);
				mOriginalModel.add(m);
			}
			
			if (savedInstanceState.containsKey("copyFromId"))
				mCopyFromId = savedInstanceState.getLong("copyFromId");
		}
		else
		{
			Bundle extras = getIntent().getExtras();
			
			// getModel runs once per flag, so the edited and original vectors each come from their
			// own call.
			mModel = getModel(extras, false);
			mOriginalModel = getModel(extras, true);
	
			if (extras != null && extras.containsKey("copyFromId"))
				mCopyFromId = extras.getLong("copyFromId");
		}
		
		// Must follow model loading because createController reads mModel; true only on a fresh
		// start, so subclasses can do first-time work such as copying.
		initContent(savedInstanceState == null);

		// isNew is true for an empty vector, so an empty model list also gets the "new" title.
		setTitle(this.getString(isNew(mModel) ? getNewTitle() : getEditTitle()));

		// Cancel stays the result unless commit replaces it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);
		
		// Existing item: keep the keyboard hidden on phones, resize the layout on tablets
		if ((mModel != null) && (mModel.size() != 0) && !mModel.get(0).isNew())
		{
			if (!Utils.isTabletHardware())
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			else
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
		
		registerReceiver(mDataUpdateReceiver, new IntentFilter("net.ixsaza.pocketinformant.updated"));
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mDataUpdateReceiver);
	}
	
	/**
	 * Reads the table, change and rowId extras, with 0 as the default for both numbers, and passes
	 * only changes to tables the subclass observes.
	 */
	BroadcastReceiver mDataUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String table = intent.getStringExtra("table");
			int change = intent.getIntExtra("change", 0);
			long rowId = intent.getLongExtra("rowId", 0);
			
			if (isObservedTable(table))
			{
				processChange(change, rowId);
			}
		}
	};

	/**
	 * By default no table is observed, so every broadcast is ignored.
	 */
	boolean isObservedTable(String table)
	{
		return false;
	}
	
	/**
	 * Runs from the receiver, so finish is posted with runOnUiThread.
	 */
	void processChange(int change, long rowId)
	{
		for (BaseModel m : mModel)
		{
			// A CHANGE_DELETED on this model's row, or with rowId 0 meaning any row, closes the
			// editor without saving. The loop stops at the first match, so finish is posted once.
			if ((change == BaseProvider.CHANGE_DELETED) && ((rowId == m.getId()) || (rowId == 0)))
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

	void initContent(boolean bFirst)
	{
		initContent(bFirst, null);
	}

	/**
	 * Builds a new controller and content view on each call; reload calls it again after a save.
	 * extraButton may be null.
	 */
	void initContent(boolean bFirst, Button extraButton)
	{
		mController = createController(bFirst);
		
		Button save = FloatingButtonsLayout.initButton(this, R.string.menu_save, android.R.drawable.ic_menu_save, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndClose();
			}
		});
		Button cancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel, android.R.drawable.ic_menu_revert, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button delete = FloatingButtonsLayout.initButton(this, R.string.menu_delete, android.R.drawable.ic_menu_delete, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only the first model is deleted, because the loop breaks after one pass; an
				// empty vector deletes nothing.
				for (BaseModel m : mModel)
				{
					ActionModel.deleteItem(BaseEdit.this, mDb, m);
					break;
				}
			}
		});
		
		// Hide delete button if we're handling a new item.
		if (!isNew(mModel))
			setContentView(new FloatingButtonsLayout(this, mController.getParentView(), new Button[] {extraButton, save, cancel, delete}));
		else
			setContentView(new FloatingButtonsLayout(this, mController.getParentView(), new Button[] {extraButton, save, cancel}));

		// Hard-code proper size for "special" button we were given...
		if (extraButton != null)
			extraButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * True only when every model is new; an empty vector also counts as new.
	 */
	protected boolean isNew(Vector<BaseModel> models)
	{
		for (BaseModel m : models)
		{
			if (!m.isNew())
				return false;
		}
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Results from activities started by the controller go back to it.
		mController.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Saving first copies the current view values into the models, so the new controller built by
	 * initContent starts from the user's edits.
	 */
	void reload()
	{
		save();
		initContent(false);
	}
	
	void save()
	{
		mController.save();	// Let views persist every field
	}
	
	void saveAndClose()
	{
		// A null or empty message means the data passed; otherwise the dialog explains and the
		// editor stays open.
		String verifyMessage = mController.verify();
		if ((verifyMessage != null) && (verifyMessage.length() > 0))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(this.getString(R.string.title_cannot_save));
			alert.setMessage(verifyMessage);
			alert.setNeutralButton(R.string.button_ok, null);
			alert.show();
		}
		else
		{
			  Log.i("PI", "Saving... 1");
			// commit sets RESULT_OK before finish, so the caller receives it.
			commit();					// Commit to database
			  Log.i("PI", "Saving... 2");
			finish();					// Finish activity upon save
			  Log.i("PI", "Saving... 3");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// saveModel calls save first, so the stored current models hold the latest view values;
		// subclasses extend it to store extra state.
		saveModel(outState);
		
		// Originals are stored as they are, without calling save on them.
		for (int i = 0; i < mOriginalModel.size(); i++)
		{
			Bundle b = new Bundle();
			mOriginalModel.elementAt(i).save(b);
			outState.putBundle("originalModel_" + i, b);
		}
	}
	
	void saveModel(Bundle outState)
	{
		save();
		
		for (int i = 0; i < mModel.size(); i++)
		{
			Bundle b = new Bundle();
			mModel.elementAt(i).save(b);
			outState.putBundle("currentModel_" + i, b);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Remember the press, so that onKeyUp only reacts to a BACK
			// press that started in this activity.

			mBackPushed = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A key up with no matching key down in this activity is consumed but does nothing.
			if (mBackPushed)
			{
				// Physical BACK button getting pressed is equivalent to
				// clicking on "Cancel" button, with a small twist: if user
				// had modified any fields, prompt him by showing a
				// YES / NO / CANCEL dialog and ask if he wants to save the
				// changes or leave without saving.

				if (mController.isModified(mOriginalModel))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(this.getString(this.getSaveChangesTitle()));
					alert.setMessage(this.getString(R.string.dialog_save_changes));
	
					alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							saveAndClose();
							// Do nothing else, saveAndClose handles the
							// entire save and finish processing
						}
					});
	
					alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Cancel without saving - pretty much equivalent
							// to clicking on "Cancel" button.
							setResult(RESULT_CANCELED);
							finish();
						}
					});
	
					// A null listener just closes the dialog and leaves the editor open.
					alert.setNeutralButton(R.string.button_cancel, null);
					alert.show();
				}
				else
				{
					setResult(RESULT_CANCELED);
					finish();
				}
				
				mBackPushed = false;
			}
			
			// BACK key up is always consumed, so the default back handling never finishes the
			// activity here.
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The returned rowId is read after commitModel, so it holds whatever id the first model has
	 * once it is stored.
	 */
	private void commit()
	{
		save();
		commitModel();
		
		Intent i = new Intent();
		if (mModel.size() > 0)
			i.putExtra("rowId", mModel.elementAt(0).getId());
		setResult(RESULT_OK, i);
	}

	/**
	 * Called from initContent with true only on a fresh start.
	 */
	abstract BaseController createController(boolean bFirst);
	abstract Vector<BaseModel> getModel(Bundle extras, boolean bOriginal);
	abstract BaseModel restoreModel(Bundle bundle, boolean bOriginal);
	abstract void commitModel();
	abstract int getNewTitle();
	abstract int getEditTitle();
	abstract int getSaveChangesTitle();
}
