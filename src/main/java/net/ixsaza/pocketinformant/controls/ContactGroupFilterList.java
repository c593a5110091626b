/*
 * Builds a selectable tree of contact groups, one section per account plus a leading "all
 * contacts" entry, each with a badge showing its contact count. Groups come from the contacts
 * provider filtered by the account filter passed in, while counts use the account saved in
 * preferences. Each row stores its group id as a cookie; a click passes that id to the listener,
 * and if the listener does not handle it, applies the filter to the main contact view and rebuilds
 * the list.
 */
package net.ixsaza.pocketinformant.controls;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import net.ixsaza.pocketinformant.MainActivity;
import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.BadgeDrawable;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class ContactGroupFilterList extends TreeViewGroup implements View.OnClickListener {

	MainViewContact.ContactAccountFilterInfo mAccountFilter;
	/**
	 * Group id whose row is drawn as selected; 0 stands for the "all" entry.
	 */
	long mCurrentFilter;
	ContactGroupFilterListSelectedListener mListener;
	public static final long ID_GROUP_FILTERS = 1;
	AppPreferences mPrefs;
	
	public ContactGroupFilterList(Context ctx, long defaultGroup, MainViewContact.ContactAccountFilterInfo filter) {
		super(ctx);
		mPrefs = new AppPreferences(ctx, false);
		mCurrentFilter = defaultGroup;
		mAccountFilter = filter;
		updateControls();
	}

	public void setOnFilterSelectedListener(ContactGroupFilterListSelectedListener listener) {
		mListener = listener;
	}
	
	private void setGroupFilter(long id) {
		mCurrentFilter = id;
	}
	
	private void updateControls() {
		// Clears existing rows so that a rebuild after a click does not duplicate them.
		reset();
		// Counts use the account stored under "LastContactAccount", separate from mAccountFilter,
		// which limits the groups queried.
		MainViewContact.ContactAccountFilterInfo accountFilter = new MainViewContact.ContactAccountFilterInfo(mPrefs.getString("LastContactAccount"));
		
        ItemGroup finalGroup = getGroup(ItemGroup.ID_DEFAULT);
        
        // Add "reset"
        addControl(finalGroup, 0, R.string.label_filter_contact_all, TableContact.getCountGroup(getContext(), accountFilter, 0));

        // Add supported groups
		Cursor c = getContext().getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI, 
				new String[] {
						ContactsContract.Groups._ID,
						ContactsContract.Groups.TITLE,
						ContactsContract.Groups.ACCOUNT_NAME,
						ContactsContract.Groups.ACCOUNT_TYPE,
				}, 
				mAccountFilter.getFilter(),
				mAccountFilter.getParams(),
				ContactsContract.Groups.ACCOUNT_NAME + ", " + ContactsContract.Groups.TITLE );
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					long groupId = c.getLong(0);
					String groupName = c.getString(1);
					if (TextUtils.isEmpty(groupName)) {
						// In a do-while, continue still runs moveToNext, so untitled groups are
						// simply skipped.
						continue;
					} else {
						final String SYSTEM = "System Group: ";
						if (groupName.startsWith(SYSTEM)) {
							groupName = groupName.substring(SYSTEM.length());
						}
					}
					String accountName = c.getString(c.getColumnIndexOrThrow(ContactsContract.Groups.ACCOUNT_NAME));
					String accountType = c.getString(c.getColumnIndexOrThrow(ContactsContract.Groups.ACCOUNT_TYPE));
					accountType = Utils.formatAccountType(accountType);
					// The section key is "name (type)", so one account name under two account
					// types yields two sections.
					accountName = accountName + " (" + accountType + ")";
					finalGroup = getOrAddGroup(
							accountName, 
							accountName.hashCode(), 
							accountName);
					addControl(finalGroup, groupId, groupName, TableContact.getCountGroup(getContext(), accountFilter, groupId));
				} while (c.moveToNext());
			}
			c.close();
		}
		// Rows added above are applied to the tree only by this call.
		commit();
	}

	private TreeItem addControl(ItemGroup group, long id, int labelRes, int count) {
		return addControl(group, id, getContext().getString(labelRes), count);
	}
	
	private TreeItem addControl(ItemGroup group, long id, String label, int count) {
		TreeItem item = createControl(label);
		// A zero count shows no badge at all.
		if (count != 0) {
			BadgeDrawable accessory = new BadgeDrawable(" " + count + " ", false, true);
			accessory.setRightMargin(Utils.scale(5));
			accessory.setBgColor(0xFF808080);
			item.getDefaultView().setAccessoryView(accessory);
		}
		group.getItems().add(item);
		// Marks the row matching the current filter so the selection survives a rebuild.
		if (mCurrentFilter == id) {
			item.getDefaultView().setSelectedItem(true);
		}
		// onClick reads this id back; a row lacking a Long cookie is treated as -1 and ignored.
		item.setCookie(new Long(id));
		item.getDefaultView().setOnClickListener(this);
		return item;
	}
	
	private TreeItem createControl(String label) {
		TreeItem item = new TreeItem(getContext());
		item.getDefaultView().setLabel(label);
		return item;
	}
	
	@Override
	public void onClick(View v) {
		// Clears the pressed highlight at once, because the list may be rebuilt after this click.
		v.setPressed(false);
		v.postInvalidate();
		if (v instanceof DefaultTreeItemView) {
			Object cookie = ((DefaultTreeItemView)v).getTreeItem().getCookie();
			long value = -1;
			if (cookie instanceof Long) {
				value = ((Long)cookie).longValue();
			}
			if (value != -1) {
				boolean processed = false;
				if (mListener != null) {
					// A listener returning true takes over and the default filtering below is
					// skipped.
					processed = mListener.onFilterSelected(value);
				}
				if (!processed) {
					// Default handling only applies when hosted in MainActivity; elsewhere an
					// unhandled click has no effect.
					if (getContext() instanceof MainActivity) {
						((MainViewContact)((MainActivity)getContext()).getView()).setContactGroupFilter(value, true);
						setGroupFilter(value);
						// Rebuild the list after the current click has been handled
						mHandler.post(new Runnable() {
							public void run() {
								updateControls();
							}});
					}
				}
			}
		}
	}

	
    public static interface ContactGroupFilterListSelectedListener {
    	/**
    	 * Return true to mean the selection was handled and the default filtering must not run.
    	 */
    	public boolean onFilterSelected(long id);
    }
}
