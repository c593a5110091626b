package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Wrapper class for a standard alarms
 */
public class ModelPIOAlarm extends BasePIOModel {
    // Reserved names
    public static final String JSON_ITEM = "item";
    public static final String JSON_DATE = "triggerDate";
    public static final String JSON_RELATIVE = "relativeTrigger";
    public static final String JSON_ACTION = "action";
    public static final String JSON_SOUND = "sound";
    public static final String JSON_EMAIL = "email";
    public static final String JSON_SEQUENCE = "sequence";
    
    // Object fields
    String mItem; // The UID of the parent item
    long mTriggerDate; // Absolute trigger date
    /**
     * Kept in seconds, as the server sends it; the getter and setter work in minutes.
     */
    int mRelativeTrigger; // Offset of the trigger in seconds

    /**
     * Returns the UID of the item the alarm is placed on.
     * @return UID of the item.
     */
    public String getItem() {
        return mItem;
    }
    /**
     * Sets the UID of the item the alarm is placed on.
     * @param value The ID value.
     */
    public void setItem(String value) {
        mItem = value;
    }
    
    /**
     * The time that the alarm is set to trigger on, or a value of 0 if no time
     * is set.
     * @return The time from epoch that the alarm triggers.
     */
    public long getTriggerDate() {
        return mTriggerDate;
    }

    /**
     * Sets the time that the alarm is set to trigger on.
     * @param value The time from epoch.
     */
    public void setTriggerDate(long value) {
        mTriggerDate = value;
    }

    /**
     * Returns the number of minutes relative to the item date to trigger the
     * alarm.
     * @return Number of minutes relative to the date/time of the parent item to
     *         trigger the alarm. If the alarm is to trigger on only via an
     *         absolute date, the value is zero.
     */
    public int getRelativeTrigger() {
        // Integer division truncates: 90 stored seconds read as 1 minute, and negative offsets
        // round toward zero.
        return mRelativeTrigger / 60;
    }

    /**
     * Sets the number of minutes relative to the item date to trigger the
     * alarm.
     * @param value Number of minutes relative to the date/time of the parent
     *            item to trigger the alarm. If the alarm is to trigger on only
     *            via an absolute date, the value is zero.
     */
    public void setRelativeTrigger(int value) {
        // Minutes are stored as seconds, e.g. 15 becomes 900.
        mRelativeTrigger = value * 60;
    }

    /**
     * Returns a string describing the object type that is being logged.
     * @return The logging coded of the object
     */
    @Override
    public String getLogType() {
        return "alarm";
    }
    
    /**
     * Returns the user displayable name of the object to use when logging.
     * @return The synced units.
     */
    @Override
    public String getLogName() {
        // The relative part is logged in seconds, not minutes.
        return Utils.dateToWeekDateTimeStr(mTriggerDate) + " :: " + mRelativeTrigger;
    }
    
    /**
     * Creates a new model object to be used for syncing.
     */
    public ModelPIOAlarm() {
    }

    /**
     * Create the model with values from a JSON object.
     * @param json The JSON object to create model with.
     */
    public ModelPIOAlarm(PIJSONObject json) {
        super(json);

        // A failure stops reading of later keys. Missing keys leave 0 or null, which toJson treats
        // as unset.
        try {
            if (json.has(JSON_ITEM))
                mItem = json.getString(JSON_ITEM);
            if (json.has(JSON_DATE))
                mTriggerDate =
                        PIOnlineUtils.stringToDate(json
                                .getString(JSON_DATE));
            if (json.has(JSON_RELATIVE))
                mRelativeTrigger = json.getInt(JSON_RELATIVE);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Converts the object into a JSON object for syncing.
     * @return A JSON-string object for syncable data.
     */
    @Override
    public PIJSONObject toJson() {
        PIJSONObject json = super.toJson();

        try {
            // Set the fields
            json.put(JSON_ITEM, mItem);
            // Zero means unset, so a zero date or offset is left out of the JSON.
            if (mTriggerDate != 0)
                json.put(JSON_DATE, PIOnlineUtils
                        .dateToString(mTriggerDate));
            if (mRelativeTrigger != 0)
                json.put(JSON_RELATIVE, mRelativeTrigger);
        } catch (Exception exc) {
            Utils.logException(exc);
        }

        return json;
    }

    /**
     * Nothing is saved to the device here; always reports a change.
     * @param parent The sync adapter saving to the device.
     * @param deviceModel The device item to save settings to.
     */
    @Override
    public boolean saveToDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        return true;
    }

    /**
     * Nothing is loaded from the device here; always reports a change.
     * @param parent The sync adapter reading from the device.
     * @param deviceModel The device item to load settings from.
     */
    @Override
    public boolean loadFromDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        return true;
    }
}
