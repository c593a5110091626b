/*
 * Shows the Android dialogs that create contacts, move them between contact accounts and edit
 * their group memberships. Account and group lists come sorted from TableContact. The
 * single-contact entry points pre-select the current account or check the current groups, while
 * the list entry points start blank. Changing a raw contact's account drops its group memberships.
 * Group editing needs every contact on one account, so for mixed accounts it first runs the
 * account picker and, through a completion callback, reopens the group picker.
 */
package net.ixsaza.pocketinformant.actions;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.TextUtils;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.Utils.ModelIdValue;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.contact.BaseInfo;
import net.ixsaza.pocketinformant.model.contact.GroupInfo;

public class ActionContact {

	
	/**
	 * With no contact account there is nowhere to store a new contact, so a notice with only an OK
	 * button is shown instead of the editor.
	 */
	public static void newContact(Context ctx, MainDbInterface dbHelper)
	{
		Vector<Account> accounts = TableContact.getSortedAccounts(ctx);
		if (accounts.isEmpty()) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
			alert.setTitle(R.string.title_no_contact_accounts);
			alert.setMessage(R.string.message_no_contact_accounts);
			alert.setNeutralButton(R.string.button_ok, null);
			alert.show();
		} else {
			ActionModel.editItem(ctx, dbHelper, new ModelContact());
		}
	}
	
	public static void setAccount(final Context ctx, final ModelContact contact)
	{
		// The first raw contact's account stands for the whole contact; a contact with no raw
		// contacts leaves this null and nothing is pre-selected.
		Account curAccount = null; 
		Vector<ModelContactRaw> vecRaws = contact.getRawContacts(ctx);
		if (vecRaws != null && vecRaws.size() != 0) {
			ModelContactRaw pRaw = vecRaws.elementAt(0);
			curAccount = new Account(pRaw.getAccountName(), pRaw.getAccountType());
		}
		Vector<Account> vAccounts = TableContact.getSortedAccounts(ctx);
		// Stays -1, meaning no pre-selected row, when the current account is not among the sorted
		// accounts; if several rows match, the last one wins because the loop does not break.
		int selection = -1;
		for (int j=0; j < vAccounts.size(); ++j) {
			Account account = vAccounts.elementAt(j);
			if (curAccount != null && curAccount.name.equals(account.name) && curAccount.type.equals(account.type)) {
				selection = j;
			}
		}

		final Vector<BaseModel> models = new Vector<BaseModel>();
		models.add(contact);
		setAccountInternal(ctx, vAccounts, selection, models, null);
	}
	
	public static void setAccount(final Context ctx, final Vector<BaseModel> models)
	{
		setAccount(ctx, models, null);
	}
	
	public static void setAccount(final Context ctx, final Vector<BaseModel> models, final Runnable postSetRunnable)
	{
		Vector<Account> vAccounts = TableContact.getSortedAccounts(ctx);
		// -1 leaves every row unselected, since a batch may span several accounts.
		setAccountInternal(ctx, vAccounts, -1, models, postSetRunnable);
	}
	
	
	/**
	 * Tapping a row applies the chosen account at once and closes the dialog; there are no
	 * buttons, so dismissing it any other way changes nothing.
	 */
	private static void setAccountInternal(final Context ctx, final Vector<Account> vAccounts, 
			int selection, final Vector<BaseModel> models, final Runnable postSetRunnable)
	{
		AlertDialog.Builder pDialog = new AlertDialog.Builder(ctx);
		pDialog.setTitle(R.string.title_account_selector);
		
		final CharSequence[] sarAccounts = new CharSequence[vAccounts.size()]; 
		for (int j=0; j < vAccounts.size(); ++j) {
			Account account = vAccounts.elementAt(j);
			// Name and type are HTML-escaped before the markup is added, so characters such as <
			// or & in an account name show as text rather than being parsed; the type goes on a
			// second, smaller line.
			sarAccounts[j] = Html.fromHtml(TextUtils.htmlEncode(account.name) + 
					"<br><small>" + TextUtils.htmlEncode(Utils.formatAccountType(account.type)) + "</small>");
		}
		
		pDialog.setSingleChoiceItems(sarAccounts, selection, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				for (BaseModel model : models) {
					if (model instanceof ModelContact) {
						ModelContact contact = (ModelContact) model;
						Vector<ModelContactRaw> vecRaws = contact.getRawContacts(ctx); 
						for (ModelContactRaw pRaw : vecRaws) {
							Account account = vAccounts.elementAt(which);
							// Raw contacts already in the chosen account are skipped, so picking
							// the current account writes nothing.
							if (!account.name.equals(pRaw.getAccountName()) || !account.type.equals(pRaw.getAccountType())) {
								pRaw.setAccountName(account.name);
								pRaw.setAccountType(account.type);
								// remove groups because they are account specific
								TableContact.removeData(ctx, pRaw, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
								// Commits only the account name and type columns, leaving the raw
								// contact's other fields as stored.
								TableContact.commit(ctx, pRaw, new String[] {ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE});
							}
						}
					}
				}
				dialog.dismiss();
				// Runs only after every contact is updated, so a caller such as setGroups sees the
				// new accounts.
				if (postSetRunnable != null) {
					postSetRunnable.run();
				}
			}
		});

		pDialog.show();
	}
	
	public static void setGroups(final Context ctx, final Vector<BaseModel> models)
	{
		// If all contacts are from same account then show groups, else prompt
		Account curAccount = null;
		boolean bOneAccount = true;
		for (BaseModel model : models) {
			if (model instanceof ModelContact) {
				ModelContact contact = (ModelContact)model;
				Vector<ModelContactRaw> vecRaws = contact.getRawContacts(ctx);
				if (vecRaws != null && vecRaws.size() != 0) {
					ModelContactRaw pRaw = vecRaws.elementAt(0);
					if (curAccount == null) {
						curAccount = new Account(pRaw.getAccountName(), pRaw.getAccountType());
					} else {
						if (!curAccount.name.equals(pRaw.getAccountName()) || !curAccount.type.equals(pRaw.getAccountType())) {
							bOneAccount = false;
							break;
						}
					}
				}
			}
		}
		
		// Boxes start unchecked because memberships can differ between contacts; pressing OK then
		// removes every unchecked group from all of them.
		if (bOneAccount) {
			Vector<ModelIdValue> vGroups = TableContact.getSortedGroups(ctx, curAccount);
			boolean[] arChecked = new boolean[vGroups.size()];
			for (int k=0; k < vGroups.size(); ++k) {
				arChecked[k] = false;
			}

			setGroupsInternal(ctx, vGroups, arChecked, models);
		} else {
		
			final AlertDialog.Builder pDialog = new AlertDialog.Builder(ctx);
			pDialog.setTitle(R.string.title_different_accounts);
			pDialog.setMessage(R.string.dialog_different_accounts);
			// Example: contacts on account X and on account Y set bOneAccount false and bring up
			// this prompt; answering yes and picking X moves the Y contact's raw contacts to X,
			// and the callback re-enters setGroups, which now finds one account and shows X's
			// groups.
			pDialog.setPositiveButton(R.string.button_yes, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setAccount(ctx, models, new Runnable() {
						@Override
						public void run() {
							setGroups(ctx, models);
						}
					});
				}
			});
			pDialog.setNegativeButton(R.string.button_no, null);
			pDialog.show();
		}
	}
	
	public static void setGroups(final Context ctx, final ModelContact contact)
	{
		Account curAccount = null;
		ModelContactRaw pRaw = null;
		Vector<ModelContactRaw> vecRaws = contact.getRawContacts(ctx);
		if (vecRaws != null && vecRaws.size() != 0) {
			pRaw = vecRaws.elementAt(0);
			curAccount = new Account(pRaw.getAccountName(), pRaw.getAccountType());
		}

		// A contact with no raw contacts has no account to list groups for, so no dialog opens.
		if (curAccount != null) {
		
			Vector<ModelIdValue> vGroups = TableContact.getSortedGroups(ctx, curAccount);
			boolean[] arChecked = new boolean[vGroups.size()];
			// Checked states mirror the first raw contact's current memberships, matched by group
			// id.
			Vector<BaseInfo> vecGroups = pRaw.getData(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE); 
			for (int k=0; k < vGroups.size(); ++k) {
				ModelIdValue pGroup = vGroups.elementAt(k);
				arChecked[k] = false;
				for (BaseInfo groupInfo : vecGroups) {
					if (((GroupInfo)groupInfo).getGroupId() == pGroup.getId()) {
						arChecked[k] = true;
						break;
					}
				}
			}

			Vector<BaseModel> contacts = new Vector<BaseModel>();
			contacts.add(contact);
			setGroupsInternal(ctx, vGroups, arChecked, contacts);
		}
	}
	
	private static void setGroupsInternal(final Context ctx, final Vector<ModelIdValue> vGroups, 
			final boolean[] checked, final Vector<BaseModel> contacts)
	{
		AlertDialog.Builder pDialog = new AlertDialog.Builder(ctx);
		pDialog.setTitle(R.string.title_groups_selector);

		final CharSequence[] sarGroups = new CharSequence[vGroups.size()]; 
		for (int j=0; j < vGroups.size(); ++j) {
			ModelIdValue pGroup = vGroups.elementAt(j);
			sarGroups[j] = pGroup.getValue();
		}
		
		// The listener writes into the same array passed as initial states, so at OK time it holds
		// the user's final choices.
		pDialog.setMultiChoiceItems(sarGroups, checked, new AlertDialog.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});

		pDialog.setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				for (BaseModel model : contacts) {
					if (model instanceof ModelContact) {
						ModelContact contact = (ModelContact) model;

						Vector<ModelContactRaw> vecRaws = contact.getRawContacts(ctx);
						// Every raw contact of every contact receives the same set of choices, not
						// only the first raw contact used to seed the boxes.
						for (ModelContactRaw pRaw : vecRaws) {
					
							Vector<BaseInfo> vecGroups = pRaw.getData(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

							// Add checked groups and remove unchecked ones
							for (int k=0; k<vGroups.size(); ++k) {
								if (checked[k]) {
									// check if already attached
									boolean bFound = false;
									for (BaseInfo groupInfo : vecGroups) {
										if (((GroupInfo)groupInfo).getGroupId() == vGroups.elementAt(k).getId()) {
											bFound = true;
											break;
										}
									}
									
									if (!bFound) {
										// add
										GroupInfo groupInfo = new GroupInfo();
										groupInfo.setGroupId(vGroups.elementAt(k).getId());
										vecGroups.add(groupInfo);
									}
								} else {
									// remove if attached
									for (BaseInfo groupInfo : vecGroups) {
										if (((GroupInfo)groupInfo).getGroupId() == vGroups.elementAt(k).getId()) {
											// Breaking right after the removal stops the for-each
											// before its iterator can throw
											// ConcurrentModificationException on the changed
											// Vector; only the first matching entry is removed.
											vecGroups.remove(groupInfo);
											break;
										}
									}
								}
							}

							// The membership list is handed to updateData once per raw contact,
							// after all groups are processed.
							pRaw.updateData(ctx);
						}
					}
				}
			
			}
		});

		pDialog.show();
	}
	

}
