/*
 * Holds one task record and moves it between database cursor rows, a Bundle for saved state, and
 * ContentValues for writes, converting importance between the UI scale kept in memory and the
 * database scale at the cursor and ContentValues boundaries only. Dates are millisecond values
 * where zero means "not set", and moveToDate, updateRecurringDate, syncStart and syncFinish shift
 * or convert every set date together so the alarm follows the due date. Progress and status are
 * kept coupled through getProgress and setProgress. checkWithFilter decides whether the task
 * appears in a given list or calendar day, treating the task returned by
 * TableTask.getJustCompletedTask() as still open.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.drawable.EmptyBadgeDrawable;
import net.ixsaza.pocketinformant.controls.drawable.ModelIconsDrawable;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableTask;
import net.ixsaza.pocketinformant.mainview.BaseMainViewTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

/**
 * All date fields use zero as "no date", and the code below tests for zero before shifting or
 * converting any of them.
 */
public class ModelTask extends BaseSyncableModel {

	// Importance as shown in the UI
	public static final int IMPORTANCE_UI_NONE = 0;
	public static final int IMPORTANCE_UI_LOW = 1;
	public static final int IMPORTANCE_UI_NORMAL = 2;
	public static final int IMPORTANCE_UI_HIGH = 3;
	public static final int IMPORTANCE_UI_TOP = 4;

	// Importance as stored in the database
	private static final int IMPORTANCE_DB_LOW = 0;
	private static final int IMPORTANCE_DB_NORMAL = 1;
	private static final int IMPORTANCE_DB_HIGH = 2;
	private static final int IMPORTANCE_DB_TOP = 3;
	private static final int IMPORTANCE_DB_NONE = 4;
	
	// Status values
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_DELEGATE = 2;
	public static final int STATUS_IN_PROCESS = 3;

	// Recur
	public static final int RECUR_DUE = 0;
	public static final int RECUR_COMPLETED = 1;
	public static final int RECUR_START = 2;

	// GTD status
	public static final int GTD_STATUS_NONE = 0;
	public static final int GTD_STATUS_NEXT_ACTION = 1;
	public static final int GTD_STATUS_ACTIVE = 2;
	public static final int GTD_STATUS_PLANNING = 3;
	public static final int GTD_STATUS_DELEGATED = 4;
	public static final int GTD_STATUS_WAITING = 5;
	public static final int GTD_STATUS_HOLD = 6;
	public static final int GTD_STATUS_POSTPONED = 7;
	public static final int GTD_STATUS_SOMEDAY = 8;
	public static final int GTD_STATUS_CANCELED = 9;
	public static final int GTD_STATUS_REFERENCE = 10;

	// Filters
	public static final int FILTER_UNDATED = 1;
	public static final int FILTER_OVERDUE = 2;
	public static final int FILTER_INBOX = 7;
	public static final int FILTER_PROJECTS = 8;
	public static final int FILTER_CONTEXTS = 9;
	public static final int FILTER_STARRED = 10;
	public static final int FILTER_ACTIONS = 11;
	public static final int FILTER_DUE_TODAY_TOMORROW = 14;
	public static final int FILTER_COMPLETED_TODAY = 15;
	public static final int FILTER_COMPLETED = 16;
	public static final int FILTER_ACTIVE = 17;
	/**
	 * Filter codes are not contiguous and not in numeric order; checkWithFilter compares them with
	 * statusFilter.getFilter(), and any code without a case there matches every task that passes
	 * its completion gate.
	 */
	public static final int FILTER_IN_PROGRESS = 13;
	public static final int FILTER_CALENDAR = 18;

	/**
	 * Equals the number of entries in LABELS_GTD_STATUS and ICONS_GTD_STATUS, which are both
	 * indexed by the GTD_STATUS_ values 0 to 10.
	 */
	public static final int _GTD_STATUS_COUNT = 11;

	/**
	 * Indexed directly by the GTD status value, so the order must stay the same as the GTD_STATUS_
	 * constants above.
	 */
	public static final int[] LABELS_GTD_STATUS = {
			R.string.label_task_gtd_status_none,
			R.string.label_task_gtd_status_next_action,
			R.string.label_task_gtd_status_active,
			R.string.label_task_gtd_status_planning,
			R.string.label_task_gtd_status_delegated,
			R.string.label_task_gtd_status_waiting,
			R.string.label_task_gtd_status_hold,
			R.string.label_task_gtd_status_postponed,
			R.string.label_task_gtd_status_someday,
			R.string.label_task_gtd_status_canceled,
			R.string.label_task_gtd_status_reference };

	/**
	 * Same index as LABELS_GTD_STATUS; entry 0 is the empty drawable, and getIconsDrawableVector
	 * skips GTD_STATUS_NONE so that entry is not shown there.
	 */
	public static final int[] ICONS_GTD_STATUS = { R.drawable.empty,
			R.drawable.next_action_list, R.drawable.active,
			R.drawable.planning, R.drawable.delegated, R.drawable.waiting,
			R.drawable.hold, R.drawable.postponed, R.drawable.someday,
			R.drawable.cancelled, R.drawable.reference, };

	/**
	 * Indexed by the UI importance scale (0 = none to 4 = top), not by the stored database value.
	 */
	public static final int[] LABELS_IMPORTANCE = { R.string.label_task_importance_none,
			R.string.label_task_importance_low,
			R.string.label_task_importance_normal,
			R.string.label_task_importance_high,
			R.string.label_task_importance_top };

	/**
	 * Set together with mTempPattern by setTempPattern, so hasTempPattern tells whether
	 * getTempPattern holds a pattern given to this object.
	 */
	boolean mHasTempPattern;
	ModelRecur mTempPattern;
	long mParentId;
	String mSubject = "";
	/**
	 * Start and end are millisecond timestamps; mTimeStart and mTimeEnd record separately whether
	 * their time of day is meaningful.
	 */
	long mDateStart;
	long mDateEnd;
	long mDateAlarm;
	long mDateCompleted;
	/**
	 * Coupled with mProgress: setProgress(100) sets STATUS_COMPLETED and getProgress forces
	 * progress to 100 when the status is completed.
	 */
	int mStatus;
	int mProgress;
	/**
	 * Always on the UI scale in memory; importanceUiToDb and importanceDbToUi convert it only when
	 * writing ContentValues or reading a cursor.
	 */
	int mImportance;
	long mRecurId;
	/**
	 * Holds one of the RECUR_ constants, chosen from the preference in setRecurId when recurrence
	 * is cleared.
	 */
	int mRecurDetails;
	String mCategories = "";
	String mNote = "";
	int mPrivacy;
	String mExternalUID = "";
	/**
	 * Timestamp set by modify() to System.currentTimeMillis() and cleared to 0 by makeCopy.
	 */
	long mModified;
	long mProjectId;
	long mContextId;
	boolean mStarred;
	int mGtdStatus;
	String mTemplateName = "";
	/**
	 * Icon and color may hold null, since their setters turn an empty string into null and cursor
	 * reads can return null; their getters give "" instead.
	 */
	String mIcon = "";
	String mColor = "";
	String mLinks = "";
	String mPriority = "";
	/**
	 * Stored as 1 or 0 in the database; only an exact 1 reads back as true.
	 */
	boolean mTimeStart;
	boolean mTimeEnd;
	long mCalendarId;

	@Override
	public String toString() {
		// May return null when the subject came from a NULL cursor column or a Bundle without the
		// key; getDisplaySubject supplies a label for that case.
		return mSubject;
	}

	public boolean hasTempPattern() {
		return mHasTempPattern;
	}

	/**
	 * Sets the flag as well, so hasTempPattern returns true even if recur is null.
	 */
	public void setTempPattern(ModelRecur recur) {
		mTempPattern = recur;
		mHasTempPattern = true;
	}

	public ModelRecur getTempPattern() {
		return mTempPattern;
	}

	public long getParentId() {
		return mParentId;
	}

	public void setParentId(long lValue) {
		mParentId = lValue;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String strValue) {
		mSubject = strValue;
	}

	public long getDateStart() {
		return mDateStart;
	}

	public void setDateStart(long lValue) {
		mDateStart = lValue;
	}

	public long getDateEnd() {
		return mDateEnd;
	}

	public void setDateEnd(long lValue) {
		mDateEnd = lValue;
	}

	public boolean getTimeStart() {
		return mTimeStart;
	}

	public void setTimeStart(boolean value) {
		mTimeStart = value;
	}

	public boolean getTimeEnd() {
		return mTimeEnd;
	}

	public void setTimeEnd(boolean value) {
		mTimeEnd = value;
	}

	public long getDateAlarm() {
		return mDateAlarm;
	}

	public void setDateAlarm(long lValue) {

		// The old value is logged before the assignment, so the message shows both the previous
		// and the new alarm time.
		if (Utils.log())
			Log.i("PI", "Alarm date modified from "
					+ Utils.dateToWeekDateTimeStr(mDateAlarm) + " to "
					+ Utils.dateToWeekDateTimeStr(lValue));

		mDateAlarm = lValue;
	}

	public long getDateCompleted() {
		return mDateCompleted;
	}

	public void setDateCompleted(long lValue) {
		mDateCompleted = lValue;
	}

	/**
	 * Because this writes 100 into mProgress, save and getContentValues, which read the field
	 * directly, only store 100 for a completed status after this getter has run once.
	 */
	public int getProgress() {
		// A completed status always means full progress
		if (mStatus == STATUS_COMPLETED)
			mProgress = 100;
		return mProgress;
	}

	public boolean isCompleted() {
		// Goes through getProgress, so STATUS_COMPLETED alone makes the task completed even when
		// the stored progress is lower.
		return getProgress() == 100;
	}

	public void setProgress(int iValue) {
		// Any value other than 100 resets the status to STATUS_NORMAL, so for example
		// setProgress(50) on a task with STATUS_DELEGATE leaves it as STATUS_NORMAL.
		mProgress = iValue;
		if (iValue == 100)
			mStatus = STATUS_COMPLETED;
		else
			mStatus = STATUS_NORMAL;
	}

	public int getImportance() {
		return mImportance;
	}

	public void setImportance(int iValue) {
		mImportance = iValue;
	}

	public long getRecurId() {
		return mRecurId;
	}

	public void setRecurId(AppPreferences prefs, long lValue) {

		// If we are switching from recurring to non-recurring set
		// recur details to global default
		if (prefs != null && lValue == 0) {
			// Recur details change only when recurrence is being cleared (lValue 0) and prefs is
			// given; makeCopy passes null, so a copy keeps its source's recur details. A "1" or
			// any other unexpected preference string falls through to RECUR_COMPLETED.
			String recurLogic = prefs.getString("TaskRecurLogic_1");

			// Default "0" recurs on the due date
			if (recurLogic.equals("0"))
				setRecurDetails(ModelTask.RECUR_DUE);
			// If default is recur on start then set to start date
			else if (recurLogic.equals("2"))
				setRecurDetails(ModelTask.RECUR_START);
			// Otherwise default is to recur on completion
			else
				setRecurDetails(ModelTask.RECUR_COMPLETED);
		}

		mRecurId = lValue;
	}

	public int getRecurDetails() {
		return mRecurDetails;
	}

	public void setRecurDetails(int iValue) {
		mRecurDetails = iValue;
	}

	public String getCategories() {
		return mCategories;
	}

	public void setCategories(String strValue) {
		mCategories = strValue;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String strValue) {
		// A null note becomes "" and other notes are trimmed; load and the cursor constructors
		// assign mNote directly and skip this.
		mNote = strValue != null ? strValue.trim() : "";
	}

	public int getPrivacy() {
		return mPrivacy;
	}

	public void setPrivacy(int iValue) {
		mPrivacy = iValue;
	}

	@Override
	public String getExternalUID() {
		return mExternalUID;
	}

	@Override
	public void setExternalUID(String strValue) {
		mExternalUID = strValue;
	}

	public long getModified() {
		return mModified;
	}

	@Override
	public void setModified(long lValue) {
		mModified = lValue;
	}

	public void modify() {
		// Every change made by moveToDate or updateRecurringDate ends here, which stamps the task
		// with the current time.
		setModified(System.currentTimeMillis());
	}

	public long getProjectID() {
		return mProjectId;
	}

	public void setProjectID(long lValue) {
		mProjectId = lValue;
	}

	public long getContextID() {
		return mContextId;
	}

	public void setContextID(long lValue) {
		mContextId = lValue;
	}

	public boolean getStarred() {
		return mStarred;
	}

	public void setStarred(boolean bValue) {
		mStarred = bValue;
	}

	public int getGtdStatus() {
		return mGtdStatus;
	}

	public void setGtdStatus(int iValue) {
		mGtdStatus = iValue;
	}

	public String getTemplateName() {
		// Null is mapped to "" so callers can compare without a null check; isTemplate tests the
		// raw field itself.
		return mTemplateName == null ? "" : mTemplateName;
	}

	public void setTemplateName(String strValue) {
		mTemplateName = strValue;
	}

	public String getModelIcon() {
		return mIcon == null ? "" : mIcon;
	}

	public void setModelIcon(String strValue) {
		// Both null and "" are stored as null, so the field never holds an empty string through
		// this setter.
		mIcon = (strValue == null || strValue.length() == 0) ? null : strValue;
	}

	public String getModelColor() {
		return mColor == null ? "" : mColor;
	}

	public void setModelColor(String strValue) {
		mColor = (strValue == null || strValue.length() == 0) ? null : strValue;
	}

	public String getPriority() {
		return mPriority;
	}

	public void setPriority(String strValue) {
		mPriority = strValue;
	}

	public String getLinks() {
		return mLinks;
	}

	public void setLinks(String strValue) {
		mLinks = strValue;
	}

	public long getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(long lValue) {
		mCalendarId = lValue;
	}

	/**
	 * The two scales differ only in where "none" sits: the UI puts it at 0 and the database after
	 * top at 4, so UI HIGH (3) is written as 2. Any unknown UI value is written as none.
	 */
	static int importanceUiToDb(int imp) {
		switch (imp) {
		default:
		case IMPORTANCE_UI_NONE:
			return IMPORTANCE_DB_NONE;
		case IMPORTANCE_UI_LOW:
			return IMPORTANCE_DB_LOW;
		case IMPORTANCE_UI_NORMAL:
			return IMPORTANCE_DB_NORMAL;
		case IMPORTANCE_UI_HIGH:
			return IMPORTANCE_DB_HIGH;
		case IMPORTANCE_UI_TOP:
			return IMPORTANCE_DB_TOP;
		}
	}

	/**
	 * Reverse of importanceUiToDb; for example a stored 0 reads as UI LOW (1), and any value
	 * outside 0 to 4 reads as UI NONE.
	 */
	static int importanceDbToUi(int imp) {
		switch (imp) {
		case IMPORTANCE_DB_LOW:
			return IMPORTANCE_UI_LOW;
		case IMPORTANCE_DB_NORMAL:
			return IMPORTANCE_UI_NORMAL;
		case IMPORTANCE_DB_HIGH:
			return IMPORTANCE_UI_HIGH;
		case IMPORTANCE_DB_TOP:
			return IMPORTANCE_UI_TOP;
		default:
		case IMPORTANCE_DB_NONE:
			return IMPORTANCE_UI_NONE;
		}
	}

	public ModelTask() {
		// The no-argument form applies the user's defaults; the Bundle and cursor constructors
		// pass false and then overwrite the fields.
		this(true);
	}

	public ModelTask(boolean init) {
		super();
		// Set for every constructor; the Bundle and cursor constructors overwrite it with their
		// own value.
		mImportance = ModelTask.IMPORTANCE_UI_NORMAL;
		if (init) {
			setPrivacy(Utils.getPrivacyDefault());
			// Places the new task on today through the same path as a user date move, then the two
			// checks below clear whichever of start and end the defaults do not want.
			moveToDate(Utils.getToday(), Utils.getTaskStartDateDefault());
			if (!Utils.getTaskStartDateDefault())
			{
				mDateStart = 0;
			}
			
			if (!Utils.getTaskEndDateDefault())
			{
				mDateEnd = 0;
			}
			
			// Both flags take the same default, so a new task has timed start and end or neither.
			setTimeStart(Utils.getTaskTimeDefault());
			setTimeEnd(Utils.getTaskTimeDefault());
		}
	}

	public ModelTask(Bundle state) {
		// Passing false skips the default dates and privacy, which load replaces anyway.
		this(false);
		load(state);
	}

	public ModelTask(Cursor cursor) {
		this(false);
		int columnIndex;

		// getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
		// the query must select every column read here.
		columnIndex = cursor.getColumnIndexOrThrow("task_id");
		mId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("parent_id");
		mParentId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("subject");
		mSubject = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("date_start");
		mDateStart = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("date_end");
		mDateEnd = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("date_alarm");
		mDateAlarm = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("date_completed");
		mDateCompleted = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("status");
		mStatus = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("progress");
		mProgress = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("importance");
		// The cursor holds the database scale, converted here to the UI scale kept in mImportance.
		mImportance = importanceDbToUi(cursor.getInt(columnIndex));

		columnIndex = cursor.getColumnIndexOrThrow("recur_id");
		mRecurId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("recur_details");
		mRecurDetails = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("categories");
		mCategories = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("note");
		mNote = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("privacy");
		mPrivacy = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("external_uid");
		mExternalUID = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("modified");
		mModified = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("project_id");
		mProjectId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("context_id");
		mContextId = cursor.getLong(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("starred");
		// Any nonzero stored value counts as starred, while the time flags below need exactly 1.
		mStarred = cursor.getInt(columnIndex) != 0;

		columnIndex = cursor.getColumnIndexOrThrow("gtd_status");
		mGtdStatus = cursor.getInt(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("template_name");
		mTemplateName = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("icon");
		mIcon = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("color");
		mColor = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("links");
		mLinks = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("priority");
		mPriority = cursor.getString(columnIndex);

		columnIndex = cursor.getColumnIndexOrThrow("date_start_time");

		mTimeStart = cursor.getInt(columnIndex) == 1;

		columnIndex = cursor.getColumnIndexOrThrow("date_end_time");

		mTimeEnd = cursor.getInt(columnIndex) == 1;

		columnIndex = cursor.getColumnIndexOrThrow("calendar_id");
		mCalendarId = cursor.getLong(columnIndex);
	}

	/**
	 * Reads each column through a precomputed index array so a loop over many rows does not look
	 * up column names per row; indexes must come from getColumnIndexes on a cursor with the same
	 * columns, and the reads here must follow that array's order.
	 */
	public ModelTask(Cursor cursor, int[] indexes) {
		this(false);

		int columnIndex = 0;
		mId = cursor.getLong(indexes[columnIndex++]);
		mSubject = cursor.getString(indexes[columnIndex++]);
		mDateStart = cursor.getLong(indexes[columnIndex++]);
		mDateEnd = cursor.getLong(indexes[columnIndex++]);
		mDateAlarm = cursor.getLong(indexes[columnIndex++]);
		mDateCompleted = cursor.getLong(indexes[columnIndex++]);
		mStatus = cursor.getInt(indexes[columnIndex++]);
		mProgress = cursor.getInt(indexes[columnIndex++]);
		mImportance = importanceDbToUi(cursor.getInt(indexes[columnIndex++]));
		mRecurId = cursor.getLong(indexes[columnIndex++]);
		mRecurDetails = cursor.getInt(indexes[columnIndex++]);
		mCategories = cursor.getString(indexes[columnIndex++]);
		mNote = cursor.getString(indexes[columnIndex++]);
		mPrivacy = cursor.getInt(indexes[columnIndex++]);
		mExternalUID = cursor.getString(indexes[columnIndex++]);
		mModified = cursor.getLong(indexes[columnIndex++]);
		mProjectId = cursor.getLong(indexes[columnIndex++]);
		mContextId = cursor.getLong(indexes[columnIndex++]);
		mStarred = cursor.getInt(indexes[columnIndex++]) != 0;
		mGtdStatus = cursor.getInt(indexes[columnIndex++]);
		mTemplateName = cursor.getString(indexes[columnIndex++]);
		mIcon = cursor.getString(indexes[columnIndex++]);
		mColor = cursor.getString(indexes[columnIndex++]);
		mLinks = cursor.getString(indexes[columnIndex++]);
		mPriority = cursor.getString(indexes[columnIndex++]);
		// parent_id sits near the end of the index array, unlike in the single-cursor constructor,
		// and must stay at position 25 to match getColumnIndexes.
		mParentId = cursor.getLong(indexes[columnIndex++]);
		mTimeStart = cursor.getInt(indexes[columnIndex++]) == 1;
		mTimeEnd = cursor.getInt(indexes[columnIndex++]) == 1;
		mCalendarId = cursor.getLong(indexes[columnIndex++]);
	}

	public boolean isTemplate() {
		// A task with any non-empty template name counts as a template; null and "" do not.
		return (mTemplateName != null && mTemplateName.length() > 0);
	}

	/**
	 * The order of this array is the contract with ModelTask(Cursor, int[]); adding a column means
	 * appending it here and reading it at the same position there.
	 */
	public static int[] getColumnIndexes(Cursor cursor) {

		int columnIndexes[] = { cursor.getColumnIndexOrThrow("task_id"),
				cursor.getColumnIndexOrThrow("subject"),
				cursor.getColumnIndexOrThrow("date_start"),
				cursor.getColumnIndexOrThrow("date_end"),
				cursor.getColumnIndexOrThrow("date_alarm"),
				cursor.getColumnIndexOrThrow("date_completed"),
				cursor.getColumnIndexOrThrow("status"),
				cursor.getColumnIndexOrThrow("progress"),
				cursor.getColumnIndexOrThrow("importance"),
				cursor.getColumnIndexOrThrow("recur_id"),
				cursor.getColumnIndexOrThrow("recur_details"),
				cursor.getColumnIndexOrThrow("categories"),
				cursor.getColumnIndexOrThrow("note"),
				cursor.getColumnIndexOrThrow("privacy"),
				cursor.getColumnIndexOrThrow("external_uid"),
				cursor.getColumnIndexOrThrow("modified"),
				cursor.getColumnIndexOrThrow("project_id"),
				cursor.getColumnIndexOrThrow("context_id"),
				cursor.getColumnIndexOrThrow("starred"),
				cursor.getColumnIndexOrThrow("gtd_status"),
				cursor.getColumnIndexOrThrow("template_name"),
				cursor.getColumnIndexOrThrow("icon"),
				cursor.getColumnIndexOrThrow("color"),
				cursor.getColumnIndexOrThrow("links"),
				cursor.getColumnIndexOrThrow("priority"),
				cursor.getColumnIndexOrThrow("parent_id"),
				cursor.getColumnIndexOrThrow("date_start_time"),
				cursor.getColumnIndexOrThrow("date_end_time"),
				cursor.getColumnIndexOrThrow("calendar_id") };

		return columnIndexes;
	}

	@Override
	public String[] getNonComparableKeys() {
		// Names the id and modification-time keys as the ones not compared between two tasks, so
		// two tasks differing only in these would not count as different.
		String[] keys = { "task_id", "modified" };

		return keys;
	}

	public void load(Bundle state) {

		// Missing keys give 0, false or null from Bundle, so a Bundle not written by save can
		// leave string fields null. Importance is read as is because save stores the UI value.
		mId = state.getLong("task_id");
		mParentId = state.getLong("parent_id");
		mSubject = state.getString("subject");
		mDateStart = state.getLong("date_start");
		mDateEnd = state.getLong("date_end");
		mTimeStart = state.getBoolean("date_start_time");
		mTimeEnd = state.getBoolean("date_end_time");
		mDateAlarm = state.getLong("date_alarm");
		mDateCompleted = state.getLong("date_completed");
		mStatus = state.getInt("status");
		mProgress = state.getInt("progress");
		mImportance = state.getInt("importance");
		mRecurId = state.getLong("recur_id");
		mRecurDetails = state.getInt("recur_details");
		mCategories = state.getString("categories");
		mNote = state.getString("note");
		mPrivacy = state.getInt("privacy");
		mExternalUID = state.getString("external_uid");
		mModified = state.getLong("modified");
		mProjectId = state.getLong("project_id");
		mContextId = state.getLong("context_id");
		mStarred = state.getBoolean("starred");
		mGtdStatus = state.getInt("gtd_status");
		mTemplateName = state.getString("template_name");
		mIcon = state.getString("icon");
		mColor = state.getString("color");
		mLinks = state.getString("links");
		mPriority = state.getString("priority");
		mCalendarId = state.getLong("calendar_id");
	}

	@Override
	public void save(Bundle state) {

		state.putLong("task_id", mId);
		state.putLong("parent_id", mParentId);
		state.putString("subject", mSubject);
		state.putLong("date_start", mDateStart);
		state.putLong("date_end", mDateEnd);
		state.putBoolean("date_start_time", mTimeStart);
		state.putBoolean("date_end_time", mTimeEnd);
		state.putLong("date_alarm", mDateAlarm);
		state.putLong("date_completed", mDateCompleted);
		state.putInt("status", mStatus);
		state.putInt("progress", mProgress);
		// The Bundle keeps the UI importance value, unlike getContentValues which converts it to
		// the database scale.
		state.putInt("importance", mImportance);
		state.putLong("recur_id", mRecurId);
		state.putInt("recur_details", mRecurDetails);
		state.putString("categories", mCategories);
		state.putString("note", mNote);
		state.putInt("privacy", mPrivacy);
		state.putString("external_uid", mExternalUID);
		state.putLong("modified", mModified);
		state.putLong("project_id", mProjectId);
		state.putLong("context_id", mContextId);
		state.putBoolean("starred", mStarred);
		state.putInt("gtd_status", mGtdStatus);
		state.putString("template_name", mTemplateName);
		state.putString("icon", mIcon);
		state.putString("color", mColor);
		state.putString("links", mLinks);
		state.putString("priority", mPriority);
		state.putLong("calendar_id", mCalendarId);

	}

	public void makeCopy(ModelTask model) {

		// Copies every field through a save/load round trip, then clears the sync identity,
		// recurrence link and modification time so the copy is not taken as the same synced or
		// recurring item.
		Bundle state = new Bundle();
		model.save(state);
		load(state);

		setExternalUID("");
		// Passing null prefs leaves the copied recur details untouched while only the recurrence
		// link is removed.
		setRecurId(null, 0);
		setModified(0);
	}

	public String getDisplaySubject(Context ctx) {

		String strSubject = getSubject();

		// Both null and an empty subject fall back to the localized no-subject label.
		if (strSubject == null || strSubject.length() == 0) {

			strSubject = ctx.getString(R.string.label_no_subject);

		}

		return strSubject;
	}

	public ContentValues getContentValues(boolean bIncludeId) {

		ContentValues values = new ContentValues();

		// Leave the id out for inserts so the database can assign it; include it when the row id
		// must be written.
		if (bIncludeId)
			values.put("task_id", mId);
		values.put("parent_id", mParentId);
		values.put("subject", mSubject);
		values.put("date_start", mDateStart);
		values.put("date_end", mDateEnd);
		values.put("date_start_time", mTimeStart ? 1 : 0);
		values.put("date_end_time", mTimeEnd ? 1 : 0);
		values.put("date_alarm", mDateAlarm);
		values.put("date_completed", mDateCompleted);
		values.put("status", mStatus);
		values.put("progress", mProgress);
		// Converted back to the database scale, the inverse of the read in the cursor
		// constructors.
		values.put("importance", importanceUiToDb(mImportance));
		values.put("recur_id", mRecurId);
		values.put("recur_details", mRecurDetails);
		values.put("categories", mCategories);
		values.put("note", mNote);
		values.put("privacy", mPrivacy);
		values.put("external_uid", mExternalUID);
		// The modification time is written as a string rather than a long.
		values.put("modified", "" + mModified);
		values.put("project_id", mProjectId);
		values.put("context_id", mContextId);
		values.put("starred", mStarred);
		values.put("gtd_status", mGtdStatus);
		values.put("template_name", mTemplateName);
		values.put("icon", mIcon);
		values.put("color", mColor);
		values.put("links", mLinks);
		values.put("priority", mPriority);
		values.put("calendar_id", mCalendarId);

		return values;
	}

	public Drawable getIconsDrawable(Context ctx, AppPreferences prefs,
			boolean xsSize, boolean invertBw, boolean use2Rows) {
		ModelIconsDrawable drawable = null;

		// Returns null, not an empty drawable, when icons are turned off in preferences or the
		// task has none to show.
		if (prefs.getBoolean("TaskShowIcons")) {
			Vector<Drawable> vIcons = getIconsDrawableVector(ctx, prefs, invertBw);
			
			if (vIcons.size() != 0)
			{
				drawable = new ModelIconsDrawable(vIcons, use2Rows ? 2 : 1);
				// Icon size is 10 or 16 scaled by Utils.scale; use2Rows switches the layout from 1
				// to 2 rows.
				drawable.setMaxSize(Utils.scale(xsSize ? 10 : 16));
			}
		}
		
		return drawable;
	}
	
	public Vector<Drawable> getIconsDrawableVector(Context ctx, AppPreferences prefs, boolean invertBw) {
		Vector<Drawable> vIcons = new Vector<Drawable>();

		if (prefs.getBoolean("TaskShowIcons")) {

			// Icons are added in a fixed order: starred, alarm, non-blank note, recurrence,
			// privacy lock unless the PrivacyIndication preference is "1", then the GTD status
			// icon. invertBw picks the white variants for all but the star and the GTD icon.
			Resources res = ctx.getResources();

			// Starred
			if (getStarred())
				vIcons.addElement(res.getDrawable(R.drawable.starred_small));

			// Alarm
			if (getDateAlarm() != 0)
				vIcons.addElement(res.getDrawable(invertBw ? R.drawable.alarm_white_small
						: R.drawable.alarm_small));
			
			// Note
			if (getNote() != null && getNote().trim().length() != 0)
				vIcons.addElement(res.getDrawable(invertBw ? R.drawable.note_small_white
						: R.drawable.note_small));

			// Recur
			if (getRecurId() != 0)
				vIcons.addElement(res.getDrawable(invertBw ? R.drawable.recur_small_white
						: R.drawable.recur_small));


			// Privacy
			if (getPrivacy() != 0
					&& !prefs.getString("PrivacyIndication").equals("1"))
				vIcons.addElement(res.getDrawable(invertBw ? R.drawable.lock_small_white
						: R.drawable.lock_small));

			// GTD status
			if (getGtdStatus() != GTD_STATUS_NONE) {
				// The GTD status must be between 0 and 10, or this array read throws
				// ArrayIndexOutOfBoundsException.
				vIcons.addElement(res.getDrawable(ICONS_GTD_STATUS[getGtdStatus()]));
			}
		}
		
		return vIcons;
	}

	public int getColor(MainDbInterface db) {
		// The task's own color string wins; only a null or empty one falls back to the color of
		// its categories.
		if (mColor == null || mColor.length() == 0)
			return getCategoryColor(db, getCategories());
		else
			return Utils.strToInt(mColor);
	}

	public int getTextColor(AppPreferences prefs) {

		// Privacy takes precedence over other indications
		int iColor = getPrivacyColor(prefs, getPrivacy());

		// A nonzero privacy color is returned unchanged; otherwise an overdue task gets the
		// ColorOverdue preference when TaskOverdueColor is "1", and every other case returns 0.
		if (iColor == 0) {

			// Overdue
			if (isOverdue() && prefs.getString("TaskOverdueColor").equals("1"))
				iColor = prefs.getInt("ColorOverdue");
			else
				iColor = 0;

		}

		return iColor;
	}

	public String getImportanceName(Context ctx) {

		// Throws ArrayIndexOutOfBoundsException if importance is outside the UI range 0 to 4.
		return ctx.getString(LABELS_IMPORTANCE[getImportance()]);
	}

	public int getImportanceColor(AppPreferences prefs) {

		return getImportanceColor(prefs, getImportance());
	}

	public static int getImportanceColor(AppPreferences prefs, int importance) {

		int iColor;
		// Each UI importance has its own color preference key; any value outside the range uses
		// ColorNone.
		switch (importance) {

		case IMPORTANCE_UI_LOW:
			iColor = prefs.getInt("ColorLow");
			break;

		case IMPORTANCE_UI_NORMAL:
			iColor = prefs.getInt("ColorNormal");
			break;

		case IMPORTANCE_UI_HIGH:
			iColor = prefs.getInt("ColorHigh1");
			break;

		case IMPORTANCE_UI_TOP:
			iColor = prefs.getInt("ColorTop");
			break;

		default:
		case IMPORTANCE_UI_NONE:
			iColor = prefs.getInt("ColorNone");
			break;
		}

		return iColor;
	}
	
	public static CharSequence getImportanceCharSequence(AppPreferences prefs, int importance, int controlSize, int badgeSize) {

		SpannableStringBuilder text = new SpannableStringBuilder();
		// The space is a placeholder character the ImageSpan draws over, so the badge shows before
		// a second space and the label.
		text.append(" ");

		Drawable d = new EmptyBadgeDrawable(controlSize, controlSize,
				badgeSize, badgeSize,
				getImportanceColor(prefs, importance));

		// ImageSpan sizes itself from the drawable's bounds, so they must be set to the intrinsic
		// size before the span is attached.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

		text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE),
				text.length() - 1, text.length(),
				SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

		text.append(" ");
		// Takes the label through prefs.mCtx, so prefs must carry a context; importance must be
		// within 0 to 4.
		text.append(prefs.mCtx.getString(LABELS_IMPORTANCE[importance]));
		return text;
	}

	public static CharSequence getActionCharSequence(Context ctx, int action) {

		SpannableStringBuilder text = new SpannableStringBuilder();
		// The icon and its trailing space are added only for a nonzero resource id; the label
		// always follows, and action must be a GTD status from 0 to 10.
		if (ModelTask.ICONS_GTD_STATUS[action] != 0) {
			text.append(" ");
			text.setSpan(new ImageSpan(ctx,
					ModelTask.ICONS_GTD_STATUS[action],
					ImageSpan.ALIGN_BASELINE), text.length() - 1,
					text.length(),
					SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

			text.append(" ");
		}
		text.append(ctx.getString(LABELS_GTD_STATUS[action]));
		return text;
	}

	public long getDate() {
		// The due (end) date is preferred, falling back to the start date; 0 means the task is
		// undated.
		long lDate = getDateEnd();

		if (lDate == 0)
			lDate = getDateStart();

		return lDate;
	}

	public boolean getDateTime() {
		// Returns the time flag of whichever date getDate would pick, so the two stay consistent.
		return getDateEnd() != 0 ? getTimeEnd() : getTimeStart();
	}

	public void moveToDate(long lDate, boolean bMoveStartDate) {
		// A zero target clears both dates and leaves the alarm as it is.
		if (lDate == 0) {
			setDateStart(0);
			setDateEnd(0);
			modify();
		} else {
			boolean bMoveStartToo;

			// Move the start date along unless it is kept and lies on a
			// different day than the end date
			if (!bMoveStartDate
					&& Utils.truncateDate(getDateStart()) != Utils
							.truncateDate(getDateEnd()))
				bMoveStartToo = false;
			else
				bMoveStartToo = true;


			// Move date
			long lDelta = 0;
			// The end date keeps its time of day and takes the new day: with end on day 10 at
			// 14:30 and lDate day 12, the new end is day 12 at 14:30 and lDelta is two days, which
			// then shifts the start and the alarm by the same amount.
			long lOldDate = getDateEnd();
			if (lOldDate != 0) {
				long lOldDay = Utils.truncateDate(lOldDate);

				// Keep hour/min the same but move date to new date
				long lNewDate = lOldDate - lOldDay + lDate;

				lDelta = lNewDate - lOldDate;

				setDateEnd(lNewDate);

				if (bMoveStartToo) {
					lOldDate = getDateStart();
					if (lOldDate != 0)
					{
						// For a task where isNew() holds, the start is put on the new day at the
						// default start time instead of keeping its own time of day; otherwise it
						// moves by the same delta as the end.
						if (isNew())
							setDateStart(Utils.truncateDate(lOldDate + lDelta) + Utils.getTaskStartTime());
						else
						setDateStart(lOldDate + lDelta);
					}
				}
			} else {
				lOldDate = getDateStart();
				if (lOldDate != 0) {
					long lOldDay = Utils.truncateDate(lOldDate);

					// Keep hour/min the same but move date to new date
					long lNewDate = lOldDate - lOldDay + lDate;
					lDelta = lNewDate - lOldDate;
					
					if (isNew())
						setDateStart(Utils.truncateDate(lNewDate) + Utils.getTaskStartTime());
					else
						setDateStart(lNewDate);
				} else {
					// With neither date set, lDelta stays 0, so an existing alarm is not moved in
					// this branch.
					if (isNew())
						setDateEnd(Utils.truncateDate(lDate) + Utils.getTaskEndTime());
					else
					setDateEnd(lDate);

					if (bMoveStartToo) {
						if (isNew())
							setDateStart(Utils.truncateDate(lDate) + Utils.getTaskStartTime());
						else
						setDateStart(lDate);
					}
				}
			}

			// Move alarm if there is one
			if (lDelta != 0) {
				// Only a set alarm is shifted, by the same delta as the date that moved.
				lOldDate = getDateAlarm();
				if (lOldDate != 0) {
					setDateAlarm(lOldDate + lDelta);
				}
			}

			// Start is never left after a set end value.
			if (getDateEnd() != 0 && getDateStart() > getDateEnd())
				setDateStart(getDateEnd());

			modify();
		}
	}

	public ModelRecur getPattern(MainDbInterface db) {
		long lRecurID = getRecurId();
		// Zero means no recurrence, and null is returned without a table lookup.
		if (lRecurID == 0)
			return null;

		return db.mTblRecur.get(lRecurID);
	}

	public void updateRecurringDate(long lDate) {

		long lDelta = 0;
		long lDateEnd = getDateEnd();
		long lDateStart = getDateStart();

		// If there is an end date then move it forward to new date
		if (lDateEnd != 0) {
			// The delta is taken from the end's day, not its full time: end on day 5 at 09:00 with
			// lDate day 8 gives three days, and end, start and alarm all move by three days
			// keeping their times of day.
			lDelta = lDate - Utils.truncateDate(lDateEnd);
			setDateEnd(lDateEnd + lDelta);
		}

		// If there is a start date then move it forward the same amount
		if (lDateStart != 0) {
			// If there is no end date then update start date directly
			if (lDelta == 0) {
				// With no end date, or when the end did not change day, the delta is measured from
				// the start's day instead.
				lDelta = (lDate - Utils.truncateDate(lDateStart));
			}
			setDateStart(lDateStart + lDelta);
		}

		// If there is neither a start or end date then set the end date to
		// the recurrence date
		if (lDateEnd == 0 && lDateStart == 0) {
			// A task with no dates gets the recurrence date as its end, and lDelta stays 0 so the
			// alarm is not moved.
			setDateEnd(lDate);
		}

		// Update alarm, if there is one
		if (lDelta != 0) {
			long lDateAlarm = getDateAlarm();
			if (lDateAlarm != 0) {
				setDateAlarm(lDateAlarm + lDelta);
			}
		}

		modify();

	}

	public void syncStart() {
		long lDateStart = getDateStart();
		long lDateEnd = getDateEnd();
		long lDateCompleted = getDateCompleted();
		long lDateAlarm = getDateAlarm();

		// Zero is kept as "no date" instead of being converted; syncFinish applies the opposite
		// conversion with the same zero checks.
		if (lDateStart != 0)
			setDateStart(Utils.fromGMT(lDateStart));
		if (lDateEnd != 0)
			setDateEnd(Utils.fromGMT(lDateEnd));
		if (lDateCompleted != 0)
			setDateCompleted(Utils.fromGMT(lDateCompleted));
		if (lDateAlarm != 0)
			setDateAlarm(Utils.fromGMT(lDateAlarm));
	}

	public void syncFinish() {
		long lDateStart = getDateStart();
		long lDateEnd = getDateEnd();
		long lDateCompleted = getDateCompleted();
		long lDateAlarm = getDateAlarm();

		// Mirrors syncStart, converting each set date back with Utils.toGMT; each alarm change
		// also goes through setDateAlarm's logging.
		if (lDateStart != 0)
			setDateStart(Utils.toGMT(lDateStart));
		if (lDateEnd != 0)
			setDateEnd(Utils.toGMT(lDateEnd));
		if (lDateCompleted != 0)
			setDateCompleted(Utils.toGMT(lDateCompleted));
		if (lDateAlarm != 0)
			setDateAlarm(Utils.toGMT(lDateAlarm));
	}

	public boolean isUndated() {
		// Only when both start and end are zero; the alarm and completion dates are not
		// considered.
		return getDateEnd() == 0 && getDateStart() == 0;
	}

	public boolean isOverdue() {
		boolean bOverdue = false;

		// Completed tasks are never overdue except the just-completed one; only the end date is
		// compared with today, so a task with only a start date is never overdue.
		if (getProgress() != 100
				|| getId() == TableTask.getJustCompletedTask()) {
			long lDate = getDateEnd();

			if (lDate != 0) {
				long lToday = Utils.getToday();

				if (lDate < lToday)
					bOverdue = true;
			}
		}

		return bOverdue;
	}

	public boolean isNextAction() {
		// Only GTD_STATUS_NEXT_ACTION qualifies; other statuses do not.
		return mGtdStatus == GTD_STATUS_NEXT_ACTION ? true : false;
	}

	public boolean checkWithFilter(AppPreferences prefs,
			BaseMainViewTask.StatusFilterInfo statusFilter) {
		// Defaults to showing overdue tasks always (1) and undated tasks never (0).
		return checkWithFilter(prefs, statusFilter, 1, 0);
	}

	public boolean checkWithFilter(AppPreferences prefs,
			BaseMainViewTask.StatusFilterInfo statusFilter, int includeOverdue,
			int includeUndated) {
		// The two completed filters return only completed tasks: FILTER_COMPLETED shows all of
		// them, FILTER_COMPLETED_TODAY only those whose completion date falls on today.
		boolean bRetVal = false;

		// Special logic for showing completed tasks
		if ((statusFilter.getFilter() == ModelTask.FILTER_COMPLETED_TODAY)
				|| (statusFilter.getFilter() == ModelTask.FILTER_COMPLETED)) {
			// If the current task is completed
			if (getProgress() == 100) {
				// Show all completed tasks
				if (statusFilter.getFilter() == ModelTask.FILTER_COMPLETED)
					bRetVal = true;
				// If we are filtering on today then see if completed date is
				// today
				else if (Utils.truncateDate(getDateCompleted()) == Utils
						.getToday())
					bRetVal = true;
			} else
				bRetVal = false;
		} else {

			// Past this gate only open tasks, the just-completed task, or any task on the calendar
			// filter when ShowCompleted is on are tested further; a null prefs lets every task
			// through to the filter switch.
			if (prefs == null
					|| (statusFilter.getFilter() == ModelTask.FILTER_COMPLETED_TODAY
							|| statusFilter.getFilter() == ModelTask.FILTER_COMPLETED
							|| (statusFilter.getFilter() == ModelTask.FILTER_CALENDAR && prefs
									.getBoolean("ShowCompleted")) || getProgress() != 100 || getId() == TableTask
								.getJustCompletedTask())) {

				// getStatus carries the project, context or GTD status id for the matching
				// filters, and getDate the calendar day being shown.
				int iFilter = statusFilter.getFilter();
				long lStatus = statusFilter.getStatus();
				long lDate = statusFilter.getDate();
				long lDateEnd, lDateStart, lDateCompleted;

				switch (iFilter) {

				// Keeps open tasks and the just-completed one; other completed tasks are dropped.
				case ModelTask.FILTER_ACTIVE:

					// Include tasks that are not completed or were just
					// completed
					if (getProgress() == 100
							&& getId() != TableTask.getJustCompletedTask())
						bRetVal = false;
					else
						bRetVal = true;

					// A status of 1 also keeps the just completed task
					if (!bRetVal && lStatus == 1
							&& getId() == TableTask.getJustCompletedTask()) {
						bRetVal = true;

					}

					break;

				case ModelTask.FILTER_IN_PROGRESS:
					// Drops completed tasks except the just-completed one, and tasks whose start
					// day is after today.
					if ((getProgress() == 100 && getId() != TableTask
							.getJustCompletedTask())
							|| Utils.truncateDate(getDateStart()) > Utils
									.getToday())
						bRetVal = false;
					else
						bRetVal = true;
					break;

				case ModelTask.FILTER_DUE_TODAY_TOMORROW:

					// Needs an end date; tasks due on or before tomorrow, overdue ones included,
					// are kept unless completed.
					if (getDateEnd() != 0) {
						if (getProgress() == 100
								&& getId() != TableTask.getJustCompletedTask()
								|| Utils.truncateDate(getDateEnd()) > Utils
										.addDays(Utils.getToday(), 1))
							bRetVal = false;
						else
							bRetVal = true;
					}

					break;

				case ModelTask.FILTER_CALENDAR:

					// Using start and end dates
					lDateEnd = getDateEnd();
					// A missing start falls back to the end date, so a task with only an end date
					// has a one-day range.
					lDateStart = getDateStart();
					if (lDateStart == 0)
						lDateStart = lDateEnd;

					// Without an end date an open task runs to the end of time
					if (lDateEnd == 0 && Utils.includeTasksInProgress()) {
						// With the in-progress display on, an open task without an end date runs
						// to Long.MAX_VALUE, while a completed one ends on its start date.
						if (isCompleted())
							lDateEnd = lDateStart;
						else
							lDateEnd = Long.MAX_VALUE;
					}

					// Open undated tasks are shown according to includeUndated
					if (getDate() == 0 && (getProgress() != 100
							|| getId() == TableTask.getJustCompletedTask())) {
						// Show undated on today
						if (includeUndated == 1
								|| (includeUndated == 2 && lDate == Utils
										.getToday()))
							bRetVal = true;
						else
							bRetVal = false;
						// Leaving the switch here skips the completion-date check below for
						// undated open tasks.
						break;
					} else {
						if (lDateStart == 0)
							lDateStart = lDateEnd;

						// includeOverdue: 1 = always, 2 = only on today
						boolean bIncludeOverdue = includeOverdue == 1
								|| (includeOverdue == 2 && lDate == Utils
										.getToday());

						// If we show in progress range then display in range
						if (Utils.includeTasksInProgress()) {
							// Both ends are truncated to whole days, so a task from day 3 to day 5
							// is shown on days 3, 4 and 5, plus on other days when it is overdue
							// and overdue tasks are included.
							lDateStart = Utils.truncateDate(lDateStart);
							lDateEnd = Utils.truncateDate(lDateEnd);

							// In progress display
							if ((lDateStart <= lDate && lDateEnd >= lDate)
									|| (bIncludeOverdue && isOverdue()))
								bRetVal = true;
							else
								bRetVal = false;
						}
						// If task is only shown on its date
						else {
							// End to start
							if (lDateEnd == 0)
								lDateEnd = Utils.truncateDate(lDateStart);
							else
								lDateEnd = Utils.truncateDate(lDateEnd);

							// Without the in-progress display a task appears only on its due day,
							// or its start day when it has no end date.
							if (lDateEnd == lDate
									|| (bIncludeOverdue && isOverdue()))
								bRetVal = true;
							else
								bRetVal = false;
						}
					}

					// Otherwise show the task on its completion date
					if (!bRetVal) {
						// A task that did not match by its dates can still appear on the day it
						// was completed.
						lDateCompleted = getDateCompleted();

						if (lDateCompleted != 0) {
							// This is the completed date of task
							long lCompletedTruncated = Utils
									.truncateDate(lDateCompleted);

							// If it matches then we want to place the task
							// there
							if (lCompletedTruncated == lDate) {
								bRetVal = true;
							} else
								bRetVal = false;
						}
					}

					break;

				case ModelTask.FILTER_UNDATED:

					// Only open undated tasks, or the just-completed one, are in this list.
					if (isUndated()
							&& (getProgress() != 100 || (getId() == TableTask
									.getJustCompletedTask())))
						bRetVal = true;
					else
						bRetVal = false;
					break;

				case ModelTask.FILTER_OVERDUE:
					// No extra completion test here, because isOverdue already leaves out
					// completed tasks other than the just-completed one.
					bRetVal = isOverdue();
					break;

				case ModelTask.FILTER_INBOX:

					// The inbox holds open tasks with no context, no project and no GTD status.
					if (getContextID() == 0 && getProjectID() == 0
							&& getGtdStatus() == GTD_STATUS_NONE
							&& (getProgress() != 100 || (getId() == TableTask
									.getJustCompletedTask())))
						bRetVal = true;
					else
						bRetVal = false;
					break;

				case ModelTask.FILTER_PROJECTS:

					// Matches when the task's project id equals the filter's status value, so
					// status 0 selects tasks without a project.
					if (getProjectID() == lStatus)
						bRetVal = true;
					else
						bRetVal = false;
					break;

				case ModelTask.FILTER_CONTEXTS:

					if (getContextID() == lStatus)
						bRetVal = true;
					else
						bRetVal = false;
					break;

				case ModelTask.FILTER_STARRED:

					// Only the starred flag decides this filter.
					bRetVal = getStarred();
					break;

				case ModelTask.FILTER_ACTIONS:

					// The filter's status value is compared with the GTD status, so FILTER_ACTIONS
					// with status 1 lists next actions.
					if (getGtdStatus() == lStatus)
						bRetVal = true;
					else
						bRetVal = false;

					break;

				default:
					// Filters without a case here keep every task that passed the gate above.
					bRetVal = true;
					break;
				}
			} else
				bRetVal = false;
		}

		return bRetVal;
	}

	public boolean checkPrivacy(AppPreferences prefs) {
		// Passes this task's own privacy value to the two-argument overload.
		return checkPrivacy(prefs, getPrivacy());
	}
}
