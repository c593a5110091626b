/*
 * Turns a delete request for the clearAll data type into a full rebuild of the database through
 * mDb.recreate(). The other operations do nothing: query gives null, and insert and update give 0.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class ProviderClearAll extends BaseProvider {

	
	
	public static final String DATA_TYPE = "clearAll";
	
	@Override
	public String getDataType() { return DATA_TYPE; }
	
	@Override
	public String getTableName() { return ""; }
	@Override
	public String getTableTag() { return ""; }
	@Override
	public String getIdColumnName() { return ""; }
	

	public ProviderClearAll(ContentProvider parent, MainDbDirect db) {
		super(parent, db, false);
	}


	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	/**
	 * The URI and selection are ignored. Integer.MAX_VALUE is returned in place of a row count,
	 * whatever the tables held.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		mDb.recreate();
		return Integer.MAX_VALUE;
	}

	@Override
	public long insert(ContentValues initialValues) {
		// Does nothing.
		return 0; 
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
