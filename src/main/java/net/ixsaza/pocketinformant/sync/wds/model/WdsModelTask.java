/*
 * Converts tasks to and from the WDS XML form. taskToXml writes one task element with ids, start
 * and due dates, the alarm as minutes before due, project and context names from the lookup table,
 * completion, a priority mapped from importance, privacy, GTD status, text fields, optional color
 * and recurrence. xmlToTask reads up to the closing task tag, creating missing project, context
 * and category rows as it goes, then derives the alarm from the due date, syncs the recurrence row
 * and stamps the modified time. Unlike events, task dates go out without GMT conversion, using the
 * task's own time flags.
 */
package net.ixsaza.pocketinformant.sync.wds.model;

import android.text.TextUtils;

import java.io.IOException;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.ModelLookup;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.sync.wds.Wds;
import net.ixsaza.pocketinformant.sync.wds.WdsUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class WdsModelTask extends WdsBaseModel
 {
	  public static final String TAG_COMPLETED = "completed";
	  public static final String TAG_PERCENT = "percentcomplete";
	  public static final String TAG_START = "startdate";
	  public static final String TAG_DUE = "duedate";
	  /**
	   * Boolean child of the recurrence element, tied to the task's recur-details value in both
	   * directions.
	   */
	  public static final String TAG_RECUR_REGEN = "regenerating";
	  /**
	   * Holds the number from WdsUtils.getRecurrenceType and is written even when the task has no
	   * pattern.
	   */
	  public static final String TAG_RECUR_TYPE = "repeat";
 	  public static final String TAG_PROJECT = "projectName";
 	  public static final String TAG_CONTEXT = "contextName";

	 /**
	  * Start, due and alarm elements are always written but stay empty when their date is zero;
	  * project and context appear only for a non-zero lookup id.
	  */
	 public static void taskToXml(String syncIdName, MainDbInterface db, XmlSerializer serializer, ModelTask task) throws IOException
	 {
	 	serializer.startTag(null, TAG_TASK);
	 	serializer.attribute(null, TAG_ID, "" + task.getId());
	 	String extUID = task.getExternalUID(syncIdName);
	 	if (extUID != null && extUID.length() > 0) 
		  	serializer.attribute(null, TAG_LOCAL_ID, extUID);
	 	
	 	serializer.startTag(null, TAG_MODIFIED);
		serializer.text(WdsUtils.timeToString(task.getModified(), true));
		serializer.endTag(null, TAG_MODIFIED);
		
		serializer.startTag(null, TAG_START);
		if (task.getDateStart() != 0)
	 		serializer.text(WdsUtils.timeToString(task.getDateStart(), task.getTimeStart()));
		serializer.endTag(null, TAG_START);

		serializer.startTag(null, TAG_DUE);
		if (task.getDateEnd() != 0)
			serializer.text(WdsUtils.timeToString(task.getDateEnd(), task.getTimeEnd()));
		serializer.endTag(null, TAG_DUE);

		serializer.startTag(null, TAG_ALARM);
		if (task.getDateAlarm() != 0 && task.getDateEnd() != 0)
		{
			// Sent as whole minutes before the due date, so due 10:00 with alarm 9:45 gives 15;
			// integer division drops seconds, and an alarm after the due date gives a negative
			// number.
			long diff = (task.getDateEnd() - task.getDateAlarm()) / (60 * 1000);
			serializer.text("" + diff);
		}
		serializer.endTag(null, TAG_ALARM);
		
		if(task.getProjectID() != 0) {
			serializer.startTag(null, TAG_PROJECT);
			// A lookup id with no matching row leaves the element empty.
			final ModelLookup projectLookUp = db.mTblLookup.get(task.getProjectID());
			if (projectLookUp != null)
				serializer.text(projectLookUp.getValue());
			serializer.endTag(null, TAG_PROJECT);
		}
		 
		if(task.getContextID() != 0) {
			serializer.startTag(null, TAG_CONTEXT);
			final ModelLookup contextLookUp = db.mTblLookup.get(task.getContextID());
			if (contextLookUp != null)
				serializer.text(Utils.strNull(contextLookUp.getValue()));
			serializer.endTag(null, TAG_CONTEXT);
		}
		
		// Always false, and the parser never reads this element back.
		serializer.startTag(null, "teamtask");
		serializer.text(WdsUtils.booleanToString(false));
		serializer.endTag(null, "teamtask");
		 
		if (task.isCompleted())
		{
			serializer.startTag(null, TAG_PERCENT);
			serializer.text("100");
			serializer.endTag(null, TAG_PERCENT);
			serializer.startTag(null, TAG_COMPLETED);
			long date = task.getDateCompleted();
			// A completed task with no completion date is sent with the current time.
			if (date == 0) date = System.currentTimeMillis();
			serializer.text(WdsUtils.timeToString(date, true));			 
			serializer.endTag(null, TAG_COMPLETED);
		}
		else
		{
			serializer.startTag(null, TAG_PERCENT);
			serializer.text("" + task.getProgress());
			serializer.endTag(null, TAG_PERCENT);
			serializer.startTag(null, TAG_COMPLETED);
			// For an open task the completed element holds a boolean false instead of a date, and
			// percent carries the stored progress.
			serializer.text(WdsUtils.booleanToString(false));
			serializer.endTag(null, TAG_COMPLETED);
		}
		 
		// Map task importance to the WDS priority
		int priority = 1;
		// Importance 0 and 2 give 1, 1 gives 0, 3 and 4 give 2, and any other value keeps the
		// default 1.
		switch (task.getImportance())
		{
		case 0:
		case 2:
			priority = 1;
			break;
		case 1:
			priority = 0;
			break;
		case 3:
		case 4:
			priority = 2;
			break;
		}
		serializer.startTag(null, TAG_PRIORITY);
		serializer.text("" + priority);
		serializer.endTag(null, TAG_PRIORITY);
			
		serializer.startTag(null, TAG_PRIVACY);
		serializer.text("" + task.getPrivacy());
		serializer.endTag(null, TAG_PRIVACY);
		 
		serializer.startTag(null, TAG_STATUS);
		// Sent as the raw stored value; the parser accepts only 0 through 10 back.
		serializer.text("" + task.getGtdStatus());
		serializer.endTag(null, TAG_STATUS);

		serializer.startTag(null, TAG_SUBJECT);
		serializer.text(Utils.strNull(task.getSubject()));
		serializer.endTag(null, TAG_SUBJECT);

		
		String categories = task.getCategories();
		serializer.startTag(null, TAG_CATEGORIES);
		serializer.text(Utils.strNull(categories));
		serializer.endTag(null, TAG_CATEGORIES);
		
		serializer.startTag(null, TAG_NOTE);	
		serializer.text(Utils.strNull(task.getNote()));
		serializer.endTag(null, TAG_NOTE);
		
		if (task.getModelColor() != null && task.getModelColor().length() > 0)
		{
			serializer.startTag(null, TAG_COLOR);
			serializer.text(WdsUtils.colorToHexString(Utils.strToInt(task.getModelColor())));
			serializer.endTag(null, TAG_COLOR);
		}

		ModelRecur pattern = task.getPattern(db);
		serializer.startTag(null, TAG_RECUR_TYPE);
		serializer.text("" + WdsUtils.getRecurrenceType(pattern));
		serializer.endTag(null, TAG_RECUR_TYPE);
		
		serializer.startTag(null, TAG_RECUR);
		if (pattern != null)
		{
			serializer.startTag(null, TAG_RECUR_REGEN);
			// Recur details 0 or 2 go out as true, anything else as false; on the way back true
			// gives 0 and false gives 1, so a stored 2 returns as 0.
			serializer.text(WdsUtils.booleanToString(task.getRecurDetails() == 0 || task.getRecurDetails() == 2));
			serializer.endTag(null, TAG_RECUR_REGEN);

			serializer.startTag(null, TAG_RECUR_DATA);

			serializer.text("DTSTART:");
			// Unlike events, DTSTART comes from the pattern's own start date rather than the
			// task's, and without GMT conversion.
			long startDate = pattern.getPatternDateStart();
			serializer.text(WdsUtils.timeToString(startDate, task.getTimeStart()));

			serializer.text("RRULE:");    	
			serializer.text(WdsUtils.toRFC2445String(pattern));
			serializer.endTag(null, TAG_RECUR_DATA);
		}

		serializer.endTag(null, TAG_RECUR);

		serializer.endTag(null, TAG_TASK);
	 }
	 
	 
	 /**
	  * Returns the task's pattern after applying the received recurrence, possibly new and unsaved
	  * when the rule does not parse; lookups, categories and recurrence rows are committed to db,
	  * the task itself only updated in memory.
	  */
	 public static ModelRecur xmlToTask(MainDbInterface db, XmlPullParser parser, ModelTask task, long curSyncStart) throws Exception
	 {
		 boolean inRecur = false;
		 ModelRecur pattern = null;
		 String patternText = null;
		 // Long.MIN_VALUE means no alarm value arrived; it is also the fallback handed to
		 // strToLong for unreadable text.
		 long alarmMinutesBefore = Long.MIN_VALUE;
		 
		 while (true)
		 {
			 int eventType = parser.next();

			 if (eventType == XmlPullParser.END_DOCUMENT)
				 break;

			 String name = parser.getName();
			 Wds.log("Received " + name);

			 if (eventType == XmlPullParser.END_TAG && parser.getName().equals(WdsModelTask.TAG_TASK))
				 break;

			 switch (eventType)
			 {	
			 case XmlPullParser.START_TAG:
				 
				 if (parser.getName().equals(WdsModelTask.TAG_START))
				 {
					 task.setDateStart(WdsUtils.stringToTime(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_DUE))
				 {
					 task.setDateEnd(WdsUtils.stringToTime(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_ALARM))
				 {
					 // Do not set alarm here, calculate it after we have duedate node
					 alarmMinutesBefore = Utils.strToLong(parser.nextText(), Long.MIN_VALUE);
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_PROJECT))
				 {
					 ModelLookup modelProject;
					 String val = parser.nextText();
					 // An empty name clears the project; an unknown name creates a project lookup
					 // stamped just before the sync start, and the task takes that row's id.
					 if (val != null && val.length() != 0)
					 {
						 // Check if project exists
						 modelProject = db.mTblLookup.getLookupByValue(val, ModelLookup.TYPE_PROJECT);
						 if (modelProject == null)
						 {
							 //Create this project
							 modelProject = new ModelLookup(ModelLookup.TYPE_PROJECT);
							 modelProject.setValue(val);
							 modelProject.setModified(curSyncStart-1);
							 db.mTblLookup.commit(modelProject);
						 }
						 // Assign project to task
						 task.setProjectID(modelProject.getId());
					 }
					 else
					 {
						 // No project data
						 task.setProjectID(0);
					 }
				 }		
				 else if (parser.getName().equals(WdsModelTask.TAG_CONTEXT))
				 {
					 ModelLookup modelContext;
					 String val = parser.nextText();
					 // Same handling as the project, but against context lookups.
					 if (val != null && val.length() != 0)
					 {
						 // Check if context exists
						 modelContext = db.mTblLookup.getLookupByValue(val, ModelLookup.TYPE_CONTEXT);
						 if (modelContext == null)
						 {
							 //Create this context
							 modelContext = new ModelLookup(ModelLookup.TYPE_CONTEXT);
							 modelContext.setValue(val);
							 modelContext.setModified(curSyncStart-1);
							 db.mTblLookup.commit(modelContext);
						 }
						 // Assign context to task
						 task.setContextID(modelContext.getId());
					 }
					 else
					 {
						 // No context data
						 task.setContextID(0);
					 }
				 }		
				 else if (parser.getName().equals(WdsModelTask.TAG_PERCENT))
				 {
					 task.setProgress(Utils.strToInt(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_COMPLETED))
				 {
					 task.setDateCompleted(WdsUtils.stringToTime(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_PRIORITY))
				 {
					 int priority = Utils.strToInt(parser.nextText());
					 // Received 0 always sets importance 1; 1 and 2 change importance only when it
					 // lies outside the pair that maps to them, so a local importance 4 with
					 // received 2 stays 4 instead of dropping to 3. Other values leave importance
					 // alone.
					 switch(priority)
					 {
					 case 0:
						 task.setImportance(1);
						 break;
					 case 1:
						 if (task.getImportance() != 2 && task.getImportance() != 0)
							 task.setImportance(2);
						 break;
					 case 2:
						 if (task.getImportance() != 3 && task.getImportance() != 4)
							 task.setImportance(3);
						 break;
					 }
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_PRIVACY))
				 {
					 task.setPrivacy(Utils.strToInt(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_STATUS))
				 {
					 int val = Utils.strToInt(parser.nextText());
					 // Values outside 0 through 10 keep the current GTD status.
					 if (val >= 0 && val < 11)
						 task.setGtdStatus(val);
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_SUBJECT))
				 {
					 task.setSubject(parser.nextText());
				 }    
				 else if (parser.getName().equals(WdsModelTask.TAG_NOTE))
				 {
					 task.setNote(parser.nextText());
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_COLOR))
				 {
					 task.setModelColor(WdsUtils.hexStringToColor(parser.nextText()));
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_CATEGORIES))
				 {
					 task.setCategories(parser.nextText());
					 ensureCategoriesExist(db, task.getCategories(),curSyncStart);
				 }
				 else if (parser.getName().equals(WdsModelTask.TAG_RECUR))
				 {
					 inRecur = true;
				 }
				 else if (inRecur && parser.getName().equals(WdsBaseModel.TAG_RECUR_DATA))
				 {
					 patternText = parser.nextText();
				 }
				 else if (inRecur && parser.getName().equals(WdsModelTask.TAG_RECUR_REGEN))
				 {
					 boolean regen = WdsUtils.stringToBoolean(parser.nextText());
					 if (regen)
						 task.setRecurDetails(0);
					 else
						 task.setRecurDetails(1);
				 }	
				 break;
			 case XmlPullParser.END_TAG:
				 if (parser.getName().equals(WdsModelTask.TAG_RECUR))
					 inRecur = false;
				 break;
			 }//switch
		 }//while
		 
		 // -- post XML processing --
		 // Alarm minutes are relative to the due date
		 if (alarmMinutesBefore != Long.MIN_VALUE && task.getDateEnd() != 0)
		 	task.setDateAlarm(task.getDateEnd() - 60*alarmMinutesBefore*1000);
		 
		 // Same three outcomes as for events: delete the pattern when no data text came, update or
		 // create it when text came, otherwise leave it.
		 pattern = task.getPattern(db);
		 // Handle pattern
		 if (TextUtils.isEmpty(patternText) && pattern != null)
		 {
			 // delete model
			 db.mTblRecur.delete(pattern.getId());
			 task.setRecurId(null, 0);
		 }
		 else if (!TextUtils.isEmpty(patternText))
		 {
			 if (pattern == null)
			 {
				 pattern = new ModelRecur(ModelRecur.PARENT_TYPE_TASK);
				 pattern.setParent(task);
			 }
			 // When the rule text does not parse, nothing is committed and the recur id is left
			 // unchanged.
			 if (WdsUtils.fromRFC2445String(pattern, task, patternText))
			 {
				 pattern.modify();
				 db.mTblRecur.commit(pattern);
				 task.setRecurId(null, pattern.getId());
			 }
		 }
		 
		 // Mark as modified just before this sync started
		 task.setModified(curSyncStart-1);
		 
		 return pattern;
	 }
 }
