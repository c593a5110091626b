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
 * A task as exchanged with the PI Online sync server. It parses from and writes to JSON and copies
 * field by field to and from a device ModelTask. Each copy direction reports whether anything
 * changed.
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
	 * Server priority scale where a smaller nonzero value means more urgent: TOP 1, HIGH 5, MEDIUM
	 * 10, LOW 15, and 0 means none.
	 */
	public static final int PRIORITY_PIO_NONE = 0;
	public static final int PRIORITY_PIO_TOP = 1;
	public static final int PRIORITY_PIO_HIGH = 5;
	public static final int PRIORITY_PIO_MEDIUM = 10;
	public static final int PRIORITY_PIO_LOW = 15;
	
	public static final int RECUR_PIO_REPEATING = 0;
	public static final int RECUR_PIO_REGENERATING = 1;
	public static final int RECUR_PIO_RESTARTING = 2;
	
	/**
	 * These codes match the device GTD status numbers one to one, as the two action mapping
	 * methods show.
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
	
	String mCalendarUid;
	String mTitle;
	long mStartDate;
	long mDueDate;
	boolean mStartDateTime;
	boolean mDueDateTime;
	int mRecurType;
	String mContextUid;
	String mParentUid;
	String mFolderUid;
	PIJSONArray mTags;
	int mAction;
	boolean mStarred;
	int mPriority;
	int mPercentComplete;
	int mSensitivity;
	long mDateCompleted;
	String mNote;
	String mIcon;
	ModelPIORecur mRecur;
	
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
	
	public ModelPIOTask(PIJSONObject nTask) {
		super(nTask);
		
		try {
			if (nTask.has(JSON_CALENDAR))
				mCalendarUid = nTask.getString(JSON_CALENDAR);
			if (nTask.has(JSON_TITLE))
				mTitle = nTask.getString(JSON_TITLE);
			
			// The has-time flag must be read before its date, because stringToDate takes it as an
			// argument. If the date were read first, it would always be parsed with the flag still
			// false.
			if (nTask.has(JSON_START_DATE_TIME))
				mStartDateTime = (nTask.getInt(JSON_START_DATE_TIME) == 1);
			if (nTask.has(JSON_START_DATE))
				mStartDate = PIOnlineUtils.stringToDate(nTask.getString(JSON_START_DATE), mStartDateTime);
			if (nTask.has(JSON_DUE_DATE_TIME))
				mDueDateTime = (nTask.getInt(JSON_DUE_DATE_TIME) == 1);
			if (nTask.has(JSON_DUE_DATE))
				mDueDate = PIOnlineUtils.stringToDate(nTask.getString(JSON_DUE_DATE), mDueDateTime);
			
			if (nTask.has(JSON_RECUR_TYPE))
				mRecurType = nTask.getInt(JSON_RECUR_TYPE);

			if (nTask.has(JSON_CONTEXT))
				mContextUid = nTask.getString(JSON_CONTEXT);
			if (nTask.has(JSON_PARENT))
				mParentUid = nTask.getString(JSON_PARENT);
			if (nTask.has(JSON_FOLDER))
				mFolderUid = nTask.getString(JSON_FOLDER);
			if (nTask.has(JSON_TAGS))
				mTags = nTask.getJSONArray(JSON_TAGS);
			
			if (nTask.has(JSON_ACTION))
				mAction = nTask.getInt(JSON_ACTION);
			if (nTask.has(JSON_STARRED))
				mStarred = (nTask.getInt(JSON_STARRED) == 1) ? true : false;
			if (nTask.has(JSON_PRIORITY))
				mPriority = nTask.getInt(JSON_PRIORITY);
			
			if (nTask.has(JSON_PERCENT_COMPLETE))
				mPercentComplete = nTask.getInt(JSON_PERCENT_COMPLETE);
			if (nTask.has(JSON_SENSITIVITY))
				mSensitivity = nTask.getInt(JSON_SENSITIVITY);
			// The completion date carries no has-time flag, unlike the start and due dates.
			if (nTask.has(JSON_DATE_COMPLETED))
				mDateCompleted = PIOnlineUtils.stringToDate(nTask.getString(JSON_DATE_COMPLETED));
			
			if (nTask.has(JSON_NOTE))
				mNote = nTask.getString(JSON_NOTE);
			if (nTask.has(JSON_ICON))
				mIcon = nTask.getString(JSON_ICON);
			
			// This must stay after the due date is parsed, since the recurrence is anchored on
			// mDueDate. With no due date in the JSON, the anchor is epoch 0.
			if (nTask.has(JSON_RECUR)) {
				Time nTime = new Time();
				nTime.set(mDueDate);
				mRecur = new ModelPIORecur(nTask.getJSONObject(JSON_RECUR), nTime);
			}
				
		} catch (Exception e) {
			// A failure partway through leaves the fields read so far set and all later ones at
			// their defaults. The object is still constructed.
			e.printStackTrace();
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject nTask = super.toJson();

		try {
			nTask.put(JSON_CALENDAR, mCalendarUid);
			// An empty or null title is sent as "..." rather than blank. The device subject itself
			// is left unchanged.
			nTask.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			nTask.put(JSON_START_DATE, PIOnlineUtils.dateToString(mStartDate, mStartDateTime));
			nTask.put(JSON_START_DATE_TIME, mStartDateTime ? 1 : 0);
			nTask.put(JSON_DUE_DATE, PIOnlineUtils.dateToString(mDueDate, mDueDateTime));
			nTask.put(JSON_DUE_DATE_TIME, mDueDateTime ? 1 : 0);
			
			nTask.put(JSON_RECUR_TYPE, mRecurType);

			nTask.put(JSON_CONTEXT, mContextUid);
			nTask.put(JSON_PARENT, mParentUid);
			nTask.put(JSON_FOLDER, mFolderUid);
			nTask.put(JSON_TAGS, mTags);
			nTask.put(JSON_ACTION, mAction);
			nTask.put(JSON_STARRED, mStarred ? 1 : 0);
			
			nTask.put(JSON_PRIORITY, mPriority);
			nTask.put(JSON_PERCENT_COMPLETE, mPercentComplete);
			nTask.put(JSON_SENSITIVITY, mSensitivity);
			nTask.put(JSON_DATE_COMPLETED, PIOnlineUtils.dateToString(mDateCompleted));
			nTask.put(JSON_NOTE, mNote);
			nTask.put(JSON_ICON, mIcon);

			if (mRecur != null)
				nTask.put(JSON_RECUR, mRecur.toJson());
		} catch (Exception e) {
			Utils.logException(e);
		}
		return nTask;
	}

	@Override
	public boolean saveToDevice(final PISyncAdapter parent, BaseSyncableModel nModel) {
		boolean isModified = super.saveToDevice(parent, nModel);

		try {
			final ModelTask pModel = (ModelTask) nModel;

			// Only the calendar lookup is given a fallback, the adapter's default task calendar.
			// Context, parent and folder get none.
			isModified |= setDeviceLookupField("calendar", parent.mDeviceCalendarIndex, mCalendarUid, pModel.getCalendarId(),
					new LookupSetter() {
						@Override
						public void setField(Object pField) {
							pModel.setCalendarId((Long) pField);
						}
			}, parent.mDefaultTaskCalendar);

			if (!TextUtils.equals(pModel.getSubject(), mTitle)) {
				pModel.setSubject(mTitle);
				isModified = true;
			}
			
			if (pModel.getDateStart() != mStartDate) {
				pModel.setDateStart(mStartDate);
				isModified = true;
			}
			if (pModel.getTimeStart() != mStartDateTime) {
				pModel.setTimeStart(mStartDateTime);
				isModified = true;
			}
			if (pModel.getDateEnd() != mDueDate) {
				pModel.setDateEnd(mDueDate);
				isModified = true;
			}
			if (pModel.getTimeEnd() != mDueDateTime) {
				pModel.setTimeEnd(mDueDateTime);
				isModified = true;
			}

			if (pModel.getRecurDetails() != recurServerToDevice(mRecurType)) {
				pModel.setRecurDetails(recurServerToDevice(mRecurType));
				isModified = true;
			}

			isModified |= setDeviceLookupField("context", parent.mDeviceContextIndex, mContextUid, pModel.getContextID(),
					new LookupSetter() {
						@Override
						public void setField(Object pField) {
							pModel.setContextID((Long) pField);
						}
			});
			isModified |= setDeviceLookupField("parent task", parent.mDeviceTaskIndex, mParentUid, pModel.getParentId(),
					new LookupSetter() {
						@Override
						public void setField(Object pField) {
							pModel.setParentId((Long) pField);
						}
			});
			isModified |= setDeviceLookupField("folder", parent.mDeviceFolderIndex, mFolderUid, pModel.getProjectID(),
					new LookupSetter() {
						@Override
						public void setField(Object pField) {
							pModel.setProjectID((Long) pField);
						}
			});
			isModified |= setDeviceCategories(parent.mDeviceCategoryIndex, mTags, pModel.getCategories(), new LookupSetter() {
				@Override
				public void setField(Object pField) {
					pModel.setCategories((String) pField);
				}
			});
			
			if (pModel.getGtdStatus() != actionServerToDevice(mAction)) {
				pModel.setGtdStatus(actionServerToDevice(mAction));
				isModified = true;
			}
			if (pModel.getStarred() != mStarred) {
				pModel.setStarred(mStarred);
				isModified = true;
			}

			if (pModel.getImportance() != priorityServerToDevice(mPriority)) {
				pModel.setImportance(priorityServerToDevice(mPriority));
				isModified = true;
			}
			if (pModel.getProgress() != mPercentComplete) {
				pModel.setProgress(mPercentComplete);
				isModified = true;
			}
			if (pModel.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
				pModel.setPrivacy(sensitivityServerToDevice(mSensitivity));
				isModified = true;
			}
			if (pModel.getDateCompleted() != mDateCompleted) {
				pModel.setDateCompleted(mDateCompleted);
				isModified = true;
			}
			if (!TextUtils.equals(pModel.getNote(), mNote)) {
				pModel.setNote(mNote);
				isModified = true;
			}
			if (!TextUtils.equals(pModel.getModelIcon(), mIcon)) {
				pModel.setModelIcon(mIcon);
				isModified = true;
			}
			
			// The pattern is handed to the model through setTempPattern rather than written here.
			// Passing null clears a device recurrence that the server no longer has.
			ModelRecur dRecur = pModel.getPattern(parent.mDb);
			if (dRecur != null && mRecur == null) {
				dRecur = null;
				pModel.setTempPattern(dRecur);
				isModified = true;
			} else if (mRecur != null) {
				if (dRecur == null) {
					// A device pattern is created only when the server has a recurrence and the
					// device does not. It is then filled by mRecur.saveToDevice.
					dRecur = new ModelRecur(1);
					pModel.setTempPattern(dRecur);
					isModified = true;
				}
				if (mRecur.saveToDevice(parent, dRecur)) {
					pModel.setTempPattern(dRecur);
					isModified = true;
				}
			}
		} catch (ItemLookupException e) {
			// A failed lookup reports no modification, even if earlier fields on pModel were
			// already assigned in this call.
			return false;
		}
		return isModified;
	}

	@Override
	public boolean loadFromDevice(PISyncAdapter parent, BaseSyncableModel nModel) {
		boolean isModified = super.loadFromDevice(parent, nModel);

		try {
			final ModelTask pModel = (ModelTask) nModel;

			isModified |= setServerLookupFields("calendar", parent.mDeviceCalendarIndex, mCalendarUid,
					parent.mDb.mTblCalendar.get(pModel.getCalendarId()), parent.mSyncId, new LookupSetter() {
						@Override
						public void setField(Object pField) {
							mCalendarUid = (String) pField;
						}
			});

			if (!TextUtils.equals(pModel.getSubject(), mTitle)) {
				mTitle = pModel.getSubject();
				isModified = true;
			}
			
			if (pModel.getDateStart() != mStartDate) {
				mStartDate = pModel.getDateStart();
				isModified = true;
			}
			if (pModel.getTimeStart() != mStartDateTime) {
				mStartDateTime = pModel.getTimeStart();
				isModified = true;
			}
			if (pModel.getDateEnd() != mDueDate) {
				mDueDate = pModel.getDateEnd();
				isModified = true;
			}
			if (pModel.getTimeEnd() != mDueDateTime) {
				mDueDateTime = pModel.getTimeEnd();
				isModified = true;
			}
			// The comparison is done in device terms, so server values with no device equivalent
			// survive until the device value actually differs. For example, server type 5 maps to
			// device 0; if the device also holds 0, mRecurType stays 5 instead of being rewritten
			// to 0.
			if (pModel.getRecurDetails() != recurServerToDevice(mRecurType)) {
				mRecurType = recurDeviceToServer(pModel.getRecurDetails());
				isModified = true;
			}
			isModified |= setServerLookupFields("context", parent.mDeviceContextIndex, mContextUid, parent.mDb.mTblLookup
					.get(pModel.getContextID()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object pField) {
					mContextUid = (String) pField;
				}
			});
			isModified |= setServerLookupFields("parent task", parent.mDeviceTaskIndex, mParentUid, parent.mDb.mTblTask
					.get(pModel.getParentId()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object pField) {
					mParentUid = (String) pField;
				}
			});
			isModified |= setServerLookupFields("folder", parent.mDeviceFolderIndex, mFolderUid, parent.mDb.mTblLookup
					.get(pModel.getProjectID()), parent.mSyncId, new LookupSetter() {
				@Override
				public void setField(Object pField) {
					mFolderUid = (String) pField;
				}
			});
			isModified |= setServerCategories(parent.mDeviceCategoryIndex, mTags, parent.mDb, pModel.getCategories(),
					parent.mSyncId, new LookupSetter() {
						@Override
						public void setField(Object pField) {
							mTags = (PIJSONArray) pField;
						}
			});

			if (pModel.getGtdStatus() != actionServerToDevice(mAction)) {
				mAction = actionDeviceToServer(pModel.getGtdStatus());
				isModified = true;
			}
			if (pModel.getStarred() != mStarred) {
				mStarred = pModel.getStarred();
				isModified = true;
			}
			// Same device-side comparison as for recurrence. Server priority 7 maps to device 2,
			// so it is kept unless the device importance differs from 2. If it differs, the new
			// value comes from priorityDeviceToServer.
			if (pModel.getImportance() != priorityServerToDevice(mPriority)) {
				mPriority = priorityDeviceToServer(pModel.getImportance());
				isModified = true;
			}
			if (pModel.getProgress() != mPercentComplete) {
				mPercentComplete = pModel.getProgress();
				isModified = true;
			}
			if (pModel.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
				mSensitivity = sensitivityDeviceToServer(pModel.getPrivacy());
				isModified = true;
			}
			if (pModel.getDateCompleted() != mDateCompleted) {
				mDateCompleted = pModel.getDateCompleted();
				isModified = true;
			}
			if (!TextUtils.equals(pModel.getNote(), mNote)) {
				mNote = pModel.getNote();
				isModified = true;
			}
			if (!TextUtils.equals(pModel.getModelIcon(), mIcon)) {
				mIcon = pModel.getModelIcon();
				isModified = true;
			}
			
			// Mirror of the device-side step: the server recurrence is dropped when the device has
			// none. It is created empty and then filled when only the device has one.
			ModelRecur dRecur = pModel.getPattern(parent.mDb);
			if (mRecur != null && dRecur == null) {
				mRecur = null;
				isModified = true;
			} else if (dRecur != null) {
				if (mRecur == null) {
					mRecur = new ModelPIORecur();
					isModified = true;
				}
				if (mRecur.loadFromDevice(parent, dRecur))
					isModified = true;
			}

		} catch (ItemLookupException e) {
			// As in saveToDevice, a failed lookup returns false, even though fields of this object
			// may already have been overwritten.
			return false;
		}
		return isModified;
	}
	
	/**
	 * Device recurrence details 1 and 2 map to regenerating and restarting. Every other value,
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
	 * Inverse of recurDeviceToServer. Unknown server types fall back to device 0, so a round trip
	 * of server type 7 yields repeating.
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
	 * Device statuses 1 to 10 keep their numbers. Anything outside that range becomes
	 * ACTION_PIO_NONE.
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
	 * The device importance runs 0 to 4, from none to top. Any value outside 0, 1, 3 and 4,
	 * including 2, becomes MEDIUM. For example, device 4 gives server 1 (TOP) and device 1 gives
	 * server 15 (LOW).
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
	 * Inverse of priorityDeviceToServer. Any server value other than 0, 1, 5 and 15, including
	 * MEDIUM 10, maps to device 2.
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

	public String getParentUid() {
		return mParentUid;
	}
	
}
