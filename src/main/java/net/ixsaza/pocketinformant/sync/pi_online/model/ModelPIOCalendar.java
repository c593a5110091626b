package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelCalendar;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Reads and saves basic calendar information such as name and color.
 */
public class ModelPIOCalendar extends BasePIOModel {
    // Reserved names
    public static final String JSON_TITLE = "title";
    public static final String JSON_NOTES = "notes";
    public static final String JSON_TZ = "tz";
    public static final String JSON_COLOR = "color";
    public static final String JSON_ICON = "icon";
    
    // Object fields
    String mTitle; // The name of the calendar
    String mNotes; // The notes associated with the calendar
    String mTz; // The GMT timezone offset of the calendar
    String mColor; // The color of the calendar to display
    String mIcon; // The icon of the calendar

    /**
     * Returns the name of the calendar
     * @return Title of the calendar.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns a string describing the object type that is being logged.
     * @return The logging coded of the object
     */
    @Override
    public String getLogType() {
        return "calendar";
    }
    
    /**
     * Returns the user displayable name of the object to use when logging.
     * @return The synced units.
     */
    @Override
    public String getLogName() {
        return mTitle;
    }
    
    /**
     * Creates a new model object to be used for syncing.
     */
    public ModelPIOCalendar() {
    }

    /**
     * Create the model with values from a JSON object.
     * @param json The JSON object to create model with.
     */
    public ModelPIOCalendar(PIJSONObject json) {
        super(json);

        try {
            if (json.has(JSON_TITLE))
                mTitle = json.getString(JSON_TITLE);
            if (json.has(JSON_NOTES))
                mNotes = json.getString(JSON_NOTES);
            if (json.has(JSON_TZ))
                mTz = json.getString(JSON_TZ);
            if (json.has(JSON_COLOR))
                mColor = json.getString(JSON_COLOR);
            if (json.has(JSON_ICON))
                mIcon = json.getString(JSON_ICON);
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
            json.put(JSON_TITLE,
                    TextUtils.isEmpty(mTitle) ? "..." : mTitle);
            // Notes, time zone and color are written even when null.
            json.put(JSON_NOTES, mNotes);
            json.put(JSON_TZ, mTz);
            json.put(JSON_COLOR, mColor);
        } catch (Exception exc) {
            Utils.logException(exc);
        }

        return json;
    }

    /**
     * Saves the settings from the object into the device.
     * @param parent The sync adapter saving to the device.
     * @param deviceModel The device item to save settings to.
     */
    @Override
    public boolean saveToDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        // Cast the model as a calendar
        ModelCalendar deviceCalendar = (ModelCalendar) deviceModel;
        // Starts from whether the external UID changed, so a UID update alone reports a change.
        boolean retVal = super.saveToDevice(parent, deviceModel);

        // Name
        if (!TextUtils.equals(deviceCalendar.getName(), mTitle)) {
            deviceCalendar.setName(mTitle);
            retVal = true;
        }

        // Note
        if (!TextUtils.equals(deviceCalendar.getNote(), mNotes)) {
            deviceCalendar.setNote(mNotes);
            retVal = true;
        }

        // Time zone

        // Convert the server offset to a device time zone ID
        String currTz = BasePIOModel.tzServerToDevice(mTz);

        if (!TextUtils.equals(deviceCalendar.getTimeZone(), currTz)) {
            deviceCalendar.setTimeZone(currTz);
            retVal = true;
        }

        // Color

        // Convert the server unit to a device member
        int currColor;

        // An empty server color means the default 0xFF336699, the same default used for an empty
        // device color.
        if (TextUtils.isEmpty(mColor))
            currColor = 0xFF336699;
        else
            currColor =
                    0xFF000000 | Integer.parseInt((mColor).substring(1), 16);

        // The device keeps the color as a signed decimal string: 0xFF336699 is stored and parsed
        // as "-13408615".
        if (currColor != (TextUtils.isEmpty(deviceCalendar.getColor()) ? 0xFF336699
                : Integer.parseInt(deviceCalendar.getColor()))) {
            deviceCalendar.setColor(currColor + "");
            retVal = true;
        }

        return retVal;
    }

    /**
     * Load the settings from the device into this object.
     * @param parent The sync adapter reading from the device.
     * @param deviceModel The device item to load settings from.
     */
    @Override
    public boolean loadFromDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        // Cast the model as a calendar
        ModelCalendar deviceCalendar = (ModelCalendar) deviceModel;
        boolean retVal = super.loadFromDevice(parent, deviceModel);

        // Name
        if (!TextUtils.equals(deviceCalendar.getName(), mTitle)) {
            mTitle = deviceCalendar.getName();
            retVal = true;
        }

        // Note
        if (!TextUtils.equals(deviceCalendar.getNote(), mNotes)) {
            mNotes = deviceCalendar.getNote();
            retVal = true;
        }

        // Time zone

        // Convert the device string to a GMT offset
        String currTz = BasePIOModel.tzDeviceToServer(deviceCalendar.getTimeZone());

        // An empty result for the default device zone replaces any server value, which counts as a
        // change.
        if (!TextUtils.equals(currTz, mTz)) {
            mTz = currTz;
            retVal = true;
        }

        // Color

        // Convert the server color to a device value for comparison
        int serverColor;

        if (TextUtils.isEmpty(mColor))
            serverColor = 0xFF336699;
        else
            serverColor =
                    0xFF000000 | Integer.parseInt((mColor).substring(1), 16);

        // Same default as the server side, so two empty colors compare equal and report no change.
        int currColor =
                TextUtils.isEmpty(deviceCalendar.getColor()) ? 0xFF336699
                        : Integer.parseInt(deviceCalendar.getColor());

        if (serverColor != currColor) {
            // Alpha is dropped and the value is padded to six hex digits, so 0xFF0000FF becomes
            // "#0000FF"; parsing that back still gives 0xFF0000FF.
            mColor = String.format("#%06X", currColor & 0xFFFFFF);
            retVal = true;
        }

        return retVal;
    }
}
