/*
 * Creates one wrapper object per table, each holding this instance as its parent, and exposes them
 * as public fields. invalidateDatabaseCache passes the call on to every wrapper plus
 * TableContact's static method. clearDatabase sends a single delete to the provider's clearAll
 * URI.
 */
package net.ixsaza.pocketinformant.database;

import android.content.Context;
import android.net.Uri;

import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

public class MainDbInterface{

	public static final String TAG = "MainDbInterface";

	public AppPreferences mPrefs;
	public Context mCtx = null;
	
	public TableTask mTblTask;
	public TableEvent mTblEvent;
	public TableRecur mTblRecur;
	public TableException mTblException;
	public TableLookup mTblLookup;
	public TableCategory mTblCategory;
	public TableDeleted mTblDeleted;
	public TableCalendar mTblCalendar;
	public TableSyncAlarm mTblSyncAlarm;
	public TableSyncAttendee mTblSyncAttendee;
	public TableSyncLocation mTblSyncLocation;
	
	public MainDbInterface(Context ctx) {
		initDatabase(ctx);
	}
	
	private synchronized void initDatabase(Context ctx) {
		// Set before any table is built, because TableCalendar's BaseTable constructor reads
		// parent.mCtx.
		mCtx = ctx;
		mPrefs = new AppPreferences(mCtx, false);
		mTblTask = new TableTask(this);
		mTblEvent = new TableEvent(this);
		mTblRecur = new TableRecur(this);
		mTblException = new TableException(this);
		mTblLookup = new TableLookup(this);
		mTblCategory = new TableCategory(this);
		mTblDeleted = new TableDeleted(this);
		mTblCalendar = new TableCalendar(this);
		mTblSyncAlarm = new TableSyncAlarm(this);
		mTblSyncAttendee = new TableSyncAttendee(this);
		mTblSyncLocation = new TableSyncLocation(this);
	}

	public void invalidateDatabaseCache() {
		mTblTask.invalidateDatabaseCache();
		mTblEvent.invalidateDatabaseCache();
		mTblRecur.invalidateDatabaseCache();
		mTblException.invalidateDatabaseCache();
		mTblLookup.invalidateDatabaseCache();
		mTblCategory.invalidateDatabaseCache();
		mTblDeleted.invalidateDatabaseCache();
		// TableContact has no field here, so its cache is cleared through a static call.
		TableContact.invalidateDatabaseCache();
		mTblCalendar.invalidateDatabaseCache();
		mTblSyncAlarm.invalidateDatabaseCache();
		mTblSyncAttendee.invalidateDatabaseCache();
		mTblSyncLocation.invalidateDatabaseCache();
	}
	
	
	/*
	 * /clearAll
	 */

	Uri getClearUri() {
		return Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/clearAll");
	}

	
	public void clearDatabase() {
		// No selection is passed, so the provider decides what is removed for this URI.
		mCtx.getContentResolver().delete(getClearUri(), null, null);
	}
}
