/*
 * Runs one two-way sync between the device database and a remote server account whenever Android
 * starts a sync for that account. onPerformSync reads two stored marks (last server change, last
 * sync start), opens a server session, and then syncs calendars, tags, contexts, folders, tasks
 * and events in that order through the generic syncItems. syncItems pairs records by the server
 * uid each device record stores under a per-account label, looked up in indexes built just before
 * each call. Alarms, attendees and locations are then synced by their own routines, which read
 * those shared indexes and the event and task lists that syncItems has already trimmed. The
 * "priority" preference decides which direction runs first and so wins conflicts. The marks are
 * saved only when the run ends cleanly.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelSyncAlarm;
import net.ixsaza.pocketinformant.model.ModelSyncAttendee;
import net.ixsaza.pocketinformant.model.ModelSyncLocation;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.model.BasePIOModel;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOAlarm;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOAttendee;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOCalendar;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOContext;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOEvent;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOFolder;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOLocation;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOTag;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelPIOTask;
import net.ixsaza.pocketinformant.sync.pi_online.model.ModelSession;

import org.apache.http.message.BasicNameValuePair;

/**
 * Sync adapter whose fields hold the state of the current run. onPerformSync sets them and the
 * sync routines read them, so the routines must only be called from within onPerformSync, after
 * the session and indexes exist.
 */
public class PISyncAdapter extends BaseSyncAdapter {
    private static final String TAG = "PISyncAdapter"; 
    private static final boolean NOTIFY_AUTH_FAILURE = true;

    public PISyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Account of the current run, kept so each sync routine can read its "priority" preference.
     */
    Account mAccount;
    /**
     * Auth token from the account manager, used as the user credential when opening a session. It
     * is kept so serverToDevice in syncItems can reopen a session after closing it for a large
     * download.
     */
    String mUserId;
    /**
     * Current server session; its id is passed to every network call. It is replaced when
     * serverToDevice closes and reopens the session, and at the end of the run by the value
     * endSession returns, whose last modification date becomes the next server mark.
     */
    ModelSession mSessionInfo;
    /**
     * Error state shared by every network call in the run. Steps that must not act after a failed
     * call check isFatal, and each reported error is also counted in the framework's SyncResult.
     */
    PIOnlineNetUtils.ErrorContext mErrorContext;
    /**
     * Default task calendar, recalculated on every run; public, and the adapter itself is handed
     * to saveToDevice and loadFromDevice.
     */
    public long mDefaultTaskCalendar;
    /**
     * Label derived from the account name under which each device record stores its server uid;
     * getExternalUID and setExternalUID with this label read and write the link.
     */
    public String mSyncId;
    /**
     * Second label, used only on tasks, holding the uid of the task's single server alarm
     * separately from the task's own server uid.
     */
    public String mAlarmSyncId;
    /**
     * Each index maps a server uid to the device record carrying it, built by buildExternalIndex
     * right before the matching sync step. syncItems adds the records it creates to the table it
     * is given, so later steps such as alarms can find tasks and events created earlier in the
     * same run.
     */
    public Hashtable<String, BaseSyncableModel> mDeviceCalendarIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceCategoryIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceContextIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceFolderIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceTaskIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceEventIndex;
    /**
     * Keyed by the alarm uid stored on tasks under mAlarmSyncId, not by the task uid; built from
     * the same full task list as mDeviceTaskIndex.
     */
    public Hashtable<String, BaseSyncableModel> mDeviceTaskAlarmIndex;
    /**
     * Keys are the server uids of the link rows that tie an event to one server alarm, one row per
     * alarm minute value.
     */
    public Hashtable<String, BaseSyncableModel> mDeviceEventAlarmIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceEventAttendeeIndex;
    public Hashtable<String, BaseSyncableModel> mDeviceEventLocationIndex;
    /**
     * Set when applying server changes to the device throws. It is reset at the start of each run,
     * and while true the marks are not advanced.
     */
    private boolean mServerApplyFailed;
    
	/**
	 * Entry point for one sync. Any exception thrown below, including from syncAlarms,
	 * syncAttendees or syncLocations, which do not catch their own, is logged here and counted as
	 * an IO exception. The rest of the run, including endSession and saving the marks, is then
	 * skipped, so the next run starts again from the old marks.
	 */
	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
	        ContentProviderClient provider, final SyncResult syncResult) {
	    // Refreshes the settings that Utils caches from a new preferences object before anything
	    // else runs.
	    Utils.cacheSettings(new AppPreferences(mCtx, false));
	    PIOnline.log("onPerformSync");
		try {
            mAccount = account;
            // The adapter instance outlives a single run, so the failure flag from an earlier run
            // must be cleared here.
            mServerApplyFailed = false;
            
            // Server-side mark: only server changes after it are requested. A value of 0 is
            // treated below as a first sync.
            long lastServerChange = getPrefLong(account, "net.ixsaza.pocketinformant.pi_online.last_server_change");
            // Device-side mark: device records modified or deleted since it are sent to the
            // server, and several steps treat 0 as a first sync.
            long lastSyncStart = getPrefLong(account, "net.ixsaza.pocketinformant.pi_online.last_sync_start");
            // Records this run writes to the device are stamped curSyncStart - 1. Because
            // curSyncStart becomes the next device mark, they fall before it and are not sent
            // back. Example: start 100,000 gives a stamp of 99,999, which is older than the next
            // mark of 100,000.
            long curSyncStart = System.currentTimeMillis();

            // On a first sync, tasks may be fetched with a filter; see the task parameters below.
            boolean delayedTasks = (lastServerChange == 0);

            boolean clearPI = false;
            boolean clearServer = false;
            boolean firstCompleted = getPrefBoolean(account, "net.ixsaza.pocketinformant.pi_online.sync_first_completed");
            // The merge mode is read only on a first sync. It is set back to 0 right away, before
            // the session is opened, so a wipe is chosen at most once per stored choice.
            if (lastServerChange == 0){
                int mergeMode = getPrefInt(account, "net.ixsaza.pocketinformant.pi_online.merge");
                // MERGE_SERVER_TO_PI empties the device before download; MERGE_PI_TO_SERVER
                // empties the server before upload.
                clearPI = (mergeMode == BaseSync.MERGE_SERVER_TO_PI);
                clearServer = (mergeMode == BaseSync.MERGE_PI_TO_SERVER);
                setPref(account, "net.ixsaza.pocketinformant.pi_online.merge", 0);
            }
            // Android returns a cached token if it has one. Invalidating it and asking again makes
            // the authenticator supply a fresh value for this run.
            mUserId = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.pi_online", true);
            mAccountManager.invalidateAuthToken("net.ixsaza.pocketinformant.pi_online", mUserId);
            mUserId = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.pi_online", true);
	        // Each error this context reports also raises numIoExceptions, which the framework
	        // reads as a soft error for the sync.
	        mErrorContext = new PIOnlineNetUtils.ErrorContext(){
	            @Override
	            public void reportError() {
	                super.reportError();
	                syncResult.stats.numIoExceptions++;
	            }
	        };
	        // Both labels come from the account name, so the uids stored for this account stay
	        // apart from those of any other account.
	        mSyncId = PIOnline.getIdLabel(account.name);
	        mAlarmSyncId = PIOnline.getAlarmIdLabel(account.name);
	        mSessionInfo = PIOnlineNetUtils.startSession(mCtx, mUserId, mErrorContext);
	        // Syncing goes ahead only when a session was opened without a fatal error. Otherwise
	        // only the expired-account case is handled.
	        if ((!mErrorContext.isFatal()) && mSessionInfo != null){
	            // After the database is cleared, a new database interface replaces mDb for all
	            // later steps. Every calendar still listed is then deleted, so the device side
	            // starts with no calendars.
	            if (clearPI){
	                mDb.clearDatabase();
	                mDb = new MainDbInterface(mCtx);
                    Vector<ModelCalendar> calendars = mDb.mTblCalendar.getSortedList();
                    for(ModelCalendar calendar : calendars){
                        mDb.mTblCalendar.delete(calendar.getId());
                    }
	            }
	            // The server account is emptied before any lists are fetched, so the lists fetched
	            // below reflect the emptied state.
	            if (clearServer){
	                PIOnlineNetUtils.deleteEverything(mSessionInfo.getSessionId(), mErrorContext);
	            }
	            
    	        // The default task calendar comes from the app setting, falling back to the first
    	        // calendar in sorted order. It stays 0 when the device has no calendars.
    	        AppPreferences prefs = new AppPreferences(mCtx, false);
	            mDefaultTaskCalendar = prefs.getLong("CalendarDefaultTask");
	            if (mDefaultTaskCalendar == 0){
	                Vector<ModelCalendar> calendars = mDb.mTblCalendar.getSortedList();
	                if (calendars.size() != 0){
	                    mDefaultTaskCalendar = calendars.elementAt(0).getId();
	                }
	            }
	            
	            // Calendars come first and are indexed right before syncing, because syncItems
	            // looks up each server uid in this table and adds the calendars it creates to it.
	            mDeviceCalendarIndex = buildExternalIndex(mDb.mTblCalendar.getSortedList());
	            syncItems(
                    PIOnlineNetUtils.getCalendars(mSessionInfo, lastServerChange, mErrorContext), 
                    PIOnlineNetUtils.getDeletedCalendars(mSessionInfo, lastServerChange, mErrorContext), 
                    mDb.mTblCalendar.getModifiedSince(lastSyncStart), 
                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_CALENDAR, lastSyncStart),
                    mDeviceCalendarIndex,
                    lastSyncStart,
                    curSyncStart,
                    new NewDeviceModel(){
                        @Override
                        public BaseSyncableModel create() {
                            return new ModelCalendar();
                        }
                    }, 
                    new NewServerModel(){
                        @Override
                        public BasePIOModel create() {
                            return new ModelPIOCalendar();
                        }
                    });
                        
                    // If no default was found before the calendar sync, for example on a device
                    // that had no calendars until the server sent some, the first calendar whose
                    // name contains "task" in any case is used. Otherwise the first sorted
                    // calendar is used. Example: calendars "Home" and "My Tasks" give "My Tasks".
                    if (mDefaultTaskCalendar == 0){
                        Vector<ModelCalendar> calendars = mDb.mTblCalendar.getSortedList();
                        if (calendars.size() != 0){
                            for(ModelCalendar calendar : calendars){
                                if (calendar.getName().toLowerCase().contains("task")){
                                    mDefaultTaskCalendar = calendar.getId();
                                    break;
                                }
                                
                            }
                            if (mDefaultTaskCalendar == 0){
                                mDefaultTaskCalendar = calendars.elementAt(0).getId();
                            }
                        }
                    }

	            // Server tags are stored on the device as categories.
	            mDeviceCategoryIndex = buildExternalIndex(mDb.mTblCategory.getSortedList());
	            syncItems(
	                    PIOnlineNetUtils.getTags(mSessionInfo, lastServerChange, mErrorContext), 
	                    PIOnlineNetUtils.getDeletedTags(mSessionInfo, lastServerChange, mErrorContext), 
	                    mDb.mTblCategory.getModifiedSince(lastSyncStart), 
	                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_CATEGORY, lastSyncStart),
	                    mDeviceCategoryIndex,
	                    lastSyncStart,
	                    curSyncStart,
	                    new NewDeviceModel(){
	                        @Override
	                        public BaseSyncableModel create() {
	                            return new ModelCategory();
	                        }
	                    }, 
	                    new NewServerModel(){
	                        @Override
	                        public BasePIOModel create() {
	                            return new ModelPIOTag();
	                        }
	                    });
	            
	            // Contexts and folders share the lookup table. Their deletion records both have
	            // TYPE_LOOKUP and are told apart by the extra value 1 for contexts and 2 for
	            // folders, the same values deleteServerModel checks.
	            mDeviceContextIndex = buildExternalIndex(mDb.mTblLookup.getSortedList(ModelLookup.TYPE_CONTEXT));
	            syncItems(
                    PIOnlineNetUtils.getContexts(mSessionInfo, lastServerChange, mErrorContext), 
                    PIOnlineNetUtils.getDeletedContexts(mSessionInfo, lastServerChange, mErrorContext), 
                    mDb.mTblLookup.getModifiedSince(ModelLookup.TYPE_CONTEXT, lastSyncStart), 
                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_LOOKUP, lastSyncStart, 1L),
                    mDeviceContextIndex,
                    lastSyncStart,
                    curSyncStart,
                    new NewDeviceModel(){
                        @Override
                        public BaseSyncableModel create() {
                            return new ModelLookup(ModelLookup.TYPE_CONTEXT);
                        }
                    }, 
                    new NewServerModel(){
                        @Override
                        public BasePIOModel create() {
                            return new ModelPIOContext();
                        }
                    });
	            
                // Folders are device lookups of TYPE_PROJECT, with deletion records filtered by
                // the value 2.
                mDeviceFolderIndex = buildExternalIndex(mDb.mTblLookup.getSortedList(ModelLookup.TYPE_PROJECT));
	            syncItems(
	                    PIOnlineNetUtils.getFolders(mSessionInfo, lastServerChange, mErrorContext), 
	                    PIOnlineNetUtils.getDeletedFolders(mSessionInfo, lastServerChange, mErrorContext), 
	                    mDb.mTblLookup.getModifiedSince(ModelLookup.TYPE_PROJECT, lastSyncStart), 
	                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_LOOKUP, lastSyncStart, 2L),
	                    mDeviceFolderIndex,
	                    lastSyncStart,
	                    curSyncStart,
	                    new NewDeviceModel(){
	                        @Override
	                        public BaseSyncableModel create() {
	                            return new ModelLookup(ModelLookup.TYPE_PROJECT);
	                        }
	                    }, 
	                    new NewServerModel(){
	                        @Override
	                        public BasePIOModel create() {
	                            return new ModelPIOFolder();
	                        }
	                    });
	            
	            // On a first sync where the first-completed preference is false, the server is
	            // asked only for tasks whose "completed" flag is 0.
	            ArrayList<BasicNameValuePair> taskParams = new ArrayList<BasicNameValuePair>();
	            if (delayedTasks && !firstCompleted){
	                taskParams.add(new BasicNameValuePair("completed", "0"));
	            }
	            Vector<ModelPIOTask> serverTasks = PIOnlineNetUtils.getTasks(mSessionInfo, lastServerChange, taskParams, mErrorContext);
	            Vector<ModelTask> deviceTasks = mDb.mTblTask.getModifiedSince(lastSyncStart);
	            // Server tasks are ordered by parent uid, with a missing parent treated as "".
	            // Since "" sorts before every non-empty string, tasks without a parent are applied
	            // before those with one.
	            Utils.insertionSort(serverTasks, new Comparator<ModelPIOTask>(){
                    @Override
                    public int compare(ModelPIOTask object1, ModelPIOTask object2) {
                        return (object1.getParentUid() == null ? "" : object1.getParentUid()).compareTo(
                                object2.getParentUid() == null ? "" : object2.getParentUid());
                    }
	                
	            });
                // Device tasks are ordered by ascending parent id before they are sent.
                Utils.insertionSort(deviceTasks, new Comparator<ModelTask>(){
                    @Override
                    public int compare(ModelTask object1, ModelTask object2) {
                        return new Long(object1.getParentId()).compareTo(object2.getParentId());
                    }
                    
                });
                // The indexes use every task, not just the modified ones, so any server change can
                // find its device record. The same list is indexed twice: once by task uid and
                // once by the alarm uid stored under mAlarmSyncId.
                Vector<?> allDeviceTasks = mDb.mTblTask.getAll(false);
                mDeviceTaskIndex = buildExternalIndex(allDeviceTasks);
                mDeviceTaskAlarmIndex = buildExternalIndex(allDeviceTasks, mAlarmSyncId);
	            // syncItems removes from deviceTasks each task the server also changed or deleted.
	            // The trimmed list is what syncAlarms later receives.
	            syncItems(
	                    serverTasks, 
	                    PIOnlineNetUtils.getDeletedTasks(mSessionInfo, lastServerChange, mErrorContext), 
                        deviceTasks, 
	                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_TASK, lastSyncStart),
	                    mDeviceTaskIndex,
	                    lastSyncStart,
	                    curSyncStart,
	                    new NewDeviceModel(){
	                        @Override
	                        public BaseSyncableModel create() {
	                            return new ModelTask();
	                        }
	                    }, 
	                    new NewServerModel(){
	                        @Override
	                        public BasePIOModel create() {
	                            return new ModelPIOTask();
	                        }
	                    });
	            
                // The event index covers all events, while deviceEvents holds only those modified
                // since the device mark.
                mDeviceEventIndex = buildExternalIndex(mDb.mTblEvent.getAll(false));
                // After syncItems, this vector holds only events changed on the device and not
                // also changed or deleted on the server. Alarms, attendees and locations are then
                // sent only for those events.
                Vector<ModelEvent> deviceEvents = mDb.mTblEvent.getModifiedSince(lastSyncStart, 0);
	            syncItems(
	                    PIOnlineNetUtils.getEvents(mSessionInfo, lastServerChange, mErrorContext), 
	                    PIOnlineNetUtils.getDeletedEvents(mSessionInfo, lastServerChange, mErrorContext), 
	                    deviceEvents, 
	                    mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_EVENT, lastSyncStart),
                        mDeviceEventIndex,
	                    lastSyncStart,
	                    curSyncStart,
	                    new NewDeviceModel(){
	                        @Override
	                        public BaseSyncableModel create() {
	                            return new ModelEvent();
	                        }
	                    }, 
	                    new NewServerModel(){
	                        @Override
	                        public BasePIOModel create() {
	                            return new ModelPIOEvent();
	                        }
	                    });
	            
	            
	            // Alarms, attendees and locations of events are tracked in link rows, one per
	            // server item, each storing its server uid under mSyncId; these indexes key the
	            // rows by that uid.
	            mDeviceEventAlarmIndex = buildExternalIndex(mDb.mTblSyncAlarm.getList(0), mSyncId);
	            // Must run after the task and event syncs, since it looks server alarms up in
	            // mDeviceTaskIndex and mDeviceEventIndex and sends alarms using the task and event
	            // uids those syncs assigned.
	            syncAlarms(
                        deviceEvents, 
                        deviceTasks,
	                    PIOnlineNetUtils.getAlarms(mSessionInfo, lastServerChange, mErrorContext), 
	                    PIOnlineNetUtils.getDeletedAlarms(mSessionInfo, lastServerChange, mErrorContext), 
	                    lastSyncStart, curSyncStart);
                
	            mDeviceEventAttendeeIndex = buildExternalIndex(mDb.mTblSyncAttendee.getList(0), mSyncId);
	            syncAttendees(
                        deviceEvents, 
	                    PIOnlineNetUtils.getAttendees(mSessionInfo, lastServerChange, mErrorContext), 
	                    PIOnlineNetUtils.getDeletedAttendees(mSessionInfo, lastServerChange, mErrorContext), 
                        lastSyncStart, curSyncStart);
	            
	            mDeviceEventLocationIndex = buildExternalIndex(mDb.mTblSyncLocation.getList(0), mSyncId);
                syncLocations(
                        deviceEvents, 
                        PIOnlineNetUtils.getLocations(mSessionInfo, lastServerChange, mErrorContext), 
                        PIOnlineNetUtils.getDeletedLocations(mSessionInfo, lastServerChange, mErrorContext), 
                        lastSyncStart, curSyncStart);
	            
	            
                // Ending the session returns the session info, whose last modification date is
                // used for the next server mark.
                mSessionInfo = PIOnlineNetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
                // Both marks advance only after a clean end of session with every server item
                // applied. Otherwise, or on a fatal error, the next
                // sync repeats from the old marks. Example: a server mod date of 5,000 is stored
                // as 6,000.
                if (mSessionInfo != null && (!mErrorContext.isFatal()) && !mServerApplyFailed){
	                setPref(account, "net.ixsaza.pocketinformant.pi_online.last_server_change", mSessionInfo.getLastModDate() + 1000);
	                setPref(account, "net.ixsaza.pocketinformant.pi_online.last_sync_start", curSyncStart);
	            }
	        }else if (mErrorContext.mError != null){
	            if (mErrorContext.mError.equalsIgnoreCase("user account expired")){
	                AccountManager am = AccountManager.get(mCtx);
	                am.removeAccount(account, null, null);
	            }
	        }
	        
        } catch (Exception e) {
            Log.e(TAG, "Error in sync");
            Utils.logException(e);
            syncResult.stats.numIoExceptions++;
        }
	}
	
    /**
     * Indexes by the main per-account label.
     */
    protected Hashtable<String, BaseSyncableModel> buildExternalIndex(Vector<?> models){
        return buildExternalIndex(models, mSyncId);
    }
    
    @SuppressWarnings("unchecked")
    protected Hashtable<String, BaseSyncableModel> buildExternalIndex(Vector<?> models, String syncId){
        Hashtable<String, BaseSyncableModel> ret = new Hashtable<String, BaseSyncableModel>();        
        for(BaseSyncableModel model : (Vector<BaseSyncableModel>)models){
            String deviceServerUid = model.getExternalUID(syncId);
            if (!TextUtils.isEmpty(deviceServerUid)){
                ret.put(deviceServerUid, model);
            }
        }
        return ret;
    }
    
    /**
     * Drops from the pending device lists the last entry linked to serverUid, at most one from
     * each list, scanning from the end. Once a server change for a record has been applied, this
     * stops the same record's device change or deletion from being sent back in this run.
     */
    protected void removeDeviceModelFromSyncList(Vector<?> deviceModels, Vector<ModelDeleted> deviceDeletedModels, String serverUid){
        int i;
        for(i = deviceModels.size() - 1; i >= 0; i--){
            BaseSyncableModel curModel = (BaseSyncableModel) deviceModels.elementAt(i);
            if (curModel.getExternalUID(mSyncId).equals(serverUid)){
                deviceModels.remove(i);
                break;
            }
        }
        for(i = deviceDeletedModels.size() - 1; i >= 0; i--){
            ModelDeleted curModel = deviceDeletedModels.elementAt(i);
            if (curModel.getExternalUID(mSyncId).equals(serverUid)){
                deviceDeletedModels.remove(i);
                break;
            }
        }
    }
    
    /**
     * Counterpart for server lists: drops the last pending server record and the last pending
     * server deletion with this uid. A record just pushed from the device is then not downloaded
     * again in this run.
     */
    protected void removeServerModelFromSyncList(Vector<?> serverModels, Vector<String> serverDeletedModels, String serverUid){
        int i;
        for(i = serverModels.size() - 1; i >= 0; i--){
            BasePIOModel curModel = (BasePIOModel) serverModels.elementAt(i);
            if (curModel.getUid().equals(serverUid)){
                serverModels.remove(i);
                break;
            }
        }
        for(i = serverDeletedModels.size() - 1; i >= 0; i--){
            String curUid = serverDeletedModels.elementAt(i);
            if (curUid.equals(serverUid)){
                serverDeletedModels.remove(i);
                break;
            }
        }
    }
    
    /**
     * Factories let syncItems create the right server or device model type for whichever kind of
     * record it is syncing.
     */
    interface NewServerModel{
        public BasePIOModel create();
    }
    
    interface NewDeviceModel{
        public BaseSyncableModel create();
    }

    /**
     * Generic two-way sync for one record type. serverToDevice applies server changes and
     * deletions; deviceToServer sends device changes and deletions. Each removes the items it
     * handled from the other direction's lists, so whichever runs first wins when both sides
     * changed the same record. The "priority" preference chooses the order. Any exception is
     * logged and not rethrown, so the next record type still syncs.
     */
    @SuppressWarnings("unchecked")
    protected void syncItems(
            final Vector<?> serverModels,
            final Vector<String> serverDeletedModels,
            final Vector<?> deviceModels,
            final Vector<ModelDeleted> deviceDeletedModels,
            final Hashtable<String, BaseSyncableModel> externalIndex,
            final long lastSyncStart,
            final long curSyncStart,
            final NewDeviceModel newDeviceModel,
            final NewServerModel newServerModel) throws Exception {
        
	    final Utils.ThrowableRunnable serverToDevice = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                // Large downloads end the session first and open a new one afterwards
                boolean reOpenSession = false;
                // The threshold is more than 10 server records; a download of exactly 10 keeps the
                // session open.
                if (serverModels.size() > 10){
                    mSessionInfo = PIOnlineNetUtils.endSession(mSessionInfo.getSessionId(), mErrorContext);
                    reOpenSession = true;
                }
	            try{
                    for(BasePIOModel serverModel : (Vector<BasePIOModel>) serverModels){
                        BaseSyncableModel deviceModel = null;
                        boolean deleted = false;
                        // Known uid: the existing device record is updated, and its pending device
                        // change and deletion are dropped.
                        if (externalIndex.containsKey(serverModel.getUid())){
                            deviceModel = externalIndex.get(serverModel.getUid());
                            removeDeviceModelFromSyncList(deviceModels, deviceDeletedModels, serverModel.getUid());
                        }else{
                            // On a later sync, a server record whose device copy was deleted since
                            // the last sync is not recreated. Its deletion record stays pending,
                            // and deviceToServer removes it from the server.
                            if (lastSyncStart > 0){
                                for(ModelDeleted modelDeleted : deviceDeletedModels){
                                    String serverId = modelDeleted.getExternalUID(mSyncId);
                                    if (serverId.equals(serverModel.getUid())){
                                        deleted = true;
                                        break;
                                    }
                                }
                            }
                            // A new device record is linked to the server uid and added to the
                            // index, so later steps in this run, such as alarms for a new task,
                            // can find it.
                            if (!deleted){
                                deviceModel = newDeviceModel.create();
                                deviceModel.setExternalUID(mSyncId, serverModel.getUid());
                                externalIndex.put(serverModel.getUid(), deviceModel);
                            }
                        }
                        if (!deleted){
                            serverModel.saveToDevice(PISyncAdapter.this, deviceModel);
                            // Stamped just before this run's mark so that saving it does not count
                            // as a device change next time.
                            deviceModel.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceModel, false);
                        }
                    }
                    // Server deletions apply only to uids this device knows. The record's pending
                    // device change or deletion is dropped so it is not sent back.
                    for(String uid : serverDeletedModels){
                        if (externalIndex.containsKey(uid)){
                            BaseSyncableModel model = externalIndex.get(uid);
                            deleteDeviceModel(model, curSyncStart - 1);
                            removeDeviceModelFromSyncList(deviceModels, deviceDeletedModels, uid);
                        }
                    }
                }catch (Exception e2){
                    e2.printStackTrace();
                    mServerApplyFailed = true;
                }
                // Sits outside the try, so the session is reopened even after a failure.
                // deviceToServer, if it runs next, uses the new session.
                if (reOpenSession){   
                    mSessionInfo = PIOnlineNetUtils.startSession(mCtx, mUserId, mErrorContext);
                }
	        }
	    };
        
        // For each changed device record, builds a server model from it and either updates the
        // record under its stored uid or creates it and stores the new uid. Deletions are then
        // sent.
        final Utils.ThrowableRunnable deviceToServer = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                for(BaseSyncableModel deviceModel : (Vector<BaseSyncableModel>)deviceModels){
                    String serverId = deviceModel.getExternalUID(mSyncId);
                    BasePIOModel serverModel = newServerModel.create();
                    serverModel.loadFromDevice(PISyncAdapter.this, deviceModel);
                    if (!TextUtils.isEmpty(serverId)){
                        // On a first sync, a stored uid counts only if the server list for this
                        // run contains it. Example: a record carrying uid "X" while the server
                        // list lacks "X" has its uid cleared, so it is created anew and gets a
                        // fresh uid.
                        if (lastSyncStart == 0){
                            boolean bFound = false;
                            for(BasePIOModel curModel : (Vector<BasePIOModel>)serverModels){
                                if (curModel.getUid().equals(serverId)){
                                    bFound = true;
                                    break;
                                }
                            }
                            if (!bFound){
                                serverId = null;
                            }
                        }
                    }
                    // Update under the known uid. The put result is ignored here, and the server's
                    // own pending copy or deletion of that uid is dropped.
                    if (!TextUtils.isEmpty(serverId)){
                        serverModel.setUid(serverId);
                        commitServerModel(serverModel);
                        removeServerModelFromSyncList(serverModels, serverDeletedModels, serverId);
                    }else{
                        // commitServerModel returns the new uid. If it is empty, the device record
                        // is left as it was and gets no uid.
                        serverModel.setUid(commitServerModel(serverModel));
                        if (!TextUtils.isEmpty(serverModel.getUid())){
                            deviceModel.setExternalUID(mSyncId, serverModel.getUid());
                            // The new uid is saved on the device record with a stamp before this
                            // run's mark, so the save is not treated as a device change next run.
                            deviceModel.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceModel, true);
                        }
                    }
                }
                // Device deletions are sent only on later syncs, and only for deletion records
                // that carry a uid under this account's label.
                if (lastSyncStart > 0){
                    for(ModelDeleted deviceDeletedModel : deviceDeletedModels){
                        String serverId = deviceDeletedModel.getExternalUID(mSyncId);
                        if (!TextUtils.isEmpty(serverId)){
                            deleteServerModel(deviceDeletedModel);
                            removeServerModelFromSyncList(serverModels, serverDeletedModels, serverId);
                        }
                    }
                }
            }
        };
        try{
    	    // PRIORITY_SERVER applies server changes first; any other value sends device changes
    	    // first.
    	    if (getPrefInt(mAccount, "net.ixsaza.pocketinformant.pi_online.priority") == BaseSync.PRIORITY_SERVER){
    	        serverToDevice.run();
    	        deviceToServer.run();
    	    }else{
    	        deviceToServer.run();
    	        serverToDevice.run();
    	    }
        }catch (Exception e){
            Utils.logException(e);
        }
	}
	
	/**
	 * Syncs alarms in two forms. A task has one absolute alarm date, whose server uid is stored on
	 * the task under mAlarmSyncId. An event has a comma-separated list of minute values, and each
	 * server alarm for it has a link row holding event id, minutes and uid. Exceptions are not
	 * caught here.
	 */
	protected void syncAlarms(
            final Vector<ModelEvent> deviceEvents,
            final Vector<ModelTask> deviceTasks,
            final Vector<ModelPIOAlarm> serverAlarms,
            final Vector<String> serverDeletedAlarms,
            final long lastSyncStart,
            final long curSyncStart) throws Exception {
	    
        final Utils.ThrowableRunnable serverToDevice = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
            	
                // Server deletions run before server additions. A task alarm is cleared along with
                // its alarm uid; an event alarm loses its minute value, link row and index entry.
                for(String serverDeletedAlarm : serverDeletedAlarms){
                	if (mDeviceTaskAlarmIndex.containsKey(serverDeletedAlarm)){
                		ModelTask deviceTask = (ModelTask) mDeviceTaskAlarmIndex.get(serverDeletedAlarm);
                        deviceTask.setDateAlarm(0);
                        deviceTask.setExternalUID(mAlarmSyncId, "");
                        deviceTask.setModified(curSyncStart - 1);
                        commitDeviceModel(deviceTask, false);
                	}else if (mDeviceEventAlarmIndex.containsKey(serverDeletedAlarm)){
                        ModelSyncAlarm deviceAlarm = (ModelSyncAlarm) mDeviceEventAlarmIndex.get(serverDeletedAlarm);
                        // The event is read fresh from the database, not from the index, using the
                        // event id stored in the link row.
                        ModelEvent deviceEvent = mDb.mTblEvent.get(deviceAlarm.getEventId(), 0);
                        if (deviceEvent != null){
                            if (!TextUtils.isEmpty(deviceEvent.getAlarmList())){
                                Vector<String> deviceAlarms = Utils.strManualExplode(',', deviceEvent.getAlarmList());
                                // Values are matched as text, and only the first equal entry is
                                // removed. Example: a link with 15 minutes turns the list "15,30"
                                // into "30".
                                if (deviceAlarms.contains("" + deviceAlarm.getMinutes())){
                                	deviceAlarms.remove("" + deviceAlarm.getMinutes());
                                	deviceEvent.setAlarmList(Utils.strAssemble(",", deviceAlarms));
                                }
                            }
                            // The event is saved and stamped even when its list did not change.
                            deviceEvent.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceEvent, false);
                        }
                        mDb.mTblSyncAlarm.delete(deviceAlarm.getId());
                        mDeviceEventAlarmIndex.remove(serverDeletedAlarm);
                	}
                }
                for(ModelPIOAlarm serverAlarm : serverAlarms){
                	// Alarms without an item are skipped. An item is looked up first among tasks
                	// and then among events.
                	if (serverAlarm.getItem() != null){
	                	if (mDeviceTaskIndex.containsKey(serverAlarm.getItem())){
                            ModelTask deviceTask = (ModelTask) mDeviceTaskIndex.get(serverAlarm.getItem());
                            // A non-zero trigger date is used as is. Otherwise the alarm is placed
                            // that many minutes before the task's end date. Example: end
                            // 10,000,000 ms with 15 minutes gives 10,000,000 - 900,000 =
                            // 9,100,000. The long constant keeps the product in long arithmetic.
                            if (serverAlarm.getTriggerDate() != 0){
                                deviceTask.setDateAlarm(serverAlarm.getTriggerDate());
                            }else{
                                deviceTask.setDateAlarm(deviceTask.getDateEnd() - serverAlarm.getRelativeTrigger() * 60000L);
                            }
                            deviceTask.setExternalUID(mAlarmSyncId, serverAlarm.getUid());
                            deviceTask.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceTask, false);
	                	}else if (mDeviceEventIndex.containsKey(serverAlarm.getItem())){
                            // For events only the relative trigger in minutes is used; the value
                            // is added to the alarm list if it is missing.
                            ModelEvent deviceEvent = (ModelEvent) mDeviceEventIndex.get(serverAlarm.getItem());
                            
                            boolean commit = true;
                            Vector<String> deviceAlarms;
                            if (TextUtils.isEmpty(deviceEvent.getAlarmList())){
                                deviceEvent.setAlarmList("" + serverAlarm.getRelativeTrigger());
                            }else{
                                deviceAlarms = Utils.strManualExplode(',', deviceEvent.getAlarmList());
                                if (deviceAlarms.size() > 0){
                                    boolean exists = false;
                                    for(String alarm : deviceAlarms){
                                    	try{
                                    		if (Integer.parseInt(alarm) == serverAlarm.getRelativeTrigger()){
                                    			exists = true;
                                    			break;
                                    		}
                                    	}catch (Exception e){
                                    		// entries that are not numbers are skipped
                                    	}
                                    }
                                    // A missing value is appended, for example 10 added to "5,30"
                                    // gives "5,30,10". A value already in the list but with no
                                    // link row still commits, so the link row is created.
                                    if (!exists){
                                        deviceAlarms.add("" + serverAlarm.getRelativeTrigger());
                                        deviceEvent.setAlarmList(Utils.strAssemble(",", deviceAlarms));
                                    }else if (mDeviceEventAlarmIndex.containsKey(serverAlarm.getUid())){
                                        // Already on the device and linked: another link row
                                        // would be a duplicate.
                                        commit = false;
                                    }
                                }else{
                                    deviceEvent.setAlarmList("" + serverAlarm.getRelativeTrigger());
                                }
                            }
                            // The event is saved before the link row so the row can take the
                            // event's id.
                            if (commit){
	                            deviceEvent.setModified(curSyncStart - 1);
	                            commitDeviceModel(deviceEvent, false);
	                            
	                            ModelSyncAlarm deviceServerAlarm = new ModelSyncAlarm();
	                            deviceServerAlarm.setEventId(deviceEvent.getId());
	                            deviceServerAlarm.setMinutes(serverAlarm.getRelativeTrigger());
	                            deviceServerAlarm.setExternalUID(mSyncId, serverAlarm.getUid());
	                            deviceServerAlarm.setModified(curSyncStart - 1);
	                            mDb.mTblSyncAlarm.commit(deviceServerAlarm);
                            }
	                	}
                	}
                }
            }
        };
        
        // Sends device changes for tasks and events in this run's trimmed lists. Task alarms and
        // event alarms are handled separately.
        final Utils.ThrowableRunnable deviceToServer = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                // A task with no alarm uid and a non-zero alarm date gets a new server alarm. A
                // task with a uid and date 0 has it deleted. A task with both has it updated under
                // the same uid.
                for(ModelTask deviceTask : deviceTasks){
                    String serverAlarmUid = deviceTask.getExternalUID(mAlarmSyncId);
                    if (TextUtils.isEmpty(serverAlarmUid)){
                    	if (deviceTask.getDateAlarm() != 0){
	                        ModelPIOAlarm serverAlarm = new ModelPIOAlarm();
	                        // Tasks created on the server earlier in this run already carry their
	                        // new uid here, because syncItems set it on these same objects.
	                        serverAlarm.setItem(deviceTask.getExternalUID(mSyncId));
	                        serverAlarm.setTriggerDate(deviceTask.getDateAlarm());
	                        serverAlarm.setUid(PIOnlineNetUtils.putAlarm(mSessionInfo.getSessionId(), serverAlarm, mErrorContext));
	                        if (!TextUtils.isEmpty(serverAlarm.getUid())){
	                            deviceTask.setExternalUID(mAlarmSyncId, serverAlarm.getUid());
	                            deviceTask.setModified(curSyncStart - 1);
	                            commitDeviceModel(deviceTask, true);
	                        }
                    	}
                    }else{
                    	if (deviceTask.getDateAlarm() == 0){
                            PIOnlineNetUtils.deleteAlarm(mSessionInfo.getSessionId(), serverAlarmUid, mErrorContext);
                            // The alarm uid is cleared only if the server call did not fail
                            // fatally; otherwise the link is kept.
                            if (!mErrorContext.isFatal()){
	                            deviceTask.setExternalUID(mAlarmSyncId, "");
	                            deviceTask.setModified(curSyncStart - 1);
	                            commitDeviceModel(deviceTask, false);
                            }
                    	}else{
                            ModelPIOAlarm serverAlarm = new ModelPIOAlarm();
                            serverAlarm.setItem(deviceTask.getExternalUID(mSyncId));
                            serverAlarm.setTriggerDate(deviceTask.getDateAlarm());
                            serverAlarm.setUid(serverAlarmUid);
                            PIOnlineNetUtils.putAlarm(mSessionInfo.getSessionId(), serverAlarm, mErrorContext);
                    	}
                    }
                }
                
                // Link rows and the list's minute values are matched in pairs, and each match is
                // removed from both sides. Leftover link rows are alarms gone from the device and
                // are deleted on the server. Leftover values are new and are created. Example:
                // list "5,15" and links for 15 and 30 give a delete for 30 and a create for 5.
                for(ModelEvent deviceEvent : deviceEvents){
                	Vector<ModelSyncAlarm> deviceServerAlarms = mDb.mTblSyncAlarm.getList(deviceEvent.getId());
                	Vector<String> deviceAlarms;
                    if (TextUtils.isEmpty(deviceEvent.getAlarmList())){
                    	deviceAlarms = new Vector<String>();
                    }else{
	                	deviceAlarms = Utils.strManualExplode(',', deviceEvent.getAlarmList());
                    }
                    // With an empty list no pairs are matched, so every link row of the event is
                    // deleted on the server.
                    if (deviceAlarms.size() > 0){
                        for(int i = deviceServerAlarms.size() - 1; i >= 0; i--){
                            ModelSyncAlarm deviceServerAlarm = deviceServerAlarms.get(i);
                            if (deviceAlarms.contains("" + deviceServerAlarm.getMinutes())){
                            	deviceServerAlarms.remove(i);
                            	deviceAlarms.remove("" + deviceServerAlarm.getMinutes());
                            }
                        }
                    }
                    for(ModelSyncAlarm deviceServerAlarm : deviceServerAlarms){
                        PIOnlineNetUtils.deleteAlarm(mSessionInfo.getSessionId(), deviceServerAlarm.getExternalUID(mSyncId), mErrorContext);
                        // A link row is removed only when the server delete did not fail fatally.
                        if (!mErrorContext.isFatal()){
                            mDb.mTblSyncAlarm.delete(deviceServerAlarm.getId());
                        }
                    }
                	for(String deviceAlarm : deviceAlarms){
                        ModelPIOAlarm serverAlarm = new ModelPIOAlarm();
                        serverAlarm.setItem(deviceEvent.getExternalUID(mSyncId));
                        // Each remaining list entry is parsed as minutes before it is sent.
                        serverAlarm.setRelativeTrigger(Integer.parseInt(deviceAlarm));
                        serverAlarm.setUid(PIOnlineNetUtils.putAlarm(mSessionInfo.getSessionId(), serverAlarm, mErrorContext));
                        // A link row is stored only when the server returned a uid.
                        if (!TextUtils.isEmpty(serverAlarm.getUid())){
                            ModelSyncAlarm deviceServerAlarm = new ModelSyncAlarm();
                            deviceServerAlarm.setEventId(deviceEvent.getId());
                            deviceServerAlarm.setMinutes(serverAlarm.getRelativeTrigger());
                            deviceServerAlarm.setExternalUID(mSyncId, serverAlarm.getUid());
                            deviceServerAlarm.setModified(curSyncStart - 1);
                            mDb.mTblSyncAlarm.commit(deviceServerAlarm);
                        }
                	}
                }
            }
        };
        
        // Same ordering rule as in syncItems, chosen again from the priority preference.
        if (getPrefInt(mAccount, "net.ixsaza.pocketinformant.pi_online.priority") == BaseSync.PRIORITY_SERVER){
            serverToDevice.run();
            deviceToServer.run();
        }else{
            deviceToServer.run();
            serverToDevice.run();
        }
    }
	
    /**
     * Same scheme as event alarms, applied to attendee emails. The event keeps a comma-separated
     * list, and each server attendee has a link row with event id, email and server uid.
     * Exceptions are not caught here.
     */
    protected void syncAttendees(
            final Vector<ModelEvent> deviceEvents,
            final Vector<ModelPIOAttendee> serverAttendees,
            final Vector<String> serverDeletedAttendees,
            final long lastSyncStart,
            final long curSyncStart) throws Exception {
        
        final Utils.ThrowableRunnable serverToDevice = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                
                // A deleted server attendee loses its email from the event's list, its link row
                // and its index entry. The event is re-saved with a stamp before the mark either
                // way.
                for(String serverDeletedAttendee : serverDeletedAttendees){
                    if (mDeviceEventAttendeeIndex.containsKey(serverDeletedAttendee)){
                        ModelSyncAttendee deviceAttendee = (ModelSyncAttendee) mDeviceEventAttendeeIndex.get(serverDeletedAttendee);
                        ModelEvent deviceEvent = mDb.mTblEvent.get(deviceAttendee.getEventId(), 0);
                        if (deviceEvent != null){
                            if (!TextUtils.isEmpty(deviceEvent.getAttendees())){
                                Vector<String> deviceAttendees = Utils.strManualExplode(',', deviceEvent.getAttendees());
                                if (deviceAttendees.contains(deviceAttendee.getEmail())){
                                    deviceAttendees.remove(deviceAttendee.getEmail());
                                    deviceEvent.setAttendees(Utils.strAssemble(",", deviceAttendees));
                                }
                            }
                            deviceEvent.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceEvent, false);
                        }
                        mDb.mTblSyncAttendee.delete(deviceAttendee.getId());
                        mDeviceEventAttendeeIndex.remove(serverDeletedAttendee);
                    }
                }
                
                // A server attendee whose event is known has its email appended to the list, and a
                // link row is stored for it. Events not in the index are skipped.
                for(ModelPIOAttendee serverAttendee : serverAttendees){
                    if (mDeviceEventIndex.containsKey(serverAttendee.getEvent())){
                        ModelEvent deviceEvent = (ModelEvent) mDeviceEventIndex.get(serverAttendee.getEvent());
                        
                        Vector<String> deviceAttendees;
                        if (TextUtils.isEmpty(deviceEvent.getAttendees())){
                            deviceEvent.setAttendees(serverAttendee.getEmail());
                        }else{
                            deviceAttendees = Utils.strManualExplode(',', deviceEvent.getAttendees());
                            if (deviceAttendees.size() > 0){
                                deviceAttendees.add(serverAttendee.getEmail());
                                deviceEvent.setAttendees(Utils.strAssemble(",", deviceAttendees));
                            }else{
                                deviceEvent.setAttendees(serverAttendee.getEmail());
                            }
                        }
                        deviceEvent.setModified(curSyncStart - 1);
                        commitDeviceModel(deviceEvent, false);
                        
                        ModelSyncAttendee deviceServerAttendee = new ModelSyncAttendee();
                        deviceServerAttendee.setEventId(deviceEvent.getId());
                        deviceServerAttendee.setEmail(serverAttendee.getEmail());
                        deviceServerAttendee.setExternalUID(mSyncId, serverAttendee.getUid());
                        deviceServerAttendee.setModified(curSyncStart - 1);
                        mDb.mTblSyncAttendee.commit(deviceServerAttendee);
                    }
                }
            }
        };
        
        final Utils.ThrowableRunnable deviceToServer = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                // Emails and link rows are paired as for alarms. Leftover links are deleted on the
                // server, leftover emails are sent, and a link row is stored for each uid
                // returned.
                for(ModelEvent deviceEvent : deviceEvents){
                    Vector<ModelSyncAttendee> deviceServerAttendees = mDb.mTblSyncAttendee.getList(deviceEvent.getId());
                    Vector<String> deviceAttendees;
                    if (TextUtils.isEmpty(deviceEvent.getAttendees())){
                        deviceAttendees = new Vector<String>();
                    }else{
                        deviceAttendees = Utils.strManualExplode(',', deviceEvent.getAttendees());
                    }
                    if (deviceAttendees.size() > 0){
                        for(int i = deviceServerAttendees.size() - 1; i >= 0; i--){
                            ModelSyncAttendee deviceServerAttendee = deviceServerAttendees.get(i);
                            // Only the first equal email in the list is removed, so a repeated
                            // email is left over and is sent again.
                            if (deviceAttendees.contains(deviceServerAttendee.getEmail())){
                                deviceServerAttendees.remove(i);
                                deviceAttendees.remove(deviceServerAttendee.getEmail());
                            }
                        }
                    }
                    for(ModelSyncAttendee deviceServerAttendee : deviceServerAttendees){
                        PIOnlineNetUtils.deleteAttendees(mSessionInfo.getSessionId(), deviceServerAttendee.getExternalUID(mSyncId), mErrorContext);
                        // Link rows survive a fatal delete failure.
                        if (!mErrorContext.isFatal()){
                            mDb.mTblSyncAttendee.delete(deviceServerAttendee.getId());
                        }
                    }
                    for(String deviceAttendee : deviceAttendees){
                        ModelPIOAttendee serverAttendee = new ModelPIOAttendee();
                        serverAttendee.setEvent(deviceEvent.getExternalUID(mSyncId));
                        serverAttendee.setEmail(deviceAttendee);
                        serverAttendee.setUid(PIOnlineNetUtils.putAttendee(mSessionInfo.getSessionId(), serverAttendee, mErrorContext));
                        if (!TextUtils.isEmpty(serverAttendee.getUid())){
                            ModelSyncAttendee deviceServerAttendee = new ModelSyncAttendee();
                            deviceServerAttendee.setEventId(deviceEvent.getId());
                            deviceServerAttendee.setEmail(serverAttendee.getEmail());
                            deviceServerAttendee.setExternalUID(mSyncId, serverAttendee.getUid());
                            deviceServerAttendee.setModified(curSyncStart - 1);
                            mDb.mTblSyncAttendee.commit(deviceServerAttendee);
                        }
                    }
                }
            }
        };
        
        if (getPrefInt(mAccount, "net.ixsaza.pocketinformant.pi_online.priority") == BaseSync.PRIORITY_SERVER){
            serverToDevice.run();
            deviceToServer.run();
        }else{
            deviceToServer.run();
            serverToDevice.run();
        }
    }
    
    /**
     * Same scheme for event locations. The titles are split on '|' when read and joined with "| "
     * when written, and each server location has a link row with event id, title and uid.
     * Exceptions are not caught here.
     */
    protected void syncLocations(
            final Vector<ModelEvent> deviceEvents,
            final Vector<ModelPIOLocation> serverLocations,
            final Vector<String> serverDeletedLocations,
            final long lastSyncStart,
            final long curSyncStart) throws Exception {
        
        final Utils.ThrowableRunnable serverToDevice = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                
                // A deleted server location loses its title from the event and its link row and
                // index entry.
                for(String serverDeletedLocation : serverDeletedLocations){
                    if (mDeviceEventLocationIndex.containsKey(serverDeletedLocation)){
                        ModelSyncLocation deviceLocation = (ModelSyncLocation) mDeviceEventLocationIndex.get(serverDeletedLocation);
                        ModelEvent deviceEvent = mDb.mTblEvent.get(deviceLocation.getEventId(), 0);
                        if (deviceEvent != null){
                            if (!TextUtils.isEmpty(deviceEvent.getLocation())){
                                Vector<String> deviceLocations = Utils.strManualExplode('|', deviceEvent.getLocation());
                                if (deviceLocations.contains(deviceLocation.getTitle())){
                                    deviceLocations.remove(deviceLocation.getTitle());
                                    deviceEvent.setLocation(Utils.strAssemble("| ", deviceLocations));
                                }
                            }
                            deviceEvent.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceEvent, false);
                        }
                        mDb.mTblSyncLocation.delete(deviceLocation.getId());
                        mDeviceEventLocationIndex.remove(serverDeletedLocation);
                    }
                }
                
                for(ModelPIOLocation serverLocation : serverLocations){
                    // Only locations with an item whose event is indexed are applied; the title is
                    // appended, and a link row is stored.
                    if (serverLocation.getItem() != null){
                        if (mDeviceEventIndex.containsKey(serverLocation.getItem())){
                            ModelEvent deviceEvent = (ModelEvent) mDeviceEventIndex.get(serverLocation.getItem());
                            
                            Vector<String> deviceLocations;
                            if (TextUtils.isEmpty(deviceEvent.getLocation())){
                                deviceEvent.setLocation(serverLocation.getTitle());
                            }else{
                                deviceLocations = Utils.strManualExplode('|', deviceEvent.getLocation());
                                if (deviceLocations.size() > 0){
                                    deviceLocations.add(serverLocation.getTitle());
                                    deviceEvent.setLocation(Utils.strAssemble("| ", deviceLocations));
                                }else{
                                    deviceEvent.setLocation(serverLocation.getTitle());
                                }
                            }
                            deviceEvent.setModified(curSyncStart - 1);
                            commitDeviceModel(deviceEvent, false);
                            
                            ModelSyncLocation deviceServerLocation = new ModelSyncLocation();
                            deviceServerLocation.setEventId(deviceEvent.getId());
                            deviceServerLocation.setTitle(serverLocation.getTitle());
                            deviceServerLocation.setExternalUID(mSyncId, serverLocation.getUid());
                            deviceServerLocation.setModified(curSyncStart - 1);
                            mDb.mTblSyncLocation.commit(deviceServerLocation);
                        }
                    }
                }
            }
        };
        
        final Utils.ThrowableRunnable deviceToServer = new Utils.ThrowableRunnable(){
            @Override
            public void run() throws Exception {
                // Pairs titles with link rows as for alarms. Unmatched link rows are deleted on
                // the server and unmatched titles are created and linked.
                for(ModelEvent deviceEvent : deviceEvents){
                    Vector<ModelSyncLocation> deviceServerLocations = mDb.mTblSyncLocation.getList(deviceEvent.getId());
                    Vector<String> deviceLocations;
                    if (TextUtils.isEmpty(deviceEvent.getLocation())){
                        deviceLocations = new Vector<String>();
                    }else{
                        deviceLocations = Utils.strManualExplode('|', deviceEvent.getLocation());
                    }
                    if (deviceLocations.size() > 0){
                        for(int i = deviceServerLocations.size() - 1; i >= 0; i--){
                            ModelSyncLocation deviceServerLocation = deviceServerLocations.get(i);
                            if (deviceLocations.contains(deviceServerLocation.getTitle())){
                                deviceServerLocations.remove(i);
                                deviceLocations.remove(deviceServerLocation.getTitle());
                            }
                        }
                    }
                    for(ModelSyncLocation deviceServerLocation : deviceServerLocations){
                        PIOnlineNetUtils.deleteLocations(mSessionInfo.getSessionId(), deviceServerLocation.getExternalUID(mSyncId), mErrorContext);
                        // The link row is kept when the server delete fails fatally.
                        if (!mErrorContext.isFatal()){
                            mDb.mTblSyncLocation.delete(deviceServerLocation.getId());
                        }
                    }
                    for(String deviceLocation : deviceLocations){
                        ModelPIOLocation serverLocation = new ModelPIOLocation();
                        serverLocation.setItem(deviceEvent.getExternalUID(mSyncId));
                        serverLocation.setTitle(deviceLocation);
                        serverLocation.setUid(PIOnlineNetUtils.putLocation(mSessionInfo.getSessionId(), serverLocation, mErrorContext));
                        // A link row is stored only when the server returned a uid.
                        if (!TextUtils.isEmpty(serverLocation.getUid())){
                            ModelSyncLocation deviceServerLocation = new ModelSyncLocation();
                            deviceServerLocation.setEventId(deviceEvent.getId());
                            deviceServerLocation.setTitle(serverLocation.getTitle());
                            deviceServerLocation.setExternalUID(mSyncId, serverLocation.getUid());
                            deviceServerLocation.setModified(curSyncStart - 1);
                            mDb.mTblSyncLocation.commit(deviceServerLocation);
                        }
                    }
                }
            }
        };
        
        if (getPrefInt(mAccount, "net.ixsaza.pocketinformant.pi_online.priority") == BaseSync.PRIORITY_SERVER){
            serverToDevice.run();
            deviceToServer.run();
        }else{
            deviceToServer.run();
            serverToDevice.run();
        }
    }
	   
    /**
     * Deletes the device record by type; only events and tasks take the deletion time. Any
     * existing deletion record for the item's type and uid is then updated with that time. Callers
     * pass curSyncStart - 1, so the deletion is older than the next mark and is not sent back to
     * the server. Other model types are not deleted.
     */
    protected void deleteDeviceModel(BaseSyncableModel model, long deletionTime){
        if (model instanceof ModelCalendar){
            mDb.mTblCalendar.delete(model.getId());
        }else if (model instanceof ModelCategory){
            mDb.mTblCategory.delete(model.getId());
        }else if (model instanceof ModelLookup){
            mDb.mTblLookup.delete(model.getId());
        }else if (model instanceof ModelEvent){
            mDb.mTblEvent.delete(model.getId(), 0, deletionTime, false);
        }else if (model instanceof ModelTask){
            mDb.mTblTask.delete(model.getId(), deletionTime, false);
        }
        // The lookup uses getExternalUID without the account label.
        ModelDeleted deleted = mDb.mTblDeleted.getByItemTypeId(ModelDeleted.getItemType(model), model.getExternalUID());
        if (deleted != null){
            mDb.mTblDeleted.updateId(deleted, deletionTime);
        }
    }
	   
	/**
	 * Saves a device record by type. Events and tasks with calendar 0 get the default event or
	 * task calendar from app settings, not mDefaultTaskCalendar. A recurrence pattern set during
	 * this run is saved after its parent, and the parent is saved again if its recur id changed.
	 */
	protected void commitDeviceModel(BaseSyncableModel model, boolean mainModelOnly){
	    if (model instanceof ModelCalendar){
	        ModelCalendar calendar = (ModelCalendar) model;
	        mDb.mTblCalendar.commit(calendar);
        }else if (model instanceof ModelCategory){
	        ModelCategory category = (ModelCategory) model;
	        mDb.mTblCategory.commit(category);
        }else if (model instanceof ModelLookup){
	        ModelLookup lookup = (ModelLookup) model;
	        mDb.mTblLookup.commit(lookup);
        }else if (model instanceof ModelEvent){
	        ModelEvent event = (ModelEvent) model;
	        if  (event.getCalendarId() == 0){
	            event.setCalendarId((new AppPreferences(mCtx, false)).getLong("CalendarDefaultEvent"));
	        }
	        // The event is stored before its pattern is linked to it with setParent.
	        mDb.mTblEvent.commit(event, false, false);
	        if (event.hasTempPattern()){
                ModelRecur recur = event.getTempPattern();
                if (recur != null){
                    recur.setParent(event);
                    recur.modify();
                    mDb.mTblRecur.commit(recur);
                    if (event.getRecurId() != recur.getId()){
                        event.setRecurId(recur.getId());
                        mDb.mTblEvent.commit(event, false, false);
                    }
                }else{
                    event.setRecurId(0);
                    mDb.mTblEvent.commit(event, false, false);
                }
            }
        }else if (model instanceof ModelTask){
            ModelTask task = (ModelTask) model;
            // Same default-calendar rule for tasks, using the "CalendarDefaultTask" setting.
            if  (task.getCalendarId() == 0){
                task.setCalendarId((new AppPreferences(mCtx, false)).getLong("CalendarDefaultTask"));
            }
            mDb.mTblTask.commit(task, false);
            if (task.hasTempPattern()){
                ModelRecur recur = task.getTempPattern();
                if (recur != null){
                    recur.setParent(task);
                    recur.modify();
                    mDb.mTblRecur.commit(recur);
                    if (task.getRecurId() != recur.getId()){
                        task.setRecurId(null, recur.getId());
                        mDb.mTblTask.commit(task, false);
                    }
                }else{
                    task.setRecurId(null, 0);
                    mDb.mTblTask.commit(task, false);
                }
            }
        }
	}
	   
	/**
	 * Sends one device deletion to the server by its type and uid under this account's label.
	 * Lookup deletions use the extra value: 1 means context, 2 means folder, and any other value
	 * sends nothing. Types not listed send nothing.
	 */
	protected void deleteServerModel(ModelDeleted model){
	    String serverId = model.getExternalUID(mSyncId);
	    if (model.getType() == ModelDeleted.TYPE_CALENDAR){
	        PIOnlineNetUtils.deleteCalendar(mSessionInfo.getSessionId(), serverId, mErrorContext);
	    }else if (model.getType() == ModelDeleted.TYPE_CATEGORY){
            PIOnlineNetUtils.deleteTag(mSessionInfo.getSessionId(), serverId, mErrorContext);
	    }else if (model.getType() == ModelDeleted.TYPE_LOOKUP){
	        if (model.getCalendarId() == 1L){
	            PIOnlineNetUtils.deleteContext(mSessionInfo.getSessionId(), serverId, mErrorContext);
	        }else if (model.getCalendarId() == 2L){
	            PIOnlineNetUtils.deleteFolder(mSessionInfo.getSessionId(), serverId, mErrorContext);
	        }
	    }else if (model.getType() == ModelDeleted.TYPE_TASK){
            PIOnlineNetUtils.deleteTask(mSessionInfo.getSessionId(), serverId, mErrorContext);
        }else if (model.getType() == ModelDeleted.TYPE_EVENT){
            PIOnlineNetUtils.deleteEvent(mSessionInfo.getSessionId(), serverId, mErrorContext);
        }
	}
	
    /**
     * Creates or updates the server copy and returns the uid the server call gives back. An
     * unknown model type returns "", which callers treat as no uid.
     */
    protected String commitServerModel(BasePIOModel model){
        if (model instanceof ModelPIOCalendar){
            return PIOnlineNetUtils.putCalendar(mSessionInfo.getSessionId(), (ModelPIOCalendar) model, mErrorContext);
        }else if (model instanceof ModelPIOTag){
            return PIOnlineNetUtils.putTag(mSessionInfo.getSessionId(), (ModelPIOTag) model, mErrorContext);
        }else if (model instanceof ModelPIOContext){
            return PIOnlineNetUtils.putContext(mSessionInfo.getSessionId(), (ModelPIOContext) model, mErrorContext);
        }else if (model instanceof ModelPIOFolder){
            return PIOnlineNetUtils.putFolder(mSessionInfo.getSessionId(), (ModelPIOFolder) model, mErrorContext);
        }else if (model instanceof ModelPIOEvent){
            return PIOnlineNetUtils.putEvent(mSessionInfo.getSessionId(), (ModelPIOEvent) model, mErrorContext);
        }else if (model instanceof ModelPIOTask){
            return PIOnlineNetUtils.putTask(mSessionInfo.getSessionId(), (ModelPIOTask) model, mErrorContext);
        }
        return "";
    }
}
