/*
 * Reads and writes category rows through the app's content provider at the categories URI, turning
 * each cursor row into a ModelCategory. Lookups go by row id, by modified time or by exact name,
 * and the sorted list can be narrowed by a flag bitmask before being ordered by name, ignoring
 * case. commit either inserts and takes the new id from the last path segment of the returned URI,
 * or updates the row addressed by the model's id. The parent's context supplies the content
 * resolver for every call.
 */
package net.ixsaza.pocketinformant.database;

import android.database.Cursor;
import android.net.Uri;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;
import net.ixsaza.pocketinformant.provider.database.ProviderCategory;

public class TableCategory extends BaseTable {

    public TableCategory(MainDbInterface parent) {
        super(parent);
    }

    Uri getUri() {
        return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/categories");
    }

    public ModelCategory get(long rowId) {
        ModelCategory model = null;
        // A row id of zero means no category: null is returned without querying.
        if (rowId != 0) {
            Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCategory.ALL_FIELDS, "category_id=" + rowId, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    model = new ModelCategory(cursor);
                }
                cursor.close();
            }
        }
        return model;
    }

    /**
     * Returns every row whose modified value is at or after since. The vector is empty when
     * nothing matches or the provider returns a null cursor.
     */
    public Vector<ModelCategory> getModifiedSince(long since) {
        Vector<ModelCategory> vItems = new Vector<ModelCategory>();
        Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCategory.ALL_FIELDS, "modified>=" + since, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ModelCategory item = new ModelCategory(cursor);
                    vItems.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return vItems;
    }

    public ModelCategory getCategoryByName(String name) {
        ModelCategory model = null;
        // The name is bound as a selection argument, so quotes in it need no escaping. If several
        // rows share the name, the first one the cursor returns wins.
        Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCategory.ALL_FIELDS, "name=?", new String[] { name }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                model = new ModelCategory(cursor);
            }
            cursor.close();
        }
        return model;
    }

    public String getCategoryColorByName(String name) {
        String color = null;
        // Only the color column is fetched. Returns null when no category has that name.
        Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), new String[] { "color" }, "name=?", new String[] { name }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                color = cursor.getString(0);
            }
            cursor.close();
        }
        return color;
    }

    public Vector<ModelCategory> getSortedList() {
        // A filter of -1 turns off flag filtering, so every category is returned.
        return getSortedList(-1);
    }

    public Vector<ModelCategory> getSortedList(int flagFilter) {
        Vector<ModelCategory> vItems = new Vector<ModelCategory>();
        Cursor cursor = mParent.mCtx.getContentResolver().query(getUri(), ProviderCategory.ALL_FIELDS, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    ModelCategory item = new ModelCategory(cursor);
                    // Keeps an item when its flags share at least one bit with flagFilter. With
                    // flagFilter 7, flags 2 pass (2 & 7 = 2) but flags 8 do not (8 & 7 = 0).
                    if (flagFilter == -1 || (item.getFlags() & flagFilter) != 0) {
                        vItems.add(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Sorting runs only inside the null-cursor check; with a null cursor the result is
            // empty anyway.
            Utils.insertionSort(vItems, new Comparator<ModelCategory>() {
                @Override
                public int compare(ModelCategory object1, ModelCategory object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
        }
        return vItems;
    }

    /**
     * Inserts only when getCategoryByName finds no row with this name, so repeated calls with the
     * same name add it once.
     */
    public void addCategoryIfMissing(String strName) {
        ModelCategory category = getCategoryByName(strName);
        if (category == null) {
            category = new ModelCategory();
            category.setName(strName);
            commit(category);
        }
    }

    public void commit(ModelCategory model) {
        if (model.isNew()) {
            Uri newItem = mParent.mCtx.getContentResolver().insert(getUri(), model.getContentValues(false));
            // The new id is the text after the last '/'. For example, ".../categories/42" yields
            // "42". With no slash, the whole string is parsed.
            String strId = newItem.toString();
            if (strId.lastIndexOf('/') != -1) {
                strId = strId.substring(strId.lastIndexOf('/') + 1, strId.length());
            }
            model.setId(Utils.strToLong(strId));
        } else {
            // Updates address one row by appending the model's id as a path segment to the
            // categories URI.
            mParent.mCtx.getContentResolver().update(getUri().buildUpon().appendPath("" + model.getId()).build(), model.getContentValues(false), null, null);
        }
    }

    public void delete(long rowId) {
        mParent.mCtx.getContentResolver().delete(Uri.withAppendedPath(getUri(), "" + rowId), null,null);
    }

    public void updateAndroidCalendarCategories() {
        // Deletes every category whose flags have any of the three lowest bits set (mask 7), using
        // the same test as getSortedList.
        Vector<ModelCategory> vCategories = getSortedList(7);
        Enumeration<ModelCategory> e = vCategories.elements();
        while (e.hasMoreElements()) {
            ModelCategory model = e.nextElement();
            delete(model.getId());
        }
    }

}
