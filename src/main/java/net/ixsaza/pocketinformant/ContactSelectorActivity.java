/*
 * Shows the contact email addresses that match a search text, lets the user pick one, and returns
 * it to the calling activity. onCreate takes the exclusion list, cookie and type from the saved
 * state or the intent extras. It then builds a tree with the search field as header and a cancel
 * button, and fills it through updateControls. Every edit of the search text calls updateControls
 * again, which rebuilds the whole tree. Tapping a row returns the chosen address, the contact's
 * row id when it is non-zero, and the cookie, then finishes.
 */
package net.ixsaza.pocketinformant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.controls.TreeViewGroup;
import net.ixsaza.pocketinformant.controls.model.ContactTreeItemView;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ContactSelectorActivity extends Activity
{
	/**
	 * The only type the title switch handles; any other value leaves the activity's default title.
	 */
	public static final int TYPE_ATTENDEE = 1;
	
	MainDbInterface mDb;

	AppPreferences mPrefs;
	
	/**
	 * Passed back unchanged in the result of a row click, so the caller receives the same value it
	 * sent.
	 */
	String mCookie;
	
	int mType;
	
	/**
	 * Addresses that must not be offered; a comma-joined string such as "a@x,b@y" becomes {"a@x",
	 * "b@y"}, and onSaveInstanceState joins it back with the same separator.
	 */
	String[] mExcludeData;

	TreeViewGroup mTree;
	
	MainViewContact.SearchView mSearch;
	
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		mDb = new MainDbInterface(this);

		// Take the incoming data from the saved state or the intent
		if (icicle == null)
		{
			icicle = getIntent().getExtras();
		}
		if (icicle != null)
		{
			// The saved state is tried first, so after a restart the values written by
			// onSaveInstanceState win over the intent extras.
			mExcludeData = icicle.getString("excludeData").split(",");
			mCookie = icicle.getString("cookie");
			mType = icicle.getInt("type");
		}

		mPrefs = new AppPreferences(this, false);
		
		Button bCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel,
				android.R.drawable.ic_menu_revert, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// Only afterTextChanged matters: each finished edit rebuilds the list with the new filter
		// text.
		mSearch = new MainViewContact.SearchView(this, new TextWatcher()
		{
			public void afterTextChanged(final Editable s)
			{
				updateControls();
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
			{
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
			{
			}
		});

		mTree = new TreeViewGroup(this);
		mTree.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// The search field is the tree's header, so it stays part of the tree that updateControls
		// resets.
		mTree.setHeaderView(mSearch);

		/* Set the content view. */
		setContentView(new FloatingButtonsLayout(this, mTree, new Button[]
		{ bCancel }));

		mTree.setPadding(0, 0, 0, 0);

		switch (mType)
		{
		case TYPE_ATTENDEE:
			setTitle(getString(R.string.title_attendee_selector));
			break;
		}

		
		// Keep the soft keyboard hidden initially
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/* Fill the contact list. */
		updateControls();
		
		// Make sure the base return is canceled
		Intent i = new Intent();
		// The default result is cancel, so leaving by back or by the cancel button reports
		// RESULT_CANCELED; a row click replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, i);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString("excludeData", Utils.strAssemble(",", mExcludeData));
		outState.putString("cookie", mCookie);
		outState.putInt("type", mType);
	}
	

	/**
	 * Rebuilds the list from scratch: reset the tree, fill the default group, set or clear the
	 * footer, then commit. The filter text goes to getListWithEmails, which also fills
	 * emailsByContact keyed by contact id.
	 */
	void updateControls()
	{
		mTree.reset();

		TreeViewGroup.ItemGroup items = mTree.getGroup(TreeViewGroup.ItemGroup.ID_DEFAULT);

		Hashtable<Long, Vector<String>> emailsByContact = new Hashtable<Long, Vector<String>>();

		String filter = mSearch.getEditText().getText().toString();
		Vector<ModelContact> vModels = TableContact.getListWithEmails(mPrefs, emailsByContact, filter);

		boolean bAdded = false;

		// Add fake contact for entered email address
		if (!TextUtils.isEmpty(filter))
		{
			ModelContact c = new ModelContact();
			c.setDisplayName(getString(R.string.label_custom_email));

			ContactTriggerTreeItemView v = new ContactTriggerTreeItemView(c, filter);
			TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(this, v);
			items.getItems().add(treeItem);
		}

		// View for each model
		for (ModelContact mc : vModels)
		{
			// Emails for this contact come from the map filled by getListWithEmails, keyed by the
			// same id.
			Vector<String> vEmails = emailsByContact.get(mc.getId());

			for (String email : vEmails)
			{
				// Exclusion is checked per address, so a contact with two emails, one of them
				// excluded, still yields one row.
				if (Utils.contains(mExcludeData, email))
				{
					continue;
				}

				ContactTriggerTreeItemView v = new ContactTriggerTreeItemView(mc, email);
				TreeViewGroup.TreeItem treeItem = new TreeViewGroup.TreeItem(this, v);
				items.getItems().add(treeItem);
				bAdded = true;
			}
		}

		if (!bAdded)
		{
			TextView text = new TextView(this);
			text.setText(R.string.label_no_contacts_exist);
			text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			text.setPadding(0, Utils.scale(10), 0, Utils.scale(10));
			text.setTextColor(0xff666666);
			text.setBackgroundColor(0);
			text.setGravity(Gravity.CENTER);
			mTree.setFooterView(text);
		}
		else
		{
			mTree.setFooterView(null);
		}

		mTree.commit();
	}

	class ContactTriggerTreeItemView extends ContactTreeItemView
	{
		String mEmail;

		public ContactTriggerTreeItemView(ModelContact model, String email)
		{
			// Every row uses the font-size multiplier stored under the "FontContact" key.
			super(mTree, mDb, mPrefs, model, mPrefs.getFontSizeMultiplierByKey("FontContact"), false);

			setExtras(email);

			// Kept for onClick, which returns it as the "data" extra.
			mEmail = email;
		}

		/**
		 * Left empty, so these rows add no context-menu entries.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
		}

		@Override
		public void onClick(View v)
		{
			Intent i = new Intent();
			// The "rowId" extra is left out when the model's id is 0; "data" and "cookie" are
			// always put.
			if (mModel.getId() != 0)
			{
				i.putExtra("rowId", mModel.getId());
			}
			i.putExtra("data", mEmail);
			i.putExtra("cookie", mCookie);
			setResult(RESULT_OK, i);
			finish();
		}
	}

}
