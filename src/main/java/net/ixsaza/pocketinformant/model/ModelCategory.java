/*
 * Models a category with name, icon, colour, modification time, an external-id list and a bit set
 * of flags. Like ModelCalendar it loads from a Cursor or a Bundle and writes to a Bundle and to
 * ContentValues under matching keys, with id and modification time left out of equality. Its
 * colour defaults to empty, and getCharSequence adds a colour swatch after the name only when a
 * colour is set.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ColorPicker;

@SuppressWarnings("deprecation")
public class ModelCategory extends BaseSyncableModel {
    /**
     * Bit flags combined in mFlags, e.g. 3 is ANDROID_CALENDAR together with READ_ONLY; test one
     * with (getFlags() & FLAG) != 0.
     */
    public final static int FLAG_ANDROID_CALENDAR = 1;
    public final static int FLAG_READ_ONLY = 2;
    public final static int FLAG_SINGLE_SELECTION = 4;
    public final static int FLAG_READ_ONLY_CALENDAR = 8;
    
    public final static String UID_ANDROID_CALENDAR = "AndrCal";
    
    String mName = "";
    String mIcon = "";
    /**
     * Empty means no colour, so getCharSequence shows the name alone.
     */
    String mColor = "";
    long mModified;
    String mExternalUID = "";
    int mFlags;
    
    public String getName() {
        return mName;
    }
    
    public void setName(String strValue) {
        // Unlike ModelCalendar.setName, null is not mapped to "", so callers must pass a non-null
        // name.
        mName = strValue.trim();
    }
    
    public String getIcon() {
        return mIcon == null ? "" : mIcon;
    }
    
    public void setIcon(String strValue) {
        // Empty is stored as null and read back as "" by getIcon.
        if (strValue == null || strValue.length() == 0) {
            strValue = null;
        }
        mIcon = strValue;
    }
    
    public String getColor() {
        return mColor == null ? "" : mColor;
    }
    
    public void setColor(String strValue) {
        if (strValue == null || strValue.length() == 0) {
            strValue = null;
        }
        mColor = strValue;
    }
    
    public String getExternalUID() {
        return mExternalUID;
    }
    
    public void setExternalUID(String value) {
        mExternalUID = value;
    }
    
    public long getModified() {
        return mModified;
    }
    
    public void setModified(long lValue) {
        mModified = lValue;
    }
    
    public void modify() {
        setModified(System.currentTimeMillis());
    }
    
    public int getFlags() {
        return mFlags;
    }
    
    public void setFlags(int iValue) {
        mFlags = iValue;
    }
    
    @Override public String toString() {
        return mName;
    }
    
    public ModelCategory() {
    }
    
    @Override public String[] getNonComparableKeys() {
        // Two copies of one category saved at different times still compare equal because these
        // keys are dropped.
        return new String[] {"category_id", "modified"};
    }
    
    /**
     * Missing keys read as 0 or null, so an absent flags entry gives no flags set.
     */
    public ModelCategory(Bundle state) {
        this();
        
        mId = state.getLong("category_id");
        mName = state.getString("name");
        mIcon = state.getString("icon");
        mColor = state.getString("color");
        mExternalUID = state.getString("external_uid");
        mModified = state.getLong("modified");
        mFlags = state.getInt("flags");
    }
    
    /**
     * Each column must be in the cursor's projection, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public ModelCategory(Cursor cursor) {
        this();
        
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("category_id"));
        mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mIcon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        mColor = cursor.getString(cursor.getColumnIndexOrThrow("color"));
        mExternalUID = cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
        mModified = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
        mFlags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
    }

	public void save(Bundle state) {
        state.putLong("category_id", mId);
        state.putString("name", mName);
        state.putString("icon", mIcon);
        state.putString("color", mColor);
        state.putString("external_uid", mExternalUID);
        state.putLong("modified", mModified);
        state.putInt("flags", mFlags);
	}
    
    /**
     * category_id is included only on request; the other keys match the columns read by the Cursor
     * constructor.
     */
    public ContentValues getContentValues(boolean fIncludeId) {
        ContentValues cv = new ContentValues();
        if (fIncludeId) {
            cv.put("category_id", mId);
        }
        cv.put("name", mName);
        cv.put("icon", mIcon);
        cv.put("color", mColor);
        cv.put("external_uid", mExternalUID);
        cv.put("modified", mModified);
        cv.put("flags", mFlags);
        return cv;
    }
    
    /**
     * Reads the stored list and returns the value paired with the label, or "" when absent.
     */
    public String getExternalUID(String strUIDLabel) {
        String strUIDList = getExternalUID();
        return getExternalUID(strUIDList, strUIDLabel);
    }
    
    /**
     * Rewrites the whole stored list, with the label's entry replaced or appended.
     */
    public void setExternalUID(String strUIDLabel, String strUIDValue) {
        String strUIDList = getExternalUID();
        strUIDList = setExternalUID(strUIDList, strUIDLabel, strUIDValue);
        setExternalUID(strUIDList);
    }
    
    public CharSequence getCharSequence() {
        return getCharSequence(1.f);
    }
    
    public CharSequence getCharSequence(float multiple) {        
        SpannableStringBuilder text = new SpannableStringBuilder(getName());
        
        String strColor = getColor();
        if (strColor != null && strColor.length() != 0) {
            text.append("  ");
            
            ColorPicker.ColorPickerDrawable colorSwatch = new ColorPicker.ColorPickerDrawable(Utils.strToInt(strColor));
            float rTextSize = Utils.scale((new Paint()).getTextSize());
            // Same sizing as ModelCalendar: twice the scaled text size over 1.5, times multiple,
            // with width 1.5 times the height.
            int iColorSize = (int)(2 * rTextSize / 1.5f * multiple);
            colorSwatch.setSize((int)(iColorSize * 1.5), iColorSize);
            colorSwatch.setBounds(0, 0, colorSwatch.getIntrinsicWidth(), colorSwatch.getIntrinsicHeight());
            // The span covers the last of the two appended spaces, so one space separates name and
            // swatch.
            text.setSpan(new ImageSpan(colorSwatch, ImageSpan.ALIGN_BASELINE), text.length() - 1,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        return text;
    }
}
