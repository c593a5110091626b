package net.ixsaza.pocketinformant.sync.pi_online.model;

import net.ixsaza.pocketinformant.sync.pi_online.PIOnlineUtils;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

/**
 * Status information about a server item.
 */
public class ModelItemInfo {
    // Reserved keywords
    public static final String JSON_UID = "id";
    public static final String JSON_KIND = "kind";
    public static final String JSON_LAST_SEEN = "lastSeen";
    public static final String JSON_STATUS = "status";
    
    // Object fields
    String mUID; // The UID of the item
    String mKind; // The type of item being reported
    long mLastSeen; // The last time the server sent this item.
    String mStatus; // The status of the item

    /**
     * Returns the UID of this item.
     * @return The UID of the item.
     */
    public String getUid() {
        return mUID;
    }

    /**
     * Create the model with values from a JSON object.
     * @param json The JSON object to create model with.
     */
    public ModelItemInfo(PIJSONObject json) {

        // Every key is required. A missing or bad one ends reading silently: fields read before it
        // keep their values, later ones stay null or 0, in the order uid, kind, lastSeen, status.
        try {
            mUID = json.getString(JSON_UID);
            mKind = json.getString(JSON_KIND);
            mLastSeen =
                    PIOnlineUtils.stringToDate(json
                            .getString(JSON_LAST_SEEN));
            mStatus = json.getString(JSON_STATUS);
        } catch (Exception exc) {
        }
    }
}
