/*
 * Abstract base for the app's stored records, holding a numeric id where 0 marks a record not yet
 * saved. Subclasses write their fields into a Bundle with save(). equals() compares two models by
 * saving both and dropping the keys each subclass lists in getNonComparableKeys(). Static and
 * instance helpers parse and rewrite a comma-separated list of label.value external ids, pick a
 * colour from the first category that has one, and map the privacy levels to preference-controlled
 * visibility and colour.
 */
package net.ixsaza.pocketinformant.model;

import android.os.Bundle;
import android.text.TextUtils;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

@SuppressWarnings("deprecation")
public abstract class BaseModel {
    /**
     * Record id; 0 means not yet saved (see isNew), and ModelCalendar stores calendars taken from
     * Android with negative ids.
     */
    protected long mId;
    
    /**
     * Privacy levels used by checkPrivacy and getPrivacyColor; NORMAL, or any value outside 1 to
     * 3, is always shown and gets colour 0.
     */
    public final static int PRIVACY_NORMAL = 0;
    public final static int PRIVACY_PERSONAL = 1;
    public final static int PRIVACY_PRIVATE = 2;
    public final static int PRIVACY_CONFIDENTIAL = 3;
    
    public long getId() {
        return mId;
    }

    public void setId(long lValue) {
        mId = lValue;
    }
        
    /**
     * Must write every field under a fixed key, since equals() compares the resulting Bundles.
     */
    abstract public void save(Bundle state);
    
    /**
     * Keys removed from both Bundles before equals() compares them, so two copies of a record that
     * differ only in these keys count as equal.
     */
    abstract public String[] getNonComparableKeys();
    
    public boolean isNew() {
        return mId == 0;
    }
    
    /**
     * Overloads rather than overrides Object.equals, so it is only picked when the argument's
     * static type is BaseModel; null gives false.
     */
    public boolean equals(BaseModel other) {
        if (null != other) {
            Bundle vThis = new Bundle();
            Bundle vOther = new Bundle();
            
            this.save(vThis);
            other.save(vOther);

            String[] vNonComparable = this.getNonComparableKeys();
            // Only this object's key list is applied to both Bundles, so the comparison assumes
            // both sides are the same model type.
            for (int ii = 0; ii < vNonComparable.length; ii++) {
                vThis.remove(vNonComparable[ii]);
                vOther.remove(vNonComparable[ii]);
            }
            
            return Utils.isEqual(vThis, vOther);
        }
        return false;
    }
    
    public ModelRecur createPattern() {
        return new ModelRecur();
    }    
    
    // The UID list is a comma-separated list of "label.value" pairs
    public String getExternalUID(String strUIDList, String strUIDLabel) {
        // For list "a.1,b.2" and label "b" this returns "2". Pairs that are empty or do not split
        // into exactly two parts on '.' are skipped, and a missing label or an empty list gives
        // "".
        if (!TextUtils.isEmpty(strUIDList)) {
            String[] vUIDPairs = strUIDList.split(",");
            for (String strPair : vUIDPairs) {
                if (0 != strPair.length()) {
                    String[] vLabelUID = strPair.split("\\.");
                    if (2 == vLabelUID.length) {
                        if (strUIDLabel.equals(vLabelUID[0])) {
                            return vLabelUID[1];
                        }
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Returns a new list with the label's value replaced in place, or appended at the end when
     * absent: "a.1,b.2" with b=9 gives "a.1,b.9", with c=9 gives "a.1,b.2,c.9", and an empty list
     * gives "c.9". Labels and values must not contain ',' or '.', or getExternalUID will not find
     * the pair again.
     */
    public String setExternalUID(String strUIDList, String strUIDLabel, String strUIDValue) {
        String strResult = "";
        if (!TextUtils.isEmpty(strUIDList)) {
            String[] vUIDPairs = strUIDList.split(",");
            int iDest = 0;
            for (String strPair : vUIDPairs) {
                if (0 != strPair.length()) {
                    String[] vLabelUID = strPair.split("\\.");
                    if (2 == vLabelUID.length) {
                        if (strUIDLabel.equals(vLabelUID[0])) {
                            vUIDPairs[iDest] = strUIDLabel + "." + strUIDValue;
                            return Utils.strAssemble(",", vUIDPairs);
                        }
                    }
                }
                // iDest advances for every pair, empty ones included, so it always equals the
                // position of the pair being examined.
                iDest += 1;
            }
        }
        
        strResult = strUIDLabel + "." + strUIDValue;
        if (!TextUtils.isEmpty(strUIDList)) {
            strResult = strUIDList + "," + strResult;
        }
        
        return strResult;
    }
    
    /**
     * Returns the colour of the first listed category that has one. Names are trimmed, so "Work,
     * Home" looks up "Work" and then "Home"; null, empty or uncoloured lists give 0.
     */
    public static int getCategoryColor(MainDbInterface db, String strCategories) {
        int iResult = 0;
        if (strCategories != null) {
            String[] vNames = strCategories.split(",");
            if (!TextUtils.isEmpty(strCategories)) {
                for (String name : vNames) {
                    name = name.trim();
                    String strColor = db.mTblCategory.getCategoryColorByName(name);
                    if (!TextUtils.isEmpty(strColor)) {
                        iResult = Utils.strToInt(strColor);
                        break;
                    }
                }
            }
        }
        return iResult;
    }
    
    /**
     * True when a record of this privacy level may be shown, as set by the matching PrivacyShow
     * preference.
     */
    public static boolean checkPrivacy(AppPreferences ss, int iPrivacy) {
        boolean fResult = true;
        switch (iPrivacy) {
            case PRIVACY_PERSONAL:
                fResult = ss.getBoolean("PrivacyShowPersonal");
                break;
            case PRIVACY_PRIVATE:
                fResult = ss.getBoolean("PrivacyShowPrivate");
                break;
            case PRIVACY_CONFIDENTIAL:
                fResult = ss.getBoolean("PrivacyShowConfidential");
                break;
        }
        return fResult;
    }
    
    public static int getPrivacyColor(AppPreferences ss, int iPrivacy) {
        int iResult = 0;
        String strPrivacyIndication = ss.getString("PrivacyIndication");
        // PrivacyIndication "0" turns privacy colouring off, so every level gets 0.
        if (!strPrivacyIndication.equals("0")) {
            switch (iPrivacy) {
                case PRIVACY_PERSONAL:
                    iResult = ss.getInt("ColorPersonal");
                    break;
                case PRIVACY_PRIVATE:
                    iResult = ss.getInt("ColorPrivate");
                    break;
                case PRIVACY_CONFIDENTIAL:
                    iResult = ss.getInt("ColorConfidential");
                    break;
            }
        }
        return iResult;
    }
}
