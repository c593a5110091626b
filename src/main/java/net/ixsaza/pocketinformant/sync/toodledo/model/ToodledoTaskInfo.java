/*
 * Converts one Toodledo task record to and from a local ModelTask in both directions. updateTask
 * copies server values into the model between syncStart and syncFinish. It finds or creates local
 * projects and contexts along the way, and rebuilds the repeat pattern. updateFromTask goes the
 * other way, filling the fields from the model and creating server folders or contexts the task
 * needs; updateURL then turns the fields into a JSON "tasks" parameter. Negative field values mean
 * "not set": updateTask ignores them and updateURL leaves most of them out. Repeat text is either
 * a named pattern or an advanced phrase, parsed into ModelRecur or rebuilt from one.
 */
package net.ixsaza.pocketinformant.sync.toodledo.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.sync.toodledo.Toodledo;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoSyncAdapterTask;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoURL;
import net.ixsaza.pocketinformant.sync.toodledo.ToodledoUtils;

import org.json.JSONObject;

public class ToodledoTaskInfo {
	public static final String TAG = "ToodledoTaskInfo";

	/**
	 * Mode values for updateURL; only URL_EDIT changes the output, by adding the task id to the
	 * JSON.
	 */
	public static final int URL_EDIT = 1;
	public static final int URL_CREATE = 2;
	public static final int URL_POST_CREATE = 3;

	long m_lId;
	long m_lParentId;
	int m_iChildren;
	String m_strTitle;
	String m_strTag;
	long m_lFolderId;
	long m_lContextId;
	long m_lGoalId;
	long m_lAdded;
	long m_lModified;
	long m_lDateStart;
	long m_lTimeStart;
	long m_lDateDue;
	long m_lTimeDue;
	int m_iReminder;
	long m_lDateCompleted;
	int m_iRepeatFrom;
	String m_strRepeatAdvanced;
	int m_iStatus;
	int m_iStarred;
	int m_iPriority;
	int m_iLength;
	int m_iTimer;
	int m_iTimerOnFor;
	String m_strNote;

	/**
	 * Every field starts at a "not set" value, so a record that was only partly filled changes
	 * only the matching model fields. Priority uses -2 because -1 is a real priority (it maps to
	 * importance 0). repeatFrom starts at 0 because updateURL always sends it.
	 */
	public ToodledoTaskInfo() {
		m_lId				= -1;
		m_lParentId			= -1;
		m_iChildren			= -1;
		m_strTitle			= null;
		m_strTag			= null;
		m_lFolderId			= -1;
		m_lContextId		= -1;
		m_lGoalId			= -1;
		m_lAdded			= -1;
		m_lModified			= -1;
		m_lDateStart		= -1;
		m_lTimeStart		= -1;
		m_lDateDue			= -1;
		m_lTimeDue			= -1;
		m_iReminder			= -1;
		m_lDateCompleted	= -1;
		m_iRepeatFrom		= 0;
		m_strRepeatAdvanced	= null;
		m_iStatus			= -1;
		m_iStarred			= -1;
		m_iPriority			= -2;
		m_iLength			= -1;
		m_iTimer			= -1;
		m_iTimerOnFor		= -1;
		m_strNote			= null;
	}
	
	public long getId() {
		return m_lId;
	}

	public void setId(long lValue) {
		m_lId = lValue;
	}

	public long getParentId() {
		return m_lParentId;
	}

	public void setParentId(long lValue) {
		m_lParentId = lValue;
	}

	public int getChildren() {
		return m_iChildren;
	}

	public void setChildren(int iValue) {
		m_iChildren = iValue;
	}

	public String getTitle() {
		return m_strTitle;
	}

	public void setTitle(String strValue) {
		m_strTitle = strValue;
	}

	public String getTag() {
		return m_strTag;
	}

	public void setTag(String strValue) {
		m_strTag = strValue;
	}

	public long getFolderId() {
		return m_lFolderId;
	}

	public void setFolderId(long lValue) {
		m_lFolderId = lValue;
	}

	public long getContextId() {
		return m_lContextId;
	}

	public void setContextId(long lValue) {
		m_lContextId = lValue;
	}

	public long getGoalId() {
		return m_lGoalId;
	}

	public void setGoalId(long lValue) {
		m_lGoalId = lValue;
	}

	public long getAdded() {
		return m_lAdded;
	}

	public void setAdded(long lValue) {
		m_lAdded = lValue;
	}

	public long getModified() {
		return m_lModified;
	}

	public void setModified(long lValue) {
		m_lModified = lValue;
	}

	public long getDateStart() {
		return m_lDateStart;
	}

	public void setDateStart(long lValue) {
		m_lDateStart = lValue;
	}

	public long getTimeStart() {
		return m_lTimeStart;
	}

	public void setTimeStart(long lValue) {
		m_lTimeStart = lValue;
	}

	public long getDateDue() {
		return m_lDateDue;
	}

	public void setDateDue(long lValue) {
		m_lDateDue = lValue;
	}

	public long getTimeDue() {
		return m_lTimeDue;
	}

	public void setTimeDue(long lValue) {
		m_lTimeDue = lValue;
	}

	public long getDateCompleted() {
		return m_lDateCompleted;
	}

	public void setDateCompleted(long lValue) {
		m_lDateCompleted = lValue;
	}

	public int getReminder() {
		return m_iReminder;
	}

	public void setReminder(int iValue) {
		m_iReminder = iValue;
	}

	public int getRepeatFrom() {
		return m_iRepeatFrom;
	}

	public void setRepeatFrom(int iValue) {
		m_iRepeatFrom = iValue;
	}

	public String getRepeatAdvanced() {
		return m_strRepeatAdvanced;
	}

	public void setRepeatAdvanced(String strValue) {
		m_strRepeatAdvanced = strValue;
	}

	public int getStatus() {
		return m_iStatus;
	}

	public void setStatus(int iValue) {
		m_iStatus = iValue;
	}

	public int getStarred() {
		return m_iStarred;
	}

	public void setStarred(int iValue) {
		m_iStarred = iValue;
	}

	public int getPriority() {
		return m_iPriority;
	}

	public void setPriority(int iValue) {
		m_iPriority = iValue;
	}

	public int getLength() {
		return m_iLength;
	}

	public void setLength(int iValue) {
		m_iLength = iValue;
	}

	public int getTimer() {
		return m_iTimer;
	}

	public void setTimer(int iValue) {
		m_iTimer = iValue;
	}

	public int getTimerOnFor() {
		return m_iTimerOnFor;
	}

	public void setTimerOnFor(int iValue) {
		m_iTimerOnFor = iValue;
	}

	public String getNote() {
		return m_strNote;
	}

	public void setNote(String strValue) {
		m_strNote = strValue;
	}
	
	/**
	 * Applies this server record to the local task. A field is applied only when it was set,
	 * except completion and importance, which are also reset when the server has none.
	 */
	@SuppressWarnings("deprecation")
	public void updateTask(ToodledoSyncAdapterTask engine, ModelTask model, boolean syncAlarms, long currentSyncStart) {
		model.syncStart();
		try {
			if (m_strTitle != null) {
				model.setSubject(m_strTitle);
			}

			// Parent links are handled only for pro accounts. The parent is found through the
			// index of local tasks keyed by server id as a string. If the parent is not in that
			// index, the task ends up with parent 0.
			if (engine.mAccountInfo.getPro()) {
				model.setParentId(0);
				if (m_lParentId > 0 && engine.mPiTaskIndex.containsKey(""+m_lParentId)) {
					ModelTask parent = engine.mPiTaskIndex.get(""+m_lParentId);
					model.setParentId(parent.getId());
				}
			}
			
			if (m_strTag != null) {
				// Each tag is registered as a category before the joined list is stored. Tags are
				// rejoined with "," here, while updateFromTask sends them joined with ", ".
				Vector<String> vTags = Utils.strManualExplode(',', m_strTag);
				Enumeration<String> e = vTags.elements();
				while (e.hasMoreElements()) {
					engine.mDb.mTblCategory.addCategoryIfMissing( e.nextElement() );
				}
				model.setCategories(Utils.strAssemble(",", vTags));
			}

			// A folder id of 0 clears the project. A positive id is first matched by external UID.
			// If there is no match, the server folder's name is matched against existing projects,
			// and a new project is created only when neither lookup finds one.
			if (m_lFolderId != -1) {
				if (m_lFolderId == 0) {
					model.setProjectID( 0 );
				}
				else { 
					ModelLookup project = engine.mDb.mTblLookup.getByExternalUID(ModelLookup.TYPE_PROJECT, engine.mSyncId, ""+m_lFolderId);
					if (project == null) {
						// If the folder is not known to the engine, the name lookup throws, and
						// the outer catch ends the update.
						ToodledoFolderInfo folder = engine.getFolder(m_lFolderId);
						project = engine.mDb.mTblLookup.getLookupByValue(folder.getName(), ModelLookup.TYPE_PROJECT);
						if (project == null) {
							project = new ModelLookup( ModelLookup.TYPE_PROJECT );
							project.setValue(folder.getName()); 
						}
						project.setExternalUID(engine.mSyncId, ""+m_lFolderId);
						
						// Marked as modified just before this sync started
						project.setModified(currentSyncStart-1);
						engine.mDb.mTblLookup.commit(project);
					}
					model.setProjectID( project.getId() );									
				}
			}
			
			// Contexts are resolved the same way as folders: by external UID, then by name, then
			// by creating a new one.
			if (m_lContextId != -1) {
				if (m_lContextId == 0) {
					model.setContextID(0);
				}
				else {
					ModelLookup context = engine.mDb.mTblLookup.getByExternalUID(ModelLookup.TYPE_CONTEXT, engine.mSyncId, ""+m_lContextId);
					if (context == null) {
						ToodledoContextInfo tdldContext = engine.getContext(m_lContextId);
						context = engine.mDb.mTblLookup.getLookupByValue(tdldContext.getName(), ModelLookup.TYPE_CONTEXT);
						if (context == null) {
							context = new ModelLookup( ModelLookup.TYPE_CONTEXT );
							context.setValue(tdldContext.getName()); 
						}
						context.setExternalUID(engine.mSyncId, ""+m_lContextId);
						// Like the project above, the context gets a modified time one millisecond
						// before the sync start.
						context.setModified(currentSyncStart-1);
						engine.mDb.mTblLookup.commit(context);						
					}
					model.setContextID(context.getId());									
				}
			}						

			// A start date of 0 clears the start. A positive start time wins over the bare date
			// and marks the start as timed. If both are still -1, the model keeps its current
			// start.
			if (m_lDateStart == 0) {
				model.setDateStart(0);
			}
			else if (m_lTimeStart > 0) {
				model.setDateStart(m_lTimeStart);
				model.setTimeStart(true);
			}
			else if (m_lDateStart > 0) {
				model.setDateStart(m_lDateStart);
				model.setTimeStart(false);
			}

			Toodledo.log("Date due in PI " + model.getDateEnd() + ", on server " + (m_lTimeDue > 0 ? m_lTimeDue : m_lDateDue));
			
			// The due date is captured before the change so the alarm logic below knows whether
			// the server moved it.
			long dateBefore = model.getDateEnd();
			if (m_lDateDue == 0) {
				model.setDateEnd(0);
			}
			else if (m_lTimeDue > 0) {		
				model.setDateEnd(m_lTimeDue);
				model.setTimeEnd(true);
			}
			else if (m_lDateDue > 0) {
				model.setDateEnd(m_lDateDue);
				model.setTimeEnd(false);
			}
			boolean dateModified = (dateBefore != model.getDateEnd());

			Toodledo.log("TZ Diff " + engine.mAccountInfo.getTimeZoneDiff());
			Toodledo.log("DST Diff " + ToodledoUtils.getDSTDiff(m_lDateDue));
			Toodledo.log("New date due in PI " + model.getDateEnd());
			
			if (syncAlarms) {
				// The reminder is in minutes, so 30 becomes 1,800,000 ms before the due date. An
				// existing local alarm is kept unless the due date changed, the account is pro,
				// the task is new or it has no alarm yet. When the server has no reminder or there
				// is no due date, the alarm is cleared.
				if (m_iReminder > 0 && model.getDateEnd() > 0) {
					long lReminder = m_iReminder * 60000L;
					if (dateModified || engine.mAccountInfo.getPro() || model.isNew() || model.getDateAlarm()==0) {												
						model.setDateAlarm( model.getDateEnd() -  lReminder );
					}
				} 
				else {
					model.setDateAlarm(0);
				}
			}
			
			// A completion date forces progress to 100. If there is none, a task at 100 drops back
			// to 0, while any partial progress is left as it is.
			if (m_lDateCompleted > 0) {
				if (model.getProgress() != 100) {
					model.setProgress(100);			
				}
				model.setDateCompleted( m_lDateCompleted );
			}
			else {
				if (model.getProgress() == 100) {
					model.setProgress(0);	
				}
				model.setDateCompleted(0);
			}
			
			if (m_iStarred >= 0) {
				model.setStarred(m_iStarred > 0);
			}
			
			if (m_iStatus >= 0) {
				model.setGtdStatus( m_iStatus );				
			}
			
			// Server priority p maps to importance p+1, so -1..3 becomes 0..4. The default -2
			// matches no branch and leaves importance untouched.
			if (m_iPriority == 0 && model.getImportance() != 1) {					
				model.setImportance(1);
			}
			else if (m_iPriority == 1 && model.getImportance() != 2) {					
				model.setImportance(2);											
			}
			else if (m_iPriority == 2 && model.getImportance() != 3) {
				model.setImportance(3);				
			}
			else if (m_iPriority == 3 && model.getImportance() != 4) {
				model.setImportance(4);				
			}
			else if (m_iPriority == -1 && model.getImportance() != 0) {				
				model.setImportance(0);
			}

			if (m_strNote != null) {
				model.setNote(m_strNote);			
			}
			
			// Recurrence runs last because it closes and reopens the sync bracket opened above.
			updateRecurrence(engine, model);
		}
		catch(Exception e) {
			Log.w(TAG, "Toodledo Exception in updateTask");
		}
		
		model.syncFinish();
	}
	
	@SuppressWarnings("deprecation")
	public void updateFromTask(ToodledoSyncAdapterTask engine, ModelTask model, boolean syncAlarms) {
		try {		
			setTitle(model.getSubject());

			// For pro accounts, the parent's server id is read from the parent task's external
			// UID. A parent that was never synced leaves the parent id at 0.
			if (engine.mAccountInfo.getPro()) {
				setParentId(0);
				if (model.getParentId() != 0) {
					ModelTask parent = engine.mDb.mTblTask.get(model.getParentId());
					if (parent != null) {
						String toodledoId = parent.getExternalUID(engine.mSyncId);
						if (toodledoId != null && toodledoId.length() > 0) {
							setParentId(Utils.strToLong(toodledoId));
						}
					}
				}
			}
			
			// An empty category list sends an empty tag string rather than leaving the tag unset,
			// so the server's tags get cleared.
			if (model.getCategories().length() == 0) {				
				setTag("");
			}
			else {
				Vector<String> vCategories = Utils.strManualExplode(',', model.getCategories());
				if (vCategories.size() == 0) {
					setTag("");	
				}
				else {
					setTag( Utils.strAssemble(", ", vCategories) );					
				}
			}
						
			if (model.getProjectID() == 0) {				
				setFolderId(0);
			}
			else {
				ModelLookup project = engine.mDb.mTblLookup.get( model.getProjectID() );
				if (project == null) {
					setFolderId(0);
				}
				else {
					// A project with no stored id (0), or whose folder is no longer on the server,
					// gets a new server folder. Its id is committed to the lookup so later tasks
					// reuse it.
					long lFolderId = Utils.strToLong(project.getExternalUID(engine.mSyncId));
					if (lFolderId == 0 || engine.getFolder(lFolderId) == null) {
						lFolderId = engine.addFolder(project.getValue());
						project.setExternalUID(engine.mSyncId, "" + lFolderId);
						engine.mDb.mTblLookup.commit(project);
					}					
					setFolderId( lFolderId );
				}
			}
			
			if (model.getContextID() == 0) {
				setContextId(0);
			}
			else {
				ModelLookup context = engine.mDb.mTblLookup.get( model.getContextID() );
				if (context == null) {
					setContextId(0);
				}
				else {
					// Same as folders: a missing or stale context id causes a new server context
					// to be added and stored.
					long lContextId = Utils.strToLong(context.getExternalUID(engine.mSyncId));
					if (lContextId == 0 || engine.getContext(lContextId) == null) {
						lContextId = engine.addContext(context.getValue());
						context.setExternalUID(engine.mSyncId, "" + lContextId);
						engine.mDb.mTblLookup.commit(context);
					}					
					setContextId( lContextId );
				}
			}			

			long lDateStart = model.getDateStart();
			long lDateDue = model.getDateEnd();
			
			// Times are sent only for timed values. A timed value that falls exactly on its
			// truncated date is moved one minute later. For example, a value of midnight becomes
			// 00:01.
			if (lDateStart != 0 && model.getTimeStart()) {
				setTimeStart( Utils.fromGMT( lDateStart ) );
				if (lDateStart == Utils.truncateDate(lDateStart)) {
					setTimeStart(getTimeStart() + 60*1000);
				}
			}
			else {
				setTimeStart(0);
			}
			
			if (lDateDue != 0 && model.getTimeEnd()) {
				setTimeDue( Utils.fromGMT( lDateDue ) );
				if (lDateDue == Utils.truncateDate(lDateDue)) {
					setTimeDue(getTimeDue() + 60*1000);
				}
			}
			else {
				setTimeDue(0);
			}

			// The date fields always carry the truncated day, converted with fromGMT, whether or
			// not a time is also sent.
			if (lDateStart != 0) {
				setDateStart(Utils.fromGMT( Utils.truncateDate(lDateStart) ));
			}
			else {
				setDateStart(0);
			}
			
			if (lDateDue != 0) {
				setDateDue(Utils.fromGMT( Utils.truncateDate(lDateDue) ));
			}
			else {
				setDateDue(0);
			}
			
			Toodledo.log("Date due in PI " + lDateDue + ", on server " + getDateDue() );
			
			if (syncAlarms) {
				long lDateAlarm = model.getDateAlarm();
				if (lDateAlarm == 0) {
					setReminder(0);
				}
				else {
					long lDate = model.getDate();
					if (lDate == 0) {
						setReminder(0);
					}
					else {
						if (engine.mAccountInfo.getPro()) {	
							// For pro accounts, the reminder is the whole number of minutes
							// between the task date and the alarm. For example, 90 s gives 1, and
							// an alarm less than a minute earlier gives 0, which is raised to 1.
							// Other accounts always send 60.
							long lDiff = (lDate - lDateAlarm) / 60000L;
							if (lDiff == 0) {
								lDiff = 1;
							}
							setReminder( (int )lDiff );
						}
						else {
							setReminder( 60 );
						}
					}
				}
			}
			
			// The completion date is set only at 100% progress. Otherwise this object keeps its
			// previous value (-1 when freshly built).
			if (model.getProgress() == 100) {
				setDateCompleted( Utils.fromGMT(model.getDateCompleted()) );
			}
			
			setStarred(model.getStarred() ? 1 : 0);
			setStatus(model.getGtdStatus());
			
			// Importance 0..4 maps back to priority -1..3. Any other importance leaves the
			// priority unchanged.
			switch(model.getImportance()) {
				case 0 : setPriority(-1); break;
				case 1 : setPriority(0); break;
				case 2 : setPriority(1); break;
				case 3 : setPriority(2); break;
				case 4 : setPriority(3); break;
				default : break;
			}
			
			setNote(model.getNote());

			updateFromRecurrence(engine, model);
		} 
		catch(Exception e) {
			Log.w(TAG, "Toodledo Exception in updateFromTask");
		}		
	}

	/**
	 * True when the timer fields or completion date are set. The caller checks this to decide
	 * whether a second request is needed after create.
	 */
	public boolean getNeedsPostCreate() {
		return getTimer() >= 0 || getTimerOnFor() >= 0 || getDateCompleted() > 0;
	}
	
	/**
	 * Builds one JSON object from the set fields and adds it as the "tasks" URL parameter. Most
	 * fields are left out while they hold their negative "not set" value.
	 */
	public void updateURL(int iMode, ToodledoURL url, ToodledoAccountInfo accountInfo) {
		try {
			JSONObject json = new JSONObject();
			if (iMode == URL_EDIT) {
				json.put("id", "" + getId());
			}
						
			if (getTitle() != null) {
				json.put("title", getTitle());
			}

			if (getTag() != null) {
				json.put("tag", getTag());				
			}
			
			if (getParentId() >= 0) {				
				json.put("parent", getParentId());				
			}

			if (getFolderId() >= 0) {				
				json.put("folder", "" + getFolderId());				
			}
			
			if (getContextId() >= 0 ) {
				json.put("context", "" + getContextId());				
			}

			if (getGoalId() >= 0 ) {				
				json.put("goal", "" + getGoalId());				
			}
			
			if (getStatus() >= 0) {				
				json.put("status", "" + getStatus());				
			}

			if (getDateCompleted() > 0) {				
				json.put("completed", ToodledoUtils.dateToStr(getDateCompleted()));				
			}
			else {
				json.put("completed", ToodledoUtils.dateToStr(getDateCompleted()));				
			}
			
			if (getDateDue() >= 0) {				
				json.put("duedate", ToodledoUtils.dateToStr(getDateDue()));
			}

			if (getDateStart() >= 0) {				
				json.put("startdate", ToodledoUtils.dateToStr(getDateStart()));				
			}
			
			// Times are always sent, with "0" when there is no time. repeatfrom is also always
			// sent.
			json.put("duetime", getTimeDue() == 0 ? "0" : ToodledoUtils.dateToStr(getTimeDue()));				
			json.put("starttime", getTimeStart() == 0 ? "0" : ToodledoUtils.dateToStr(getTimeStart()));
			if (getReminder() >= 0) {				
				json.put("remind", ""+getReminder());				
			}
			json.put("repeatfrom", ""+getRepeatFrom());				
			if (getRepeatAdvanced() != null && getRepeatAdvanced().length() > 0) {
				json.put("repeat", "" + getRepeatAdvanced());				
			}
			
			if (getLength() >= 0) {				
				json.put("length", ""+getLength());				
			}

			// -1 is a valid priority here, so only the default -2 is left out.
			if (getPriority() >= -1) {				
				json.put("priority", "" + getPriority());				
			}

			if (getStarred() >= 0) {				
				json.put("star", getStarred() + "");				
			}

			if (getNote() != null) {				
				json.put("note", getNote());				
			} 			
			
			// If building the JSON throws, the parameter is not added at all.
			url.addParam("tasks", json.toString());
		} catch(Exception e) {
			Log.w("Toodledo Sync", "Toodledo Exception in updateURL");
		}		
	}

	/**
	 * Turns the repeat text into a ModelRecur linked to the task. An empty or null repeat removes
	 * any existing pattern.
	 */
	public void updateRecurrence(ToodledoSyncAdapterTask engine, ModelTask model) {
		if (getRepeatAdvanced() != null && getRepeatAdvanced().length() > 0)
		{
			// This ends the sync bracket opened by updateTask while the pattern is committed, and
			// reopens it at the end. This keeps the caller's later syncFinish paired with a start.
			model.syncFinish();
	
			try {
				ModelRecur recur = model.getPattern(engine.mDb);
				if (recur == null) {
					recur = new ModelRecur(ModelRecur.PARENT_TYPE_TASK);
				}

				// A repeat-from value of 1 is stored as recurrence detail 1, and any other value
				// as 0.
				model.setRecurDetails(getRepeatFrom() == 1 ? 1 : 0);

				boolean bSave = true;
				String repeat = getRepeatAdvanced();
				// Named patterns map to type and interval: 0 is daily, 1 is weekly, 2 is monthly
				// and 4 is yearly. The weekday, day of month or month is taken from the task's
				// date. For example, "Quarterly" becomes type 2 with interval 3.
				if (repeat.equals("Weekly")) {							
					recur.setType(1);		
					recur.setInterval(1);
					recur.setDayOfWeekMaskDate(model.getDate());
				}
				else if (repeat.equals("Monthly")) {
					recur.setType(2);		
					recur.setInterval(1);
					recur.setDayOfMonthDate(model.getDate());
				}
				else if (repeat.equals("Yearly")) {
					recur.setType(4);		
					recur.setInterval(1);
					recur.setDayOfMonthDate(model.getDate());
					recur.setMonthOfYearDate(model.getDate());
				}
				else if (repeat.equals("Daily")) {
					recur.setType(0);		
					recur.setInterval(1);
				}						
				else if (repeat.equals("Biweekly")) {
					recur.setType(1);		
					recur.setInterval(2);
					recur.setDayOfWeekMaskDate(model.getDate());
				}										
				else if (repeat.equals("Bimonthly")) {
					recur.setType(2);		
					recur.setInterval(2);
					recur.setDayOfMonthDate(model.getDate());
				}
				else if (repeat.equals("Semiannually")) {
					recur.setType(2);		
					recur.setInterval(6);
					recur.setDayOfMonthDate(model.getDate());
				}
				else if (repeat.equals("Quarterly")) {
					recur.setType(2);		
					recur.setInterval(3);
					recur.setDayOfMonthDate(model.getDate());
				}
				else {
					// Not a standard pattern, parse the advanced repeat text
					bSave = updateAdvancedRecurrence(engine, model, recur);
					
				}
				// The pattern is saved only for a named pattern or advanced text that parsed.
				// Unparsed text leaves the task's current recurrence in place.
				if (bSave) {
					recur.setParent(model);
					engine.mDb.mTblRecur.commit(recur);
					model.setRecurId(null, recur.getId());
				}				
			}
			catch(Exception e) {
			}

			model.syncStart();
		}
		else if (model.getRecurId() != 0) {
			engine.mDb.mTblRecur.delete(model.getRecurId());
			model.setRecurId(null, 0);
		}
	}
	
	/**
	 * Parses advanced repeat text split on spaces and fills recur; returns whether it matched. If
	 * parsing throws on too few words, the catch in updateRecurrence stops it before anything is
	 * saved.
	 */
	boolean updateAdvancedRecurrence(ToodledoSyncAdapterTask engine, ModelTask model, ModelRecur recur) {
		boolean bRetVal = false;
		
		Vector<String> vRepeatInfo = Utils.strManualExplode(' ', getRepeatAdvanced());
		String strWord1 = vRepeatInfo.elementAt(0).toLowerCase();
		
		if (strWord1.equals("every")) {
			String strWord2 = vRepeatInfo.elementAt(1);
			// In "every N unit" form, for example "Every 3 weeks", the result is type 1 with
			// interval 3 and a weekday mask taken from the task date. The plural and singular unit
			// words are both accepted.
			if (TextUtils.isDigitsOnly(strWord2)) {
				String strWord3 = vRepeatInfo.elementAt(2).toLowerCase();
				
				int iInterval = Utils.strToInt(strWord2);
				int iType = -1;
				
				if (strWord3.equals("day") || strWord3.equals("days")) {
					iType = 0;
				}
				else if (strWord3.equals("week") || strWord3.equals("weeks")) {
					iType = 1;
				}
				else if (strWord3.equals("month") || strWord3.equals("months")) {
					iType = 2;
				}
				else if (strWord3.equals("year") || strWord3.equals("years")) {
					iType = 4;
				}
				
				if (iInterval > 0 && iType >= 0) {
					recur.setType(iType);
					recur.setInterval(iInterval);
					if (iType == 1) {
						recur.setDayOfWeekMaskDate(model.getDate());
					}
					if (iType == 2 || iType == 4) {
						recur.setDayOfMonthDate(model.getDate());
					}
					if (iType == 4) {
						recur.setMonthOfYearDate(model.getDate());
					}
					bRetVal = true;
				}
			}
			else {
				// Otherwise, every word after "every" is treated as a day and the bits are ORed
				// together. "every mon wed" gives 2|8 = 10, which becomes a weekly pattern with
				// interval 1 and that mask.
				if (vRepeatInfo.size() >= 2) {
					int iMask = 0;
					for(int i=1; i<vRepeatInfo.size(); i++) {
						String strMask = vRepeatInfo.elementAt(i).toLowerCase();
						iMask |= wordToMask(strMask);
					}
					if (iMask > 0) {
						recur.setType(1);
						recur.setInterval(1);
						recur.setDayOfWeekMask(iMask);
						bRetVal = true;
					}
				}
			}
		}
		else {
			// A six-word phrase such as "the 2nd tue of each month" gets "on" put in front.
			// strWord1 is reset because it was read from the old first word.
			if (vRepeatInfo.size() == 6) {
				vRepeatInfo.insertElementAt("on", 0);
				strWord1 = "on";
			}
			if (vRepeatInfo.size() == 7) {
				String strWord2 = vRepeatInfo.elementAt(1).toLowerCase();
				String strWord3 = vRepeatInfo.elementAt(2).toLowerCase();
				String strWord4 = vRepeatInfo.elementAt(3).toLowerCase();
				String strWord5 = vRepeatInfo.elementAt(4).toLowerCase();
				String strWord6 = vRepeatInfo.elementAt(5).toLowerCase();
				String strWord7 = vRepeatInfo.elementAt(6).toLowerCase();
				
				if (strWord1.equals("on") && 
					strWord2.equals("the") && 
					strWord5.equals("of") && 
					strWord6.equals("each") && 
					strWord7.equals("month"))
				{					
					int iMask = wordToMask(strWord4);
					// Digits are pulled from the ordinal, so "2nd" gives 2. If there are none,
					// strToInt's result is not positive and the spelled-out words are tried;
					// "last" is stored as instance 6.
					int iInstance = Utils.strToInt(strWord3.replaceAll("\\D+", ""));
					if (iInstance <= 0) {
						if (strWord3.startsWith("first")) {
							iInstance = 1;
						}
						else if (strWord3.startsWith("second")) {
							iInstance = 2;
						}
						else if (strWord3.startsWith("third")) {
							iInstance = 3;
						}
						else if (strWord3.startsWith("fourth")) {
							iInstance = 4;
						}
						else if (strWord3.startsWith("fifth")) {
							iInstance = 5;
						}
						else if (strWord3.startsWith("last")) {
							iInstance = 6;
						}
					}

					// Type 3 means a set weekday instance in each month, for example the second
					// Tuesday with mask 4 and instance 2.
					if (iMask > 0 && iInstance > 0) {
						recur.setType(3);
						recur.setInterval(1);
						recur.setInstance(iInstance);
						recur.setDayOfWeekMask(iMask);
						bRetVal = true;
					}
				}
			}
		}
						
		return bRetVal;
	}
	
	/**
	 * Matches by prefix, so "tue" and "tuesday" both give 4. Sunday is bit 1 and Monday to
	 * Saturday are bits 2 to 64. "weekend" is 1|64 = 65 and "weekday" is 2..32 = 62. It is checked
	 * before "we" so that it does not match Wednesday. Unknown words give 0.
	 */
	private int wordToMask(String strMask) {
		return strMask.startsWith("weekend") ? 65 : 
			strMask.startsWith("weekday") ? 62 : 
			strMask.startsWith("mo") ? 2 : 
			strMask.startsWith("tu") ? 4 : 
			strMask.startsWith("we") ? 8 : 
			strMask.startsWith("th") ? 16 : 
			strMask.startsWith("fr") ? 32 : 
			strMask.startsWith("sa") ? 64 : 
			strMask.startsWith("su") ? 1 :0;
	}
	
	/**
	 * Sets the repeat text from the task's pattern: a named pattern where one fits exactly,
	 * otherwise advanced text. With no pattern, the repeat becomes null, so updateURL leaves
	 * "repeat" out.
	 */
	public void updateFromRecurrence(ToodledoSyncAdapterTask engine, ModelTask model) {
		ModelRecur recur = model.getPattern(engine.mDb);
		if (recur != null) {
			boolean bDefaultRecur = false;
			switch(recur.getType()) {
			case 0 :
				if (recur.getInterval() == 1) {
					setRepeatAdvanced("Daily");
					bDefaultRecur = true;					
				}
				break;

			case 1 :
				// "Weekly" needs interval 1 and exactly one weekday; a weekly pattern on several
				// days falls through to advanced text. "Biweekly" does not check the mask.
				if (recur.getInterval() == 1) {
					if (maskToVector(recur.getDayOfWeekMask(), false).size() == 1) {
						setRepeatAdvanced("Weekly");
						bDefaultRecur = true;
					}
				}
				else if (recur.getInterval() == 2) {
					setRepeatAdvanced("Biweekly");
					bDefaultRecur = true;															
				}
				break;
			// Monthly intervals 1, 2, 3 and 6 have names. Any other interval clears the flag and
			// uses advanced text.
			case 2 :
				bDefaultRecur = true;
				switch (recur.getInterval()) {										
				case 1 : setRepeatAdvanced("Monthly"); break;
				case 2 : setRepeatAdvanced("Bimonthly"); break;
				case 3 : setRepeatAdvanced("Quarterly"); break;
				case 6 : setRepeatAdvanced("Semiannually"); break;
				default : bDefaultRecur = false; break;
				}
				break;
			case 4 :
				if (recur.getInterval() == 1) {
					setRepeatAdvanced("Yearly");
					bDefaultRecur = true;					
				}
				break;
			}
			if (!bDefaultRecur) {								
				updateFromAdvancedRecurrence(engine, model, recur);
			}
			// Repeat-from is sent only when a pattern exists.
			setRepeatFrom(model.getRecurDetails() == 1 ? 1 : 0);
		}
		else {
			setRepeatAdvanced(null);
		}		
	}	

	/**
	 * Writes a pattern as advanced text that updateAdvancedRecurrence can parse back. A type it
	 * cannot express leaves the repeat null.
	 */
	void updateFromAdvancedRecurrence(ToodledoSyncAdapterTask engine, ModelTask model, ModelRecur recur) {
		boolean bSuccess = false;
		
		switch(recur.getType()) {
		case 0 :
			if (recur.getInterval() > 1) {
				setRepeatAdvanced("Every " + recur.getInterval() + " days");
			}
			else {
				setRepeatAdvanced("Every 1 day");
			}
			bSuccess = true;
			break;

		case 1 :
			// A weekly pattern with interval 1 is written with day names, for example mask 10
			// gives "Every Monday and Wednesday". An empty mask gives null and then no repeat at
			// all.
			if (recur.getInterval() == 1) {
				String strMask = maskToWord( recur.getDayOfWeekMask() );
				if (strMask != null) {
					setRepeatAdvanced("Every " + strMask);
					bSuccess = true;										
				}				
				break;
			}
			else if (recur.getInterval() > 1) {
				setRepeatAdvanced("Every " + recur.getInterval() + " weeks");
			}
			else {
				setRepeatAdvanced("Every 1 week");
			}
			bSuccess = true;
			break;
		case 2 :
			if (recur.getInterval() > 1) {
				setRepeatAdvanced("Every " + recur.getInterval() + " months");
			}
			else {
				setRepeatAdvanced("Every 1 month");
			}
			bSuccess = true;
			break;
		case 3 :
			String strInstance = null;
			switch(recur.getInstance()) {
			case 1 : strInstance = "first"; break;
			case 2 : strInstance = "second"; break;
			case 3 : strInstance = "third"; break;
			case 4 : strInstance = "fourth"; break;
			case 5 : strInstance = "fifth"; break;
			case 6 : strInstance = "last"; break;
			}
			
			String strMask = maskToWord( recur.getDayOfWeekMask() );
			// Only a single word fits the "On the ... of each month" phrase. Mask 65 ("Weekend")
			// is accepted, but mask 10 ("Monday and Wednesday") contains a space and is rejected.
			if (strInstance != null && strMask != null && strMask.indexOf(' ')==-1) {
				setRepeatAdvanced("On the " + strInstance + " " + strMask + " of each month");
				bSuccess = true;				
			}
			break;
			
		case 4 :
			if (recur.getInterval() > 1) {
				setRepeatAdvanced("Every " + recur.getInterval() + " years");
			}
			else {
				setRepeatAdvanced("Every 1 year");
			}
			bSuccess = true;
			break;
		}
		if (!bSuccess) {
			setRepeatAdvanced(null);
		}
	}
	
	/**
	 * Lists day names Monday to Saturday, then Sunday, using the same bits as wordToMask. An empty
	 * mask gives an empty vector.
	 */
	private Vector<String> maskToVector(int iMask, boolean bAbbreviate) {
	// When abbreviating, use "Weekend" or "Weekday" if exactly those days are included
		Vector<String> vWords = new Vector<String>();
		
		// "Weekend" and "Weekday" are used only when the mask holds exactly those days; any
		// other mix lists each day.
		if (bAbbreviate && iMask == 65) {						
			vWords.addElement( "Weekend" );
		}
		else if (bAbbreviate && iMask == 62) {
			vWords.addElement( "Weekday" );
		}
		else {
			if ((iMask & 2) == 2) {
				vWords.addElement( "Monday" );
			}
			if ((iMask & 4) == 4) {
				vWords.addElement( "Tuesday" );
			}
			if ((iMask & 8) == 8) {
				vWords.addElement( "Wednesday" );
			}
			if ((iMask & 16) == 16) {
				vWords.addElement( "Thursday" );
			}
			if ((iMask & 32) == 32) {
				vWords.addElement( "Friday" );
			}
			if ((iMask & 64) == 64) {						
				vWords.addElement( "Saturday" );
			}
			if ((iMask & 1) == 1) {
				vWords.addElement( "Sunday" );
			}				
		}
		
		return vWords;
	}

	/**
	 * Joins the day names into one phrase, or returns null when the mask holds no days.
	 */
	private String maskToWord(int iMask) {		
		Vector<String> vWords = maskToVector(iMask, true);
		
		if (vWords.size() == 0) {
			return null;
		}

		if (vWords.size() == 1) {
			return vWords.elementAt(0);
		}
						
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<vWords.size(); i++) {
			sb.append( vWords.elementAt(i) );				
			// A comma separates each name from the next, except the last pair, which is joined by
			// " and ". With three names: i=0 adds ", ", i=1 adds " and ", and i=2 adds nothing.
			// This gives "Monday, Wednesday and Friday".
			if (i == vWords.size() - 2) {			
				sb.append(" and ");
			}
			else if (i < vWords.size() - 2) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}		
}
