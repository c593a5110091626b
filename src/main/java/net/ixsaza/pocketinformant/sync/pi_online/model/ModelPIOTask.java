/*
 * Converts a task between the sync server's JSON form and the device's ModelTask. The JSON
 * constructor reads whichever keys are present, and toJson writes every field back out.
 * saveToDevice copies these fields onto a device task, and loadFromDevice copies a device task's
 * values into them; each returns whether anything changed. The static converters translate
 * recurrence, action and priority codes between the two sides. A nested ModelPIORecur carries the
 * repeat pattern and is created, synced or dropped alongside the task.
 */
package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;
import android.text.format.Time;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONArray;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * A task as the sync server sees it: the JSON key names, the server's code tables, and the field
 * values that travel between server and device.
 */
public class ModelPIOTask extends BasePIOModel {

	public static final String JSON_CALENDAR = "cal";
	public static final String JSON_TITLE = "title";
	public static final String JSON_START_DATE = "startDate";
	public static final String JSON_DUE_DATE = "dueDate";
	public static final String JSON_START_DATE_TIME = "startDateHasTime";
	public static final String JSON_DUE_DATE_TIME = "dueDateHasTime";
	public static final String JSON_RECUR = "recurrence";
	public static final String JSON_RECUR_TYPE = "recurrenceType";
	public static final String JSON_CONTEXT = "context";
	public static final String JSON_PARENT = "parent";
	public static final String JSON_FOLDER = "project";
	public static final String JSON_TAGS = "tags";
	public static final String JSON_ACTION = "action";
	public static final String JSON_STARRED = "flagged";
	public static final String JSON_PRIORITY = "priority";
	public static final String JSON_PERCENT_COMPLETE = "complete";
	public static final String JSON_SENSITIVITY = "sensitivity";
	public static final String JSON_DATE_COMPLETED = "compDate";
	public static final String JSON_NOTE = "note";
	public static final String JSON_ICON = "icon";
	
	/**
	 * Server priority codes; priorityServerToDevice and priorityDeviceToServer map them to and
	 * from device importance values 0 to 4.
	 */
	public static final int PRIORITY_PIO_NONE = 0;
	public static final int PRIORITY_PIO_TOP = 1;
	public static final int PRIORITY_PIO_HIGH = 5;
	public static final int PRIORITY_PIO_MEDIUM = 10;
	public static final int PRIORITY_PIO_LOW = 15;
	
	/**
	 * Server recurrence types, which map to device recur details 0, 1 and 2 in the same order.
	 */
	public static final int RECUR_PIO_REPEATING = 0;
	public static final int RECUR_PIO_REGENERATING = 1;
	public static final int RECUR_PIO_RESTARTING = 2;
	
	/**
	 * Server action codes use the same numbers 0 to 10 as the device's GTD status, so the
	 * converters below map each code to itself.
	 */
	public static final int ACTION_PIO_NONE = 0;
	public static final int ACTION_PIO_NEXT_ACTION = 1;
	public static final int ACTION_PIO_ACTIVE = 2;
	public static final int ACTION_PIO_PLANNING = 3;
	public static final int ACTION_PIO_DELEGATED = 4;
	public static final int ACTION_PIO_WAITING = 5;
	public static final int ACTION_PIO_HOLD = 6;
	public static final int ACTION_PIO_POSTPONED = 7;
	public static final int ACTION_PIO_SOMEDAY = 8;
	public static final int ACTION_PIO_CANCELED = 9;
	public static final int ACTION_PIO_REFERENCE = 10;
	
	/**
	 * Fields stay at Java defaults (null, 0, false) when the server JSON omits their key.
	 */
	String mCalendarUid;
	String mTitle;
	/**
	 * Dates are the long values produced by PIOnlineUtils.stringToDate and written back through
	 * dateToString.
	 */
	long mStartDate;
	long mDueDate;
	/**
	 * When false, the matching date is parsed and formatted without a time of day.
	 */
	boolean mStartDateTime;
	boolean mDueDateTime;
	/**
	 * Holds one of the RECUR_PIO_* codes; the detailed pattern lives in mRecur.
	 */
	int mRecurType;
	String mContextUid;
	String mParentUid;
	String mFolderUid;
	/**
	 * The server's tag array, kept as it arrived and written back unchanged unless loadFromDevice
	 * replaces it.
	 */
	PIJSONArray mTags;
	int mAction;
	boolean mStarred;
	int mPriority;
	int mPercentComplete;
	int mSensitivity;
	long mDateCompleted;
	String mNote;
	String mIcon;
	/**
	 * Null when the task does not repeat; its presence drives whether a device pattern is created
	 * or cleared.
	 */
	ModelPIORecur mRecur;
	
	/**
	 * Identifies this record type in sync logs; getLogName supplies the task title.
	 */
	@Override
	public String getLogType() {
		return "task";
	}
	
	@Override
	public String getLogName() {
		return mTitle;
	}
	
	public ModelPIOTask() {
		super();
	}
	
	/**
	 * Reads each known key only if it is present. If any read throws, the exception is printed and
	 * every field after that point keeps its default.
	 */
	public ModelPIOTask(PIJSONObject json) {
		super(json);
		
		try {
			if (json.has(JSON_CALENDAR))
				mCalendarUid = json.getString(JSON_CALENDAR);
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			
			// The has-time flag is read before its date because stringToDate takes the flag to
			// decide how to parse the string.
			if (json.has(JSON_START_DATE_TIME))
				mStartDateTime = (json.getInt(JSON_START_DATE_TIME) == 1);
			if (json.has(JSON_START_DATE))
				mStartDate = PIOnlineUtils.stringToDate(json.getString(JSON_START_DATE), mStartDateTime);
			if (json.has(JSON_DUE_DATE_TIME))
				mDueDateTime = (json.getInt(JSON_DUE_DATE_TIME) == 1);
			// Due date is parsed before the recurrence block below, which seeds the pattern with
			// it.
			if (json.has(JSON_DUE_DATE))
				mDueDate = PIOnlineUtils.stringToDate(json.getString(JSON_DUE_DATE), mDueDateTime);
			
			if (json.has(JSON_RECUR_TYPE))
				mRecurType = json.getInt(JSON_RECUR_TYPE);

			if (json.has(JSON_CONTEXT))
				mContextUid = json.getString(JSON_CONTEXT);
			if (json.has(JSON_PARENT))
				mParentUid = json.getString(JSON_PARENT);
			if (json.has(JSON_FOLDER))
				mFolderUid = json.getString(JSON_FOLDER);
			if (json.has(JSON_TAGS))
				mTags = json.getJSONArray(JSON_TAGS);
			
			if (json.has(JSON_ACTION))
				mAction = json.getInt(JSON_ACTION);
			if (json.has(JSON_STARRED))
				mStarred = (json.getInt(JSON_STARRED) == 1) ? true : false;
			if (json.has(JSON_PRIORITY))
				mPriority = json.getInt(JSON_PRIORITY);
			
			if (json.has(JSON_PERCENT_COMPLETE))
				mPercentComplete = json.getInt(JSON_PERCENT_COMPLETE);
			if (json.has(JSON_SENSITIVITY))
				mSensitivity = json.getInt(JSON_SENSITIVITY);
			// The completion date is parsed without a has-time flag.
			if (json.has(JSON_DATE_COMPLETED))
				mDateCompleted = PIOnlineUtils.stringToDate(json.getString(JSON_DATE_COMPLETED));
			
			if (json.has(JSON_NOTE))
				mNote = json.getString(JSON_NOTE);
			if (json.has(JSON_ICON))
				mIcon = json.getString(JSON_ICON);
			
			// The recurrence pattern is built against a Time set from mDueDate; with no due date
			// key that value is 0.
			if (json.has(JSON_RECUR)) {
				Time time = new Time();
				time.set(mDueDate);
				mRecur = new ModelPIORecur(json.getJSONObject(JSON_RECUR), time);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every field, including nulls and zeros, on top of the base fields from super.toJson.
	 * An exception is logged and the partly filled object is still returned.
	 */
	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();

		try {
			json.put(JSON_CALENDAR, mCalendarUid);
			// An empty or null title is sent as "..." rather than as an empty value.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			// Dates are formatted with their has-time flag, mirroring the parse in the
			// constructor.
			json.put(JSON_START_DATE, PIOnlineUtils.dateToString(mStartDate, mStartDateTime));
			json.put(JSON_START_DATE_TIME, mStartDateTime ? 1 : 0);
			json.put(JSON_DUE_DATE, PIOnlineUtils.dateToString(mDueDate, mDueDateTime));
			json.put(JSON_DUE_DATE_TIME, mDueDateTime ? 1 : 0);
			
			json.put(JSON_RECUR_TYPE, mRecurType);

			json.put(JSON_CONTEXT, mContextUid);
			json.put(JSON_PARENT, mParentUid);
			json.put(JSON_FOLDER, mFolderUid);
			json.put(JSON_TAGS, mTags);
			json.put(JSON_ACTION, mAction);
			json.put(JSON_STARRED, mStarred ? 1 : 0);
			
			json.put(JSON_PRIORITY, mPriority);
			json.put(JSON_PERCENT_COMPLETE, mPercentComplete);
			json.put(JSON_SENSITIVITY, mSensitivity);
			json.put(JSON_DATE_COMPLETED, PIOnlineUtils.dateToString(mDateCompleted));
			json.put(JSON_NOTE, mNote);
			json.put(JSON_ICON, mIcon);

			// The recurrence object is sent only for repeating tasks; otherwise the key is left
			// out.
			if (mRecur != null)
				json.put(JSON_RECUR, mRecur.toJson());
		} catch (Exception e) {
			Utils.logException(e);
		}
		return json;
	}

	/**
	 * Copies server values onto the device task field by field. A field is assigned only when it
	 * differs, and isModified is raised for each assignment, so the result tells the caller
	 * whether the device record needs saving.
	 */
	@Override
	public boolean saveToDevice(final PISyncAdapter parent, BaseSyncableModel deviceModel) {
		boolean isModified = super.saveToDevice(parent, deviceModel);

		try {
			final ModelTask deviceTask = (ModelTask) deviceModel;

			// The calendar lookup is the only one here given a fallback,
			// parent.mDefaultTaskCalendar.
			isModified |= setDeviceLookupField("calendar", parent.mDeviceCalendarIndex, mCalendarUid, deviceTask.getCalendarId(),
					new LookupSetter() {
						@Override
						public void setField(Object value) {
							deviceTask.setCalendarId((Long) value);
						}
			}, parent.mDefaultTaskCalendar);

			// TextUtils.equals treats two nulls as equal, so an absent title on both sides counts
			// as unchanged.
			if (!TextUtils.equals(deviceTask.getSubject(), mTitle)) {
				deviceTask.setSubject(mTitle);
				isModified = true;
			}
			
			if (deviceTask.getDateStart() != mStartDate) {
				deviceTask.setDateStart(mStartDate);
				isModified = true;
			}
			if (deviceTask.getTimeStart() != mStartDateTime) {
				deviceTask.setTimeStart(mStartDateTime);
				isModified = true;
			}
			if (deviceTask.getDateEnd() != mDueDate) {
				deviceTask.setDateEnd(mDueDate);
				isModified = true;
			}
			if (deviceTask.getTimeEnd() != mDueDateTime) {
				deviceTask.setTimeEnd(mDueDateTime);
				isModified = true;
			}

			// The server code is converted first so both sides are compared as device recur
			// details.
			if (deviceTask.getRecurDetails() != recurServerToDevice(mRecurType)) {
				deviceTask.setRecurDetails(recurServerToDevice(mRecurType));
				isModified = true;
			}

			isModified |= setDeviceLookupField("context", parent.mDeviceContextIndex, mContextUid, deviceTask.getContextID(),
					new LookupSetter() {
						@Override
						public void setField(Object value) {
							deviceTask.setContextID((Long) value);
						}
			});
			isModified |= setDeviceLookupField("parent task", parent.mDeviceTaskIndex, mParentUid, deviceTask.getParentId(),
					new LookupSetter() {
						@Override
						public void setField(Object value) {
							deviceTask.setParentId((Long) value);
						}
			});
			isModified |= setDeviceLookupField("folder", parent.mDeviceFolderIndex, mFolderUid, deviceTask.getProjectID(),
					new LookupSetter() {
						@Override
						public void setField(Object value) {
							deviceTask.setProjectID((Long) value);
						}
			});
			// Tags go through the category index; the setter receives a String of categories for
			// the device task.
			isModified |= setDeviceCategories(parent.mDeviceCategoryIndex, mTags, deviceTask.getCategories(), new LookupSetter() {
				@Override
				public void setField(Object value) {
					deviceTask.setCategories((String) value);
				}
			});
			
			// Action codes are converted to device GTD status before comparing, so an out-of-range
			// server code such as 12 compares as 0.
			if (deviceTask.getGtdStatus() != actionServerToDevice(mAction)) {
				deviceTask.setGtdStatus(actionServerToDevice(mAction));
				isModified = true;
			}
			if (deviceTask.getStarred() != mStarred) {
				deviceTask.setStarred(mStarred);
				isModified = true;
			}

			// Example: server priority 10 converts to device importance 2; if the device already
			// holds 2, nothing is written.
			if (deviceTask.getImportance() != priorityServerToDevice(mPriority)) {
				deviceTask.setImportance(priorityServerToDevice(mPriority));
				isModified = true;
			}
			if (deviceTask.getProgress() != mPercentComplete) {
				deviceTask.setProgress(mPercentComplete);
				isModified = true;
			}
			if (deviceTask.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
				deviceTask.setPrivacy(sensitivityServerToDevice(mSensitivity));
				isModified = true;
			}
			if (deviceTask.getDateCompleted() != mDateCompleted) {
				deviceTask.setDateCompleted(mDateCompleted);
				isModified = true;
			}
			if (!TextUtils.equals(deviceTask.getNote(), mNote)) {
				deviceTask.setNote(mNote);
				isModified = true;
			}
			if (!TextUtils.equals(deviceTask.getModelIcon(), mIcon)) {
				deviceTask.setModelIcon(mIcon);
				isModified = true;
			}
			
			// Recurrence is synced last. The pattern is held with setTempPattern rather than being
			// written to the database here.
			ModelRecur deviceRecur = deviceTask.getPattern(parent.mDb);
			// The server no longer repeats the task, so the device pattern is cleared.
			if (deviceRecur != null && mRecur == null) {
				deviceRecur = null;
				deviceTask.setTempPattern(deviceRecur);
				isModified = true;
			} else if (mRecur != null) {
				if (deviceRecur == null) {
					deviceRecur = new ModelRecur(ModelRecur.PARENT_TYPE_TASK);
					deviceTask.setTempPattern(deviceRecur);
					isModified = true;
				}
				if (mRecur.saveToDevice(parent, deviceRecur)) {
					deviceTask.setTempPattern(deviceRecur);
					isModified = true;
				}
			}
		} catch (ItemLookupException e) {
			// A failed lookup reports no modification, even if earlier fields on deviceTask were
			// already assigned in this call.
			return false;
		}
		return isModified;
	}

	/**
	 * The reverse of saveToDevice: device values overwrite these fields when they differ. Coded
	 * fields are compared in device terms, so a server code that already maps to the device value
	 * is kept as it is.
	 */
	@Override
	public boolean loadFromDevice(PISyncAdapter parent, BaseSyncableModel deviceModel) {
		boolean isModified = super.loadFromDevice(parent, deviceModel);

		try {
			final ModelTask deviceTask = (ModelTask) deviceModel;

			// The calendar uid is resolved from the device calendar row, using parent.mSyncId to
			// pick the server id.
			isModified |= setServerLookupFields("calendar", parent.mDeviceCalendarIndex, mCalendarUid,
					parent.mDb.mTblCalendar.get(deviceTask.getCalendarId()), parent.mSyncId, new LookupSetter() {
						@Override
						public void setField(Object value) {
							mCalendarUid = (String) value;
						}
			});

			if (!TextUtils.equals(deviceTask.getSubject(), mTitle)) {
				mTitle = deviceTask.getSubject();
				isModified = true;
			}
			
			if (deviceTask.getDateStart() != mStartDate) {
				mStartDate = deviceTask.getDateStart();
				isModified = true;
			}
			if (deviceTask.getTimeStart() != mStartDateTime) {
				mStartDateTime = deviceTask.getTimeStart();
				isModified = true;
			}
			if (deviceTask.getDateEnd() != mDueDate) {
				mDueDate = deviceTask.getDateEnd();
				isModified = true;
			}
			if (deviceTask.getTimeEnd() != mDueDateTime) {
				mDueDateTime = deviceTask.getTimeEnd();
				isModified = true;
			}
			// Example: server type 7 maps to device 0; if the device also holds 0, mRecurType
			// stays 7 rather than being rewritten to 0.
			if (deviceTask.getRecurDetails() != recurServerToDevice(mRecurType)) {
				mRecurType = recurDeviceToServer(deviceTask.getRecurDetails());
				isModified = true;
			}
			// Context and folder are both fetched from the lookup table, while the parent uid
			// comes from the task table.
			isModified |= setServerLookupFields("context", parent.mDeviceContextIndex, mContextUid, parent.mDb.mTblLookup
					.get(deviceTask.getContextID()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object value) {
					mContextUid = (String) value;
				}
			});
			isModified |= setServerLookupFields("parent task", parent.mDeviceTaskIndex, mParentUid, parent.mDb.mTblTask
					.get(deviceTask.getParentId()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object value) {
					mParentUid = (String) value;
				}
			});
			isModified |= setServerLookupFields("folder", parent.mDeviceFolderIndex, mFolderUid, parent.mDb.mTblLookup
					.get(deviceTask.getProjectID()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object value) {
					mFolderUid = (String) value;
				}
			});
			isModified |= setServerCategories(parent.mDeviceCategoryIndex, mTags, parent.mDb, deviceTask.getCategories(),
					parent.mSyncId, new LookupSetter() {
						@Override
						public void setField(Object value) {
							mTags = (PIJSONArray) value;
						}
			});

			// Like the recurrence check, this only replaces mAction when the device status differs
			// from the mapped server code.
			if (deviceTask.getGtdStatus() != actionServerToDevice(mAction)) {
				mAction = actionDeviceToServer(deviceTask.getGtdStatus());
				isModified = true;
			}
			if (deviceTask.getStarred() != mStarred) {
				mStarred = deviceTask.getStarred();
				isModified = true;
			}
			// Example: device importance 2 against server priority 7 compares equal (7 maps to 2),
			// so 7 is kept; device importance 3 would set mPriority to 5.
			if (deviceTask.getImportance() != priorityServerToDevice(mPriority)) {
				mPriority = priorityDeviceToServer(deviceTask.getImportance());
				isModified = true;
			}
			if (deviceTask.getProgress() != mPercentComplete) {
				mPercentComplete = deviceTask.getProgress();
				isModified = true;
			}
			if (deviceTask.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
				mSensitivity = sensitivityDeviceToServer(deviceTask.getPrivacy());
				isModified = true;
			}
			if (deviceTask.getDateCompleted() != mDateCompleted) {
				mDateCompleted = deviceTask.getDateCompleted();
				isModified = true;
			}
			if (!TextUtils.equals(deviceTask.getNote(), mNote)) {
				mNote = deviceTask.getNote();
				isModified = true;
			}
			if (!TextUtils.equals(deviceTask.getModelIcon(), mIcon)) {
				mIcon = deviceTask.getModelIcon();
				isModified = true;
			}
			
			// The server pattern follows the device: it is dropped when the device has none, and
			// created empty and then loaded when the device has one.
			ModelRecur deviceRecur = deviceTask.getPattern(parent.mDb);
			if (mRecur != null && deviceRecur == null) {
				mRecur = null;
				isModified = true;
			} else if (deviceRecur != null) {
				if (mRecur == null) {
					mRecur = new ModelPIORecur();
					isModified = true;
				}
				// mRecur reports its own changes, which raise isModified in addition to the
				// creation above.
				if (mRecur.loadFromDevice(parent, deviceRecur))
					isModified = true;
			}

		} catch (ItemLookupException e) {
			return false;
		}
		return isModified;
	}
	
	/**
	 * Device recur details 1 and 2 map to regenerating and restarting; every other value,
	 * including 0, becomes repeating.
	 */
	public static int recurDeviceToServer(int nRecurDetails) {
		switch (nRecurDetails) {
			case 1:
				return RECUR_PIO_REGENERATING;
			case 2:
				return RECUR_PIO_RESTARTING;
			default:
				return RECUR_PIO_REPEATING;
		}
	}

	/**
	 * Inverse of recurDeviceToServer; unknown server types map to device 0.
	 */
	public static int recurServerToDevice(int nRecurType) {
		switch (nRecurType) {
			case RECUR_PIO_REGENERATING:
				return 1;
			case RECUR_PIO_RESTARTING:
				return 2;
			default:
				return 0;
		}
	}

	/**
	 * Values outside 1 to 10 map to ACTION_PIO_NONE.
	 */
	public static int actionDeviceToServer(int nAction) {
		switch (nAction) {
			case 1:
				return ACTION_PIO_NEXT_ACTION;
			case 2:
				return ACTION_PIO_ACTIVE;
			case 3:
				return ACTION_PIO_PLANNING;
			case 4:
				return ACTION_PIO_DELEGATED;
			case 5:
				return ACTION_PIO_WAITING;
			case 6:
				return ACTION_PIO_HOLD;
			case 7:
				return ACTION_PIO_POSTPONED;
			case 8:
				return ACTION_PIO_SOMEDAY;
			case 9:
				return ACTION_PIO_CANCELED;
			case 10:
				return ACTION_PIO_REFERENCE;
			default:
				return ACTION_PIO_NONE;
		}
	}
	
	/**
	 * Values outside the ten action constants map to device status 0.
	 */
	public static int actionServerToDevice(int nAction) {
		switch (nAction) {
			case ACTION_PIO_NEXT_ACTION:
				return 1;
			case ACTION_PIO_ACTIVE:
				return 2;
			case ACTION_PIO_PLANNING:
				return 3;
			case ACTION_PIO_DELEGATED:
				return 4;
			case ACTION_PIO_WAITING:
				return 5;
			case ACTION_PIO_HOLD:
				return 6;
			case ACTION_PIO_POSTPONED:
				return 7;
			case ACTION_PIO_SOMEDAY:
				return 8;
			case ACTION_PIO_CANCELED:
				return 9;
			case ACTION_PIO_REFERENCE:
				return 10;
			default:
				return 0;
		}
	}
	
	/**
	 * Device importance 4, 3, 1 and 0 map to top, high, low and none; any other value, such as 2,
	 * becomes medium (10).
	 */
	public static int priorityDeviceToServer(int nPriority) {
		switch (nPriority) {
			case 3:
				return PRIORITY_PIO_HIGH;
			case 1:
				return PRIORITY_PIO_LOW;
			case 4:
				return PRIORITY_PIO_TOP;
			case 0:
				return PRIORITY_PIO_NONE;
			default:
				return PRIORITY_PIO_MEDIUM;
		}
	}
	
	/**
	 * Server codes other than the five constants fall to device importance 2, so a round trip
	 * normalises them: 7 becomes 2, then 10.
	 */
	public static int priorityServerToDevice(int nPriority) {
		switch (nPriority) {
			case PRIORITY_PIO_HIGH:
				return 3;
			case PRIORITY_PIO_LOW:
				return 1;
			case PRIORITY_PIO_TOP:
				return 4;
			case PRIORITY_PIO_NONE:
				return 0;
			default:
				return 2;
		}
	}

	/**
	 * Server uid of the parent task, or null when none was read or loaded.
	 */
	public String getParentUid() {
		return mParentUid;
	}
	
}
