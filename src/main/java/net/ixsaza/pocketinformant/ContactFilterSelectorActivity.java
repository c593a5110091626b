/*
 * Lists the device's contact accounts as checkboxes and returns the chosen set as a serialized
 * ContactAccountFilterInfo in the "contactAccountFilter" extra. The result is set only by the
 * buttons: Show all returns a fresh empty filter, and Save returns getSelectedFilter(). Cancel,
 * Back and any other exit return the RESULT_CANCELED set at the end of onCreate. Current checks
 * survive recreation in the same serialized form.
 */
package net.ixsaza.pocketinformant;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Vector;

import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.mainview.MainViewContact;

public class ContactFilterSelectorActivity
	extends Activity
{
    public static final int DIALOG_MODE_EDIT = 0;
    public static final int DIALOG_MODE_FILTER = 1;

    int						mMode;
    MainDbInterface			mDb;
    
    LinearLayout			mParentView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDb = new MainDbInterface(this);
        
        Bundle extras = null;
        if (savedInstanceState == null)
        	extras = getIntent().getExtras();
        else
        	extras = savedInstanceState;
        MainViewContact.ContactAccountFilterInfo filter = new MainViewContact.ContactAccountFilterInfo();
        if (extras != null) {
        	filter = new MainViewContact.ContactAccountFilterInfo(extras.getString("contactAccountFilter"));
        }
        
		ScrollView scroller = new ScrollView(this);
		
		Button btnClear = FloatingButtonsLayout.initButton(this, R.string.menu_show_all,
			android.R.drawable.ic_menu_delete,
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("contactAccountFilter", new MainViewContact.ContactAccountFilterInfo().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		Button btnSave = FloatingButtonsLayout.initButton(this, R.string.menu_save,
			android.R.drawable.ic_menu_save,
			new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("contactAccountFilter", getSelectedFilter().toString());
					setResult(RESULT_OK, intent);
					finish();
				}
			});
		Button btnCancel = FloatingButtonsLayout.initButton(this, R.string.menu_cancel,
			android.R.drawable.ic_menu_revert,
			new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
        
        FloatingButtonsLayout parentView = new FloatingButtonsLayout(this,
        	scroller, new Button[] { btnClear, btnSave, btnCancel });
        setContentView(parentView);
		
		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		scroller.addView(mParentView);
		
		setTitle(getString(R.string.title_contact_account_selector));
		
		updateControls(filter);
		// Set last so that any exit without Show all or Save returns cancelled.
		setResult(RESULT_CANCELED);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("contactAccountFilter", getSelectedFilter().toString());
	}
    
    void updateControls(MainViewContact.ContactAccountFilterInfo accountFilter) {
    	
    	mParentView.removeAllViews();
    	
		Vector<Account> accounts = TableContact.getSortedAccounts(this, false);
		for (Account account : accounts) {
			CheckBox control = new CheckBox(this);
			
			String accountType = account.type;
			// Shows the second dot-separated part of the account type, capitalised. For example,
			// "com.google" becomes "Google" and "com.example.sync" becomes "Example", while a type
			// with no dot is shown as it is.
			String[] vals = accountType.split("\\.");
			if (vals.length > 1) {
				accountType = vals[1];
				accountType = accountType.substring(0, 1).toUpperCase() + accountType.substring(1).toLowerCase();
			}
			// Both parts are HTML-escaped, so a name containing "<" or "&" shows literally above
			// the smaller type line.
			control.setText(Html.fromHtml(
				TextUtils.htmlEncode(account.name) + "<br><small>" + 
				TextUtils.htmlEncode(accountType) + "</small>"));
			// The Account in the tag lets getSelectedFilter rebuild the filter without parsing the
			// label.
			control.setTag(account);
			control.setTextColor(0xFF000000);

			// A no-filter input shows every box checked, because "no filter" means all accounts.
			if (accountFilter.isNoFilter())
				control.setChecked(true);
			else {
				control.setChecked(false);
				
				for (Account filterAccount : accountFilter.getAccounts()) {
					// Both name and type must match, so an account with the same name but a
					// different type stays unchecked.
					if (filterAccount.name.equals(account.name) &&
						filterAccount.type.equals(account.type)) {
						control.setChecked(true);
						break;
					}
				}
			}
			
			mParentView.addView(control);
		}
    }
	
	/**
	 * When every box is checked, or there are no accounts, the result collapses to a freshly
	 * constructed filter, the same as Show all. When no box is checked, setNoFilter is never
	 * called and no accounts are added, so the result also equals a freshly constructed filter.
	 */
	MainViewContact.ContactAccountFilterInfo getSelectedFilter() {
		MainViewContact.ContactAccountFilterInfo filter = new MainViewContact.ContactAccountFilterInfo();
		boolean anyUnchecked = false;
		
		for (int i = 0; i < mParentView.getChildCount(); i++) {
			View v = mParentView.getChildAt(i);
			if (!(v instanceof CheckBox))
				continue;
			CheckBox check = (CheckBox)v;
			if (check.isChecked()) {
				filter.setNoFilter(false);
				filter.getAccounts().add((Account)check.getTag());
			}
			else {
				anyUnchecked = true;
			}
		}
		
		if (!anyUnchecked)
			filter = new MainViewContact.ContactAccountFilterInfo();
    	
    	return filter;
    }
}
