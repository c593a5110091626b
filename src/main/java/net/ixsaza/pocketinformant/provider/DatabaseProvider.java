/*
 * Routes every content-provider call on one authority to a per-table handler, and all the handlers
 * share one database object. Startup registers two broadcast receivers and then tries to open the
 * database. If the storage card is missing or the database file does not exist, the provider
 * starts with no handlers, and each later call retries the open first. The handler map, URI
 * matcher and database handle are guarded by the provider's own monitor. The synchronized call
 * methods and both receivers hold that monitor, so a close or copy never overlaps a running query
 * or write.
 */
package net.ixsaza.pocketinformant.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.provider.database.BaseProvider;
import net.ixsaza.pocketinformant.provider.database.MainDbDirect;
import net.ixsaza.pocketinformant.provider.database.ProviderCalendar;
import net.ixsaza.pocketinformant.provider.database.ProviderCategory;
import net.ixsaza.pocketinformant.provider.database.ProviderClearAll;
import net.ixsaza.pocketinformant.provider.database.ProviderDeleted;
import net.ixsaza.pocketinformant.provider.database.ProviderEvent;
import net.ixsaza.pocketinformant.provider.database.ProviderEventExtra;
import net.ixsaza.pocketinformant.provider.database.ProviderException;
import net.ixsaza.pocketinformant.provider.database.ProviderInstance;
import net.ixsaza.pocketinformant.provider.database.ProviderInstanceAlarm;
import net.ixsaza.pocketinformant.provider.database.ProviderLookup;
import net.ixsaza.pocketinformant.provider.database.ProviderRecur;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncAlarm;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncAttendee;
import net.ixsaza.pocketinformant.provider.database.ProviderSyncLocation;
import net.ixsaza.pocketinformant.provider.database.ProviderTask;
import net.ixsaza.pocketinformant.provider.database.ProviderTaskAlarm;
import net.ixsaza.pocketinformant.provider.database.ProviderTaskClear;

public class DatabaseProvider extends ContentProvider {

	private static final int URI_TASKS = 0;
	private static final int URI_EVENTS = 1;
	private static final int URI_RECUR = 2;
	private static final int URI_EXCEPTION = 3;
	private static final int URI_LOOKUP = 4;
	private static final int URI_CATEGORY = 5;
	private static final int URI_DELETED = 6;
	private static final int URI_INSTANCES = 7;
	private static final int URI_TASK_ALARMS = 8;
    private static final int URI_INSTANCE_ALARMS = 9;
	private static final int URI_EVENT_EXTRA = 11;
	private static final int URI_TASK_CLEAR = 12;
	private static final int URI_CALENDAR = 13;

	private static final int URI_CLEAR_ALL = 100;

	private static final int URI_SYNC_ALARM = 50;
	private static final int URI_SYNC_ATTENDEE = 51;
	private static final int URI_SYNC_LOCATION = 52;

	/**
	 * Used both to register matcher paths and to build the URI that insert returns, so changing it
	 * changes the URIs callers send and receive.
	 */
	public static String AUTHORITY = "net.ixsaza.pocketinformant.provider.database";

	/**
	 * Built only by a successful initDatabase, and every match call comes after
	 * ensureDatabaseIsOpened returned true, so it is never read while null.
	 */
	private UriMatcher URI_MATCHER;

	/**
	 * Keyed by the URI_ codes above; one handler serves both its table path and that path with a
	 * trailing numeric id.
	 */
	Map<Integer, BaseProvider> mProviders;
	MainDbDirect mDb;

	/**
	 * Holds the same monitor as the synchronized call methods, so the handle is dropped between
	 * calls, never during one. Nulling mDb makes the next call rebuild the handlers and matcher.
	 * If mDb is already null, close throws and the catch swallows it.
	 */
	private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (DatabaseProvider.this) {
				try {
					mDb.close();
				} catch (Exception e) {
					//do nothing
				}
				mDb = null;
			}
		}
	};

	/**
	 * Copies the open database under the provider's lock, so no write is running at the time; any
	 * failure, including a null handle after an unmount, is ignored.
	 */
	private BroadcastReceiver mDuplicateDbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			synchronized (DatabaseProvider.this) {
				try {
					mDb.makeCopy();
				} catch (Exception e) {
					//do nothing
				}
			}
		}
	};

	@Override
	public boolean onCreate() {
		IntentFilter unmountFilter = new IntentFilter();
		unmountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Unmount intents carry a file: URI for the mount point, and a filter with no data scheme
		// does not match an intent that has data.
		unmountFilter.addDataScheme("file");
		getContext().registerReceiver(mUnmountReceiver, unmountFilter);

		IntentFilter duplicateDbFilter = new IntentFilter();
		duplicateDbFilter.addAction("net.ixsaza.pocketinformant.DUPLICATE_DATABASE");
		getContext().registerReceiver(mDuplicateDbReceiver, duplicateDbFilter);

		// A false result only reports creation as failed; the receivers stay registered and later
		// calls retry the open.
		return initDatabase();
	}
	
	private synchronized boolean initDatabase() {
		if(MainDbDirect.sdCardAvailable()) {
			mDb = new MainDbDirect(getContext());
			// A missing database file is not created here; the handle is closed and dropped so the
			// next call checks again.
			if(mDb.databaseExists()) {
				mProviders = new HashMap<Integer, BaseProvider>();

				mProviders.put(URI_TASKS, new ProviderTask(this, mDb));
				mProviders.put(URI_EVENTS, new ProviderEvent(this, mDb));
				mProviders.put(URI_RECUR, new ProviderRecur(this, mDb));
				mProviders.put(URI_EXCEPTION, new ProviderException(this, mDb));
				mProviders.put(URI_LOOKUP, new ProviderLookup(this, mDb));
				mProviders.put(URI_CATEGORY, new ProviderCategory(this, mDb));
				mProviders.put(URI_DELETED, new ProviderDeleted(this, mDb));
				mProviders.put(URI_INSTANCES, new ProviderInstance(this, mDb));
				mProviders.put(URI_TASK_ALARMS, new ProviderTaskAlarm(this, mDb));
				mProviders.put(URI_INSTANCE_ALARMS, new ProviderInstanceAlarm(this, mDb));
				mProviders.put(URI_EVENT_EXTRA, new ProviderEventExtra(this, mDb));
				mProviders.put(URI_TASK_CLEAR, new ProviderTaskClear(this, mDb));
				mProviders.put(URI_CALENDAR, new ProviderCalendar(this, mDb));

				mProviders.put(URI_CLEAR_ALL, new ProviderClearAll(this, mDb));

				mProviders.put(URI_SYNC_ALARM, new ProviderSyncAlarm(this, mDb));
				mProviders.put(URI_SYNC_ATTENDEE, new ProviderSyncAttendee(this, mDb));
				mProviders.put(URI_SYNC_LOCATION, new ProviderSyncLocation(this, mDb));

				URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
				for(int code : mProviders.keySet()) {
					URI_MATCHER.addURI(AUTHORITY, mProviders.get(code).getDataType(), code);
					URI_MATCHER.addURI(AUTHORITY, mProviders.get(code).getDataType() + "/#", code);
				}

				return true;
			}
			mDb.close();
			mDb = null;
		}

		return false;
	}

	/**
	 * Reopens lazily after an unmount or a failed start; while the card or file is absent it
	 * returns false, and callers return 0 or null instead of throwing.
	 */
	public synchronized boolean ensureDatabaseIsOpened() {
		if(mDb == null)
			return initDatabase();
		return true;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		if(ensureDatabaseIsOpened()) {
			int sel = URI_MATCHER.match(uri);
			// For an unknown path, UriMatcher returns NO_MATCH (-1), which is never a key, so the
			// call ends in this exception rather than with a null handler.
			if(!mProviders.containsKey(sel))
				throw new IllegalStateException("Unrecognized URI:" + uri);
			BaseProvider provider = mProviders.get(sel);
			result = provider.delete(uri, selection, selectionArgs);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		if(ensureDatabaseIsOpened()) {
			int sel = URI_MATCHER.match(uri);
			if(!mProviders.containsKey(sel))
				throw new IllegalStateException("Unrecognized URI:" + uri);

			BaseProvider provider = mProviders.get(sel);

			long id = provider.insert(values);
			result = Uri.parse("content://" + AUTHORITY + "/" + provider.getDataType() + "/" + id);
		}
		return result;
	}

	@Override
	public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        int result = 0;
		if(ensureDatabaseIsOpened()) {
			int sel = URI_MATCHER.match(uri);
			if(!mProviders.containsKey(sel))
				throw new IllegalStateException("Unrecognized URI:" + uri);
			
			BaseProvider provider = mProviders.get(sel);

			result = provider.bulkInsert(values);
		}
		return result;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor result = null;
		
		if(ensureDatabaseIsOpened()) {
			int sel = URI_MATCHER.match(uri);
			if(!mProviders.containsKey(sel))
				throw new IllegalStateException("Unrecognized URI:" + uri);
			
			BaseProvider provider = mProviders.get(sel);			

			result = provider.query(uri, projection, selection, selectionArgs, sortOrder);
		}
		
		return result;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        int result = 0;
		if(ensureDatabaseIsOpened()) {
			int sel = URI_MATCHER.match(uri);
			if(!mProviders.containsKey(sel))
				throw new IllegalStateException("Unrecognized URI:" + uri);

			BaseProvider provider = mProviders.get(sel);

			result = provider.update(uri, values, selection, selectionArgs);
		}
		return result;
	}
}
