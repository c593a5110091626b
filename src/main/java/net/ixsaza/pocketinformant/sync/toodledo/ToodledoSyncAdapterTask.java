/*
 * Runs a two-way sync of tasks between the local task table and the Toodledo server for one
 * account. onPerformSync reads per-account preferences (last server change, last sync start, merge
 * mode and priority), gets a fresh auth token and the server's account info, then gathers local
 * and server changes made since the stored times. Two runnables, server-to-local and
 * local-to-server, share those change vectors and mPiTaskIndex, and each removes entries that the
 * other would otherwise apply again; the priority preference picks which runs first. getFolder,
 * getContext, addFolder and addContext work on the folder and context lists that onPerformSync
 * loads, so they expect mFolders and mContexts to be set. The sync times for the next run are
 * saved only after a pass with no fatal error.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelDeleted;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoAccountInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoContextInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoDeletedTaskInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoFolderInfo;
import net.ixsaza.pocketinformant.sync.toodledo.model.ToodledoTaskInfo;

/**
 * Sync adapter whose state fields are reused across runs, because the hosting service keeps one
 * instance.
 */
public class ToodledoSyncAdapterTask extends BaseSyncAdapter {
    private static final String TAG = "ToodledoSyncAdapterTask";

    // Passed to blockingGetAuthToken so the user is notified on authentication failure.
    private static final boolean NOTIFY_AUTH_FAILURE = true;

    /**
     * Matched case-insensitively in the error handler below, where it triggers one token refresh
     * instead of an error report.
     */
    public static final String ERROR_INVALID_KEY = "Invalid key";

    public ToodledoSyncAdapterTask(Context c, boolean autoInitialize) {
        super(c, autoInitialize);
    }

    /**
     * Server account info; it gives the change times used to decide what to fetch, and it is
     * re-read at the end of a sync that changed anything.
     */
    public ToodledoAccountInfo mAccountInfo;
    /**
     * Loaded only when some change was found; otherwise they keep whatever an earlier run left,
     * which is null before the first load.
     */
    Vector<ToodledoFolderInfo> mFolders;
    Vector<ToodledoContextInfo> mContexts;
    /**
     * The error handler can replace this mid-sync, so any later network call in the same run uses
     * the new token.
     */
    String mAuthToken;
    ToodledoNetUtils.ErrorContext mErrorContext;
    /**
     * Local calendar that every task read, created or cleared here is scoped to.
     */
    long mCalendarId;
    /**
     * Label derived from the account name; it keys the external UID that links a local task to its
     * server id.
     */
    public String mSyncId;
    /**
     * Maps a server task id, as a decimal string, to its local task; new local tasks are added as
     * they are created.
     */
    public Hashtable<String, ModelTask> mPiTaskIndex;

    /**
     * Any exception ends the run as one I/O error, and each early return skips saving the sync
     * times, so the next run retries the same time window.
     */
    public void onPerformSync(final Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            final SyncResult syncResult) {
        Utils.cacheSettings(new AppPreferences(mCtx, false));
        Toodledo.log("onPerformSync");

        try {
            // Reset on every run because the adapter instance outlives a single sync.
            mDeletedPI = 0;
            mModifiedPI = 0;
            mAddedPI = 0;
            mDeletedServer = 0;
            mModifiedServer = 0;
            mAddedServer = 0;
            // A value of 0 means no sync of this account has completed yet, which turns on the
            // merge handling and a full server fetch.
            long lastServerChange = getPrefLong(account, "net.ixsaza.pocketinformant.toodledo.last_server_change");
            final long lastSyncStart = getPrefLong(account, "net.ixsaza.pocketinformant.toodledo.last_sync_start");
            final long curSyncStart = System.currentTimeMillis();
            
            boolean clearPI = false;
            boolean clearServer = false;
            boolean firstCompleted = getPrefBoolean(account, "net.ixsaza.pocketinformant.toodledo.sync_first_completed");
            final boolean syncAlarms = getPrefBoolean(account, "net.ixsaza.pocketinformant.toodledo.sync_alarms");
            
            mCalendarId = getPrefLong(account, "net.ixsaza.pocketinformant.toodledo.calendar_task");
            
            // The merge mode applies only to the first sync; it is reset to 0 so that a later
            // first-time condition cannot clear data again.
            if (lastServerChange == 0) {
                int mergeType = getPrefInt(account, "net.ixsaza.pocketinformant.toodledo.merge_task");
                clearPI = mergeType == BaseSync.MERGE_SERVER_TO_PI;
                clearServer = mergeType == BaseSync.MERGE_PI_TO_SERVER;
                setPref(account, "net.ixsaza.pocketinformant.toodledo.merge_task", 0);
            }

            // Set up common values
            mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.toodledo",
                    NOTIFY_AUTH_FAILURE);
            // Invalidating the token that was just returned drops it from the AccountManager
            // cache, so the second call gets a fresh token and not a stale cached one.
            mAccountManager.invalidateAuthToken("net.ixsaza.pocketinformant.toodledo", mAuthToken);
            mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.toodledo",
                    NOTIFY_AUTH_FAILURE);
            
            // On an "Invalid key" error with a stored expiration, it clears that expiration,
            // fetches a fresh token and returns without reporting, so the request is not counted
            // as failed. Because the expiration is now 0, a second invalid-key error in the same
            // run falls through and is reported. Fatal errors also add one to the I/O exception
            // count.
            mErrorContext = new ToodledoNetUtils.ErrorContext() {
                public void reportError(int eCode, boolean bFatal, String strCustomError) {
                    if (strCustomError.equalsIgnoreCase(ERROR_INVALID_KEY)) {
                        long expireDate = getPrefLong(mAccountManager, account, "net.ixsaza.pocketinformant.toodledo.last_token_expiration");
                        if (expireDate != 0) {
                            // Assume this is due to an expired token.
                            setPref(mAccountManager, account, "net.ixsaza.pocketinformant.toodledo.last_token_expiration", 0L);
                            try {
                                mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.toodledo",
                                        NOTIFY_AUTH_FAILURE);
                                mAccountManager.invalidateAuthToken("net.ixsaza.pocketinformant.toodledo", mAuthToken);
                                mAuthToken = mAccountManager.blockingGetAuthToken(account, "net.ixsaza.pocketinformant.toodledo",
                                        NOTIFY_AUTH_FAILURE);
                                return;
                            } catch (Exception e) {
                            }
                        }
                    }
                    super.reportError(eCode, bFatal, strCustomError);
                    if (bFatal) {
                        syncResult.stats.numIoExceptions++;
                    }
                }
            };

            // Retrieve account info
            mAccountInfo = ToodledoNetUtils.getAccountInfo(mAuthToken, mErrorContext);
            // A fatal error on the first fetch skips the whole body; a null result without a fatal
            // error gets one retry.
            if (!mErrorContext.isFatal()) {
                if (mAccountInfo == null) {
                    // Try once more
                    mAccountInfo = ToodledoNetUtils.getAccountInfo(mAuthToken, mErrorContext);
                    if (mErrorContext.isFatal() || mAccountInfo == null) {
                        return;
                    }
                }
                
                // Check if we should clear entire tasks on first sync
                if (clearPI) {
                    // Runs only on a first sync with the server-to-local merge mode, before any
                    // change lists are read.
                    mDb.mTblTask.clearAll(mCalendarId, false);
                }
                
                if (clearServer)
                    ToodledoNetUtils.deleteAllTasks(mAuthToken, mAccountInfo, mErrorContext);

                // Get the list of modified and deleted tasks
                final Vector<ToodledoTaskInfo> vModifiedTasks = new Vector<ToodledoTaskInfo>();
                final Vector<ToodledoDeletedTaskInfo> vDeletedTasks = new Vector<ToodledoDeletedTaskInfo>();
                // Local changes since the last sync start; those stamped curSyncStart - 1 by a
                // previous run fall before that start and are not picked up again.
                final Vector<ModelTask> vPIModifiedTasks = mDb.mTblTask.getModifiedSince(lastSyncStart, mCalendarId);
                final Vector<ModelDeleted> vPIDeletedTasks;

                // Do not retrieve entire list of deleted tasks if never synced before.
                if (lastSyncStart == 0)
                    vPIDeletedTasks = new Vector<ModelDeleted>();
                else
                    vPIDeletedTasks = mDb.mTblDeleted.getDeletedSince(ModelDeleted.TYPE_TASK, lastSyncStart, mCalendarId);

                // Check whether any contexts or folders were modified locally
                boolean bLookupsModified = mDb.mTblLookup.isModifiedSince(ModelLookup.TYPE_PROJECT, lastSyncStart);
                // The context table is checked only when no project change was found.
                if (!bLookupsModified)
                    bLookupsModified = mDb.mTblLookup.isModifiedSince(ModelLookup.TYPE_CONTEXT, lastSyncStart);
                
                Toodledo.log("Current sync start date = " + curSyncStart);
                Toodledo.log("Last sync start date = " + lastSyncStart);
                Toodledo.log("Last server change date = " + lastServerChange);
                Toodledo.log("PI Tasks modified after last sync: " + vPIModifiedTasks.size());
                Toodledo.log("PI Tasks deleted after last sync: " + vPIDeletedTasks.size());
                
                // Server edits are fetched on a first sync, or when the server's last add/edit
                // time is later than the stored change time plus the margin; for example, with
                // lastServerChange L and margin M, a server time of L + M or earlier fetches
                // nothing. When the server was just cleared, there is nothing to fetch.
                if (!clearServer && (lastServerChange == 0 || (lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN) < mAccountInfo.getLastAddEdit())) {
                    ToodledoNetUtils.getTasksModifiedAfter(vModifiedTasks, mAuthToken, mAccountInfo, lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN, firstCompleted, mErrorContext);
                    if (mErrorContext.isFatal())
                        return;
                } else
                    Toodledo.log("Nothing modified on server");

                // Server deletions matter only after a previous sync, since on a first sync no
                // local task is linked to them yet.
                if (!clearServer && lastServerChange != 0 && (lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN) < mAccountInfo.getLastDelete()) {
                    ToodledoNetUtils.getTasksDeletedAfter(vDeletedTasks, mAuthToken, mAccountInfo, lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN, mErrorContext);
                    if (mErrorContext.isFatal())
                        return;
                } else
                    Toodledo.log("Nothing deleted on server");

                mSyncId = Toodledo.getIdLabel(account.name);

                // If anything was modified, we check entire contexts and folders list
                if (bLookupsModified || vModifiedTasks.size() != 0 || vDeletedTasks.size() != 0 ||
                    vPIModifiedTasks.size() != 0 || vPIDeletedTasks.size() != 0 ||
                    (lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN) < mAccountInfo.getLastFolderEdit() ||    // Must be modified since last sync
                    (lastServerChange + ToodledoNetUtils.TIME_ERROR_MARGIN) < mAccountInfo.getLastContextEdit()     // Must be modified since last sync
                    ) {
                    // Both full lists are loaded together, and either one being null aborts the
                    // run before any task is touched.
                    mFolders = ToodledoNetUtils.getFolderList(mSyncId, mAuthToken,
                                mAccountInfo, mDb, curSyncStart, lastSyncStart, clearPI,
                                mErrorContext);
                    mContexts = ToodledoNetUtils.getContextList(mSyncId, mAuthToken,
                                mAccountInfo, mDb, curSyncStart, lastSyncStart, clearPI,
                                mErrorContext);
                    if (mErrorContext.isFatal() || mFolders == null || mContexts == null)
                        return;
                }

                // Build a hashtable to look up tasks by their external ids
                mPiTaskIndex = new Hashtable<String, ModelTask>();
                // The index is filled from the database only when the server reported edits or
                // deletions, because only serverToPi looks tasks up in it.
                if (vModifiedTasks.size() != 0 || vDeletedTasks.size() != 0) {
                    mDb.mTblTask.buildExternalIndex(mSyncId, mCalendarId, mPiTaskIndex);
                    // Share the locally modified objects, so that removeElement below finds them
                    for (ModelTask model : vPIModifiedTasks)
                        if (mPiTaskIndex.containsKey(model.getExternalUID(mSyncId))) mPiTaskIndex.put(model.getExternalUID(mSyncId), model);
                }
                
                // Sort both list by parent id so that parent tasks get processed
                // before their children
                Utils.insertionSort(vModifiedTasks, new Comparator<ToodledoTaskInfo>() { public int compare(ToodledoTaskInfo object1, ToodledoTaskInfo object2) {
                    // Ascending parent id puts top-level tasks (parent 0) first; for example,
                    // parent ids 5, 0, 3 come out as 0, 3, 5.
                    return (new Long(object1.getParentId())).compareTo(object2.getParentId());
                }});
                Utils.insertionSort(vPIModifiedTasks, new Comparator<ModelTask>() { public int compare(ModelTask object1, ModelTask object2) {
                    return (new Long(object1.getParentId())).compareTo(object2.getParentId());
                }});

                // Applies server edits and deletions to local tasks, removing each affected local
                // task from the local change lists so that piToServer does not push it back.
                Utils.ThrowableRunnable serverToPi = new Utils.ThrowableRunnable() {
                    @Override
                    public void run() throws Exception {

                        for (ToodledoTaskInfo taskInfo : vModifiedTasks) {
                            ModelTask model = null;
                            boolean bDeleted = false;
                            
                            // If this task was modified on PI as well, the server version replaces it
                            if (mPiTaskIndex.containsKey("" + taskInfo.getId())) {
                                // A server task already linked locally overwrites the local copy,
                                // and the local edit is dropped from the upload list.
                                model = mPiTaskIndex.get("" + taskInfo.getId());
                                vPIModifiedTasks.removeElement(model);
                                vPIDeletedTasks.removeElement(model);
                                ++mModifiedPI;
                            } else {
                                // If the task was deleted on PI, skip it
                                if (lastSyncStart > 0)
                                    for (ModelDeleted modelDeleted : vPIDeletedTasks) {
                                        long lServerId = Utils.strToLong(modelDeleted.getExternalUID(mSyncId));
                                        if (lServerId == taskInfo.getId()) {
                                            bDeleted = true;
                                            break;
                                        }
                                    }
                                if (!bDeleted) {
                                    // The new task is indexed at once, so the same server id
                                    // appearing again in this list updates it instead of creating
                                    // a duplicate.
                                    model = new ModelTask(false);
                                    model.setCalendarId(mCalendarId);
                                    model.setExternalUID(mSyncId, "" + taskInfo.getId());
                                    mPiTaskIndex.put("" + taskInfo.getId(), model);
                                    ++mAddedPI;
                                }
                            }
                            
                            if (!bDeleted) {
                                taskInfo.updateTask(ToodledoSyncAdapterTask.this, model, syncAlarms, curSyncStart);
                                // Mark the task as modified just before this sync started
                                model.setModified(curSyncStart - 1L);
                                // The stamp set above falls before curSyncStart, which becomes
                                // last_sync_start; for example, with a start of 5000 the task is
                                // stamped 4999 and the next run's getModifiedSince(5000) does not
                                // upload it again.
                                mDb.mTblTask.commit(model, false);
                                ModelRecur recur = model.getPattern(mDb);
                                // After the commit the task has its id, so a recurrence pattern
                                // that points at another parent is moved to this task and saved.
                                if (recur != null && recur.getParentId() != model.getId()) {
                                    recur.setParent(model);
                                    recur.modify();
                                    mDb.mTblRecur.commit(recur);
                                }
                            }
                        }
                        
                        // Server deletions use the same curSyncStart - 1 stamp, and the deleted
                        // task leaves both local change lists.
                        for (ToodledoDeletedTaskInfo taskInfo : vDeletedTasks) {
                            if (mPiTaskIndex.containsKey("" + taskInfo.getId())) {
                                ModelTask model = mPiTaskIndex.get("" + taskInfo.getId());
                                mDb.mTblTask.delete(model.getId(), curSyncStart - 1L, false);
                                vPIModifiedTasks.removeElement(model);
                                vPIDeletedTasks.removeElement(model);
                                ++mDeletedPI;
                            } else {
                                // Can happen if the task has been deleted on PI
                                Log.w(TAG, "Cannot find corresponding PI task to delete");
                            }
                        }
                    }
                };

                // Uploads local edits and deletions, and removes each touched server id from the
                // server change lists so that serverToPi, if it runs afterwards, does not
                // overwrite the pushed version.
                Utils.ThrowableRunnable piToServer = new Utils.ThrowableRunnable() {
                    @Override
                    public void run() throws Exception {

                        Enumeration<ModelTask> e = vPIModifiedTasks.elements();
                        while (e.hasMoreElements()) {
                            ModelTask model = e.nextElement();
                            // A server id of 0 sends the task down the add path.
                            long serverId = Utils.strToLong(model.getExternalUID(mSyncId));
                            ToodledoTaskInfo taskInfo = new ToodledoTaskInfo();
                            taskInfo.updateFromTask(ToodledoSyncAdapterTask.this, model, syncAlarms);

                            // On the first sync, a server id that is not among the tasks returned
                            // by the server is treated as stale, so the task is added instead of edited.
                            if (serverId != 0 && lastSyncStart == 0)
                            {
                                boolean bFound = false;
                                Enumeration<ToodledoTaskInfo> eToodledo = vModifiedTasks.elements();
                                while (eToodledo.hasMoreElements())
                                {
                                    ToodledoTaskInfo checkTaskInfo = eToodledo.nextElement();
                                    if (checkTaskInfo.getId() == serverId)
                                    {
                                        bFound = true;
                                        break;
                                    }
                                }
                                if (!bFound)
                                    serverId = 0;
                            }

                            // Edits keep the existing server id; both server lists are walked
                            // backwards so removeElementAt does not shift entries that are still
                            // to be checked.
                            if (serverId != 0) {
                                taskInfo.setId(serverId);
                                ToodledoNetUtils.editTask(mAuthToken, mAccountInfo, taskInfo, mErrorContext);
                                ++mModifiedServer;
                                // Make sure we don't re-sync this one from the server again
                                for (int i = vModifiedTasks.size() - 1; i >= 0; --i)
                                    if (vModifiedTasks.elementAt(i).getId() == serverId)
                                        vModifiedTasks.removeElementAt(i);
                                for (int i = vDeletedTasks.size() - 1; i >= 0; --i)
                                    if (vDeletedTasks.elementAt(i).getId() == serverId)
                                        vDeletedTasks.removeElementAt(i);
                            } else {
                                // addTask sets the new server id on taskInfo, which is then stored
                                // as the local external UID and stamped curSyncStart - 1 so it is
                                // not uploaded again next run.
                                ToodledoNetUtils.addTask(mAuthToken, mAccountInfo, taskInfo, mErrorContext);
                                // A failed add leaves no server id. A retry that succeeded has
                                // one, though the first try's error stays reported.
                                if (taskInfo.getId() <= 0)
                                    return;
                                // Returning above ends the whole local-to-server pass, including
                                // the deletion loop below.
                                model.setExternalUID(mSyncId, "" + taskInfo.getId());
                                // Mark the task as modified just before this sync started
                                model.setModified(curSyncStart - 1L);
                                mDb.mTblTask.commit(model, false);
                                ++mAddedServer;
                            }
                        }

                        // Matches the empty deletion list built on a first sync; a local deletion
                        // with no server id is not sent.
                        if (lastSyncStart > 0)
                        {
                            Enumeration<ModelDeleted> eDeleted = vPIDeletedTasks.elements();
                            while (eDeleted.hasMoreElements()) {
                                ModelDeleted model = eDeleted.nextElement();
                                long serverId = Utils.strToLong(model.getExternalUID(mSyncId));
                                if (serverId != 0) {
                                    ToodledoNetUtils.deleteTask(mAuthToken, mAccountInfo, serverId, mErrorContext);
                                    ++mDeletedServer;
                                    // Make sure we don't re-sync this one from the server again
                                    for (int i = vModifiedTasks.size() - 1; i >= 0; --i)
                                        if (vModifiedTasks.elementAt(i).getId() == serverId)
                                            vModifiedTasks.removeElementAt(i);
                                    for (int i = vDeletedTasks.size() - 1; i >= 0; --i)
                                        if (vDeletedTasks.elementAt(i).getId() == serverId)
                                            vDeletedTasks.removeElementAt(i);
                                }
                            }
                        }
                    }
                };

                // Perform primary first, then secondary
                if (getPrefInt(account, "net.ixsaza.pocketinformant.toodledo.priority") == BaseSync.PRIORITY_SERVER) {
                    // The side that runs first wins conflicts: its pass removes the matching
                    // entries from the other side's lists before that side runs.
                    serverToPi.run();
                    piToServer.run();
                } else {
                    piToServer.run();
                    serverToPi.run();
                }

                // A fatal error in either pass returns before any sync time is saved.
                if (mErrorContext.isFatal())
                    return;

                // Get new time if any changes were made
                lastServerChange = mAccountInfo.getLastDate();
                // After changes, the account info is re-read so the stored server time includes
                // this sync's own uploads, and the next run does not fetch them as server changes;
                // a failed refresh keeps the earlier date.
                if (mModifiedServer != 0 || mAddedServer != 0 || mDeletedServer != 0 ||
                    mModifiedPI != 0 || mAddedPI != 0 || mDeletedPI != 0) {
                    ToodledoAccountInfo newAccountInfo = ToodledoNetUtils.getAccountInfo(mAuthToken, mErrorContext);
                    if (newAccountInfo != null) {
                        mAccountInfo = newAccountInfo;
                        lastServerChange = mAccountInfo.getLastDate();
                    }
                }
                
                // Server-side clock, compared with the server's change times on the next run.
                setPref(account, "net.ixsaza.pocketinformant.toodledo.last_server_change", lastServerChange);
                // We store the time we began the sync, not when we completed it. So anything
                // changed while this algorithm was running will get triggered for change next time.
                setPref(account, "net.ixsaza.pocketinformant.toodledo.last_sync_start", curSyncStart);

            }
        } catch (Exception e) {
            // Exceptions thrown inside either runnable also land here, after which the sync times
            // are not saved.
            Log.e(TAG, "Error in sync");
            Utils.logException(e);
            ++syncResult.stats.numIoExceptions;
        }
    }

    /**
     * Linear search by server id that returns null when no folder matches; mFolders must already
     * be loaded.
     */
    public ToodledoFolderInfo getFolder(long id) {
        for (ToodledoFolderInfo folder : mFolders) {
            if (folder.getId() == id) {
                return folder;
            }
        };
        return null;
    }

    /**
     * Same search over mContexts, with the same null result and precondition.
     */
    public ToodledoContextInfo getContext(long id) {
        for (ToodledoContextInfo context : mContexts) {
            if (context.getId() == id) {
                return context;
            }
        };
        return null;
    }

    /**
     * Creates the folder on the server and returns 0 after a fatal error. A 0 id without one is
     * reported as a fatal task-sync error, and a real id is appended to mFolders so that getFolder
     * finds it for the rest of the sync.
     */
    public long addFolder(String name) {
        long id = ToodledoNetUtils.addFolder(mAuthToken, mAccountInfo, name, mErrorContext);
        if (mErrorContext.isFatal())
            return 0;
        if (id == 0) {
            mErrorContext.reportError(Toodledo.ERROR_TASK_SYNC, true);
        } else {
            ToodledoFolderInfo folder = new ToodledoFolderInfo();
            folder.setName(name);
            folder.setId(id);
            mFolders.addElement(folder);
        }
        
        return id;
    }
    
    /**
     * Mirrors addFolder for contexts, appending a created context to mContexts.
     */
    public long addContext(String name) {
        long id = ToodledoNetUtils.addContext(mAuthToken, mAccountInfo, name, mErrorContext);
        if (mErrorContext.isFatal())
            return 0;
        if (id == 0) {
            mErrorContext.reportError(Toodledo.ERROR_TASK_SYNC, true);
        } else {
            ToodledoContextInfo context = new ToodledoContextInfo();
            context.setName(name);
            context.setId(id);
            mContexts.addElement(context);
        }
        
        return id;
    }
}
