/*
 * Copies a task between the local ModelTask and Google's Task in both directions, using the sync
 * adapter passed in as engine for its indexes, database and sync id. updateInPI overwrites local
 * fields from a server task. updateInGoogle fills a server Task from a local one and returns the
 * matching TaskList. Both wrap the edits in syncStart and syncFinish and log any exception instead
 * of throwing it, so a failure midway keeps the fields already set.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import java.util.Enumeration;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelTask;

public class GoogleTasksModels {
    /*
     * Updates the given PI task with the server task info
     */
    public static void updateInPI(GTaskSyncAdapterTask engine, Task taskInfo, ModelTask model) {
       
        model.syncStart();
        
        
        try {
            
            // Set the title
            
            if (taskInfo.getTitle() != null) {
                model.setSubject(taskInfo.getTitle());
            } else {
                model.setSubject("");
            }

            // Set the parent (subtask)
            
            model.setParentId(0);
            // The parent is cleared first and set only when the server parent is already in
            // mPiTaskIndex. A parent not yet seen leaves the task top-level, and the parent's id
            // is only meaningful once that parent has been committed.
            if (taskInfo.getParent() != null && taskInfo.getParent().length() > 0) {
                if (engine.mPiTaskIndex.containsKey(taskInfo.getParent())) {
                    ModelTask parent = engine.mPiTaskIndex.get(taskInfo.getParent());
                    model.setParentId(parent.getId());
                }
            }

            // Set the due date
            
            if (taskInfo.getDue() != null) {
                // The due date is copied as epoch milliseconds. A missing due date becomes 0,
                // which updateInGoogle reads back as no due date.
                model.setDateEnd(taskInfo.getDue().getValue());
            } else {
                model.setDateEnd(0);
            }
            
            // Set completion
            
            if (taskInfo.getStatus() != null && taskInfo.getStatus().equals("completed") && taskInfo.getCompleted() != null) {
                // The completion time is applied only when the status is "completed" and a
                // completion time is present; a completed status without a time is treated as not
                // completed.
                model.setDateCompleted(taskInfo.getCompleted().getValue());
                model.setProgress(100);
            } else {
                model.setDateCompleted(0);
                // Only full progress is reset; partial progress such as 40 is kept.
                if (model.getProgress() == 100) {
                    model.setProgress(0);
                }
            }
                            
            // Set the note
            
            if (taskInfo.getNotes() != null) {
                model.setNote(taskInfo.getNotes());
            } else {
                model.setNote("");
            }
                
            // Set the folder (category)
            
            if (engine.mTaskListIndex.containsKey(taskInfo.getId())) {
                // The default list maps to no project (0), and any other list maps to the project
                // whose external UID is that list's id. If the task is not indexed or no project
                // matches, the current project is kept.
                TaskList list = engine.mTaskListIndex.get(taskInfo.getId());
                if (list == engine.mDefaultTaskList) {
                    model.setProjectID(0);
                } else {
                    
                    // This is not the default folder.  We must find the associated project
                    
                    ModelLookup folder = engine.mDb.mTblLookup.getByExternalUID(
                            ModelLookup.TYPE_PROJECT, engine.mSyncId, list.getId());
                    if (folder != null) {
                        model.setProjectID(folder.getId());
                    }
                }
            }
            
        } catch (Exception e) {
            Utils.logException(e);
        }
        model.syncFinish();
    }

    /*
     * Updates the Google Task object with data from the model and returns
     * the associated folder (task list)
     */
    public static TaskList updateInGoogle(GTaskSyncAdapterTask engine, ModelTask model, Task taskInfo) {
        model.syncStart();
        // Stays null when the model has no project, the project has no server link, or no loaded
        // task list has that id.
        TaskList newTaskList = null;
        
        try {
            
            // Set the title
            taskInfo.setTitle(model.getSubject());

            // Set the parent (subtask)
            taskInfo.setParent(null);
            // Only a parent that already has a Google id can be linked; otherwise the task is sent
            // without a parent.
            if (model.getParentId() != 0) {
                ModelTask parent = engine.mDb.mTblTask.get(model.getParentId());
                if (parent != null) {
                    String googleId = parent.getExternalUID(engine.mSyncId);
                    if (googleId != null && googleId.length() > 0) {
                        GTask.log("Task " + model.getSubject() + ", parent task set in google");
                        taskInfo.setParent(googleId);
                    } else {
                        GTask.log("Task " + model.getSubject() + ", parent task not yet synced");
                    }
                }
            }
                
            // Set the due date
            if (model.getDateEnd() == 0) {
                taskInfo.setDue(null);
            } else {
                // The second DateTime argument is a zero-minute offset, so the due time is sent in
                // UTC.
                taskInfo.setDue(new DateTime(model.getDateEnd(), 0));
            }
                
            // Set completion
            if (model.getProgress() == 100) {
                // Only progress of exactly 100 marks the task completed. Anything lower, such as
                // 99, is sent as needsAction with the completion time cleared.
                taskInfo.setStatus("completed");
                taskInfo.setCompleted(new DateTime(model.getDateCompleted(), 0));
            } else {
                taskInfo.setStatus("needsAction");
                taskInfo.setCompleted(null);
            }
                            
            // Set the note
            taskInfo.setNotes(model.getNote() == null || model.getNote().length() == 0 ? null : model.getNote());
                
            // Set the folder (category)
            if (model.getProjectID() != 0) {
                // The project's external UID is matched against mTaskLists by list id. A linked
                // project whose list is not loaded there yields null, the same as having no
                // project.
                ModelLookup folder = engine.mDb.mTblLookup.get(model.getProjectID());
                if (folder != null) {
                
                    // This is not the default folder.  We must find the associated project
                    String serverId = folder.getExternalUID(engine.mSyncId);
                    if (serverId != null) {
                        
                        // Find the TaskList with this Id
                        
                        for (Enumeration<TaskList> e = engine.mTaskLists.elements(); e.hasMoreElements();) {
                            TaskList list = e.nextElement();
                            if (list.getId().equals(serverId)) {
                                newTaskList = list;
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.logException(e);
        }
        
        model.syncFinish();
        return newTaskList;
    }
}
