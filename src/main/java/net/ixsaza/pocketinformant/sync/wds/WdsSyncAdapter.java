/*
 * Runs one two-way sync of tasks and events between the local database and a remote server for an
 * account. onPerformSync opens a session, authenticates, sends local changes made since the stored
 * last sync start through sendItems and waits for the server's acknowledgement. It then calls
 * receiveItems repeatedly, acknowledging each batch, until no more items arrive. receiveItems
 * passes three callbacks to WdsNetUtils.receiveChanges: one merges new or changed items, one
 * deletes items and one stores the uids the server assigned. The callbacks read the uid indexes
 * and calendar ids, so onPerformSync must fill those fields before it receives.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseModel;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.wds.model.WdsModelEvent;
import net.ixsaza.pocketinformant.sync.wds.model.WdsModelTask;

import org.xmlpull.v1.XmlPullParser;

public class WdsSyncAdapter extends BaseSyncAdapter {
	public static final String TAG_TASKS = "tasks";
	public static final String TAG_EVENTS = "events";

	private static final boolean NOTIFY_AUTH_FAILURE = true;

	/**
	 * Map each external uid to its local task for this session's sync id and task calendar. The
	 * map is rebuilt before receiving, so the callbacks can tell known items from new ones.
	 */
	Hashtable<String, ModelTask> mPiTaskIndex;
	Hashtable<String, ModelEvent> mPiEventIndex;
	/**
	 * Read from the account's preferences on each sync. Local change queries are limited to these
	 * calendars, and new received items are placed in them.
	 */
	long mCalendarIdTask;
	long mCalendarIdEvent;

	public WdsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {

		// Cache the preferences for this sync
		Utils.cacheSettings((new AppPreferences(mCtx, false)));

		// Local items are sent first and the server acknowledges them; remote items are
		// then received in batches, each partial batch being acknowledged by us.
		try {
			WdsNetUtils.SyncSessionInfo session = new WdsNetUtils.SyncSessionInfo(this, account);

			if (!session.isSocketOpened()) {
				Log.i("WdsSyncEngine", "Could not connect, stopping sync");
				syncResult.stats.numIoExceptions++;
			} else {
				try {

				// Taken before anything is sent, and saved as the next lastSyncStart only on
				// success. Received items are stamped one millisecond earlier: a start of 1000
				// stores 999, which is below the saved value.
				long curSyncStart = System.currentTimeMillis();
				long lastSyncStart = getPrefLong(account, "net.ixsaza.pocketinformant.wds.last_sync_start");
				mCalendarIdTask = getPrefLong(account, "net.ixsaza.pocketinformant.wds.calendar_task");
				mCalendarIdEvent = getPrefLong(account, "net.ixsaza.pocketinformant.wds.calendar_event");


				// Authenticate PI
				if (WdsNetUtils.authenticate(session)) {
					session.mSyncId = Wds.getIdLabel(account.name);
					// Both sending and receiving are skipped when the session is fatal or
					// getClearPI returns true.
					if (!session.isFatal() && !WdsNetUtils.getClearPI(session)) {
						sendItems(session, lastSyncStart);
						if (!session.isFatal())
							WdsNetUtils.receiveAck(session);
					}


					// Retrieve items from remote
					if (!session.isFatal() && !WdsNetUtils.getClearPI(session)) {
						mPiTaskIndex = new Hashtable<String, ModelTask>();
						mDb.mTblTask.buildExternalIndex(session.mSyncId, mCalendarIdTask, mPiTaskIndex);
						mPiEventIndex = new Hashtable<String, ModelEvent>();
						mDb.mTblEvent.buildExternalIndex(session.mSyncId, mCalendarIdEvent, mPiEventIndex);

						// Ends when receiveItems returns false or the session turns fatal; the
						// `true &&` has no effect.
						while (true && !session.isFatal()) {
							boolean moreItems = receiveItems(session, curSyncStart);
							if (moreItems)
								WdsNetUtils.sendAck(session, false);
							else
								break;
						}
					}


					// last_sync_start advances only when the session is not fatal, so after a
					// failed sync the same local changes are queried again next time. The merge
					// preference is reset to 0 whenever authentication succeeded, whatever the
					// outcome.
					if (session.isFatal())
						syncResult.stats.numIoExceptions++;
					else
						setPref(account, "net.ixsaza.pocketinformant.wds.last_sync_start", curSyncStart);
					setPref(account, "net.ixsaza.pocketinformant.wds.merge", 0);
				}

				} finally {
					// Closes the connection even when an exception escapes; the outer catch then
					// counts that exception.
					session.close();
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including one from opening the session, is logged and counted as an
			// I/O error instead of propagating to the sync framework.
			Log.e("WdsSyncEngine", "Error in sync");
			Utils.logException(e);
			syncResult.stats.numIoExceptions++;
		}
	}

	// Send locally modified and deleted tasks and events to server
	public void sendItems(WdsNetUtils.SyncSessionInfo session, long lastSyncStart) {		
		// Get tasks modified since lastSyncStart
		Vector<ModelTask> vPIModifiedTasks = mDb.mTblTask.getModifiedSince(lastSyncStart, mCalendarIdTask);

		// Get tasks deleted since lastSyncStart
		Vector<ModelDeleted> vPIDeletedTasks;
		// With no recorded previous sync (0), no deletions are sent, while modified items are
		// still queried from 0.
		if (lastSyncStart == 0)
			vPIDeletedTasks = new Vector<ModelDeleted>();
		else
			vPIDeletedTasks = mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_TASK, lastSyncStart, mCalendarIdTask);

		// Get events modified since syncStart
		Vector<ModelEvent> vPIModifiedEvents = mDb.mTblEvent.getModifiedSince(lastSyncStart, mCalendarIdEvent);

		// Get events deleted since syncStart
		Vector<ModelDeleted> vPIDeletedEvents;
		if (lastSyncStart == 0)
			vPIDeletedEvents = new Vector<ModelDeleted>();
		else
			vPIDeletedEvents = mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_EVENT, lastSyncStart, mCalendarIdEvent);


		// Copied into Vector<BaseModel> because Java generics do not let a Vector<ModelTask> be
		// passed where a Vector<BaseModel> is expected.
		Vector<BaseModel> modifiedTaskModels = new Vector<BaseModel>();
		Vector<BaseModel> modifiedEventModels = new Vector<BaseModel>();

		for (ModelTask model : vPIModifiedTasks)
			modifiedTaskModels.add(model);

		for (ModelEvent model : vPIModifiedEvents)
			modifiedEventModels.add(model);


		// Keyed by the same group tags that receiveItems uses when reading server changes.
		HashMap<String, WdsNetUtils.Changes> changes = new HashMap<String, WdsNetUtils.Changes>();
		changes.put(TAG_TASKS, new WdsNetUtils.Changes(modifiedTaskModels, vPIDeletedTasks));
		changes.put(TAG_EVENTS, new WdsNetUtils.Changes(modifiedEventModels, vPIDeletedEvents));

		WdsNetUtils.sendChanges(session, changes);
	}


	// Incorporate received items
	public boolean receiveItems(final WdsNetUtils.SyncSessionInfo session, final long curSyncStart) {
		// The handlers below dispatch on the item tag ("task" or "event"); the group tags name the
		// enclosing lists.
		Vector<String> groupTags = new Vector<String>();
		Vector<String> itemTags = new Vector<String>();

		groupTags.add(TAG_TASKS);
		groupTags.add(TAG_EVENTS);

		itemTags.add("task");
		itemTags.add("event");

		return WdsNetUtils.receiveChanges(session, groupTags, itemTags, new WdsNetUtils.NewAndChangedHandler() {
			public BaseModel handle(String itemTag, String uid, XmlPullParser xpp) throws Exception {
				ModelRecur recur;
				BaseSyncableModel model = null;

				if (itemTag.equals("task")) {
					ModelTask task;
					// A known uid updates the existing local task in place. Otherwise a new task
					// is created in the task calendar and linked to this sync id and uid.
					if (mPiTaskIndex.containsKey(uid)) {
						task = mPiTaskIndex.get(uid);
						model = task;
					}
					else {
						task = new ModelTask();
						model = task;
						task.setCalendarId(mCalendarIdTask);
						task.setExternalUID(session.mSyncId, uid);
					}
					if (model != null) {
						recur = WdsModelTask.xmlToTask(mDb, xpp, task, curSyncStart);
						// Set after parsing so that it overrides any modified time the XML gave.
						task.setModified(curSyncStart - 1);
						mDb.mTblTask.commit(task, false);

						// The task id is only read after commit. A recurrence whose parent id is 0
						// is linked to that id and saved; one that already has a parent is not
						// committed here.
						if (recur != null && recur.getParentId() == 0) {
							recur.setParentId(task.getId());
							mDb.mTblRecur.commit(recur);
						}
					}
				}
				else if (itemTag.equals("event")) {
					ModelEvent event;
					if (mPiEventIndex.containsKey(uid)) {
						event = mPiEventIndex.get(uid);
						model = event;
					}
					else {
						event = new ModelEvent();
						model = event;
						event.setCalendarId(mCalendarIdEvent);
						event.setExternalUID(session.mSyncId, uid);
					}
					if (model != null) {
						recur = WdsModelEvent.xmlToEvent(mDb, xpp, event, curSyncStart);
						event.setModified(curSyncStart - 1);
						mDb.mTblEvent.commit(event, false, false);

						if (recur != null && recur.getParentId() == 0) {
							recur.setParentId(event.getId());
							mDb.mTblRecur.commit(recur);
						}
					}
				}

				// Null when the item tag is neither "task" nor "event".
				return model;
			}
		}, 



		new WdsNetUtils.DeletedHandler() {
			// A deletion for a uid not in the index is ignored and reported as false. Deletions
			// are stamped curSyncStart - 1, like the other received changes.
			public boolean handle(String itemTag, String uid) throws Exception {
				boolean deleted = false;

				if (itemTag.equals("task")) {
					if (mPiTaskIndex.containsKey(uid)) {
						ModelTask model = mPiTaskIndex.get(uid);
						mDb.mTblTask.delete(model.getId(), curSyncStart - 1, false);
						deleted = true;
					}
				}
				else if (itemTag.equals("event")) {
					if (mPiEventIndex.containsKey(uid)) {
						ModelEvent model = mPiEventIndex.get(uid);
						mDb.mTblEvent.delete(model.getId(), 0, curSyncStart - 1, false);
						deleted = true;
					}
				}

				return deleted;
			}
		}, 


		new WdsNetUtils.NewIdHandler() {
			public void handle(String itemTag, String uid, String piId) throws Exception {
				// The server reports the uid it gave to an item we sent, and piId is the local
				// id. Null or empty values are ignored, as are local ids no longer found.
				if (uid == null || piId == null || uid.length() == 0 || piId.length() == 0)
					return;
				if (itemTag.equals("task")) {
					ModelTask model = mDb.mTblTask.get(Utils.strToLong(piId));
					if (model != null) {
						model.setExternalUID(session.mSyncId, uid);
						// The modified time is lowered only when it is older than curSyncStart. A
						// local edit made during this sync keeps its later time, so it is still
						// sent next time.
						if (model.getModified() < curSyncStart)
							model.setModified(curSyncStart - 1);
						mDb.mTblTask.commit(model, false);
					}
				}
				else if (itemTag.equals("event")) {
					ModelEvent model = mDb.mTblEvent.get(Utils.strToLong(piId), 0);
					if (model != null) {
						model.setExternalUID(session.mSyncId, uid);
						if (model.getModified() < curSyncStart)
							model.setModified(curSyncStart - 1);
						mDb.mTblEvent.commit(model, false, false);
					}
				}
			}
		});	
	}
}
