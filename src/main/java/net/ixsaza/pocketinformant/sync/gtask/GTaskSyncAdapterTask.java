/*
 * Runs one two-way sync between the local tasks of one calendar and Google Tasks for an account.
 * onPerformSync reads the stored sync markers and merge settings, gets an OAuth token and builds
 * the Tasks client. It then collects local changes made since the last sync start and server
 * changes made since the last server change. Two runnables apply server changes locally and push
 * local changes to the server, and the priority setting decides which runs first. Each runnable
 * prunes the shared change vectors so the other skips what it has already handled, and the markers
 * are saved only when the sync ends without a fatal error or exception.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksRequestInitializer;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoNetUtils;

/**
 * Its fields are shared with GoogleTasksModels and GTaskNetUtils, which receive this adapter as a
 * parameter. The fields are rebuilt at the start of each onPerformSync: the two task-list
 * collections are cleared there and mPiTaskIndex is replaced.
 */
public class GTaskSyncAdapterTask extends BaseSyncAdapter {

    private static final String TAG = "GTaskSyncAdapterTask";
    
    String mAccountName;
    String mAuthToken;
    
    /**
     * Created anew on each sync; its isFatal() result decides whether any changes are applied at
     * all.
     */
    ToodledoNetUtils.ErrorContext mErrorContext;
    /**
     * Google Tasks client built on each sync with a freshly fetched access token.
     */
    Tasks mService;
    
    // Indexes to keep track of external UID mappings
    TaskList mDefaultTaskList;
    /**
     * Maps a Google task id to the TaskList holding it. updateInPI reads it to choose the local
     * project, and piToServer uses it to tell whether a task must move to another list.
     */
    HashMap<String, TaskList> mTaskListIndex = new HashMap<String, TaskList>();
    /**
     * Loaded server task lists, searched by id in updateInGoogle to turn a project's external UID
     * into a TaskList.
     */
    Vector<TaskList> mTaskLists = new Vector<TaskList>();
    /**
     * Maps a Google task id to the local ModelTask linked under mSyncId. serverToPi adds each task
     * it creates locally, so later tasks in the same run can find it as a parent.
     */
    public Hashtable<String, ModelTask> mPiTaskIndex;
    
    /**
     * Key under which each model stores its Google id, derived from the account name so that each
     * account keeps its own links.
     */
    public String mSyncId;
    
    /**
     * Local calendar the synced tasks belong to; it scopes every query, clear and new task in a
     * sync.
     */
    long mCalendarId;
    
    /**
     * Passed to blockingGetAuthToken so the account manager notifies the user when authentication
     * fails, instead of failing silently.
     */
    private static final boolean NOTIFY_AUTH_FAILURE = true;
    
    public GTaskSyncAdapterTask(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
    
    /*
     * This is the main method that runs as part of the sync adapter.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
            final SyncResult syncResult) {
        AppPreferences prefs = new AppPreferences(mCtx, false);
        Utils.cacheSettings(prefs);
        GTask.log("onPerformSync");
        
        try {
            // The counters are inherited and must be reset because one static adapter instance,
            // held by GTaskSyncServiceTask, serves every sync.
            mDeletedPI = 0;
            mModifiedPI = 0;
            mAddedPI = 0;
            mDeletedServer = 0;
            mModifiedServer = 0;
            mAddedServer = 0;
            
            mTaskListIndex.clear();
            mTaskLists.clear();
            
            // A zero value means no sync has stored a server marker for this account yet, and that
            // is what triggers the merge-mode check below.
            long lastServerChange = getPrefLong(account,
                    "net.ixsaza.pocketinformant.gtask.last_server_change");
            // Local changes are gathered from this point. Zero means there was no earlier sync, so
            // the deletion log is skipped and piToServer checks stored links against the server
            // list.
            long lastSyncStart = getPrefLong(account, "net.ixsaza.pocketinformant.gtask.last_sync_start");
            long curSyncStart = System.currentTimeMillis();
            boolean clearPI = false;
            boolean clearServer = false;
            boolean firstCompleted = getPrefBoolean(account,
                    "net.ixsaza.pocketinformant.gtask.sync_first_completed");
            
            mCalendarId = getPrefLong(account, "net.ixsaza.pocketinformant.gtask.calendar_task");
            
            // If we are performing our first sync, check whether either side should be cleared
            if (lastServerChange == 0) {
                // The merge mode is a one-shot choice: MERGE_SERVER_TO_PI wipes the local tasks
                // and MERGE_PI_TO_SERVER wipes the server tasks. It is reset to 0 before either
                // wipe runs, so a retried first sync does not wipe again.
                int mergeMode = getPrefInt(account, "net.ixsaza.pocketinformant.gtask.merge_task");
                clearPI = mergeMode == BaseSync.MERGE_SERVER_TO_PI;
                clearServer = mergeMode == BaseSync.MERGE_PI_TO_SERVER;
                setPref(account, "net.ixsaza.pocketinformant.gtask.merge_task", 0);
            }
            
            mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.gtask",
                    NOTIFY_AUTH_FAILURE);
            // The first token may be a cached, expired one. Invalidating it and asking again makes
            // the account manager issue a current token.
            mAccountManager.invalidateAuthToken("net.ixsaza.pocketinformant.gtask", mAuthToken);
            mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.gtask",
                    NOTIFY_AUTH_FAILURE);
            
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = new JacksonFactory();
            
            mAccountName = getPrefString(account, "net.ixsaza.pocketinformant.gtask.account_name");
            
            GoogleCredential credential = new GoogleCredential();
            credential.setAccessToken(mAuthToken);
            // The service address is a setting; empty means Google's own.
            String rootUrl = prefs.getString(GTask.PREF_ROOT_URL);
            // The credential only carries the access token, and the HTTP initializer attaches it
            // to every request.
            mService = new Tasks.Builder(httpTransport, jsonFactory, null)
                .setApplicationName("PocketInformantAndroid/2.0")
                .setHttpRequestInitializer(credential)
                .setGoogleClientRequestInitializer(new TasksRequestInitializer("YOUR_API_KEY"))
                .setRootUrl(rootUrl.length() == 0 ? Tasks.DEFAULT_ROOT_URL : rootUrl)
                .build();
            
            // A fatal error report is also counted as an I/O exception in the sync stats, once for
            // each fatal report.
            mErrorContext = new ToodledoNetUtils.ErrorContext() {
                @Override
                public void reportError(int iCode, boolean bFatal, String strCustomError) {
                    super.reportError(iCode, bFatal, strCustomError);
                    if (bFatal) {
                        syncResult.stats.numIoExceptions++;
                    }
                }
            };
            
            // Both wipes run before the change lists are gathered, so those lists reflect the
            // state after the wipe.
            if (clearPI) {
                mDb.mTblTask.clearAll(mCalendarId, false);
            }
            if (clearServer) {
                GTaskNetUtils.deleteAllTasks(this);
            }
            
            Vector<Task> vModifiedTasks = new Vector<Task>();
            Vector<Task> vDeletedTasks = new Vector<Task>();
            // On a first sync (lastSyncStart 0) an empty deletion list is used instead of reading
            // the deletion log.
            Vector<ModelTask> vPIModifiedTasks = mDb.mTblTask.getModifiedSince(lastSyncStart, mCalendarId);
            final Vector<ModelDeleted> vPIDeletedTasks;
            if (lastSyncStart == 0) {
                vPIDeletedTasks = new Vector<ModelDeleted>();
            } else {
                vPIDeletedTasks = mDb.mTblDeleted.getDeletedSince(
                        ModelDeleted.TYPE_TASK, lastSyncStart, mCalendarId);
            }
            
            GTask.log("Current sync start date = " + curSyncStart);
            GTask.log("Last sync start date = " + lastSyncStart);
            GTask.log("Last sync end date = " + lastServerChange);
            GTask.log("PI Tasks modified after last sync: " + vPIModifiedTasks.size());
            GTask.log("PI Tasks deleted after last sync: " + vPIDeletedTasks.size());
            
            /*
             * Stage one: sync from google to pocket informant
             */
            GTaskNetUtils.getTasksModifiedDeletedAfter(this, lastServerChange + GTaskNetUtils.TIME_ERROR_MARGIN, !clearServer, firstCompleted, vModifiedTasks, vDeletedTasks);
            GTask.log("From google, " + vModifiedTasks.size() + " modified, " + vDeletedTasks.size() + " deleted");
            
            // If we have aborted due to error, at this point, abort the sync attempt
            
            if (!mErrorContext.isFatal()) {
                
                // Build indexes of all the data we need to complete sync
                
                mSyncId = GTask.getIdLabel(account.name);
                // A fresh index is built for each sync. The database is scanned only when the
                // server reported changes, because only the server-to-PI path looks tasks up by
                // Google id.
                mPiTaskIndex = new Hashtable<String, ModelTask>();
                if (vModifiedTasks.size() != 0 || vDeletedTasks.size() != 0) {
                    mDb.mTblTask.buildExternalIndex(mSyncId, mCalendarId, mPiTaskIndex);
                }
    
                // Task lists are synced only when some task changed on either side.
                if (vModifiedTasks.size() != 0 || vDeletedTasks.size() != 0
                        || vPIModifiedTasks.size() != 0 || vPIDeletedTasks.size() != 0) {
                    GTaskNetUtils.syncFolders(this, lastSyncStart, curSyncStart);
                }
    
                // A missing parent compares as the empty string, which sorts before any id.
                // Top-level tasks are therefore committed before any subtask, and a subtask of a
                // top-level task finds its parent, already committed, in mPiTaskIndex.
                Utils.insertionSort(vModifiedTasks, new Comparator<Task>() {
                    @Override
                    public int compare(Task object1, Task object2) {
                        return (object1.getParent() == null ? "" : object1.getParent())
                                .compareTo(
                                        (object2.getParent() == null ? "" : object2.getParent()));
                    }
                });
                // Likewise, local tasks with parent id 0 come before those with a positive parent
                // id, so a top-level parent is uploaded, and given a Google id, before its
                // children look it up in updateInGoogle.
                Utils.insertionSort(vPIModifiedTasks, new Comparator<ModelTask>() {
                    @Override
                    public int compare(ModelTask object1, ModelTask object2) {
                        return new Long(object1.getParentId())
                                .compareTo(object2.getParentId());
                    }
                });
                // Applies server additions, edits and deletions to local tasks. Any pending local
                // change for the same task is dropped from the PI lists, so when this runs first
                // the server version wins.
                final Utils.ThrowableRunnable serverToPi = new Utils.ThrowableRunnable() {
                    @Override
                    public void run() throws Exception {
                        ModelTask model;
                        
                        // Process Modifications
                        
                        for (Task taskInfo : vModifiedTasks) {
                            model = null;
                            boolean bDeleted = false;
                            
                            // If this google server task is already associated with a pi
                            // task, modify the pi task
                            
                            if (mPiTaskIndex.containsKey(taskInfo.getId())) {
                                // An already linked task is overwritten with the server data. Its
                                // pending local edit is removed so that piToServer does not push
                                // the older local version back.
                                model = mPiTaskIndex.get(taskInfo.getId());
                                vPIModifiedTasks.removeElement(model);
                                vPIDeletedTasks.removeElement(model);
                                mModifiedPI++;
                                
                            } else {
                                
                                // Make sure this event wasn't explicitly deleted since
                                // the last sync
                                
                                if (lastSyncStart > 0) {
                                    // A task deleted locally since the last sync is not recreated
                                    // from its server copy. On a first sync there is no deletion
                                    // log to check.
                                    Enumeration<ModelDeleted> ePI = vPIDeletedTasks.elements();
                                    while (ePI.hasMoreElements()) {
                                        ModelDeleted modelDeleted = ePI.nextElement();
                                        String serverId = modelDeleted.getExternalUID(mSyncId);
                                        if (taskInfo.getId().equals(serverId)) {
                                            bDeleted = true;
                                            break;
                                        }
                                    }
                                }
                                
                                // If the task is already deleted, don't add the task
                                
                                if (!bDeleted) {
                                    
                                    // This is a task that should be added to pi
                                    
                                    model = new ModelTask(false);
                                    model.setCalendarId(mCalendarId);
                                    model.setExternalUID(mSyncId, taskInfo.getId());
                                    // The new task is indexed at once so that later subtasks in
                                    // the sorted list can resolve it as their parent.
                                    mPiTaskIndex.put(taskInfo.getId(), model);
                                    mAddedPI++;
                                }
                            }
                            
                            if (!bDeleted) {
                                
                                // Update PI task with new server info
                                
                                GoogleTasksModels.updateInPI(GTaskSyncAdapterTask.this, taskInfo, model);
                                // The modified time is set just before curSyncStart, and the next
                                // sync reads local changes from curSyncStart. For example, with
                                // curSyncStart 1000 the task is stamped 999, so this server-driven
                                // write is not sent back as a local edit.
                                model.setModified(curSyncStart - 1);
                                mDb.mTblTask.commit(model, false);
                                
                                // A recurrence pattern whose parent id differs from this task's id
                                // is pointed back at the task and saved.
                                ModelRecur recur = model.getPattern(mDb);
                                if (recur != null) {
                                    if (recur.getParentId() != model.getId()) {
                                        recur.setParent(model);
                                        recur.modify();
                                        mDb.mTblRecur.commit(recur);
                                    }
                                }
                            }
                        }
                        
                        // Process deletions
                        
                        for (Task taskInfo : vDeletedTasks) {
                            // Server deletions remove the linked local task, using the same
                            // curSyncStart - 1 stamp, and drop its pending local change. Unknown
                            // ids are only logged.
                            if (mPiTaskIndex.containsKey(taskInfo.getId())) {
                                model = mPiTaskIndex.get(taskInfo.getId());
                                mDb.mTblTask.delete(model.getId(), curSyncStart - 1, false);
                                vPIModifiedTasks.removeElement(model);
                                vPIDeletedTasks.removeElement(model);
                                mDeletedPI++;
                            } else {
                                Log.w(TAG, "Cannot find corresponding PI task to delete");
                            }
                        }
                    }
                };
                
                
                /*
                 * ----- START PI To Server -----
                 */
                final Utils.ThrowableRunnable piToServer = new Utils.ThrowableRunnable() {
                    @Override
                    public void run() throws Exception {
                        
                        /*
                         * Stage two: sync from Pocket Informant to Google
                         */
                        
                        String serverId;
                        
                        // Each local change is pushed. A task without a usable server id is added.
                        // A task whose task list changed is deleted and re-added in the new list.
                        // Any other task is edited in place.
                        for (ModelTask model : vPIModifiedTasks) {
                            serverId = model.getExternalUID(mSyncId);
                            
                            // If we haven't already loaded information about this task online, do so now
                            
                            if (!mTaskListIndex.containsKey(serverId)) {
                                GTaskNetUtils.findAndIndexTask(GTaskSyncAdapterTask.this, serverId);
                            }
                            
                            // updateInGoogle returns null when no task list matches the model's
                            // project; the list check below then compares against "@default".
                            Task taskInfo = new Task();
                            TaskList newTaskList = GoogleTasksModels.updateInGoogle(GTaskSyncAdapterTask.this, model, taskInfo);
                            
                            // If we are doing our initial sync, make sure we aren't associated with a deleted task
                            
                            if (serverId != null)
                                if (serverId.length() != 0 && lastSyncStart == 0) {
                                    // On a first sync a stored link counts only if that id appears
                                    // among the server's modified tasks; otherwise the link is
                                    // dropped and the task is added again.
                                    boolean bFound = false;
                                    Enumeration<Task> eGoogle = vModifiedTasks.elements();
                                    while (eGoogle.hasMoreElements()) {
                                        Task checkTaskInfo = eGoogle.nextElement();
                                        if (checkTaskInfo.getId().equals(serverId)) {
                                            bFound = true;
                                            break;
                                        }
                                    }
                                    if (!bFound) {
                                        serverId = null;
                                    }
                                }
                            
                            // For example, a task indexed under list A whose project now maps to
                            // list B is deleted from A. Its serverId is then cleared, so it is
                            // added to B below.
                            if (serverId != null && serverId.length() != 0 && mTaskListIndex.containsKey(serverId)
                                    && !(mTaskListIndex.get(serverId)).getId().equals(newTaskList != null ? newTaskList.getId() : "@default")) {
                                
                                // This task needs to be moved to a different task list,
                                // so delete the old task and add it again
                                
                                GTaskNetUtils.deleteTask(GTaskSyncAdapterTask.this, serverId);
                                mDeletedServer++;
                                
                                // This will cause us to execute the next block of code to add a new task
                                serverId = null;
                            }
                            
                            if (serverId == null || serverId.length() == 0) {
                                
                                // We should add the task into google
                                
                                taskInfo = GTaskNetUtils.addTask(GTaskSyncAdapterTask.this,
                                        newTaskList, taskInfo);
                                
                                // addTask returns null when the add did not succeed; the model
                                // then keeps no new link and the added counter is not raised.
                                if (taskInfo != null) {
                                    // Update the sync id, modifications, and commit
                                    model.setExternalUID(mSyncId, taskInfo.getId());
                                    // The new link is committed with the curSyncStart - 1 stamp so
                                    // that the next sync does not treat it as a local edit.
                                    model.setModified(curSyncStart - 1);
                                    mDb.mTblTask.commit(model, false);
                                    mAddedServer++;
                                }
                            } else {
                                
                                // We should modify the task on google
                                
                                // This is a task that is already synced in google
                                // We will need to update it with our new data
                                taskInfo.setId(serverId);
                                
                                // Since we are about to upload this update, remove the corresponding server changes from sync
                                
                                GTaskNetUtils.editTask(GTaskSyncAdapterTask.this, taskInfo);
                                // Server changes to the task just uploaded are dropped, so a later
                                // serverToPi does not overwrite the local version. The loops run
                                // backwards so that removing an element does not skip the next
                                // one.
                                for (int i = vModifiedTasks.size() - 1; i >= 0; i--)
                                    if (vModifiedTasks.elementAt(i).getId()
                                            .equals(serverId)) {
                                        vModifiedTasks.removeElementAt(i);
                                    }
                                for (int i = vDeletedTasks.size() - 1; i >= 0; i--)
                                    if (vDeletedTasks.elementAt(i).getId()
                                            .equals(serverId)) {
                                        vDeletedTasks.removeElementAt(i);
                                    }
                                
                                mModifiedServer++;
                            }
                        }
                        
                        /*
                         * Process explicit deletions from PI
                         */
                        
                        if (lastSyncStart > 0)
                            for (Enumeration<ModelDeleted> e = vPIDeletedTasks.elements(); e
                                    .hasMoreElements();) {
                                // Each locally deleted task that had a server link is deleted on
                                // the server. Its server change entries are dropped so that
                                // serverToPi does not bring it back.
                                ModelDeleted model = e.nextElement();
                                serverId = model.getExternalUID(mSyncId);
                                if (serverId != null && serverId.length() != 0) {
                                    GTaskNetUtils.deleteTask(GTaskSyncAdapterTask.this, serverId);
                                    mDeletedServer++;
                                    for (int i = vModifiedTasks.size() - 1; i >= 0; i--)
                                        if (vModifiedTasks.elementAt(i).getId()
                                                .equals(serverId)) {
                                            vModifiedTasks.removeElementAt(i);
                                        }
                                    for (int i = vDeletedTasks.size() - 1; i >= 0; i--)
                                        if (vDeletedTasks.elementAt(i).getId()
                                                .equals(serverId)) {
                                            vDeletedTasks.removeElementAt(i);
                                        }
                                }
                            }
                    }
                };
                
                // For a task changed on both sides, the runnable that goes first applies its own
                // version and removes the other side's entry. With server priority, for example, a
                // local edit to a task the server also edited is discarded.
                if (getPrefInt(account, "net.ixsaza.pocketinformant.gtask.priority") == BaseSync.PRIORITY_SERVER) {
                    serverToPi.run();
                    piToServer.run();
                } else {
                    piToServer.run();
                    serverToPi.run();
                }
                
                // Both markers are saved only after both runnables finish. The server marker comes
                // from getServerTime, and the local marker is the device time taken before any
                // writes.
                setPref(account, "net.ixsaza.pocketinformant.gtask.last_server_change", GTaskNetUtils.getServerTime(this));
                setPref(account, "net.ixsaza.pocketinformant.gtask.last_sync_start", curSyncStart);
            }
        } catch (Exception e) {
            // Any exception ends the sync before the markers are saved, so the next run starts
            // from the same points; the exception is counted as an I/O error.
            Log.e(TAG, "Error in sync");
            Utils.logException(e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
