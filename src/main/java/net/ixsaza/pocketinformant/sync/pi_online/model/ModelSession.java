/*
 * Holds the session identifier and the latest edit and delete timestamps, per record category,
 * reported in a session JSON object. The constructor reads each optional key from a PIJSONObject
 * in a fixed order, converting timestamp strings to longs through PIOnlineUtils.stringToDate, and
 * a key that is absent leaves its field at null or 0. Getters hand those values back, and
 * getLastModDate folds fourteen of the edit/delete pairs into one maximum. No setters are shown,
 * so after construction the fields change only through writes from code in the same package, since
 * the fields have default access.
 */
package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Java model object for the 'session' object.
 */
public class ModelSession {

  // Identifiers for some of the JSON tag values.
  public static final String JSON_SESSION_ID          = "sessionID";
  /**
   * Each JSON_LAST_* key names a timestamp string, paired as an edit and a delete key per
   * category; the constructor checks for and reads every one of these keys.
   */
  public static final String JSON_LAST_CAL_EDIT       = "lastCalendarEdit";
  public static final String JSON_LAST_CAL_DEL        = "lastCalendarDelete";
  public static final String JSON_LAST_CONTEXT_EDIT   = "lastContextEdit";
  public static final String JSON_LAST_CONTEXT_DEL    = "lastContextDelete";
  public static final String JSON_LAST_TAG_EDIT       = "lastTagEdit";
  public static final String JSON_LAST_TAG_DEL        = "lastTagDelete";
  public static final String JSON_LAST_FOLDER_EDIT    = "lastFolderEdit";
  public static final String JSON_LAST_FOLDER_DEL     = "lastFolderDelete";
  public static final String JSON_LAST_TASK_EDIT      = "lastTaskEdit";
  public static final String JSON_LAST_TASK_DEL       = "lastTaskDelete";
  public static final String JSON_LAST_NOTE_EDIT      = "lastNoteEdit";
  public static final String JSON_LAST_NOTE_DEL       = "lastNoteDelete";
  public static final String JSON_LAST_TASK_TMPL_EDIT = "lastTaskTemplateEdit";
  public static final String JSON_LAST_TASK_TMPL_DEL  = "lastTaskTemplateDelete";
  public static final String JSON_LAST_EVENT_EDIT     = "lastEventEdit";
  public static final String JSON_LAST_EVENT_DEL      = "lastEventDelete";
  public static final String JSON_LAST_EVENT_TMPL_EDIT = "lastEventTemplateEdit";
  public static final String JSON_LAST_EVENT_TMPL_DEL  = "lastEventTemplateDelete";
  public static final String JSON_LAST_EXC_EDIT       = "lastExceptionEdit";
  public static final String JSON_LAST_EXC_DEL        = "lastExceptionDelete";
  public static final String JSON_LAST_RECUR_EDIT     = "lastRecurrenceEdit";
  public static final String JSON_LAST_RECUR_DEL      = "lastRecurrenceDelete";
  public static final String JSON_LAST_ALARM_EDIT     = "lastAlarmEdit";
  public static final String JSON_LAST_ALARM_DEL      = "lastAlarmDelete";  
  public static final String JSON_LAST_ATTENDEE_EDIT  = "lastAttendeeEdit";
  public static final String JSON_LAST_ATTENDEE_DEL   = "lastAttendeeDelete";
  public static final String JSON_LAST_LOCATION_EDIT  = "lastLocationEdit";
  public static final String JSON_LAST_LOCATION_DEL   = "lastLocationDelete";  
  public static final String JSON_LAST_ATTACH_EDIT    = "lastAttachmentEdit";
  public static final String JSON_LAST_ATTACH_DEL     = "lastAttachmentDelete";
  /**
   * Preferences and user modification have a single key each, with no delete counterpart, unlike
   * the paired categories above.
   */
  public static final String JSON_LAST_PREF_EDIT      = "lastPreferencesEdit";
  public static final String JSON_LAST_USER_MOD       = "lastUserModDate";  

  // Data members which store the model values.
  String mSessionId     = null;
  /**
   * Every timestamp starts at 0, so 0 means the key was absent or parsing stopped before reaching
   * it; the constructor cannot tell these two cases apart afterwards.
   */
  long mLastCalEdit     = 0;
  long mLastCalDel      = 0;
  long mLastContextEdit = 0;
  long mLastContextDel  = 0;
  long mLastTagEdit     = 0;
  long mLastTagDel      = 0;
  long mLastFolderEdit  = 0;
  long mLastFolderDel   = 0;
  long mLastTaskEdit    = 0;
  long mLastTaskDel     = 0;
  long mLastEventEdit   = 0;
  long mLastEventDel    = 0;
  /**
   * Note, template, exception and recurrence values have no public getter here; because the fields
   * have default access, only same-package code can read them directly, though getLastModDate
   * still uses them.
   */
  long mLastNoteEdit    = 0;
  long mLastNoteDel     = 0;
  long mLastTaskTmplEdit = 0;
  long mLastTaskTmplDel  = 0;
  long mLastEventTmplEdit = 0;
  long mLastEventTmplDel  = 0;
  long mLastExcEdit     = 0;
  long mLastExcDel      = 0;
  long mLastRecurEdit   = 0;
  long mLastRecurDel    = 0;
  long mLastAlarmEdit   = 0;
  long mLastAlarmDel    = 0;
  long mLastAttendeeEdit = 0;
  long mLastAttendeeDel  = 0;
  long mLastLocationEdit = 0;
  long mLastLocationDel  = 0;
  /**
   * Attachment, preferences and user-mod values are parsed but have no getter and are not part of
   * getLastModDate.
   */
  long mLastAttachEdit  = 0;
  long mLastAttachDel   = 0;
  long mLastPrefEdit    = 0;
  long mLastUserMod     = 0;


	//--------------------------------------------------------------------------
  /**
   * Get the last calendar edit time
   */
  public long getLastCalEdit() {
    // Holds 0 when the session object had no lastCalendarEdit key or parsing failed earlier.
    return mLastCalEdit;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last calendar delete time
   */
  public long getLastCalDel() {
    return mLastCalDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last context edit time
   */
  public long getLastContextEdit() {
    return mLastContextEdit;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last context delete time
   */
  public long getLastContextDel() {
    return mLastContextDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last tag edit time
   */
  public long getLastTagEdit() {
    return mLastTagEdit;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last tag delete time
   */
  public long getLastTagDel() {
    return mLastTagDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last folder edit time
   */
  public long getLastFolderEdit() {
    return mLastFolderEdit;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last folder delete time
   */
  public long getLastFolderDel() {
    return mLastFolderDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last task edit time
   */
  public long getLastTaskEdit() {
    // Like the other getters, this only returns the stored long; any conversion already happened
    // in the constructor via PIOnlineUtils.stringToDate.
    return mLastTaskEdit;
  }
  
	//--------------------------------------------------------------------------
  /**
   * Get the last task delete time
   */
  public long getLastTaskDel() {
    return mLastTaskDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last event edit time
   */
  public long getLastEventEdit() {
    return mLastEventEdit;
  }
  
	//--------------------------------------------------------------------------
  /**
   * Get the last event delete time
   */
  public long getLastEventDel() {
    return mLastEventDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last alarm edit time
   */
  public long getLastAlarmEdit() {
    return mLastAlarmEdit;
  }
  
	//--------------------------------------------------------------------------
  /**
   * Get the last alarm delete time
   */
  public long getLastAlarmDel() {
    return mLastAlarmDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last attendee edit time
   */
  public long getLastAttendeeEdit() {
    return mLastAttendeeEdit;
  }
  
	//--------------------------------------------------------------------------
  /**
   * Get the last attendee delete time
   */
  public long getLastAttendeeDel() {
    return mLastAttendeeDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the last location edit time
   */
  public long getLastLocationEdit() {
    return mLastLocationEdit;
  }
  
	//--------------------------------------------------------------------------
  /**
   * Get the last location delete time
   */
  public long getLastLocationDel() {
    return mLastLocationDel;
  }

	//--------------------------------------------------------------------------
  /**
   * Get the session ID
   */
  public String getSessionId() {
    // Null when the JSON lacked sessionID or the constructor's parse threw before or while reading
    // it.
    return mSessionId;
  }

	//--------------------------------------------------------------------------
  /**
   * Gets the last modification time. The return value is the most recent
   * of the edit or delete times of the calendar, context, tag, folder, task,
   * event, note, template, exception, recurrence, alarm, attendee and
   * location classes.
   */
  public long getLastModDate() {
  	// The calendar pair seeds the running maximum, and each following line folds in one category's
  	// larger value; e.g. with mLastCalEdit = 500, mLastTaskDel = 900 and everything else 0, the
  	// result is 900, and with all fields 0 it is 0.
  	long retVal = Math.max(mLastCalEdit, mLastCalDel);
  	retVal = Math.max(retVal, Math.max(mLastContextEdit, mLastContextDel));
  	retVal = Math.max(retVal, Math.max(mLastTagEdit, mLastTagDel));
  	retVal = Math.max(retVal, Math.max(mLastFolderEdit, mLastFolderDel));
  	retVal = Math.max(retVal, Math.max(mLastTaskEdit, mLastTaskDel));
  	retVal = Math.max(retVal, Math.max(mLastEventEdit, mLastEventDel));
  	retVal = Math.max(retVal, Math.max(mLastNoteEdit, mLastNoteDel));
  	// Template, exception and recurrence pairs have no public getters but still count toward the
  	// combined result.
  	retVal = Math.max(retVal, Math.max(mLastTaskTmplEdit, mLastTaskTmplDel));
  	retVal = Math.max(retVal, Math.max(mLastEventTmplEdit, mLastEventTmplDel));
  	retVal = Math.max(retVal, Math.max(mLastExcEdit, mLastExcDel));
  	retVal = Math.max(retVal, Math.max(mLastRecurEdit, mLastRecurDel));
  	retVal = Math.max(retVal, Math.max(mLastAlarmEdit, mLastAlarmDel));
  	retVal = Math.max(retVal, Math.max(mLastAttendeeEdit, mLastAttendeeDel));
  	// The fold ends with the location pair, so a change recorded only in the attachment,
  	// preferences or user-mod timestamps never raises the returned value.
  	retVal = Math.max(retVal, Math.max(mLastLocationEdit, mLastLocationDel));
  	// Because edits and deletes are merged, a caller comparing against this value sees a change
  	// whether records were modified or removed, but not which category or kind it was.
  	return retVal;	
  }

	//--------------------------------------------------------------------------
  /**
   * Build a session model from a JSONObject.
   */
  public ModelSession(PIJSONObject json) {
    // Parse in the JSONObject
    try {
    	// For every value we first check to see whether the JSON object happens
    	// to actually have the value before we get it.
    	
    	if (json.has(JSON_SESSION_ID)) {
    		// The session ID is stored as the raw string; unlike the timestamps it goes through no
    		// conversion.
    		mSessionId = json.getString(JSON_SESSION_ID);
    	}
    	
    	if (json.has(JSON_LAST_CAL_EDIT)) {
    		// Each block follows the same pattern: the has() guard skips absent keys so the field
    		// keeps its default, and a present key's string is turned into a long by
    		// PIOnlineUtils.stringToDate before assignment.
    		mLastCalEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_CAL_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_CAL_DEL)) {
    		mLastCalDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_CAL_DEL));
    	}

    	if (json.has(JSON_LAST_CONTEXT_EDIT)) {
    		mLastContextEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_CONTEXT_DEL)) {
    		mLastContextDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_CONTEXT_DEL));
    	}

    	if (json.has(JSON_LAST_TAG_EDIT)) {
    		// Keys are read strictly in this order, so the order matters when something throws: if
    		// reading lastTagEdit throws, the calendar and context values already set remain,
    		// while tag edit and every field read after it stay at 0 or null.
    		mLastTagEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TAG_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_TAG_DEL)) {
    		mLastTagDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TAG_DEL));
    	}

    	if (json.has(JSON_LAST_FOLDER_EDIT)) {
    		mLastFolderEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_FOLDER_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_FOLDER_DEL)) {
    		mLastFolderDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_FOLDER_DEL));
    	}

    	if (json.has(JSON_LAST_TASK_EDIT)) {
    		mLastTaskEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TASK_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_TASK_DEL)) {
    		mLastTaskDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TASK_DEL));
    	}

    	if (json.has(JSON_LAST_EVENT_EDIT)) {
    		// The event pair is read here but its fields are declared after the task pair, so
    		// field order and parse order differ; the result does not depend on that since each
    		// key maps to exactly one field.
    		mLastEventEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EVENT_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_EVENT_DEL)) {
    		mLastEventDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EVENT_DEL));
    	}

    	if (json.has(JSON_LAST_NOTE_EDIT)) {
    		mLastNoteEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_NOTE_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_NOTE_DEL)) {
    		mLastNoteDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_NOTE_DEL));
    	}

    	if (json.has(JSON_LAST_TASK_TMPL_EDIT)) {
    		mLastTaskTmplEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_TASK_TMPL_DEL)) {
    		mLastTaskTmplDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_TASK_TMPL_DEL));
    	}
    	
    	if (json.has(JSON_LAST_EVENT_TMPL_EDIT)) {
    		// Event-template keys end in TemplateEdit/TemplateDelete and are distinct strings from
    		// the plain event keys, so each template value only ever fills its own field.
    		mLastEventTmplEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_EVENT_TMPL_DEL)) {
    		mLastEventTmplDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EVENT_TMPL_DEL));
    	}
    	
    	if (json.has(JSON_LAST_EXC_EDIT)) {
    		mLastExcEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EXC_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_EXC_DEL)) {
    		mLastExcDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_EXC_DEL));
    	}
    	
    	if (json.has(JSON_LAST_RECUR_EDIT)) {
    		mLastRecurEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_RECUR_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_RECUR_DEL)) {
    		mLastRecurDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_RECUR_DEL));
    	}
    	
    	if (json.has(JSON_LAST_ALARM_EDIT)) {
    		mLastAlarmEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ALARM_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_ALARM_DEL)) {
    		mLastAlarmDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ALARM_DEL));
    	}
    	
    	if (json.has(JSON_LAST_ATTENDEE_EDIT)) {
    		mLastAttendeeEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_ATTENDEE_DEL)) {
    		mLastAttendeeDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ATTENDEE_DEL));
    	}
    	
    	if (json.has(JSON_LAST_LOCATION_EDIT)) {
    		mLastLocationEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_LOCATION_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_LOCATION_DEL)) {
    		mLastLocationDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_LOCATION_DEL));
    	}
    	
    	if (json.has(JSON_LAST_ATTACH_EDIT)) {
    		// Attachment timestamps are stored even though nothing shown here reads them back;
    		// code in the same package can reach the fields directly.
    		mLastAttachEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ATTACH_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_ATTACH_DEL)) {
    		mLastAttachDel = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_ATTACH_DEL));
    	}
    	
    	if (json.has(JSON_LAST_PREF_EDIT)) {
    		// Preferences and user-mod are the last keys parsed, so they are the most likely to be
    		// left at 0 when any earlier read throws.
    		mLastPrefEdit = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_PREF_EDIT));
    	}
    	
    	if (json.has(JSON_LAST_USER_MOD)) {
    		mLastUserMod = PIOnlineUtils.stringToDate(json.getString(JSON_LAST_USER_MOD));
    	}    	
    }
    catch(Exception e) {
    	// Any exception, including the NullPointerException raised when json itself is null, ends
    	// parsing at the failing key; the constructor still returns normally, leaving a partly
    	// filled object whose unread fields keep their defaults, and the only trace of the failure
    	// is this stack trace.
    	e.printStackTrace();
    }
  }

}
