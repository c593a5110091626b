/*
 * Static helpers over the Android contacts provider that list, count, read, write and delete
 * contacts, raw contacts, accounts and groups. Contact lists are built by narrowing ids in stages.
 * GroupMembership rows in the Data table give raw contact ids, RawContacts filtered by those ids
 * and by account name and type give contact ids, and Contacts rows for those ids are loaded into a
 * hashtable keyed by contact id. sort then walks StructuredName rows ordered by given or family
 * name, as the ContactSortOrder preference selects, and moves matching contacts into the output
 * list in that order. mFilterInProgress is raised while getList runs, so invalidateDatabaseCache
 * can mark mDoNotSaveInCache.
 */
package net.ixsaza.pocketinformant.database;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.mainview.MainViewContact;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelContactRaw;
import net.ixsaza.pocketinformant.model.google_contact.AccountTypeManager;
import net.ixsaza.pocketinformant.model.google_contact.AccountWithDataSet;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class TableContact {
    public static final String TAG = "TableContact";
    /**
     * True only for the duration of getList; invalidateDatabaseCache reads it.
     */
    static boolean mFilterInProgress;
    /**
     * Set to true when invalidation arrives during getList. This class only ever sets it to true.
     */
    static boolean mDoNotSaveInCache;

    public static boolean isCacheReset() {
        // Always reports false.
        return false;
    }

    public static Vector<ModelContact> getFilteredList(AppPreferences prefs, String filter) {
        Vector<ModelContact> list = new Vector<ModelContact>();
        // Uri.withAppendedPath adds the segment without encoding it, so a slash would split the
        // filter into extra path segments. For example, "a/b" becomes "a b".
        filter = filter.replace('/', ' ');

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, filter);
        Cursor cursor = prefs.mCtx.getContentResolver().query(uri, ModelContact.MINIMUM_FIELDS, null, null, null);
        Hashtable<Long, ModelContact> contactIndex = new Hashtable<Long, ModelContact>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ModelContact model = new ModelContact(cursor);
                    contactIndex.put(model.getId(), model);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // sort fills list with the contacts from contactIndex, with named contacts first in
        // provider sort order.
        sort(prefs, contactIndex, list);

        return list;
    }

    public static int getCountAll(Context ctx) {
        int count = 0;
        // Only _ID is fetched because the row count alone is the result.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    public static int getCountGroup(Context ctx, MainViewContact.ContactAccountFilterInfo filter, long groupId) {
        String groupSelection = "";
        // A group clause is needed when ungrouped contacts are hidden or a specific group is
        // chosen. With groupId 0 and ungrouped contacts shown, no group clause is added.
        if (!Utils.getContactShowUngrouped() || groupId != 0) {
            Cursor cursorFilter;
            if (groupId != 0) {
                // GroupMembership rows hold the group's row id in DATA1, so this finds the raw
                // contacts that belong to groupId.
                cursorFilter = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                        new String[]{"" + groupId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            } else {
                // With groupId 0, any raw contact that has at least one group membership passes,
                // which hides ungrouped contacts.
                cursorFilter = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            }

            StringBuffer filteredIds = new StringBuffer();
            if (cursorFilter != null) {
                if (cursorFilter.moveToFirst()) {
                    do {
                        if (filteredIds.length() != 0) {
                            filteredIds.append(",");
                        }
                        filteredIds.append(cursorFilter.getString(0));
                    } while (cursorFilter.moveToNext());
                }
                cursorFilter.close();
            }
            if (filteredIds.length() == 0) {
                // "(0 = 1)" is always false, so an empty membership set matches no raw contacts
                // instead of producing "_id in ()".
                groupSelection = "(0 = 1)";
            } else {
                groupSelection = "_id in (" + filteredIds + ")";
            }

            // " and " is appended only when an account clause follows, so the selection never ends
            // in a dangling conjunction.
            if (!filter.isNoFilter()) {
                groupSelection += " and ";
            }
        }

        // The group clause tests RawContacts._id against the raw contact ids collected above, and
        // the filter supplies the account clause together with its parameters.
        String selection = groupSelection + filter.getFilter();
        String[] params = filter.getParams();

        Cursor cursorFilter = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID}, selection, params, null);
        StringBuffer filteredIds = new StringBuffer();
        if (cursorFilter != null) {
            if (cursorFilter.moveToFirst()) {
                do {
                    if (filteredIds.length() != 0) {
                        filteredIds.append(",");
                    }
                    filteredIds.append(cursorFilter.getString(0));
                } while (cursorFilter.moveToNext());
            }
            cursorFilter.close();
        }
        selection = "_id in (" + filteredIds + ")";

        int retVal = 0;
        // Counting on Contacts collapses several raw contacts of one contact into a single row.
        // For example, ids "5,5" match contact 5 once, giving a count of 1.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID}, selection, null, null);
        if (cursor != null) {
            retVal = cursor.getCount();
            cursor.close();
        }
        return retVal;
    }

    public static String groupToString(Context ctx, long groupId) {
        String retVal;
        // Group id 0 stands for all contacts and maps to the "all" label.
        if (groupId == 0) {
            retVal = ctx.getString(R.string.label_filter_contact_all);
        } else {
            Cursor c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups.TITLE}, ContactsContract.Groups._ID + " = " + groupId, null, null);
            // Stays empty when the group is missing or has no title.
            retVal = "";
            if (c != null) {
                if (c.moveToFirst()) {
                    retVal = c.getString(0);
                    if (TextUtils.isEmpty(retVal)) {
                        retVal = "";
                    } else {
                        String SYSTEM = "System Group: ";
                        // Strips the system prefix for display. For example, "System Group:
                        // Friends" becomes "Friends".
                        if (retVal.startsWith(SYSTEM)) {
                            retVal = retVal.substring(SYSTEM.length());
                        }
                    }
                }
                c.close();
            }
        }
        return retVal;
    }

    public static Vector<ModelContact> getList(AppPreferences prefs, MainViewContact.ContactAccountFilterInfo filter, long groupId) {
        // Raised before any query, so an invalidateDatabaseCache call during the build sets
        // mDoNotSaveInCache. It is cleared after sorting.
        mFilterInProgress = true;
        Vector<ModelContact> contactList = new Vector<ModelContact>();

        String groupSelection = "";
        if (!Utils.getContactShowUngrouped() || groupId != 0) {
            Cursor cursorFilter;
            if (groupId != 0) {
                cursorFilter = prefs.mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.Data.DATA1 + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                        new String[]{"" + groupId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            } else {
                cursorFilter = prefs.mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                        ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);
            }

            StringBuffer filteredIds = new StringBuffer();
            if (cursorFilter != null) {
                if (cursorFilter.moveToFirst()) {
                    do {
                        if (filteredIds.length() != 0) {
                            filteredIds.append(",");
                        }
                        filteredIds.append(cursorFilter.getString(0));
                    } while (cursorFilter.moveToNext());
                }
                cursorFilter.close();
            }
            if (filteredIds.length() == 0) {
                groupSelection = "(0 = 1)";
            } else {
                groupSelection = "_id in (" + filteredIds + ")";
            }

            if (!filter.isNoFilter()) {
                groupSelection += " and ";
            }
        }

        String[] params = null;
        if (!filter.isNoFilter()) {
            // The parameter array holds every account name first, then every account type. With
            // accounts (a, ta) and (b, tb), params is [a, b, ta, tb] and the placeholder is "?,?".
            // The name IN list then binds a and b, and the type IN list binds ta and tb, in that
            // order.
            params = new String[filter.getAccounts().size() * 2];
        }
        StringBuffer paramsPlaceholder = new StringBuffer();
        if (!filter.isNoFilter()) {
            for (int i = 0; i < filter.getAccounts().size(); i++) {
                if (i != 0) {
                    paramsPlaceholder.append(",");
                }
                paramsPlaceholder.append("?");
                params[i] = filter.getAccounts().elementAt(i).name;
                params[filter.getAccounts().size() + i] = filter.getAccounts().elementAt(i).type;
            }
        }

        // Name and type are each tested as a separate set, so a raw contact passes when its name
        // is any listed name and its type is any listed type.
        Cursor cursorFilter = prefs.mCtx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                groupSelection + (!filter.isNoFilter() ? ContactsContract.RawContacts.ACCOUNT_NAME + " in (" + paramsPlaceholder.toString() + ") and "
                        + ContactsContract.RawContacts.ACCOUNT_TYPE + " in (" + paramsPlaceholder.toString() + ")" : ""),
                params, null);
        StringBuffer filteredIds = new StringBuffer();
        if (cursorFilter != null) {
            if (cursorFilter.moveToFirst()) {
                do {
                    if (filteredIds.length() != 0) {
                        filteredIds.append(",");
                    }
                    filteredIds.append(cursorFilter.getString(0));
                } while (cursorFilter.moveToNext());
            }
            cursorFilter.close();
        }
        // These are contact ids from RawContacts. Repeats caused by several raw contacts per
        // contact do no harm inside IN.
        String selection = "_id in (" + filteredIds + ")";

        Cursor cursor = prefs.mCtx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, ModelContact.MINIMUM_FIELDS, selection, null, null);
        // Keyed by contact id; sort removes each entry as it places the contact, and the leftovers
        // are appended after the named contacts.
        Hashtable<Long, ModelContact> contactIndex = new Hashtable<Long, ModelContact>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ModelContact model = new ModelContact(cursor);
                    contactIndex.put(model.getId(), model);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        sort(prefs, contactIndex, contactList);

        mFilterInProgress = false;

        return contactList;
    }

    private static void sort(AppPreferences prefs, Hashtable<Long, ModelContact> contactIndex, Vector<ModelContact> list) {
        // Fetches every StructuredName row with the contact id and the chosen name column, ordered
        // by that name and then by display name. The second column must be the compare name that
        // is read below.
        Cursor sortCursor = prefs.mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID, getSortColumnSelect(prefs)},
                ContactsContract.Data.MIMETYPE + " = ?", new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, getSortColumnSort(prefs));
        if (sortCursor != null) {
            if (sortCursor.moveToFirst()) {
                do {
                    long id = sortCursor.getLong(0);
                    String compareName = sortCursor.getString(1);
                    // Rows whose sort name is empty are skipped here, and their contacts end up in
                    // the leftover pass.
                    if (contactIndex.containsKey(id) && !TextUtils.isEmpty(compareName)) {
                        ModelContact model = contactIndex.get(id);
                        if (!list.contains(model)) {
                            model.setCompareName(compareName);
                            list.add(model);
                        }
                        // Removing the id at its first hit means later name rows for the same
                        // contact are ignored, so each contact appears once at its earliest sorted
                        // position.
                        contactIndex.remove(id);
                    }
                } while (sortCursor.moveToNext());
            }

            sortCursor.close();
        }

        /*
        Contacts without names, just add them to the list
         */
        for (ModelContact contact : contactIndex.values()) {
            // Contacts with no given or family name fall back to the display name. They are
            // appended after all named contacts, in Hashtable iteration order.
            contact.setCompareName(contact.getDisplayName());
            list.add(contact);
        }
    }

    public static ModelContact get(Context ctx, long id) {
        // Looks up a single contact by id. Returns null when no row matches.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, ModelContact.MINIMUM_FIELDS, ContactsContract.Contacts._ID + " = " + id,
                null, ContactsContract.Contacts.DISPLAY_NAME);
        ModelContact model = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = new ModelContact(cursor);
            }
            cursor.close();
        }
        return model;
    }

    public static ModelContactRaw getRaw(Context ctx, long id) {
        // A null projection fetches every RawContacts column for the model.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = " + id,
                null, null);
        ModelContactRaw model = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = new ModelContactRaw(cursor);
            }
            cursor.close();
        }
        return model;
    }

    public static ModelContact getByEmailName(Context ctx, String email, String name) {
        // Email.DATA holds the address, and it must match exactly.
        Cursor cursor = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID},
                ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{email}, null);
        ModelContact model = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    model = get(ctx, cursor.getLong(0));
                    // Stops at the first contact whose display name equals name. If none matches,
                    // the last contact fetched, or null, is returned.
                    if (model != null && model.getDisplayName().equals(name)) {
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return model;
    }

    private static String getSortColumnSort(AppPreferences prefs) {
        // The value "1" selects family-name ordering, and any other value selects given-name
        // ordering.
        boolean altSort = prefs.getString("ContactSortOrder").equals("1");
        // Display name breaks ties between equal family or given names.
        return altSort ? ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + ", " + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
                : ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + ", " + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME;
    }

    private static String getSortColumnSelect(AppPreferences prefs) {
        boolean altSort = prefs.getString("ContactSortOrder").equals("1");
        // The selected column becomes each contact's compare name in sort.
        return altSort ? ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME : ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
    }

    public static Vector<ModelContact> getListWithEmails(AppPreferences prefs, Hashtable<Long, Vector<String>> emails, String filter) {
        String groupSelection = null;
        // The group restriction applies only when ungrouped contacts are hidden and no text filter
        // is given; a text search covers all contacts.
        if (!Utils.getContactShowUngrouped() && TextUtils.isEmpty(filter)) {
            Cursor cursorFilter = prefs.mCtx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.RAW_CONTACT_ID},
                    ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE + " = ?",
                    new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE}, null);

            StringBuffer filteredIds = new StringBuffer();
            if (cursorFilter != null) {
                if (cursorFilter.moveToFirst()) {
                    do {
                        if (filteredIds.length() != 0) {
                            filteredIds.append(",");
                        }
                        filteredIds.append(cursorFilter.getString(0));
                    } while (cursorFilter.moveToNext());
                }
                cursorFilter.close();
            }
            if (filteredIds.length() == 0) {
                groupSelection = "(0 = 1)";
            } else {
                // The Email rows are Data rows, so the clause tests their RAW_CONTACT_ID column
                // instead of _id.
                groupSelection = ContactsContract.Data.RAW_CONTACT_ID + " in (" + filteredIds + ")";
            }
        }

        Vector<ModelContact> contactList = new Vector<ModelContact>();
        Cursor cursor = prefs.mCtx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA}, groupSelection, null, null);
        StringBuffer ids = new StringBuffer();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (ids.length() > 0) {
                        ids.append(",");
                    }
                    // Each email row contributes its contact id, so a contact with two addresses
                    // appears twice in ids. That is harmless inside IN.
                    long id = cursor.getLong(0);
                    ids.append(id);
                    // When a map is supplied, it collects every address per contact. For example,
                    // contact 7 with two addresses maps to a vector holding both.
                    if (emails != null) {
                        if (!emails.containsKey(id)) {
                            emails.put(id, new Vector<String>());
                        }
                        emails.get(id).add(cursor.getString(1));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // With no email rows at all, the Contacts query is skipped and an empty list is returned.
        if (ids.length() > 0) {
            Uri uri = null;
            if (filter == null || filter.length() == 0) {
                uri = ContactsContract.Contacts.CONTENT_URI;
            } else {
                // Unlike getFilteredList, the filter text is encoded here, so slashes stay inside
                // one path segment.
                uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
            }

            // Only contacts that have at least one email address are loaded, optionally narrowed
            // by the name filter URI.
            cursor = prefs.mCtx.getContentResolver().query(uri, ModelContact.MINIMUM_FIELDS, ContactsContract.Contacts._ID + " in (" + ids.toString() + ")", null, null);
            Hashtable<Long, ModelContact> contactIndex = new Hashtable<Long, ModelContact>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ModelContact model = new ModelContact(cursor);
                        contactIndex.put(model.getId(), model);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            sort(prefs, contactIndex, contactList);
        }

        return contactList;
    }

    public static void invalidateDatabaseCache() {
        // Marks the cache only when a getList build is running.
        if (mFilterInProgress) {
            mDoNotSaveInCache = true;
        }
    }

    public static void commit(Context ctx, ModelContact model, String[] fields) {
        // Only existing contacts are updated; a new model is ignored.
        if (!model.isNew()) {
            ContentValues cv = model.getContentValues(fields);
            ctx.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, cv, ContactsContract.Contacts._ID + " = " + model.getId(), null);
        }
    }

    public static void commit(Context ctx, ModelContactRaw model, String[] fields) {
        // Only existing raw contacts are updated, restricted to the given fields.
        if (!model.isNew()) {
            ContentValues cv = model.getContentValues(fields);
            ctx.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, cv, ContactsContract.RawContacts._ID + " = " + model.getId(), null);
        }
    }

    public static void commit(Context ctx, ModelContactRaw model) {
        if (model.isNew()) {
            Uri uri = ctx.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, model.getContentValues());
            // The provider returns the new row's URI, and its last segment is the id. For example,
            // ".../raw_contacts/12" yields 12.
            model.setId(Utils.strToLong(uri.getLastPathSegment()));
        } else {
            ctx.getContentResolver().update(ContactsContract.RawContacts.CONTENT_URI, model.getContentValues(), ContactsContract.RawContacts._ID + " = "
                    + model.getId(), null);
        }

        // Runs after both insert and update, so the data rows are written once the model has its
        // id.
        model.updateData(ctx);
    }

    public static void delete(Context ctx, String lookupKey) {
        // Deletes through the lookup URI, which addresses the contact by lookup key rather than by
        // row id.
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        ctx.getContentResolver().delete(uri, null, null);
    }

    public static Vector<Account> getSortedAccounts(Context ctx) {
        return getSortedAccounts(ctx, true);
    }

    public static Vector<Account> getSortedAccounts(Context ctx, boolean writableOnly) {
        AppPreferences prefs = new AppPreferences(ctx, false);
        // The ContactIgnorePermissions preference widens a writable-only request to all accounts.
        if (writableOnly && prefs.getBoolean("ContactIgnorePermissions")) {
            writableOnly = false;
        }

        List<AccountWithDataSet> accounts = AccountTypeManager.getInstance(ctx).getAccounts(writableOnly);
        Vector<Account> vAccounts = new Vector<Account>();

        /*
        Accounts with the same name and type are listed only once
         */
        for (Account account : accounts) {
            boolean skip = false;
            for (Account existingAccount : vAccounts) {
                // Accounts with the same name and type are kept once, with the first occurrence
                // winning. The check compares each account with all kept ones.
                if (existingAccount.name.equals(account.name) && existingAccount.type.equals(account.type)) {
                    skip = true;
                    break;
                }
            }

            if (!skip) {
                vAccounts.add(account);
            }
        }

        // Accounts are ordered by name, ignoring case.
        Utils.insertionSort(vAccounts, new Comparator<Account>() {
            @Override
            public int compare(Account lhs, Account rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        return vAccounts;
    }

    public static Vector<Utils.ModelIdValue> getSortedGroups(Context ctx, Account account) {
        Vector<Utils.ModelIdValue> groups = new Vector<Utils.ModelIdValue>();
        // Lists one account's groups, ordered by title by the provider. Untitled groups are
        // skipped, and the system prefix is stripped as in groupToString.
        Cursor c = ctx.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, new String[]{ContactsContract.Groups._ID, ContactsContract.Groups.TITLE},
                ContactsContract.Groups.ACCOUNT_NAME + " = ? and " + ContactsContract.Groups.ACCOUNT_TYPE + " = ?",
                new String[]{account.name, account.type}, ContactsContract.Groups.TITLE);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    String groupName = c.getString(1);
                    if (!TextUtils.isEmpty(groupName)) {
                        String SYSTEM = "System Group: ";
                        if (groupName.startsWith(SYSTEM)) {
                            groupName = groupName.substring(SYSTEM.length());
                        }

                        Utils.ModelIdValue group = new Utils.ModelIdValue(c.getLong(0), groupName);
                        groups.add(group);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }

        return groups;
    }

    public static void removeData(Context ctx, ModelContactRaw model, String mimeType) {
        // Removes every data row of the given MIME type that belongs to this raw contact.
        ctx.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{"" + model.getId(), mimeType});
    }

}
