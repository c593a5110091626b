/*
 * Holds one lookup entry, such as a context, project, mission, goal or compass item, chosen by an
 * integer type code. Each entry has a display value, five free-text custom fields, an external UID
 * string and a modification stamp. Entries are filled from a Bundle or a database Cursor and
 * written back as a Bundle or ContentValues under the same key names. The label-based UID methods
 * pass the whole stored UID string through inherited helpers and keep the string they return.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

public class ModelLookup extends BaseSyncableModel {

  //
  // Constants
  //

  // Lookup types
  public static final int TYPE_CONTEXT = 1;
  public static final int TYPE_PROJECT = 2;
  public static final int TYPE_MISSION = 3;
  public static final int TYPE_GOALS = 4;
  public static final int TYPE_COMPASS = 5;

  //
  // Members
  //

  int mType;
  /**
   * The strings start empty rather than null, but the Bundle and Cursor loaders can replace them
   * with null when a key is absent or a column is NULL.
   */
  String mValue = "";
  String mCustomField1 = "";
  String mCustomField2 = "";
  String mCustomField3 = "";
  String mCustomField4 = "";
  String mCustomField5 = "";
  String mExternalUID = "";
  long mModified;

  //
  // Accessors
  //

  public int getType() {
    return mType;
  }

  public void setType(int iType) {
    mType = iType;
  }

  public String getValue() {
    return mValue;
  }

  public void setValue(String strValue) {
    mValue = strValue;
  }

  public String getCustomField1() {
    return mCustomField1;
  }

  public void setCustomField1(String strValue) {
    mCustomField1 = strValue;
  }

  public String getCustomField2() {
    return mCustomField2;
  }

  public void setCustomField2(String strValue) {
    mCustomField2 = strValue;
  }

  public String getCustomField3() {
    return mCustomField3;
  }

  public void setCustomField3(String strValue) {
    mCustomField3 = strValue;
  }

  public String getCustomField4() {
    return mCustomField4;
  }

  public void setCustomField4(String strValue) {
    mCustomField4 = strValue;
  }

  public String getCustomField5() {
    return mCustomField5;
  }

  public void setCustomField5(String strValue) {
    mCustomField5 = strValue;
  }

  @Override
  public String getExternalUID() {
    return mExternalUID;
  }

  @Override
  public void setExternalUID(String strValue) {
    mExternalUID = strValue;
  }

  public long getModified() {
    return mModified;
  }

  @Override
  public void setModified(long lValue) {
    mModified = lValue;
  }

  //
  // Constructor and initializer
  //

  public ModelLookup() {
    super();
  }

  /**
   * Only the type is set; the strings keep their empty defaults and the modification stamp stays
   * 0.
   */
  public ModelLookup(int iType) {
    this();
    setType(iType);
  }

  /**
   * Names the row id and the modification stamp as the keys that are not compared, matching the
   * names written by save and getContentValues.
   */
  @Override
  public String[] getNonComparableKeys() {
    return new String[] { "lookup_id", "modified" };
  }

  //
  // Loaders
  //

  public ModelLookup(Bundle state) {
    this();
    mId = state.getLong("lookup_id");
    mType = state.getInt("type");
    mValue = state.getString("value");
    mCustomField1 = state.getString("custom_field_1");
    mCustomField2 = state.getString("custom_field_2");
    mCustomField3 = state.getString("custom_field_3");
    mCustomField4 = state.getString("custom_field_4");
    mCustomField5 = state.getString("custom_field_5");
    mExternalUID = state.getString("external_uid");
    mModified = state.getLong("modified");
  }

  public ModelLookup(Cursor c) {
    this();
    // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is missing
    // from the cursor.
    mId = c.getLong(c.getColumnIndexOrThrow("lookup_id"));
    mType = c.getInt(c.getColumnIndexOrThrow("type"));
    mValue = c.getString(c.getColumnIndexOrThrow("value"));
    mCustomField1 = c.getString(c.getColumnIndexOrThrow("custom_field_1"));
    mCustomField2 = c.getString(c.getColumnIndexOrThrow("custom_field_2"));
    mCustomField3 = c.getString(c.getColumnIndexOrThrow("custom_field_3"));
    mCustomField4 = c.getString(c.getColumnIndexOrThrow("custom_field_4"));
    mCustomField5 = c.getString(c.getColumnIndexOrThrow("custom_field_5"));
    mExternalUID = c.getString(c.getColumnIndexOrThrow("external_uid"));
    mModified = c.getLong(c.getColumnIndexOrThrow("modified"));
  }

  //
  // Persistance
  //

  @Override
  public void save(Bundle bundle) {
    bundle.putLong("lookup_id", mId);
    bundle.putInt("type", mType);
    bundle.putString("value", mValue);
    bundle.putString("custom_field_1", mCustomField1);
    bundle.putString("custom_field_2", mCustomField2);
    bundle.putString("custom_field_3", mCustomField3);
    bundle.putString("custom_field_4", mCustomField4);
    bundle.putString("custom_field_5", mCustomField5);
    bundle.putString("external_uid", mExternalUID);
    bundle.putLong("modified", mModified);
  }

  public ContentValues getContentValues(boolean bIncludeId) {
    ContentValues cv = new ContentValues();
    // With bIncludeId false the id is left out and only the nine data columns are put.
    if (bIncludeId)
      cv.put("lookup_id", mId);
    cv.put("type", mType);
    cv.put("value", mValue);
    cv.put("custom_field_1", mCustomField1);
    cv.put("custom_field_2", mCustomField2);
    cv.put("custom_field_3", mCustomField3);
    cv.put("custom_field_4", mCustomField4);
    cv.put("custom_field_5", mCustomField5);
    cv.put("external_uid", mExternalUID);
    cv.put("modified", mModified);
    return cv;
  }

  //
  // Utility functions
  //

  public void modify() {
    // Stamps the entry with the current wall-clock time in milliseconds since the epoch,
    // overwriting any earlier stamp.
    setModified(System.currentTimeMillis());
  }

  @Override
  public String toString() {
    // The display value alone stands for the entry as text, so a null value loaded from a Bundle
    // or Cursor is returned as null.
    return mValue;
  }
  
  @Override
  public String getExternalUID(String strUIDLabel) {
    // Reads the entry for the given label out of the stored UID string through the inherited
    // two-argument helper.
    return getExternalUID(getExternalUID(), strUIDLabel);
  }

  @Override
  public void setExternalUID(String strUIDLabel, String strUIDValue) {
    // Passes the current UID string, the label and the value to the inherited three-argument
    // helper and stores the string it returns, so the change lands only in the single UID field.
    setExternalUID(setExternalUID(getExternalUID(), strUIDLabel, strUIDValue));
  }

}
