package net.ixsaza.pocketinformant.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Authority that the task-only sync adapters (Google Tasks, Toodledo) are registered for. It
 * holds no data: the adapters read and write the app's database through MainDbInterface, and
 * this provider only gives the sync framework an authority to schedule and report syncs under.
 */
public class TaskProvider extends ContentProvider {

	public static final String AUTHORITY = "net.ixsaza.pocketinformant.provider.task";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
