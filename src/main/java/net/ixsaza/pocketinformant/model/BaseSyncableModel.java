/*
 * Adds sync support on top of BaseModel: subclasses keep a modification time and one stored
 * external-id list, and the label-based accessors here read or rewrite single entries of that list
 * through BaseModel's parsing helpers.
 */
package net.ixsaza.pocketinformant.model;

@SuppressWarnings("deprecation")
public abstract class BaseSyncableModel extends BaseModel {
    public abstract void setModified(long lValue);
    
    public abstract String getExternalUID();
    
    public abstract void setExternalUID(String value);
    
    public String getExternalUID(String strUIDLabel) {
        String strUIDList = getExternalUID();
        return getExternalUID(strUIDList, strUIDLabel);
    }

    public void setExternalUID(String strUIDLabel, String strUIDValue) {
        String strUIDList = getExternalUID();
        strUIDList = setExternalUID(strUIDList, strUIDLabel, strUIDValue);
        setExternalUID(strUIDList);
    }
}
