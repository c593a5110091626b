/*
 * Holds one exception to a recurring event series: the rule id, the parent event id, the original
 * occurrence date, a flag word and a modification stamp. An instance is built from a parent event,
 * a saved Bundle or a database Cursor. It is written back as a Bundle or ContentValues under the
 * same six key names. The deleted state is a bit in the flag word, read and changed through
 * getFlag and setFlag.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import net.ixsaza.pocketinformant.Utils;

public class ModelException extends BaseModel {

  //
  // Constants
  //

  // Flags
  public static final int FLAG_DELETED = 1;

  //
  // Members
  //

  long mRecurId;
  long mParentId;
  long mOriginalDate;
  int mFlags;
  long mModified;

  //
  // Accessors
  //

  public long getRecurID() {
    return mRecurId;
  }

  public void setRecurID(long lValue) {
    mRecurId = lValue;
  }

  public long getParentID() {
    return mParentId;
  }

  public void setParentID(long lValue) {
    mParentId = lValue;
  }

  public long getOriginalDate() {
    return mOriginalDate;
  }

  public void setOriginalDate(long lValue) {
    mOriginalDate = lValue;
  }

  public int getFlags() {
    return mFlags;
  }

  public void setFlags(int iValue) {
    mFlags = iValue;
  }

  public long getModified() {
    return mModified;
  }

  public void setModified(long lValue) {
    mModified = lValue;
  }

  //
  // Constructor and initializer
  //

  public ModelException() {
    super();
  }

  public ModelException(ModelEvent parent, long recurId, long originalDate, boolean deleted) {
    this();
    // A recurId of 0 means "not given", so the rule id is taken from the parent event.
    setRecurID(recurId == 0 ? parent.getRecurId() : recurId);
    // A deleted exception keeps the default parent id of 0; only a kept one is tied to the parent
    // event's id.
    if (!deleted)
      setParentID(parent.getId());
    setOriginalDate(Utils.truncateDate(originalDate));
    setFlag(FLAG_DELETED, deleted);
    // A newly built exception starts with a modification stamp of 0.
    setModified(0);
  }

  /**
   * Names the row id and the modification stamp as the keys that are not compared; both match the
   * names used by save and getContentValues.
   */
  @Override
  public String[] getNonComparableKeys() {
    return new String[] { "exception_id", "modified" };
  }

  //
  // Loaders
  //

  public ModelException(Bundle state) {
    this();
    // Bundle.getLong gives 0 for a missing key, so a partial bundle yields zero fields rather than
    // an error.
    mId = state.getLong("exception_id");
    mRecurId = state.getLong("recur_id");
    mParentId = state.getLong("parent_id");
    mOriginalDate = state.getLong("original_date");
    mFlags = state.getInt("flags");
    mModified = state.getLong("modified");
  }

  public ModelException(Cursor c) {
    this();
    // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
    // columns.
    mId = c.getLong(c.getColumnIndexOrThrow("exception_id"));
    mRecurId = c.getLong(c.getColumnIndexOrThrow("recur_id"));
    mParentId = c.getLong(c.getColumnIndexOrThrow("parent_id"));
    mOriginalDate = c.getLong(c.getColumnIndexOrThrow("original_date"));
    mFlags = c.getInt(c.getColumnIndexOrThrow("flags"));
    mModified = c.getLong(c.getColumnIndexOrThrow("modified"));
  }

  //
  // Persistance
  //

  @Override
  public void save(Bundle bundle) {
    bundle.putLong("exception_id", mId);
    bundle.putLong("recur_id", mRecurId);
    bundle.putLong("parent_id", mParentId);
    bundle.putLong("original_date", mOriginalDate);
    bundle.putInt("flags", mFlags);
    bundle.putLong("modified", mModified);
  }

  public ContentValues getContentValues(boolean bIncludeId) {
    ContentValues cv = new ContentValues();
    // With bIncludeId false the id is left out, so the map carries only the five data columns.
    if (bIncludeId)
      cv.put("exception_id", mId);
    cv.put("recur_id", mRecurId);
    cv.put("parent_id", mParentId);
    cv.put("original_date", mOriginalDate);
    cv.put("flags", mFlags);
    cv.put("modified", mModified);
    return cv;
  }

  //
  // Utility methods
  //

  public boolean getFlag(int iFlag) {
    return (getFlags() & iFlag) != 0;
  }

  /**
   * Changes only the given bits and keeps the rest: with flags 0, setFlag(FLAG_DELETED, true)
   * gives 1, and setFlag(FLAG_DELETED, false) then gives 1 & ~1 = 0.
   */
  public void setFlag(int iFlag, boolean bValue) {
    int iFlags = getFlags();
    if (bValue)
      iFlags = iFlags | iFlag;
    else
      iFlags = iFlags & ~iFlag;
    setFlags(iFlags);
  }

}
