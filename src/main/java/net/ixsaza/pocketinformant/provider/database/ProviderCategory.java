/*
 * Maps the category table for the provider layer: it supplies the table name, columns, tag and
 * data type string to BaseProvider, plus two deletion hooks. queryInfoForDeletion reads only the
 * id and external UID of the matching rows, and getDeletedModelType tags them with
 * ModelDeleted.TYPE_CATEGORY.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.database.Cursor;
import android.net.Uri;

import net.ixsaza.pocketinformant.model.ModelDeleted;

public class ProviderCategory extends BaseProvider {


	public static final String TAG = "TableCategory";
	
	public static final String DATABASE_TABLE = "category";
	public static final String DATA_TYPE = "categories";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return DATABASE_TABLE; }
	@Override
	public String getTableTag() { return TAG; }
	@Override
	public String getIdColumnName() { return KEY_ROWID; }
	

	
	public static final String KEY_ROWID = "category_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_ICON = "icon";
	public static final String KEY_COLOR = "color";
	public static final String KEY_EXTERNAL_UID = "external_uid";
	public static final String KEY_MODIFIED = "modified";
	public static final String KEY_FLAGS = "flags";

	public static final String[] ALL_FIELDS = { KEY_ROWID, KEY_NAME, KEY_ICON,
			KEY_COLOR, KEY_EXTERNAL_UID, KEY_MODIFIED, KEY_FLAGS };
	
	public ProviderCategory(ContentProvider parent, MainDbDirect db) {
		super(parent, db, true);
	}
	
	/**
	 * Goes through this class's own query with the caller's URI and selection, unsorted, so the
	 * cursor holds two columns: category_id, then external_uid.
	 */
	@Override
	public Cursor queryInfoForDeletion(Uri uri, String selection,
			String[] selectionArgs) {
		return query(uri, 
				new String[] { getIdColumnName(), KEY_EXTERNAL_UID }, 
				selection, selectionArgs, null);
	}

    @Override
    public int getDeletedModelType() {
        return ModelDeleted.TYPE_CATEGORY;
    }
}
