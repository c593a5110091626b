/*
 * Static helpers that connect a sync engine to the Google Tasks service. They get an auth token
 * from the Android account manager, download task lists and tasks, match remote lists with local
 * project lookups, and send single insert, update and delete calls for tasks. The engine object
 * passed in holds the state these methods read and fill: the service client, the collected task
 * lists, the default list, and an index from task id to its owning list.
 * getTasksModifiedDeletedAfter fills the lists and the index, so deleteAllTasks, syncFolders and
 * editTask expect it to have run on the same engine first; findAndIndexTask can add one missing
 * index entry.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

public class GTaskNetUtils {

    /**
     * Five seconds in milliseconds. Sync dates at or below it count as a first sync, and deleted
     * tasks are requested only once the date is above twice this value (10,000 ms).
     */
    public static final long TIME_ERROR_MARGIN = 5 * 1000L;

    /**
     * Links authenticate to its callback. It is set before the token request starts and cleared by
     * the callback whether or not it threw, while the calling thread polls it; being static, it is
     * shared by every call in the process.
     */
    public static volatile boolean mAuthStarted = false;

    /**
     * Searches the device's Google-type accounts in order and returns the first whose name equals
     * accountName exactly, or null when none matches.
     */
    public static Account getAccount(AccountManager am, String accountName) {
        Account[] accts = am.getAccountsByType("com.google");
        Account ret = null;
        for (Account acct : accts) {
            if (acct.name.equals(accountName)) {
                ret = acct;
                break;
            }
        }
        return ret;
    }

    /**
     * Fetches a token synchronously. The token saved by the previous call is invalidated first, so
     * the account manager issues a new one instead of handing back the cached one; the new token
     * is then saved under the same preference. Returns an empty string when the account is missing
     * and null when the fetch threw, since the exception is only logged. The call blocks the
     * calling thread.
     */
    public static String authenticateApproved(Context context, Account piAccount,
            String accountName) {
        GTask.log("Requesting auth token from google");
        AccountManager am = AccountManager.get(context);
        Account account = getAccount(am, accountName);
        if (account == null) {
            return "";
        }
        String oldToken = BaseSyncAdapter.getPrefString(am, piAccount,
                "net.ixsaza.pocketinformant.gtask.old_token");
        // Skipped when no token has been stored yet, as on the first call.
        if (!TextUtils.isEmpty(oldToken)) {
            am.invalidateAuthToken("com.google", oldToken);
        }
        String token = null;
        try {
            // false asks the account manager not to post a notification when user approval is
            // still needed.
            token = am.blockingGetAuthToken(account, "Manage your tasks", false);
            GTask.log("Token received");
            BaseSyncAdapter.setPref(am, piAccount, "net.ixsaza.pocketinformant.gtask.old_token",
                    token);
        } catch (Exception ex) {
            Utils.logException(ex);
        }
        return token;
    }

    /**
     * Fetches a token interactively. The request runs on a new thread and is given the activity,
     * so the account manager can show its approval screen, while the caller sleeps in 100 ms steps
     * until the callback clears mAuthStarted. With a null handler, AccountManager runs the
     * callback on the main thread, so this method has to be called off the main thread or the wait
     * loop would keep the callback from running. Returns an empty string for a missing account or
     * a failed callback.
     */
    public static String authenticate(final Activity activity, String accountName) {
        final AccountManager am = AccountManager.get(activity);
        final Account account = getAccount(am, accountName);
        if (account == null) {
            return "";
        }
        // StringBuffer methods are synchronized, so the append on the callback thread and the
        // toString below go through the same lock.
        final StringBuffer token = new StringBuffer();
        try {
            mAuthStarted = true;
            Thread t = new Thread() {
                @Override
                public void run() {
                    am.getAuthToken(account, "Manage your tasks", null, activity,
                            new AccountManagerCallback<Bundle>() {
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        Bundle bundle = future.getResult();
                                        String auth_token = bundle
                                                .getString(AccountManager.KEY_AUTHTOKEN);
                                        if (Utils.log()) {
                                            Log.i("PI", "Auth token received");
                                        }
                                        token.append(auth_token);
                                    } catch (Exception ex) {
                                        Utils.logException(ex);
                                    }
                                    // Cleared on both the success and the failure path, so the
                                    // polling loop ends once the callback has run.
                                    mAuthStarted = false;
                                }
                            }, null);
                }
            };
            t.start();

            // Wait until the callback has delivered the token
            while (mAuthStarted) {
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            Utils.logException(ex);
        }
        return token.toString();
    }

    /**
     * Empties the remote account. It downloads every task with date 0 and firstCompleted true,
     * which includes completed tasks; because 0 is not above twice the margin, deleted tasks are
     * not requested, and vDeleted only holds what the server marks deleted anyway. Tasks without a
     * title are never collected, so they are not deleted here.
     */
    public static void deleteAllTasks(GTaskSyncAdapterTask engine) throws Exception {
        // First, download all tasks
        Vector<Task> vTasks = new Vector<Task>();
        Vector<Task> vDeleted = new Vector<Task>();
        getTasksModifiedDeletedAfter(engine, 0L, true, true, vTasks, vDeleted);

        vTasks.addAll(vDeleted);

        // Go through them all and delete
        for (Task task : vTasks) {
            // The owning list comes from the index the fetch just filled, which has an entry for
            // each collected task.
            engine.mService
                    .tasks()
                    .delete(engine.mTaskListIndex.get(task.getId()).getId(), task.getId())
                    .execute();
        }

        // Finally, delete all the lists
        for (TaskList taskList : engine.mTaskLists) {
            // The default list can't be deleted: the server refuses, which would abort the clear.
            if (engine.mDefaultTaskList != null
                    && taskList.getId().equals(engine.mDefaultTaskList.getId())) {
                continue;
            }
            engine.mService.tasklists().delete(taskList.getId()).execute();
        }

        // Both caches are cleared, the default list included, so a later sync has to fetch the
        // lists again.
        engine.mTaskListIndex.clear();
        engine.mTaskLists.clear();
    }

    /**
     * Reloads every task list and the default list into the engine. When getTasks is set, it pages
     * through each list's tasks updated since date, sorts them into vModified and vDeleted, and
     * records each task's list in mTaskListIndex. Lists are appended to mTaskLists rather than
     * replacing it. Example: date 0 with firstCompleted false hides both completed and deleted
     * tasks, while date 20,000 requests both.
     */
    public static void getTasksModifiedDeletedAfter(GTaskSyncAdapterTask engine, long date,
            boolean getTasks, boolean firstCompleted, Vector<Task> vModified, Vector<Task> vDeleted)
            throws Exception {
        String strDate = GoogleTasksUtils.dateToString(date, true);

        GTask.log("Tasks from: " + strDate);

        TaskLists taskLists = engine.mService.tasklists().list().execute();
        // "@default" is the Tasks API alias for the user's default list; the result is kept for
        // syncFolders and deleteAllTasks.
        engine.mDefaultTaskList = engine.mService.tasklists().get("@default").execute();

        for (TaskList taskList : taskLists.getItems()) {
            engine.mTaskLists.add(taskList);
            if (getTasks) {
                Tasks.TasksOperations.List request = engine.mService.tasks().list(taskList.getId());

                // Largest page size requested; results can still arrive in several pages, which
                // the loop below follows.
                request.setMaxResults(Long.valueOf(10000));
                request.setUpdatedMin(strDate);
                /** If this is the first sync, don't download completed tasks **/
                if (!firstCompleted && date <= TIME_ERROR_MARGIN) {
                    request.setShowCompleted(false);
                    GTask.log("Ignoring completed tasks");
                } else
                    request.setShowCompleted(true);
                // Deleted tasks are requested only when date is above 10,000, which a first sync
                // with a date near zero is not.
                request.setShowDeleted(date > TIME_ERROR_MARGIN * 2);

                String pageToken = null;
                do {
                    request.setPageToken(pageToken);
                    com.google.api.services.tasks.model.Tasks tasks = request.execute();

                    // A page without items ends paging, even if it carried a next-page token.
                    if (tasks == null || tasks.getItems() == null) {
                        break;
                    }
                    pageToken = tasks.getNextPageToken();

                    for (Task task : tasks.getItems()) {
                        // Untitled tasks are left out of both output vectors and out of the index.
                        if (task.getTitle() == null || task.getTitle().length() == 0) {
                            continue;
                        }

                        if (task.getDeleted() != null && task.getDeleted() == true) {
                            vDeleted.add(task);
                        } else
                            vModified.add(task);

                        engine.mTaskListIndex.put(task.getId(), taskList);
                    }
                } while (pageToken != null);
            }
        }
    }

    /**
     * Reads the server's clock instead of the device's. It lists the default list with updatedMin
     * two days after today, which should match few or no tasks, and parses the HTTP Date header of
     * that response. The US locale keeps day and month names parseable whatever the device
     * language is.
     */
    public static long getServerTime(GTaskSyncAdapterTask engine) throws Exception {
        Tasks.TasksOperations.List request = engine.mService.tasks().list("@default");
        request.setUpdatedMin(GoogleTasksUtils.dateToString(
                Utils.addDays(Utils.getToday(), 2), true));
        com.google.api.services.tasks.model.Tasks tasks = request.execute();
        String serverDate = request.getLastResponseHeaders().getDate();
        SimpleDateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        return df.parse(serverDate).getTime();
    }

    /**
     * Matches remote task lists with local project lookups. Each list is matched first by stored
     * external id, then by an identical title, and otherwise a new project is created. For linked
     * pairs whose names differ, the local name wins if the project changed after modifiedAfter;
     * otherwise the remote title is copied down. Projects left unmatched are created remotely and
     * linked. Local writes are stamped curSyncStart - 1, just before this sync's start.
     */
    public static void syncFolders(GTaskSyncAdapterTask engine, long modifiedAfter,
            long curSyncStart) throws Exception {
        Vector<Long> vProcessedFolders = new Vector<Long>();
        Vector<ModelLookup> vFolders = engine.mDb.mTblLookup.getSortedList(ModelLookup.TYPE_PROJECT);

        for (TaskList taskList : engine.mTaskLists) {
            GTask.log("Syncing task list: " + taskList.getId());

            // Ignore default list
            if (taskList == engine.mDefaultTaskList) {
                continue;
            }

            ModelLookup folder = engine.mDb.mTblLookup.getByExternalUID(ModelLookup.TYPE_PROJECT,
                    engine.mSyncId, taskList.getId());
            if (folder == null) {
                // Falls back to the first local project with exactly the same title and links it
                // to this list.
                for (ModelLookup curFolder : vFolders) {
                    if (!curFolder.getValue().equals(taskList.getTitle())) {
                        continue;
                    }
                    folder = curFolder;
                    folder.setExternalUID(engine.mSyncId, taskList.getId());
                    folder.setModified(curSyncStart - 1);
                    engine.mDb.mTblLookup.commit(folder);
                    break;
                }
                if (folder == null) {
                    folder = new ModelLookup(ModelLookup.TYPE_PROJECT);
                    folder.setValue(taskList.getTitle());
                    folder.setExternalUID(engine.mSyncId, taskList.getId());
                    folder.setModified(curSyncStart - 1);
                    engine.mDb.mTblLookup.commit(folder);
                }
            } else if (!taskList.getTitle().equals(folder.getValue())) {
                // Handle renames
                if (folder.getModified() > modifiedAfter) {
                    taskList.setTitle(folder.getValue());
                    editTaskList(engine, taskList);
                } else {
                    folder.setValue(taskList.getTitle());
                    folder.setModified(curSyncStart - 1);
                    engine.mDb.mTblLookup.commit(folder);
                }
            }

            // Recorded so the upload pass below skips projects already handled in this run.
            vProcessedFolders.add(folder.getId());
        }

        // Upload any folders that we need to
        for (ModelLookup folder : vFolders) {
            // Any project not handled above is created as a new list, including one whose stored
            // link points to a list that no longer came back from the server.
            if (!vProcessedFolders.contains(folder.getId())) {
                // We need to add this folder to the server
                TaskList taskList = new TaskList();
                taskList.setTitle(folder.getValue());
                taskList = addTaskList(engine, taskList);
                folder.setExternalUID(engine.mSyncId, taskList.getId());
                engine.mDb.mTblLookup.commit(folder);
                // Added so later steps of this sync on the same engine see the new list.
                engine.mTaskLists.add(taskList);
            }
        }
    }

    public static void editTaskList(GTaskSyncAdapterTask engine, TaskList taskList)
            throws Exception {
        engine.mService.tasklists().update(taskList.getId(), taskList).execute();
    }

    public static TaskList addTaskList(GTaskSyncAdapterTask engine, TaskList taskList)
            throws Exception {
        return engine.mService.tasklists().insert(taskList).execute();
    }

    /**
     * Tries a get for taskId on each known list until one returns a task with that id, then
     * records that list in the index. An error from a list that lacks the task is logged and the
     * search goes on; if no list has the task, the index is unchanged.
     */
    public static void findAndIndexTask(GTaskSyncAdapterTask engine, String taskId)
            throws Exception {
        for (TaskList taskList : engine.mTaskLists) {
            Task task = null;
            try {
                task = engine.mService.tasks().get(taskList.getId(), taskId).execute();
            } catch (Exception ex) {
                /** Exception might occur if task doesn't exist in this list */
                Utils.logException(ex);
            }
            if (task != null && task.getId() != null && task.getId().equals(taskId)) {
                engine.mTaskListIndex.put(task.getId(), taskList);
                break;
            }
        }
    }

    /**
     * Inserts into the given list, or into the default list when taskList is null. Returns the
     * task as the server stored it, or null when the service answers with a JSON error response;
     * any other exception propagates.
     */
    public static Task addTask(GTaskSyncAdapterTask engine, TaskList taskList, Task task)
            throws Exception {
        Task result = null;
        try {
            result = engine.mService
                    .tasks()
                    .insert(taskList == null ? "@default" : taskList.getId(), task)
                    .execute();
            GTask.log("Last server change (add): " + result.getUpdated());
        } catch (GoogleJsonResponseException iae) {
            /* Ignore if task is not compatible */
        }
        return result;
    }

    /**
     * Needs the task's id in mTaskListIndex, because the update call needs the owning list;
     * without an entry the edit is logged and skipped. JSON error responses from the service are
     * ignored, and the method returns normally.
     */
    public static void editTask(GTaskSyncAdapterTask engine, Task task) throws Exception {
        try {
            if (engine.mTaskListIndex.containsKey(task.getId()) == false) {
                Log.e("GTask", "Cannot edit task " + task.getTitle());
                return;
            }

            TaskList taskList = engine.mTaskListIndex.get(task.getId());
            Task updatedTask = engine.mService.tasks()
                    .update(taskList.getId(), task.getId(), task).execute();
            GTask.log("Last server change (edit): " + updatedTask.getUpdated());
        } catch (GoogleJsonResponseException iae) {
            /* Ignore if task is not compatible */
        }
    }

    public static void deleteTask(GTaskSyncAdapterTask engine, String serverId) throws Exception {
        try {
            TaskList taskList = null;
            if (engine.mTaskListIndex.containsKey(serverId)) {
                taskList = engine.mTaskListIndex.get(serverId);
            }
            engine.mService.tasks().delete(taskList == null ? "@default" : taskList.getId(),
                    serverId).execute();
        } catch (GoogleJsonResponseException ex) {
            /* Ignore if task doesn't exist */
        }
    }

}
