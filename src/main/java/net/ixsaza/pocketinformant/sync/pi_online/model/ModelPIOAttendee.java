package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Wrapper class for events that have an attendee associated with another item.
 */
public class ModelPIOAttendee extends BasePIOModel {
    // Reserved names
    public static final String JSON_EVENT = "event";
    public static final String JSON_EMAIL = "email";
    
    // Object fields
    String mEvent; // The UID of the parent item
    String mEmail; // The email of the person associated with the item

    /**
     * Returns the UID of the event the attendee is placed on.
     * @return UID of the item.
     */
    public String getEvent() {
        return mEvent;
    }
    
    /**
     * Sets the UID of the event the attendee is placed on.
     * @param value The ID value.
     */
    public void setEvent(String value) {
        mEvent = value;
    }

    /**
     * Returns the email of the person that was set as an attendee of the event.
     * @return E-mail address of person associated with the item. If the field
     *         is empty, then no e-mail is associated with the item.
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * Sets the email of the person that was set as an attendee of the event.
     * @param value E-mail address of person associated with the item. If the
     *            field is empty, then no e-mail is associated with the item.
     */
    public void setEmail(String value) {
        mEmail = value;
    }

    /**
     * Returns a string describing the object type that is being logged.
     * @return The logging coded of the object
     */
    @Override
    public String getLogType() {
        return "attendee";
    }
    
    /**
     * Returns the user displayable name of the object to use when logging.
     * @return The synced units.
     */
    @Override
    public String getLogName() {
        // May be null when the server sent no email.
        return mEmail;
    }
    
    /**
     * Creates a new model object to be used for syncing.
     */
    public ModelPIOAttendee() {
    }

    /**
     * Create the model with values from a JSON object.
     * @param json The JSON object to create model with.
     */
    public ModelPIOAttendee(PIJSONObject json) {
        super(json);

        // Missing keys leave the fields null; a failure on one key is printed and skips the rest.
        try {
            if (json.has(JSON_EVENT))
                mEvent = json.getString(JSON_EVENT);
            if (json.has(JSON_EMAIL))
                mEmail = json.getString(JSON_EMAIL);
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
            json.put(JSON_EVENT, mEvent);
            json.put(JSON_EMAIL, mEmail);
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
