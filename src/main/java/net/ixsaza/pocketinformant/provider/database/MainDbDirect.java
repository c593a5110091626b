/*
 * Opens the application's SQLite file in a fixed folder on external storage, creates it with a
 * base schema when it is absent, and brings it to DB_VERSION through a chain of upgrader objects
 * that each raise the stored user_version by one. The constructor runs initDatabase. It calls
 * initDatabaseFile to make sure the file exists, then opens it, runs the upgrades, sets the
 * journal mode and vacuums. It then registers a receiver that finishes an Activity context when
 * media is unmounted. Two static volatile flags make init and upgrade work run one at a time
 * across instances. close, recreate and makeCopy all close mDb first, and recreate and makeCopy
 * then run initDatabase again.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.TimeZone;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * Direct access to the application database file on the sd card.
 */
public class MainDbDirect {
	public static final String TAG = "MainDbDirect";
	
	/**
	 * An absolute path, not resolved through Environment; every file path here is this folder plus
	 * "/" plus DB_FILE_NAME.
	 */
	public static final String DB_FILE_FOLDER = "/sdcard/PocketInformant";
	private static final String DB_FILE_NAME = "pi_data";
	
	private static final int DB_VERSION = 19;
	/**
	 * Version stamped on a freshly created file; createDatabase builds the same tables the 5-to-6
	 * upgrader rebuilds, so a new file then runs every upgrader from 6-to-7 through 18-to-19.
	 */
	private static final int DB_CREATE_VERSION = 6;
	/**
	 * Assigned in initDatabaseFile only while the schema is created, then reassigned to the
	 * read-write handle in initDatabase; every upgrader works directly on it.
	 */
	public SQLiteDatabase mDb;
	public Context mCtx;
	public AppPreferences mPrefs;
	/**
	 * False unless initDatabaseFile found the file on disk after its create step; initDatabase
	 * opens the database only when this is true.
	 */
	boolean mDatabaseExists;
	
	/**
	 * Static so that all instances share them; initDatabase sleeps in 100 ms steps while either
	 * one is set.
	 */
	static volatile boolean msDatabaseUpgradeInProcess = false;
	static volatile boolean msDatabaseInitInProcess = false;
	
	/**
     * All the database upgrader classes, in order.
     * Each upgrader class implements the interface DatabaseUpgrader.
     */
	private DatabaseUpgrader[] upgraders = new DatabaseUpgrader[] { new UpgradeFrom5To6(), new UpgradeFrom6To7(), new UpgradeFrom7To8(), new UpgradeFrom8To9(), new UpgradeFrom9To10(), new UpgradeFrom10To11(), new UpgradeFrom11To12(), new UpgradeFrom12To13(), new UpgradeFrom13To14(), new UpgradeFrom14To15(), new UpgradeFrom15To16(), new UpgradeFrom16To17(), new UpgradeFrom17To18(), new UpgradeFrom18To19() };
	
	/**
	 * Failures during init are swallowed, so callers should check databaseExists() before relying
	 * on mDb.
	 */
	public MainDbDirect(Context context) {
		initDatabase(context, false);
	}
	
	/**
	 * Synchronized on the instance, and on the class during the wait, so that checking and setting
	 * msDatabaseInitInProcess happen together across instances.
	 */
	private synchronized void initDatabase(Context context, boolean recreateDatabase) {
		// Always wait until database upgrades and initializations have finished.
		synchronized (MainDbDirect.class) {
			try {
				while (msDatabaseUpgradeInProcess || msDatabaseInitInProcess) {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// An interrupted sleep returns here before the flag is set, leaving mDb, mCtx and
				// mPrefs unchanged.
				return;
			}
			// Lock-down...
			msDatabaseInitInProcess = true;
		}
		
		try {
			// Must run before the open below: it creates the schema if needed, closes its own
			// handle and sets mDatabaseExists.
			boolean bJustCreated = initDatabaseFile(context, recreateDatabase);
			mCtx = context;
			// Created before the upgrades run, because the 11-to-12, 12-to-13 and 13-to-14
			// upgraders read and write preferences through mPrefs.
			mPrefs = new AppPreferences(context, false);
			
			if (mDatabaseExists) {
				mDb = SQLiteDatabase.openDatabase(DB_FILE_FOLDER + "/" + DB_FILE_NAME, null, SQLiteDatabase.OPEN_READWRITE);

				if (bJustCreated) {
					// A new file has user_version 0, so stamping 6 makes the chain start at the
					// 6-to-7 upgrader; for example, 6 differs from 19, so the upgraders from
					// 6-to-7 through 18-to-19 run.
					mDb.setVersion(DB_CREATE_VERSION);
				}
				if (mDb.getVersion() != DB_VERSION) {
					this.upgradeDatabase(mDb.getVersion(), DB_VERSION);
					// Stamped after the chain returns even if an upgrader threw, because
					// upgradeDatabase drops the exceptions of individual upgraders.
					mDb.setVersion(DB_VERSION);
				}

				// Normalize the db (temp tables, etc).
				try {
					mDb.execSQL("PRAGMA journal_mode=DELETE;");
				} catch (Exception e) {}
				try {
					// VACUUM rebuilds the whole file on every open, so opening takes longer as the
					// data grows.
					mDb.execSQL("VACUUM;");
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Take action if sd card ejected.
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				intentFilter.addDataScheme("file");
				// close() is the only place this receiver is unregistered.
				mCtx.registerReceiver(mUnmountReceiver, intentFilter);
			}
		} catch (Exception e) {
			// Ignore, database will just be unavailable.
		}
		// Unlock.
		msDatabaseInitInProcess = false;
	}
	
	/**
	 * Returns true only when this call created a fresh schema. mDatabaseExists is reset first,
	 * reflects whether the file is present at the end, and stays false if anything throws.
	 */
	private boolean initDatabaseFile (Context context, boolean recreateDatabase) {
		boolean bJustCreated = false;
		mDatabaseExists = false;
		try {
			File dbFolder = new File(DB_FILE_FOLDER);
			if (!dbFolder.exists()) {
				dbFolder.mkdirs();
			}
			File dbFile = new File(DB_FILE_FOLDER + "/" + DB_FILE_NAME);
			if (recreateDatabase) {
				// Deleting first sends the code into the create branch below even though the file
				// existed.
				dbFile.delete();
	        }
		    if (recreateDatabase || !dbFile.exists()) {
				// CREATE_IF_NECESSARY has SQLite create the empty file that createDatabase then
				// fills.
				mDb = SQLiteDatabase.openDatabase(DB_FILE_FOLDER + "/" + DB_FILE_NAME, null, SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.OPEN_READWRITE);
				createDatabase();
				// Closed so that initDatabase can reopen the file with plain OPEN_READWRITE and
				// stamp its version.
				mDb.close();
				bJustCreated = true;
		    }
		    
	    	mDatabaseExists = dbFile.exists();
		} catch (Exception e) {
			Log.w(TAG, "Problem with database file init: " + e.toString());
		}
		return bJustCreated;		
	}
	
	private BroadcastReceiver mUnmountReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        // Only an Activity context can be finished; for any other context the broadcast has no
	        // effect.
	        if (mCtx instanceof Activity) {
	        	((Activity)mCtx).finish();
	        }
	    }
	};
	
	// Checks whether sd card is available.
	public static boolean sdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	// Does database file exist.
	public boolean databaseExists() {
		return mDatabaseExists;
	}
	
	/**
	 * Expects initDatabase to have opened the file, since that is the only path that registers the
	 * receiver unregistered here.
	 */
	public void close() {
		mDb.close();
		mCtx.unregisterReceiver(mUnmountReceiver);
	}
	
	/**
	 * Deletes the file and rebuilds it from scratch, so all stored data is lost; the new file then
	 * runs the full upgrade chain from version 6.
	 */
	public void recreate() {
		mDb.close();
		initDatabase(mCtx, true);
	}
	
	public void makeCopy() {
		// Closed first so that the copy is taken of the file with no open handle on it.
		mDb.close();
		// Copy the database.
		InputStream inputFileStream = null;
		OutputStream outputStream = null;
		try {
			File dbFile = new File(DB_FILE_FOLDER + "/" + DB_FILE_NAME);
			inputFileStream = new FileInputStream(dbFile);
			// Set the file name, ex.: pi_data.2007.01.29_19.22.55.123
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
		    // Calendar.MONTH is zero-based, hence the +1; for example, January is written as 01.
		    String name = String.format("%04d.%02d.%02d_%02d.%02d.%02d.%03d",
		    		cal.get(Calendar.YEAR), 
		    		cal.get(Calendar.MONTH) + 1,
		    		cal.get(Calendar.DAY_OF_MONTH),
		    		cal.get(Calendar.HOUR_OF_DAY),
		    		cal.get(Calendar.MINUTE),
		    		cal.get(Calendar.SECOND),
		    		cal.get(Calendar.MILLISECOND));
		    File outputFile = new File(DB_FILE_FOLDER + "/" + DB_FILE_NAME + "." + name);
	        outputStream = new FileOutputStream(outputFile);
	        int bytesRead = 0;
	        byte[] streamBuffer = new byte[1024];
	        // read returns -1 at end of file, which ends the loop.
	        while ((bytesRead = inputFileStream.read(streamBuffer)) > 0) {
	            outputStream.write(streamBuffer, 0, bytesRead);
	        }
	        // The finally block closes both streams again; each of those closes is wrapped in its
	        // own try.
	        outputStream.close();
	        inputFileStream.close();
	        
		} catch (Exception e) {
			Utils.logException(e);
		} finally {
			if (outputStream != null) {
				try { outputStream.close(); } catch (Exception e) {}
			}
			if (inputFileStream != null) {
				try { inputFileStream.close(); } catch (Exception e) {}
			}
		}
		
	    // Reopens the original file; the copy stays beside it with the timestamp suffix.
	    initDatabase(mCtx, false);
	}
	
	/**
	 * Drops only the eight tables that createDatabase makes. SQLite also drops each table's
	 * indexes and triggers, so createDatabase can recreate them without name clashes.
	 */
	private void dropTables() {  
		mDb.execSQL("DROP TABLE IF EXISTS event;");
	    mDb.execSQL("DROP TABLE IF EXISTS task;");
	    mDb.execSQL("DROP TABLE IF EXISTS instance;");
	    mDb.execSQL("DROP TABLE IF EXISTS recur;");
	    mDb.execSQL("DROP TABLE IF EXISTS exception;");
	    mDb.execSQL("DROP TABLE IF EXISTS category;");
	    mDb.execSQL("DROP TABLE IF EXISTS deleted;");
	    mDb.execSQL("DROP TABLE IF EXISTS lookup;");
	}
	
	/*
	 * Create database tables.
	 */
	private void createDatabase() {
	    // Builds the version-6 schema on the current mDb. The first CREATE throws if the tables
	    // already exist, so this runs only on an empty file or after dropTables.
	    mDb.execSQL("CREATE TABLE event (event_id INTEGER PRIMARY KEY, subject TEXT, location TEXT, date_start INTEGER, date_end INTEGER, all_day INTEGER NOT NULL DEFAULT 0, attendees TEXT, alarm TEXT, status INTEGER NOT NULL DEFAULT 0, note TEXT, recur_id INTEGER, categories TEXT, privacy INTEGER NOT NULL DEFAULT 0, exception_id INTEGER, external_uid TEXT, modified INTEGER NOT NULL DEFAULT 0, template_name TEXT, icon TEXT, color TEXT, links TEXT);");

	    mDb.execSQL("CREATE TABLE task (task_id INTEGER PRIMARY KEY, subject TEXT, date_start INTEGER NOT NULL DEFAULT 0, date_end INTEGER NOT NULL DEFAULT 0, date_alarm INTEGER NOT NULL DEFAULT 0, date_completed INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0, progress INTEGER NOT NULL DEFAULT 0, importance INTEGER NOT NULL DEFAULT 1, recur_id INTEGER, recur_details INTEGER NOT NULL DEFAULT 0, categories TEXT, note TEXT, privacy INTEGER NOT NULL DEFAULT 0, external_uid TEXT NOT NULL , modified INTEGER NOT NULL DEFAULT 0, project_id INTEGER NOT NULL DEFAULT 0, context_id INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, gtd_status INTEGER NOT NULL DEFAULT 0, template_name TEXT, icon TEXT, color TEXT, links TEXT, priority TEXT);");

	    // The UNIQUE clause allows only one row per event, begin and end, so inserting a duplicate
	    // instance fails.
	    mDb.execSQL("CREATE TABLE instance (instance_id INTEGER PRIMARY KEY,event_id INTEGER,begin INTEGER,end INTEGER,startDay INTEGER,endDay INTEGER,startMinute INTEGER,endMinute INTEGER,UNIQUE (event_id, begin, end));");

	    mDb.execSQL("CREATE TABLE recur (recur_id INTEGER PRIMARY KEY, parent_id INTEGER, parent_type INTEGER, type INTEGER, interval INTEGER, time_start INTEGER, time_end INTEGER, pattern_start INTEGER, pattern_end INTEGER, occurrences INTEGER, day_of_week_mask INTEGER, day_of_month INTEGER, month_of_year INTEGER, instance INTEGER, modified INTEGER NOT NULL DEFAULT 0);");

	    mDb.execSQL("CREATE TABLE exception (exception_id INTEGER PRIMARY KEY, recur_id INTEGER, parent_id INTEGER, original_date INTEGER, flags INTEGER, modified INTEGER NOT NULL DEFAULT 0);");

	    mDb.execSQL("CREATE TABLE category (category_id INTEGER PRIMARY KEY, name TEXT, icon TEXT, color TEXT, flags INTEGER, external_uid TEXT, modified INTEGER);");

	    // deleted is keyed by timestamp, so two deletions recorded with the same timestamp
	    // conflict.
	    mDb.execSQL("CREATE TABLE deleted (timestamp INTEGER PRIMARY KEY, type INTEGER NOT NULL , external_uid TEXT);");

	    mDb.execSQL("CREATE TABLE lookup (lookup_id INTEGER PRIMARY KEY, type INTEGER, value TEXT, custom_field_1 TEXT, custom_field_2 TEXT, custom_field_3 TEXT, custom_field_4 TEXT, custom_field_5 TEXT, external_uid TEXT NOT NULL, modified INTEGER NOT NULL DEFAULT 0);");

	    // Create an index on the exception table recur_id
	    mDb.execSQL("CREATE INDEX exception_recur ON exception (recur_id ASC);");
	    
	    // Create an index on the task table
	    mDb.execSQL("CREATE INDEX task_start ON task (date_start ASC);");
	    // Deleting an event removes its instances and its recur row; that recur delete in turn
	    // fires recur_cleanup_delete, which removes the recur's exception rows.
	    mDb.execSQL("CREATE INDEX task_end ON task (date_end ASC);");
	    
	    // Trigger on an event
	    mDb.execSQL("CREATE TRIGGER event_cleanup_delete DELETE ON event BEGIN DELETE FROM instance WHERE event_id = old.event_id;DELETE FROM recur WHERE recur_id = old.recur_id;END");
	    
	    // Trigger on a task
	    mDb.execSQL("CREATE TRIGGER task_cleanup_delete DELETE ON task BEGIN DELETE FROM recur WHERE recur_id = old.recur_id;END");
	    
	    // Trigger on a recur
	    mDb.execSQL("CREATE TRIGGER recur_cleanup_delete DELETE ON recur BEGIN DELETE FROM exception WHERE recur_id = old.recur_id;END");
	}
	
	/**
     * Look for and execute any required database upgraders.
     * This method calls itself to run the following upgraders.
     */
    private synchronized void upgradeDatabase(int oldVersion, int newVersion) {
    	// There are no downgraders.
		if (oldVersion >= newVersion) {
			// Also the base case of the recursion, reached once the chain arrives at newVersion.
			return;
		}
    	
		// Lock-down...
		msDatabaseUpgradeInProcess = true;
		
		try {
			// Recursive: the first matching upgrader runs, then the method calls itself with that
			// upgrader's toVersion. This repeats until newVersion is reached or no upgrader starts
			// at the current version. For example, 16 runs 16-to-17, 17-to-18 and 18-to-19, and
			// the call with 19 returns at once.
			for (int i = 0; i < upgraders.length; i++) {
				if (upgraders[i].getFromVersion() == oldVersion) {
					try {
						// Exceptions from a single upgrader are dropped here, so the chain moves
						// on to the next version even when a step failed partway.
						upgraders[i].upgrade();
					}
					catch (Exception e) { }
					// Continue from the version this upgrader reached.
					upgradeDatabase(upgraders[i].getToVersion(), newVersion);
					// Stops the search after the first match; the recursive call has already done
					// the remaining steps.
					break;
				}
			}
		} catch (Exception e) {
			return;
		}
		
		// The deepest call that ran an upgrader clears the flag first, and each outer level clears
		// it again as the recursion unwinds.
		msDatabaseUpgradeInProcess = false;
	}
    
    /**
     * Each database upgrader class must implement this interface.
     */
	interface DatabaseUpgrader {
		/**
		 * An upgrader is chosen only when getFromVersion equals the stored version exactly;
		 * getToVersion is the version the chain resumes from.
		 */
		int getFromVersion();
		int getToVersion();
		void upgrade();
	}
    
	// Upgrade from db version 5 to 6: rebuilds all tables.
	class UpgradeFrom5To6 implements DatabaseUpgrader {
		public int getFromVersion() { return 5; };
		public int getToVersion() { return 6; };
		
		synchronized public void upgrade() {
			// Throws away the version-5 tables and their rows so that createDatabase can rebuild
			// them.
			dropTables();
            createDatabase();
		}
	}
	
	class UpgradeFrom6To7 implements DatabaseUpgrader {
		public int getFromVersion() { return 6; };
		public int getToVersion() { return 7; };
		
		synchronized public void upgrade() {
			mDb.execSQL("CREATE TABLE task_alarm (task_alarm_id INTEGER PRIMARY KEY, task_id TEXT, date_alarm INTEGER, dismissed INTEGER);");
		    // Deleting a task now also removes its task_alarm rows, alongside task_cleanup_delete.
		    mDb.execSQL("CREATE TRIGGER task_alarm_cleanup_delete DELETE ON task BEGIN DELETE FROM task_alarm WHERE task_id = old.task_id;END");
		    
		    mDb.execSQL("CREATE TABLE instance_alarm (instance_alarm_id INTEGER PRIMARY KEY, instance_id TEXT, date_alarm INTEGER, dismissed INTEGER);");
		    mDb.execSQL("CREATE TRIGGER instance_alarm_cleanup_delete DELETE ON instance BEGIN DELETE FROM instance_alarm WHERE instance_id = old.instance_id;END");
		}
	}
	
	class UpgradeFrom7To8 implements DatabaseUpgrader {
		public int getFromVersion() { return 7; };
		public int getToVersion() { return 8; };
		
		synchronized public void upgrade() {
		    // Rows are looked up by event_android_id, which is not a primary key, hence the index
		    // below.
		    mDb.execSQL("CREATE TABLE event_android (event_android_id INTEGER, categories TEXT, status INTEGER NOT NULL DEFAULT 0, privacy INTEGER NOT NULL DEFAULT 0, icon TEXT, color TEXT, links TEXT);");

		    mDb.execSQL("CREATE INDEX event_android_by_id ON event_android (event_android_id ASC);");
		}
	}
	
	class UpgradeFrom8To9 implements DatabaseUpgrader {
		public int getFromVersion() { return 8; };
		public int getToVersion() { return 9; };
		
		synchronized public void upgrade() {
			mDb.execSQL("ALTER TABLE task ADD COLUMN parent_id INTEGER;");
		}
	}
	
	class UpgradeFrom9To10 implements DatabaseUpgrader {
		public int getFromVersion() { return 9; };
		public int getToVersion() { return 10; };
		
		synchronized public void upgrade() {
			mDb.execSQL("ALTER TABLE event_android ADD COLUMN sync_id TEXT;");
		}
	}
	
	class UpgradeFrom10To11 implements DatabaseUpgrader {
		public int getFromVersion() { return 10; };
		public int getToVersion() { return 11; };
		
		synchronized public void upgrade() {
			mDb.execSQL("ALTER TABLE event_android ADD COLUMN sync_id TEXT;");
		}
	}
	
	class UpgradeFrom11To12 implements DatabaseUpgrader {
		public int getFromVersion() { return 11; };
		public int getToVersion() { return 12; };
		
		synchronized public void upgrade() {
			mDb.execSQL("ALTER TABLE task ADD COLUMN date_start_time INTEGER NOT NULL DEFAULT 0;");
			mDb.execSQL("ALTER TABLE task ADD COLUMN date_end_time INTEGER NOT NULL DEFAULT 0;");
			
			// Every existing task gets both time flags set to 1 only when the TaskShowTime
			// preference is on; otherwise the column default of 0 stays.
			if (mPrefs.getBoolean("TaskShowTime")) {
				mDb.execSQL("UPDATE task SET date_start_time = 1, date_end_time = 1;");
			}
		}
	}
	
	class UpgradeFrom12To13 implements DatabaseUpgrader {
		public int getFromVersion() { return 12; };
		public int getToVersion() { return 13; };
		
		synchronized public void upgrade() {
			// Add calendar_id column.
			mDb.execSQL("ALTER TABLE event ADD COLUMN calendar_id INTEGER NOT NULL DEFAULT 0;");
			// NOT NULL with DEFAULT 0 lets ALTER TABLE add the column to tables that already hold
			// rows; the updates below then move those rows to the new default calendars.
			mDb.execSQL("ALTER TABLE task ADD COLUMN calendar_id INTEGER NOT NULL DEFAULT 0;");
			
			// Add time zone column.
			mDb.execSQL("ALTER TABLE event ADD COLUMN time_zone TEXT;");
			
			// Add calendar table.
			mDb.execSQL("CREATE TABLE calendar (calendar_id INTEGER PRIMARY KEY, name TEXT, type TEXT, icon TEXT, color TEXT,note TEXT, visible INTEGER NOT NULL DEFAULT 1, time_zone TEXT, external_uid TEXT, modified INTEGER NOT NULL DEFAULT 0);");

			// Add trigger on calendar to delete events and tasks in the calendar.
			mDb.execSQL("CREATE TRIGGER calendar_cleanup DELETE ON calendar BEGIN DELETE FROM event WHERE calendar_id = old.calendar_id;DELETE FROM task WHERE calendar_id = old.calendar_id;END");
			
			// For events.
			ModelCalendar calendar = new ModelCalendar();
			// Two internal calendars are inserted, one for events and one for tasks. Every
			// existing row of each table is moved to its calendar, and both ids are saved in
			// preferences.
			calendar.setName(mCtx.getString(R.string.label_default_calendar_event));
			calendar.setType("calInternal");
			calendar.setColor("-13408615");
			calendar.setTimeZone(TimeZone.getDefault().getID());
			// SQLiteDatabase.insert returns the new row id, or -1 on error.
			long calendarId = mDb.insert(ProviderCalendar.DATABASE_TABLE, null, calendar.getContentValues(false));
			
			// Update default event table items.
			ContentValues calendarIdCv = new ContentValues();
			calendarIdCv.put("calendar_id", calendarId);
			// A null where clause updates every event row.
			mDb.update("event", calendarIdCv, null, null);
			
			mPrefs.setLong("CalendarDefaultEvent", calendarId);
			
			// For tasks.
			calendar = new ModelCalendar();
			calendar.setName(mCtx.getString(R.string.label_default_calendar_task));
			calendar.setType("calInternal");
			calendar.setColor("-13408615");
			calendar.setTimeZone(TimeZone.getDefault().getID());
			calendarId = mDb.insert(ProviderCalendar.DATABASE_TABLE, null, calendar.getContentValues(false));
			
			// Update default task table items.
			calendarIdCv = new ContentValues();
			calendarIdCv.put("calendar_id", calendarId);
			mDb.update("task", calendarIdCv, null, null);
			
			mPrefs.setLong("CalendarDefaultTask", calendarId);
		}
	}
	
	class UpgradeFrom13To14 implements DatabaseUpgrader {
		public int getFromVersion() { return 13; };
		public int getToVersion() { return 14; };
		
		synchronized public void upgrade() {
			// Add calendar_id column.
			mDb.execSQL("ALTER TABLE deleted ADD COLUMN calendar_id INTEGER NOT NULL DEFAULT 0;");
			// Add trigger on calendar to delete items from sync deleted table.
			mDb.execSQL("CREATE TRIGGER calendar_cleanup_deleted DELETE ON calendar BEGIN DELETE FROM deleted WHERE calendar_id = old.calendar_id;END");
			// Update default table items.
			ContentValues calendarIdCv = new ContentValues();
			// Every existing sync-deletion record goes to the default task calendar saved by the
			// 12-to-13 upgrader, so that step must have run before this one.
			calendarIdCv.put("calendar_id", mPrefs.getLong("CalendarDefaultTask"));
			mDb.update("deleted", calendarIdCv, null, null);
		}
	}
	
	class UpgradeFrom14To15 implements DatabaseUpgrader {
		public int getFromVersion() { return 14; };
		public int getToVersion() { return 15; };
		
		synchronized public void upgrade() {
			// Add external_uid column.
			try {
				// Wrapped in try because the calendar table from the 12-to-13 upgrader already
				// declares external_uid; on such databases the ALTER fails and is ignored.
				mDb.execSQL("ALTER TABLE " + ProviderCalendar.DATABASE_TABLE + " ADD COLUMN " +
						ProviderCalendar.KEY_EXTERNAL_UID + " TEXT" + ";");
			} catch (Exception e) {
				// Ignore. Already added.
			}
		}
	}

	class UpgradeFrom15To16 implements DatabaseUpgrader {
		public int getFromVersion() { return 15; };
		public int getToVersion() { return 16; };
		
		synchronized public void upgrade() {
			// Add recur time_zone column.
			mDb.execSQL("ALTER TABLE recur ADD COLUMN time_zone TEXT;");
		}
	}
	
	class UpgradeFrom16To17 implements DatabaseUpgrader {
		public int getFromVersion() { return 16; };
		public int getToVersion() { return 17; };
		
		synchronized public void upgrade() {
			// Add time zone column.
			mDb.execSQL("ALTER TABLE event ADD COLUMN time_zone_end TEXT;");
		}
	}
	
	class UpgradeFrom17To18 implements DatabaseUpgrader {
		public int getFromVersion() { return 17; };
		public int getToVersion() { return 18; };
		
		synchronized public void upgrade() {
			// Add property tables.
			mDb.execSQL("CREATE TABLE sync_alarm (alarm_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL DEFAULT 0, minutes INTEGER NOT NULL DEFAULT 0, external_uid TEXT, modified INTEGER NOT NULL DEFAULT 0);");
			
			mDb.execSQL("CREATE TABLE sync_attendee (attendee_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL DEFAULT 0, email TEXT, external_uid TEXT, modified INTEGER NOT NULL DEFAULT 0);");
			
			// SQLite fires these alongside event_cleanup_delete, so an event's sync alarm and
			// attendee rows are deleted with it.
			mDb.execSQL("CREATE TRIGGER event_cleanup_sync_alarm DELETE ON event BEGIN DELETE FROM sync_alarm WHERE event_id = old.event_id;END");
			mDb.execSQL("CREATE TRIGGER event_cleanup_sync_attendee DELETE ON event BEGIN DELETE FROM sync_attendee WHERE event_id = old.event_id;END");
			
			mDb.execSQL("CREATE INDEX sync_alarm_by_event_id ON sync_alarm (event_id ASC);");
			
			mDb.execSQL("CREATE INDEX sync_attendee_by_event_id ON sync_attendee (event_id ASC);");
		}
	}
	
	class UpgradeFrom18To19 implements DatabaseUpgrader {
		public int getFromVersion() { return 18; };
		public int getToVersion() { return 19; };
		
		synchronized public void upgrade() {
			// Add new property table.
			mDb.execSQL("CREATE TABLE sync_location (location_id INTEGER PRIMARY KEY, event_id INTEGER NOT NULL DEFAULT 0, title TEXT, external_uid TEXT, modified INTEGER NOT NULL DEFAULT 0);");
			
			// Like the 17-to-18 triggers: the event's sync_location rows go when the event is
			// deleted.
			mDb.execSQL("CREATE TRIGGER event_cleanup_sync_location DELETE ON event BEGIN DELETE FROM sync_location WHERE event_id = old.event_id;END");
			
			mDb.execSQL("CREATE INDEX sync_location_by_event_id ON sync_location (event_id ASC);");
		}
	}
}
