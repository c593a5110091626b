/*
 * Handles lookup rows, among them projects and contexts, with a custom delete. It first walks the
 * matching rows once to gather project and context ids and to record each row that has an external
 * UID in the deleted table. After closing the cursor, it resets tasks pointing at those ids to 0
 * through TableTask.update. It then deletes the rows and broadcasts a delete action.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import net.ixsaza.pocketinformant.database.TableTask;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

public class ProviderLookup extends BaseProvider {


	public static final String TAG = "TableLookup";
	
	public static final String DATABASE_TABLE = "lookup";
	public static final String DATA_TYPE = "lookups";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	@Override
	public int getDeletedModelType() { return ModelDeleted.TYPE_LOOKUP; }
	

	
	public static final String KEY_ROWID = "lookup_id";
	public static final String KEY_TYPE = "type";
	public static final String KEY_VALUE = "value";
	public static final String KEY_CUSTOM_FIELD_1 = "custom_field_1";
	public static final String KEY_CUSTOM_FIELD_2 = "custom_field_2";
	public static final String KEY_CUSTOM_FIELD_3 = "custom_field_3";
	public static final String KEY_CUSTOM_FIELD_4 = "custom_field_4";
	public static final String KEY_CUSTOM_FIELD_5 = "custom_field_5";
	public static final String KEY_EXTERNAL_UID = "external_uid";
	public static final String KEY_MODIFIED = "modified";

	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_TYPE, KEY_VALUE,
		KEY_CUSTOM_FIELD_1, KEY_CUSTOM_FIELD_2, KEY_CUSTOM_FIELD_3, KEY_CUSTOM_FIELD_4, 
		KEY_CUSTOM_FIELD_5, KEY_EXTERNAL_UID, KEY_MODIFIED };
	
	public ProviderLookup(ContentProvider parent, MainDbDirect db) {
		super(parent, db, true);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// The rewritten selection is used for both the read and the delete, so the same rows are
		// collected and removed.
		selection = updateSelectionWithId(uri, selection, DATA_TYPE, KEY_ROWID);
		
		// Collect deleted projects and contexts so tasks can be detached from them
		Cursor c = mDb.mDb.query(DATABASE_TABLE, ALL_FIELDS, 
				selection, selectionArgs, null, null, null);

		// Ids are joined with commas: projects 4 and 9 give "4,9", and later the clause project_id
		// IN (4,9).
		StringBuffer projects = new StringBuffer();
		StringBuffer contexts = new StringBuffer();
		if (c != null) {

			if (c.moveToFirst()) {
				do {
					ModelLookup ml = new ModelLookup(c);
					if (ml.getType() == ModelLookup.TYPE_PROJECT) {
						if (projects.length() != 0)
							projects.append(",");
						projects.append(ml.getId());
					}
					else if (ml.getType() == ModelLookup.TYPE_CONTEXT) {
						if (contexts.length() != 0)
							contexts.append(",");
						contexts.append(ml.getId());
					}
					
					// Mark as deleted
					if (!TextUtils.isEmpty(ml.getExternalUID())) {

						// The deleted table is keyed by timestamp, so the key starts at the
						// current millisecond and counts down until no row has it; if T and T-1
						// are taken, T-2 is used. The lookup's type goes into calendar_id.
						long id = System.currentTimeMillis();
						while (true) {
							Cursor c1 = mDb.mDb.query(ProviderDeleted.DATABASE_TABLE, 
									new String[] { ProviderDeleted.KEY_ROWID }, 
									ProviderDeleted.KEY_ROWID + "=" + id, null, null, null, null);
							int count = c1.getCount();
							c1.close();
							if (count == 0) {
								ContentValues cv = new ContentValues();
								cv.put(ProviderDeleted.KEY_ROWID, id);
								cv.put(ProviderDeleted.KEY_TYPE, getDeletedModelType());
								cv.put(ProviderDeleted.KEY_CALENDAR_ID, ml.getType());
								cv.put(ProviderDeleted.KEY_EXTERNAL_UID, ml.getExternalUID());
								
								mDb.mDb.insert(ProviderDeleted.DATABASE_TABLE, null, cv);
								break;
							} else {
								id--;
							}
						}
					
						
					}
					
				} while (c.moveToNext());
			}
			// Close cursor before starting new queries here
			c.close();
			
			// Tasks keep their rows; only project_id, and below it context_id, is set to 0. This
			// goes through TableTask.update with mParent rather than this database handle.
			if (projects.length() != 0) {
				ContentValues cv = new ContentValues();
				cv.put("project_id", 0);
				
				TableTask.update(mParent, 
						"project_id" 
						+ " IN (" + projects.toString() + ")",
						cv);
			}
			if (contexts.length() != 0) {
				ContentValues cv = new ContentValues();
				cv.put("context_id", 0);
				TableTask.update(mParent, 
						"context_id" 
						+ " IN (" + contexts.toString() + ")",
						cv);
			}
		}
		
		// Now delete self
		int retVal = mDb.mDb.delete(DATABASE_TABLE, selection, selectionArgs);

		// mLastId is sent as the id string only when it is nonzero, otherwise null.
		broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_DELETE",
				mLastId==0?null:("" + mLastId), CHANGE_DELETED, mLastId, getTableTag());

		return retVal;
		
	}
}
