/*
 * Maps an event between the sync server's JSON form and the device's ModelEvent record. The JSON
 * constructor fills the fields from a server payload, and toJson writes them back out.
 * saveToDevice copies the fields onto a device event, and loadFromDevice copies a device event
 * into them. Both directions compare field by field and return true when the base call or any
 * field reported a change. The all-day flag decides how both date strings are parsed and
 * formatted, and the start date feeds recurrence parsing, so their read order matters.
 */
package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;
import android.text.format.Time;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelRecur;
import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONArray;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

public class ModelPIOEvent extends BasePIOModel {

    /**
     * JSON keys; the constructor reads each value only when its key is present, and toJson writes
     * them back under the same names.
     */
    public final static String JSON_CALENDAR = "cal";   // Calendar UID
    public final static String JSON_TITLE = "title";
    public final static String JSON_LOCATION = "location";
    public final static String JSON_START_DATE = "startDate";
    public final static String JSON_START_DATE_TZ = "startDateTz";
    public final static String JSON_END_DATE = "endDate";
    public final static String JSON_END_DATE_TZ = "endDateTz";
    public final static String JSON_ALL_DAY = "isAllDay";
    public final static String JSON_BUSY_STATUS = "busyStatus";
    public final static String JSON_TAGS = "tags";
    public final static String JSON_SENSITIVITY = "sensitivity";
    public final static String JSON_NOTE = "note";
    public final static String JSON_ICON = "icon";
    public final static String JSON_RECUR = "recurrence";

    /**
     * Server busy codes; statusDeviceToServer and statusServerToDevice translate between these and
     * the device status values 0 to 3.
     */
    public static final int BUSY_STATUS_BUSY = 0;
    public static final int BUSY_STATUS_FREE = 1;
    public static final int BUSY_STATUS_TENTATIVE = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE = 3;

    String mCalendarUid;
    String mTitle;
    String mLocation;
    long mStartDate;
    String mStartDateTz;
    long mEndDate;
    String mEndDateTz;
    /**
     * Read before both dates in the JSON constructor and used again by toJson, so this flag alters
     * how start and end are parsed and formatted.
     */
    boolean mAllDay;
    int mBusyStatus;
    PIJSONArray mTags;
    int mSensitivity;
    String mNote;
    String mIcon;
    /**
     * Null when the event has no recurrence; toJson then omits the key and saveToDevice clears the
     * device pattern.
     */
    ModelPIORecur mRecur;

    @Override
    public String getLogType() { return "event"; }

    @Override
    public String getLogName() { return mTitle; }

    /**
     * Create a new model
     */
    public ModelPIOEvent() {
    }

    /**
     * Create model based on JSON data 
     * @param json
     */
    public ModelPIOEvent(PIJSONObject json) {
        super(json);

        // Load summary from JSON
        try {
            // The first failing read jumps to the catch, leaving that field and every later one at
            // its default while earlier fields keep what they read.
            if (json.has(JSON_CALENDAR))
                mCalendarUid = json.getString(JSON_CALENDAR);
            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);
            if (json.has(JSON_LOCATION))
                mLocation = json.getString(JSON_LOCATION);
            // Any integer other than 1 reads as false. This must stay above the date reads,
            // because stringToDate gets !mAllDay; a payload lacking this key parses both dates as
            // timed.
            if (json.has(JSON_ALL_DAY))
                mAllDay = json.getInt(JSON_ALL_DAY) == 1;
            if (json.has(JSON_START_DATE))
                mStartDate = PIOnlineUtils.stringToDate(json.getString(JSON_START_DATE), !mAllDay);
            if (json.has(JSON_START_DATE_TZ))
                mStartDateTz = json.getString(JSON_START_DATE_TZ);
            if (json.has(JSON_END_DATE))
                mEndDate = PIOnlineUtils.stringToDate(json.getString(JSON_END_DATE), !mAllDay);
            if (json.has(JSON_END_DATE_TZ))
                mEndDateTz = json.getString(JSON_END_DATE_TZ);
            if (json.has(JSON_BUSY_STATUS))
                mBusyStatus = json.getInt(JSON_BUSY_STATUS);
            if (json.has(JSON_TAGS))
                mTags = json.getJSONArray(JSON_TAGS);
            if (json.has(JSON_SENSITIVITY))
                mSensitivity = json.getInt(JSON_SENSITIVITY);
            if (json.has(JSON_NOTE))
                mNote = json.getString(JSON_NOTE);
            if (json.has(JSON_ICON))
                mIcon = json.getString(JSON_ICON);
            // The recurrence read comes last because it depends on mStartDate being set above.
            if (json.has(JSON_RECUR)) {
                // We need start time for recurrence, calculate an appropriate value
                Time time = new Time();
                // mStartDate is still 0 here when the payload had no start date; Time.set takes it
                // as milliseconds.
                time.set(mStartDate);
                
                mRecur = new ModelPIORecur(json.getJSONObject(JSON_RECUR), time);
            }
        } catch (Exception e) {
            // Trap any JSON errors
            e.printStackTrace();
        }
    }

    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();

        try {
            json.put(JSON_CALENDAR, mCalendarUid);
            // An empty or null title is sent as "..." rather than left blank.
            json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            json.put(JSON_LOCATION, mLocation);
            // Formatting uses the same !mAllDay flag as parsing, so a date written here reads back
            // in the same format.
            json.put(JSON_START_DATE, PIOnlineUtils.dateToString(mStartDate, !mAllDay));
            json.put(JSON_START_DATE_TZ, mStartDateTz);
            json.put(JSON_END_DATE, PIOnlineUtils.dateToString(mEndDate, !mAllDay));
            json.put(JSON_END_DATE_TZ, mEndDateTz);
            json.put(JSON_ALL_DAY, mAllDay ? 1 : 0);
            json.put(JSON_BUSY_STATUS, mBusyStatus);
            json.put(JSON_TAGS, mTags);
            json.put(JSON_SENSITIVITY, mSensitivity);
            json.put(JSON_NOTE, mNote);
            json.put(JSON_ICON, mIcon);
            // The recurrence key is left out entirely when there is none.
            if (mRecur != null)
                json.put(JSON_RECUR, mRecur.toJson());
        } catch (Exception e) {
            // A failing put is logged, and the partly filled object is still returned.
            Utils.logException(e);
        }

        return json;
    }

    /**
     * Apply changes from this model to the Pocket Informant event
     * @param parent Callback handler
     * @param deviceModel Pocket Informant event we're updating
     */
    @Override
    public boolean saveToDevice(final PISyncAdapter parent, final BaseSyncableModel deviceModel) {
        // Starts from the base class result; each block below can only raise it to true.
        boolean retVal = super.saveToDevice(parent, deviceModel);
        try {
            // The cast is not covered by the catch below, which handles only ItemLookupException.
            final ModelEvent deviceEvent = (ModelEvent)deviceModel;

            // Calendar requires special lookup code
            retVal |= setDeviceLookupField("calendar", parent.mDeviceCalendarIndex, mCalendarUid, deviceEvent.getCalendarId(), new LookupSetter() {
                @Override
                public void setField(Object value) {
                    deviceEvent.setCalendarId((Long) value);
                }
            });
            if (!TextUtils.equals(deviceEvent.getSubject(), mTitle)) {
                deviceEvent.setSubject(mTitle);
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getLocation(), mLocation)) {
                deviceEvent.setLocation(mLocation);
                retVal = true;
            }
            if (deviceEvent.getDateStart() != mStartDate) {
                deviceEvent.setDateStart(mStartDate);
                retVal = true;
            }
            // The server zone is converted to device form before comparing, so the test and the
            // stored value use the same representation.
            String serverTz = tzServerToDevice(mStartDateTz);
            if (!TextUtils.equals(deviceEvent.getTimezoneStart(), serverTz)) {
                deviceEvent.setTimezoneStart(serverTz);
                retVal = true;
            }
            if (deviceEvent.getDateEnd() != mEndDate) {
                deviceEvent.setDateEnd(mEndDate);
                retVal = true;
            }
            serverTz = tzServerToDevice(mEndDateTz);
            if (!TextUtils.equals(deviceEvent.getTimezoneEnd(), serverTz)) {
                deviceEvent.setTimezoneEnd(serverTz);
                retVal = true;
            }
            if (deviceEvent.getAllDay() != mAllDay) {
                deviceEvent.setAllDay(mAllDay);
                retVal = true;
            }
            // The comparison runs in device terms. For example, server FREE (1) maps to device 0,
            // and any code outside the four constants maps to device 2.
            if (deviceEvent.getStatus() != statusServerToDevice(mBusyStatus)) {
                deviceEvent.setStatus(statusServerToDevice(mBusyStatus));
                retVal = true;
            }
            // Tags go through the device category index, and the setter receives the resulting
            // category string.
            retVal |= setDeviceCategories(parent.mDeviceCategoryIndex, mTags, deviceEvent.getCategories(), new LookupSetter() {
                @Override
                public void setField(Object value) {
                    deviceEvent.setCategories((String) value);
                }
            });
            if (deviceEvent.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
                deviceEvent.setPrivacy(sensitivityServerToDevice(mSensitivity));
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getNote(), mNote)) {
                deviceEvent.setNote(mNote);
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getModelIcon(), mIcon)) {
                deviceEvent.setModelIcon(mIcon);
                retVal = true;
            }
            // Three cases follow. The server has no recurrence but the device does, so the pattern
            // is cleared. The server has one, so a missing device pattern is created first and
            // then filled. Neither has one, so nothing changes.
            ModelRecur deviceRecur = deviceEvent.getPattern(parent.mDb);
            if (deviceRecur != null && mRecur == null) {
                deviceRecur = null;
                deviceEvent.setTempPattern(deviceRecur);
                retVal = true;
            } else if (mRecur != null) {
                if (deviceRecur == null) {
                    deviceRecur = new ModelRecur(ModelRecur.PARENT_TYPE_EVENT);
                    deviceEvent.setTempPattern(deviceRecur);
                    retVal = true;
                }
                // setTempPattern is called again when the fill changed anything, handing the
                // updated pattern to the event.
                if (mRecur.saveToDevice(parent, deviceRecur)) {
                    deviceEvent.setTempPattern(deviceRecur);
                    retVal = true;
                }
            }
        } catch (ItemLookupException e) {
            // Ignore lookup errors
            retVal = false;
        }
        // When a lookup fails, the catch sets the result to false even if earlier setters had
        // already changed the device event.
        return retVal;
    }

    /**
     * Read changes from the Pocket Informant event into this model
     * @param parent Callback handler
     * @param deviceModel Pocket Informant event we're reading from
     */
    @Override
    public boolean loadFromDevice(PISyncAdapter parent, final BaseSyncableModel deviceModel) {
        // Mirrors saveToDevice, copying values from the device event into these fields instead.
        boolean retVal = super.loadFromDevice(parent, deviceModel);
        try {
            final ModelEvent deviceEvent = (ModelEvent)deviceModel;

            // Calendar requires special lookup code
            retVal |= setServerLookupFields("calendar", parent.mDeviceCalendarIndex, mCalendarUid, parent.mDb.mTblCalendar.get(deviceEvent.getCalendarId()), parent.mSyncId, new LookupSetter() {
                @Override
                public void setField(Object value) {
                    mCalendarUid = (String) value;
                }
            });
            if (!TextUtils.equals(deviceEvent.getSubject(), mTitle)) {
                mTitle = deviceEvent.getSubject();
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getLocation(), mLocation)) {
                mLocation = deviceEvent.getLocation();
                retVal = true;
            }
            if (deviceEvent.getDateStart() != mStartDate) {
                mStartDate = deviceEvent.getDateStart();
                retVal = true;
            }
            // Converted to server form first, so the stored zone and the comparison match.
            String deviceTz = tzDeviceToServer(deviceEvent.getTimezoneStart());
            if (!TextUtils.equals(deviceTz, mStartDateTz)) {
                mStartDateTz = deviceTz;
                retVal = true;
            }
            if (deviceEvent.getDateEnd() != mEndDate) {
                mEndDate = deviceEvent.getDateEnd();
                retVal = true;
            }
            deviceTz = tzDeviceToServer(deviceEvent.getTimezoneEnd());
            if (!TextUtils.equals(deviceTz, mEndDateTz)) {
                mEndDateTz = deviceTz;
                retVal = true;
            }
            if (deviceEvent.getAllDay() != mAllDay) {
                mAllDay = deviceEvent.getAllDay();
                retVal = true;
            }
            // The change test runs in device terms. For example, device 2 maps to BUSY (0), which
            // maps back to 2, so the next load reports no change. A device value outside 0 to 3
            // also maps to BUSY and back to 2, so it reports a change on every load.
            if (deviceEvent.getStatus() != statusServerToDevice(mBusyStatus)) {
                mBusyStatus = statusDeviceToServer(deviceEvent.getStatus());
                retVal = true;
            }
            // Device categories are turned into a tag array through the category index; the setter
            // replaces mTags with it.
            retVal |= setServerCategories(parent.mDeviceCategoryIndex, mTags, parent.mDb, deviceEvent.getCategories(), parent.mSyncId, new LookupSetter() {
                @Override
                public void setField(Object value) {
                    mTags = (PIJSONArray) value;
                }
            });
            // Same round-trip test as the busy status, using the sensitivity mapping methods.
            if (deviceEvent.getPrivacy() != sensitivityServerToDevice(mSensitivity)) {
                mSensitivity = sensitivityDeviceToServer(deviceEvent.getPrivacy());
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getNote(), mNote)) {
                mNote = deviceEvent.getNote();
                retVal = true;
            }
            if (!TextUtils.equals(deviceEvent.getModelIcon(), mIcon)) {
                mIcon = deviceEvent.getModelIcon();
                retVal = true;
            }
            // The same three cases as saveToDevice, run in reverse. A server recurrence is dropped
            // when the device has none, and a blank one is created before loading when only the
            // device has one.
            ModelRecur deviceRecur = deviceEvent.getPattern(parent.mDb);
            if (mRecur != null && deviceRecur == null) {
                mRecur = null;
                retVal = true;
            } else if (deviceRecur != null) {
                if (mRecur == null) {
                    mRecur = new ModelPIORecur();
                    retVal = true;
                }
                if (mRecur.loadFromDevice(parent, deviceRecur))
                    retVal = true;
            }
        } catch (ItemLookupException e) {
            // Ignore lookup errors
            retVal = false;
        }
        // As in saveToDevice, a lookup failure returns false even when fields were already
        // changed.
        return retVal;
    }

    /**
     * Map from device busy status flags to server flags
     * @param deviceStatus
     */
    public static int statusDeviceToServer(int deviceStatus) {
        int status;
        // Device 0 is free, 1 is tentative and 3 is out of office; 2 and any other value become
        // busy. For example, 3 gives BUSY_STATUS_OUT_OF_OFFICE (3), and 7 gives BUSY_STATUS_BUSY
        // (0).
        switch (deviceStatus) {
        case 0: status = BUSY_STATUS_FREE; break;
        case 1: status = BUSY_STATUS_TENTATIVE; break;
        case 3: status = BUSY_STATUS_OUT_OF_OFFICE; break;
        default:
            status = BUSY_STATUS_BUSY;
        }
        return status;
    }

    /**
     * Map from server busy status flags to device flags
     * @param serverStatus
     */
    public static int statusServerToDevice(int serverStatus) {
        int status;
        // Inverse of statusDeviceToServer for the four constants; BUSY_STATUS_BUSY and any unknown
        // server code become device 2.
        switch (serverStatus) {
        case BUSY_STATUS_FREE: status = 0; break;
        case BUSY_STATUS_TENTATIVE: status = 1; break;
        case BUSY_STATUS_OUT_OF_OFFICE: status = 3; break;
        default:
            status = 2;
        }
        return status;
    }
}
