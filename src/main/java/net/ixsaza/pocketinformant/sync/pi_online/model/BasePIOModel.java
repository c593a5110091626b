package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONArray;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Base class for all remote server model items. All sub-classes override the
 * ModelBase class function to load/save items from/to JSON objects as these are
 * what are used when doing sync operations with the remote service.
 */
public abstract class BasePIOModel {
    // Reserved names for base item.
    public static final String JSON_UID = "uid";
    public static final String JSON_LAST_UPDATED = "lastUpdated";

    // Object fields
    String mUid; // UID of this item
    long mLastUpdated; // Time that this item was last updated

    /**
     * Callback the lookup helpers use to write a field; values passed here are Long, String,
     * PIJSONArray or null.
     */
    public static interface LookupSetter {
        public void setField(Object value);
    }

    // Exceptions
    public class ItemLookupException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    // Sensitivity constants
    public static final int SENSITIVITY_PIO_NORMAL = 0;
    public static final int SENSITIVITY_PIO_PERSONAL = 1;
    public static final int SENSITIVITY_PIO_PRIVATE = 2;
    public static final int SENSITIVITY_PIO_CONFIDENTIAL = 3;

    /**
     * Return the UID of this item used for syncing.
     * @return The UID of the item.
     */
    public String getUid() {
        return mUid;
    }

    /**
     * Sets the UID of this item used for syncing.
     * @param value The UID of the item.
     */
    public void setUid(String value) {
        mUid = value;
    }

    /**
     * Return if this item was or not synced with server
     * @return If this item has been synced or not
     */
    public boolean isNew() {
        // An empty UID counts as never synced, the same as null.
        return TextUtils.isEmpty(mUid);
    }

    /**
     * Return the time that this item was last updated.
     * @return The time the item was last updated.
     */
    public long getLastUpdated() {
        return mLastUpdated;
    }

    /**
     * Creates a new model object to be used for syncing.
     */
    public BasePIOModel() {
    }

    /**
     * Create the base with values from a JSON object.
     * @param json The JSON object to create base item with.
     */
    public BasePIOModel(PIJSONObject json) {
        // Missing keys leave the field at its default. A parse failure is printed and stops
        // reading of later keys, so mLastUpdated may stay 0.
        try {
            // UID
            if (json.has(JSON_UID))
                mUid = json.getString(JSON_UID);

            // Last Updated
            if (json.has(JSON_LAST_UPDATED))
                mLastUpdated = PIOnlineUtils.stringToDate(json
                        .getString(JSON_LAST_UPDATED));
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Converts the object into a JSON object for syncing.
     * @return A JSON-string object for syncable data.
     */
    public PIJSONObject toJson() {
        PIJSONObject json = new PIJSONObject();

        try {
            // Write UID, a new item gets a generated one
            if (mUid == null) {
                // Only null triggers generation; an empty UID is written unchanged. The generated
                // UID is not stored in mUid, so each call on a new item yields a different one.
                json.put(JSON_UID, "PIA_"
                        + UUID.randomUUID().toString());
            } else {
                json.put(JSON_UID, mUid);
            }
        } catch (Exception exc) {
            Utils.logException(exc);
        }

        return json;
    }

    /**
     * Saves the settings from the item into the device. This method is meant to
     * be overridden.
     * @param parent The sync adapter saving to the device.
     * @param deviceModel The device item to save settings to.
     */
    public boolean saveToDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        boolean retVal = false;

        // UID
        if (!deviceModel.getExternalUID(parent.mSyncId).equals(mUid)) {
            deviceModel.setExternalUID(parent.mSyncId, mUid);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Load the settings from the device into this object. This method is meant
     * to be overridden.
     * @param parent The sync adapter reading from the device.
     * @param deviceModel The device item to load settings from.
     */
    public boolean loadFromDevice(PISyncAdapter parent,
            BaseSyncableModel deviceModel) {
        boolean retVal = false;

        // UID
        if (!TextUtils.isEmpty(deviceModel.getExternalUID(parent.mSyncId))) {
            if (!deviceModel.getExternalUID(parent.mSyncId).equals(mUid))
                mUid = deviceModel.getExternalUID(parent.mSyncId);
        }

        // Always false here: taking over the device UID is not reported as a change.
        return retVal;
    }

    /**
     * Attempts to find a model item on the device by doing a simple lookup in
     * the specified index for the specified server item.
     * @param name The name of the item being looking up and displayed in the
     *            error message if the item doesn't exist.
     * @param index The index of items to lookup.
     * @param serverUid the server Uid to lookup in the index.
     * @param deviceId The device ID field to look up in the field (if it does
     *            exist, this method returns false)
     * @param setter Setter to update the lookup value if the IDs don't match.
     * @throws ItemLookupException throws exception if the item could not be
     *             found
     * @return Returns if this field has been changed or not
     */
    public boolean setDeviceLookupField(String name,
            Hashtable<String, BaseSyncableModel> index, String serverUid,
            long deviceId, LookupSetter setter) throws ItemLookupException {
        // With no default, a server UID missing from the index throws ItemLookupException.
        return this.setDeviceLookupField(name, index, serverUid, deviceId,
                setter, null);
    }

    /***
     * Attempts to find a model item on the device by doing a simple lookup in
     * the specified index for the specified server item.
     * @param name The name of the item being looking up and displayed in the
     *            error message if the item doesn't exist.
     * @param index The index of items to lookup.
     * @param serverUid the server Uid to lookup in the index.
     * @param deviceId The device ID field to look up in the field (if it does
     *            exist, this method returns false)
     * @param setter Setter to update the lookup value if the IDs don't match.
     * @param defaultVal The default value to set if the server UID does not
     *            exist.
     * @throws ItemLookupException throws exception if the item could not be
     *             found
     * @return Returns if this field has been changed or not
     */
    public boolean setDeviceLookupField(String name,
            Hashtable<String, BaseSyncableModel> index, String serverUid,
            long deviceId, LookupSetter setter, Long defaultVal)
            throws ItemLookupException {
        boolean retVal = false;

        // If there is no ID then this member needs to be cleared, if the field
        // is already cleared then do nothing.
        if (TextUtils.isEmpty(serverUid)) {
            // 0 stands for an unset device reference, so clearing writes 0L and only when
            // something was set.
            if (deviceId != 0) {
                setter.setField(0L);
                retVal = true;
            }
        }

        // Otherwise an ID is present in the member and we need to look up the
        // item by server UID, then compare the device item to current device
        // value and if they don't match, then update the device field.
        else {
            // Attempt to lookup server item from the index. If the index does
            // not have an item and we don't have a default value then indicate
            // the parent item should be discarded.
            if (!index.containsKey(serverUid) && defaultVal == null) {
                Log.e("PIOnline", "Could not find " + name
                        + " for server " + this.getLogType() + " \""
                        + this.getLogName() + "\" on device, " + this.getLogType()
                        + " skipped");
                throw new ItemLookupException();
            }

            // If the index has the UID, then lookup device item from the
            // server item
            Long value = defaultVal;

            if (index.containsKey(serverUid)) {
                BaseSyncableModel deviceModel =
                        index.get(serverUid);
                value = deviceModel.getId();
            }

            // The IDs do not match so the parent item device item needs to be
            // updated
            if (deviceId != value) {
                setter.setField(value);
                retVal = true;
            }
        }

        return retVal;
    }

    /***
     * Attempts to find a server item on the device by doing a simple lookup in
     * the specified index for the specified model item.
     * @param name The name of the lookup item.
     * @param index The index of server items.
     * @param externalId The server UID currently stored in the field.
     * @param model The device model item being compared to the index.
     * @param syncId The sync ID whose external UID of the model is used.
     * @param setter Setter to update the lookup value if the IDs don't match.
     * @throws ItemLookupException thrown if the lookup fails.
     * @return The changed flag.
     */
    public boolean setServerLookupFields(String name,
            Hashtable<String, BaseSyncableModel> index, String externalId,
            BaseSyncableModel model, String syncId, LookupSetter setter)
            throws ItemLookupException {
        boolean changed = false;

        // If there is no model then the server field must be erased, if it is
        // erased already, then nothing to do.
        if (model == null) {
            // Clearing the server field writes null, not an empty string.
            if (!TextUtils.isEmpty(externalId)) {
                setter.setField(null);
                changed = true;
            }
        }

        // Otherwise the server UID needs to match what the server uses.
        else {
            // Without an external UID the model can't be referenced on the
            // server.
            if (TextUtils.isEmpty(model.getExternalUID(syncId))) {
                Log.e("PIOnline", "Could not find server " + name
                        + " for device " + this.getLogType() + " \""
                        + model.toString() + "\", " + this.getLogType()
                        + " skipped");
                throw new ItemLookupException();
            }

            // If the UIDs do not match, update the server item with the device
            // ID
            if (!model.getExternalUID(syncId).equals(externalId)) {
                setter.setField(model.getExternalUID(syncId));
                changed = true;
            }
        }

        // Return if the settings was changed or not
        return changed;
    }

    /***
     * Attempts to find a device category by doing a simple lookup in the
     * specified index for the specified category.
     * @param index The device index of items to lookup.
     * @param serverIds Server IDs to lookup in the ServerIndex.
     * @param deviceList A list of the device items shown separated by comma
     * @param setter Setter to update the lookup value if the IDs don't match.
     * @throws ItemLookupException thrown if the lookup fails.
     * @return Returns if this field has been changed
     */
    public boolean setDeviceCategories(
            Hashtable<String, BaseSyncableModel> index, PIJSONArray serverIds,
            String deviceList, LookupSetter setter) throws ItemLookupException {
        boolean changed = false;

        // If there are no server categories then this member needs to be
        // cleared, if the field is already cleared then do nothing.
        if (serverIds == null || serverIds.length() == 0) {
            if (!TextUtils.isEmpty(deviceList)) {
                setter.setField("");
                changed = true;
            }
        }

        // Otherwise a list of IDs is present in the member and we need to
        // lookup each ID. Categories missing on the device are skipped.
        else {
            Vector<String> serverList = new Vector<String>();
            // Device list "Work,Home" becomes the names Work and Home for the membership checks
            // below.
            Vector<String> deviceListArray =
                    Utils.strManualExplode(',', deviceList);

            // Build the list of category names from the server IDs and
            // compare it with the device list.
            for (int x = 0; x < serverIds.length(); x++) {
                try {
                    // Grab off the server ID

                    String serverId = serverIds.getString(x);

                    // Attempt to lookup the device item based upon the server
                    // item.
                    if (!index.containsKey(serverId)) {
                        Log.e("PIOnline", "Could not find category for server "
                                + this.getLogType() + " \"" + this.getLogName()
                                + "\" on device, category skipped");
                    }

                    // Otherwise, add this category name to the list
                    else {
                        ModelCategory deviceCategory =
                                (ModelCategory) index.get(serverId);
                        serverList.add(deviceCategory.getName());

                        // A category not yet in the device list means a change
                        if (!deviceListArray.contains(deviceCategory.getName()))
                            changed = true;
                    }
                } catch (Exception exc) {
                    // Do nothing for error
                }
            }

            // A device category no longer on the server also means a change
            if (!serverList.containsAll(deviceListArray))
                changed = true;

            // If the list has changed, update the device category list
            if (changed)
                setter.setField(Utils.strAssemble(",", serverList));
        }

        // Return if the settings was changed or not
        return changed;
    }

    /**
     * Returns if a JSON array contains a certain value.
     * @param jsonArray The json array.
     * @param value The value to find.
     * @return If the string object was found in the array.
     */
    private boolean jsonArrayContains(PIJSONArray jsonArray, String value) {
        boolean found = false;

        // A null array contains nothing, so every lookup against it reports not found.
        if (jsonArray != null) {
            for (int x = 0; x < jsonArray.length(); x++) {
                try {
                    if (jsonArray.getString(x).equals(value)) {
                        found = true;
                        break;
                    }
                } catch (Exception exc) {
                    // Do nothing for error
                }
            }
        }

        return found;
    }

    /***
     * Attempts to find a server category by doing a simple lookup in the
     * specified index for the specified category.
     * @param index The device index of items to lookup.
     * @param serverIds Server IDs to lookup in the ServerIndex.
     * @param dbAdapter The database adapter
     * @param deviceList A list of the device items shown separated by comma
     * @param syncId The external ID of the server being synced to.
     * @param setter The setter to set the category ID list
     * @return if this field is changed
     */
    public boolean setServerCategories(
            Hashtable<String, BaseSyncableModel> index, PIJSONArray serverIds,
            MainDbInterface dbAdapter, String deviceList, String syncId,
            LookupSetter setter) {
        boolean changed = false;

        // If there are no device categories then the server member needs to be
        // cleared, if the field is already cleared then do nothing.
        if (TextUtils.isEmpty(deviceList)) {
            // Clearing writes null, and only when the server array holds entries.
            if (serverIds != null && serverIds.length() != 0) {
                setter.setField(null);
                changed = true;
            }
        }

        // Otherwise look up each device category by name and collect its
        // server UID. Categories missing on the device are skipped.
        else {
            PIJSONArray serverList = new PIJSONArray();
            Vector<String> deviceListArray =
                    Utils.strManualExplode(',', deviceList);

            for (String deviceName : deviceListArray) {
                // Attempt to lookup the device category by name
                ModelCategory deviceItem =
                        dbAdapter.mTblCategory.getCategoryByName(deviceName);

                if (deviceItem == null) {
                    Log.e("PIOnline", "Could not find category "
                            + deviceName + " for server " + this.getLogType()
                            + " \"" + this.getLogName()
                            + "\" on device, category skipped");
                }

                // Otherwise, add its server UID to the list
                else {
                    // The category's UID under this sync's external ID is what the server refers
                    // to.
                    String uid = deviceItem.getExternalUID(syncId);

                    // A UID not yet in the server list means a change
                    if (!this.jsonArrayContains(serverIds, uid)) {
                        changed = true;
                    }

                    serverList.put(uid);
                }
            }

            // A server UID no longer in the device list also means a change
            for (int x = 0; serverIds != null && x < serverIds.length(); x++) {
                try {
                    if (!this.jsonArrayContains(serverList, serverIds.getString(x)))
                        changed = true;
                } catch (Exception exc) {
                    // Do nothing for error
                }
            }

            // And finally if the list has changed, update the server category
            // list. The external code will be responsible for the actual
            // conversion.
            if (changed)
                setter.setField(serverList);
        }

        // Return if value has changed or not
        return changed;
    }

    /**
     * Converts a device sensitivity to a server sensitivity level.
     * @param value The device sensitivity to convert.
     * @return The server sensitivity level.
     */
    public static int sensitivityDeviceToServer(int value) {
        int retVal = SENSITIVITY_PIO_NORMAL;

        // Convert from device to server
        switch (value) {
            // Device values 1 to 3 map one-to-one; anything else, including negatives, becomes
            // normal.
            case 1:
                retVal = SENSITIVITY_PIO_PERSONAL;
                break;
            case 2:
                retVal = SENSITIVITY_PIO_PRIVATE;
                break;
            case 3:
                retVal = SENSITIVITY_PIO_CONFIDENTIAL;
                break;
            default:
                retVal = SENSITIVITY_PIO_NORMAL;
                break;
        }

        return retVal;
    }

    /**
     * Converts a server sensitivity level to a device sensitivity.
     * @param value The server sensitivity level to convert.
     * @return The device sensitivity.
     */
    public static int sensitivityServerToDevice(int value) {
        int retVal = 0;

        // Server to device
        switch (value) {
            // Inverse of sensitivityDeviceToServer; unknown server levels become device value 0.
            case SENSITIVITY_PIO_PERSONAL:
                retVal = 1;
                break;
            case SENSITIVITY_PIO_PRIVATE:
                retVal = 2;
                break;
            case SENSITIVITY_PIO_CONFIDENTIAL:
                retVal = 3;
                break;
            default:
                retVal = 0;
                break;
        }

        return retVal;
    }

    /**
     * Returns a string describing the object type that is being logged.
     * @return The logging coded of the object
     */
    public abstract String getLogType();
    
    /**
     * Returns the user displayable name of the object to use when logging.
     * @return The synced units.
     */
    public abstract String getLogName();
    
    /**
     * Converts an Olson identifier to a GMT offset id in string format.
     * @param olsonTZ The Olson identifier to convert.
     * @return The corresponding string GMT offset ID.
     */
    public static String tzDeviceToServer(String olsonTZ) {
        String retVal = "";

        // Only a time zone other than the default one is converted

        if (olsonTZ != null
                && !TimeZone.getDefault().getID().equals(olsonTZ)) {
            TimeZone itemTz = TimeZone.getTimeZone(olsonTZ);
            // Raw offset in seconds, e.g. 3600 for a zone one hour east of GMT.
            int offset = itemTz.getRawOffset() / 1000;
            retVal = Integer.toString(offset);
        }

        return retVal;
    }

    /**
     * Converts an a GMT offset id in string format to an Olson string id.
     * @param tzOffset The assumed string GMT offset ID.
     * @return The time zone ID to use on the device.
     */
    public static String tzServerToDevice(String tzOffset) {
        String retVal = "";

        // An empty value means the default time zone

        if (TextUtils.isEmpty(tzOffset)) {
            TimeZone itemTz = TimeZone.getDefault();
            retVal = itemTz.getID();
        } else {
            // Split the value at the pipe characters
            String[] tzList = tzOffset.split("\\|");

            if (tzList == null || tzList.length < 1) {
                TimeZone itemTz = TimeZone.getDefault();
                retVal = itemTz.getID();
            } else if (tzList.length == 1)
                retVal = tzOffset;

            // Otherwise, we can support a system id!
            else {
                // Grab off the first offset
                int currOffset = Integer.parseInt(tzList[0]);
                String[] ids = TimeZone.getAvailableIDs(currOffset * 1000);

                // If there are no available time zones for this TZ clear,
                // otherwise grab off the first available timezone for the
                // offset.
                if (ids == null || ids.length < 1) {
                    TimeZone itemTz = TimeZone.getDefault();
                    retVal = itemTz.getID();
                } else
                    retVal = ids[0];
            }
        }

        return retVal;
    }
}
