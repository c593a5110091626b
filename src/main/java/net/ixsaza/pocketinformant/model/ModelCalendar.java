/*
 * Models a calendar that is either kept in the app's own table or mirrored from the Android
 * calendar provider, the latter marked by a negative id. It loads from a Cursor or a Bundle and
 * saves to a Bundle and to ContentValues under the same keys. initFromAndroid fills it from a
 * provider row, using per-calendar preferences for visibility and colour. Colour and icon are
 * strings where empty is stored as null but read back as empty. getCharSequence builds a display
 * label of the name, a colour swatch and an optional caption line.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import java.util.TimeZone;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ColorPicker;
import net.ixsaza.pocketinformant.database.TableCalendarAndroid;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

@SuppressWarnings("deprecation")
public class ModelCalendar extends BaseSyncableModel {
    public final static String TYPE_INTERNAL = "calInternal";
    /**
     * Default colour as a signed ARGB integer; mColor starts as its decimal string.
     */
    public final static int DEFAULT_COLOR = -13408615;
    String mName = "";
    String mType = "";
    String mIcon = "";
    String mColor = Integer.toString(DEFAULT_COLOR);
    String mTimeZone = "";
    String mNote = "";
    /**
     * Milliseconds since the epoch when set through modify().
     */
    long mModified;
    boolean mVisible = true;
    String mExternalUID = "";
    
    public String getName() {
        return mName;
    }
    
    /**
     * Null becomes "" and surrounding whitespace is trimmed.
     */
    public void setName(String strValue) {
        if (strValue == null) {
            strValue = "";
        }
        mName = strValue.trim();
    }
    
    public String getType() {
        return mType;
    }
    
    public void setType(String strValue) {
        mType = strValue;
    }
    
    public String getIcon() {
        return mIcon == null ? "" : mIcon;
    }
    
    public void setIcon(String strValue) {
        // Empty is stored as null, which save and getContentValues pass on; getIcon turns it back
        // into "".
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
    
    public String getTimeZone() {
        return mTimeZone;
    }
    
    public void setTimeZone(String strValue) {
        mTimeZone = strValue;
    }
    
    public String getNote() {
        return mNote;
    }
    
    public void setNote(String strValue) {
        mNote = strValue;
    }
    
    public long getModified() {
        return mModified;
    }
    
    public void setModified(long lValue) {
        mModified = lValue;
    }
    
    public boolean getVisible() {
        return mVisible;
    }
    
    public void setVisible(boolean value) {
        mVisible = value;
    }
    
    public void modify() {
        setModified(System.currentTimeMillis());
    }
    
    public String getExternalUID() {
        return mExternalUID;
    }
    
    public void setExternalUID(String value) {
        mExternalUID = value;
    }
    
    /**
     * Android calendars carry negated ids, so a negative id marks one; 0 is a new calendar and
     * positive ids belong to the app's own table.
     */
    public boolean isAndroid() {
        return mId < 0;
    }
    
    @Override public String toString() {
        return mName;
    }
    
    public ModelCalendar() {
    }
    
    /**
     * Id and modification time are left out, so equals compares only the calendar's content.
     */
    @Override public String[] getNonComparableKeys() {
        return new String[] {"calendar_id", "modified"};
    }
    
    public ModelCalendar(Bundle state) {
        this();
        
        mId = state.getLong("calendar_id");
        mName = state.getString("name");
        mType = state.getString("type");
        mIcon = state.getString("icon");
        mColor = state.getString("color");
        mTimeZone = state.getString("time_zone");
        mNote = state.getString("note");
        mModified = state.getLong("modified");
        // Visibility travels as an int, 0 for hidden, matching save.
        mVisible = state.getInt("visible") == 0 ? false : true;
        mExternalUID = state.getString("external_uid");
    }
    
    public ModelCalendar(Cursor cursor) {
        this();
        
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("calendar_id"));
        mName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        mType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        mIcon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
        mColor = cursor.getString(cursor.getColumnIndexOrThrow("color"));
        mTimeZone = cursor.getString(cursor.getColumnIndexOrThrow("time_zone"));
        mNote = cursor.getString(cursor.getColumnIndexOrThrow("note"));
        mModified = cursor.getLong(cursor.getColumnIndexOrThrow("modified"));
        mVisible = cursor.getInt(cursor.getColumnIndexOrThrow("visible")) == 0 ? false : true;
        mExternalUID = cursor.getString(cursor.getColumnIndexOrThrow("external_uid"));
    }
    
    // Android calendars are stored with negated ids
    public void initFromAndroid(AppPreferences ss, Cursor cursor) {
        String strName = cursor.getString(cursor.getColumnIndexOrThrow(TableCalendarAndroid.CALENDAR_FIELD_NAME));
        String strOwner = cursor.getString(cursor.getColumnIndexOrThrow("ownerAccount"));
        if (TextUtils.isEmpty(strName)) {
            // Uses the owner account when the provider gives no name. Otherwise the owner is
            // appended in parentheses unless the name already contains it or it holds
            // calendar.google.com, so name "Work" with owner "team" becomes "Work (team)".
            strName = strOwner;
        } else if (!TextUtils.isEmpty(strOwner) && !TextUtils.isEmpty(strName)) {
            if (!strName.contains(strOwner)) {
                if (!strOwner.contains("calendar.google.com")) {
                    strName += " (" + strOwner + ")";
                }
            }
        }
        setName(strName);
        // Provider _id 5 becomes id -5; -getId() recovers 5 for the preference keys, e.g.
        // "CalendarGoogleVisible5" and "ColorCalendarAndroid5".
        setId(-cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        setVisible(ss.getBoolean("CalendarGoogleVisible" + (-getId())));
        // OR with 0xFF000000 forces a fully opaque alpha byte, and the colour is kept as a signed
        // decimal string.
        setColor("" + (0xFF000000 | ss.getInt("ColorCalendarAndroid" + (-getId()))));
        // The default zone is set first so it remains if reading the calendar's own zone column
        // throws.
        setTimeZone(TimeZone.getDefault().getID());
        try {
            setTimeZone(cursor.getString(cursor.getColumnIndexOrThrow(TableCalendarAndroid.CALENDAR_FIELD_TIMEZONE)));
        } catch (Exception e) {
        }
    }

    public void save(Bundle state) {
        state.putLong("calendar_id", mId);
        state.putString("name", mName);
        state.putString("type", mType);
        state.putString("icon", mIcon);
        state.putString("color", mColor);
        state.putString("time_zone", mTimeZone);
        state.putString("note", mNote);
        state.putLong("modified", mModified);
        state.putInt("visible", mVisible ? 1 : 0);
        state.putString("external_uid", mExternalUID);
    }
    
    /**
     * calendar_id is written only on request; the other keys match the columns read by the Cursor
     * constructor, so values round-trip.
     */
    public ContentValues getContentValues(boolean fIncludeId) {
        ContentValues cv = new ContentValues();
        if (fIncludeId) {
            cv.put("calendar_id", mId);
        }
        cv.put("name", mName);
        cv.put("type", mType);
        cv.put("icon", mIcon);
        cv.put("color", mColor);
        cv.put("time_zone", mTimeZone);
        cv.put("note", mNote);
        cv.put("modified", mModified);
        cv.put("visible", mVisible ? 1 : 0);
        cv.put("external_uid", mExternalUID);
        return cv;
    }
    
    public CharSequence getCharSequence() {
        return getCharSequence(null);
    }

    public CharSequence getCharSequence(String strCaption) {
        return getCharSequence(1.f, strCaption);
    }
    
    public CharSequence getCharSequence(float multiple) {
        return getCharSequence(multiple, null);
    }
    
    /**
     * Two spaces are appended and the image span replaces the last one, leaving a single space
     * between name and swatch.
     */
    public CharSequence getCharSequence(float multiple, String strCaption) {        
        SpannableStringBuilder text = new SpannableStringBuilder(getName());
        
        String strColor = getColor();
        if (strColor != null && strColor.length() != 0) {
            text.append("  ");
            
            ColorPicker.ColorPickerDrawable colorSwatch = new ColorPicker.ColorPickerDrawable(Utils.strToInt(strColor));
            float rTextSize = Utils.scale((new Paint()).getTextSize());
            // The swatch height is twice the scaled default text size divided by 1.5, times
            // multiple, and its width is 1.5 times that; a scaled size of 12 with multiple 1 gives
            // 16 high by 24 wide.
            int iColorSize = (int)(2 * rTextSize / 1.5f * multiple);
            colorSwatch.setSize((int)(iColorSize * 1.5), iColorSize);
            colorSwatch.setBounds(0, 0, colorSwatch.getIntrinsicWidth(), colorSwatch.getIntrinsicHeight());
            text.setSpan(new ImageSpan(colorSwatch, ImageSpan.ALIGN_BASELINE), text.length() - 1,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        
        if (strCaption != null) {
            // The caption is HTML-escaped before being wrapped, so markup in it shows as literal
            // text on a smaller second line.
            text.append(Html.fromHtml("<br><small>" + TextUtils.htmlEncode(strCaption) + "</small>"));
        }
        
        return text;
    }
}
