/*
 * Holds one attendee of an event: name, email, and integer codes for response status, relationship
 * and required or optional type, tied to the event by its id. It can be built from a database
 * Cursor or a Bundle, written back to a Bundle with save(), and turned into ContentValues for a
 * database write. Unlike the other models it does not extend BaseModel and has no id of its own.
 */
package net.ixsaza.pocketinformant.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class ModelAttendee {
    /**
     * Codes stored in the attendeeRelationship column; new attendees default to ATTENDEE.
     */
    public final static int RELATIONSHIP_NONE = 0;
    public final static int RELATIONSHIP_ATTENDEE = 1;
    public final static int RELATIONSHIP_ORGANIZER = 2;
    public final static int RELATIONSHIP_PERFORMER = 3;
    public final static int RELATIONSHIP_SPEAKER = 4;
    
    public final static int TYPE_NONE = 0;
    public final static int TYPE_REQUIRED = 1;
    public final static int TYPE_OPTIONAL = 2;
    
    /**
     * Response codes; a fresh object starts at STATUS_NONE because mStatus is left at its default
     * of 0.
     */
    public final static int STATUS_NONE = 0;
    public final static int STATUS_ACCEPTED = 1;
    public final static int STATUS_DECLINED = 2;
    public final static int STATUS_INVITED = 3;
    public final static int STATUS_TENTATIVE = 4;
        
    /**
     * Column names used by the Cursor constructor and getContentValues. The Bundle methods use the
     * same strings written out literally, so a rename must change both places.
     */
    public final static String FIELD_EVENT_ID = "event_id";
    public final static String FIELD_NAME = "attendeeName";
    public final static String FIELD_EMAIL = "attendeeEmail";
    public final static String FIELD_STATUS = "attendeeStatus";
    public final static String FIELD_RELATIONSHIP = "attendeeRelationship";
    public final static String FIELD_TYPE = "attendeeType";

    long mEventId;
    String mName;
    String mEmail;
    int mStatus;
    int mRelationship = RELATIONSHIP_ATTENDEE;
    int mType = TYPE_NONE;
   
    public void setEventId(long lValue) {
        mEventId = lValue;
    }
    
    public void setName(String strValue) {
        mName = strValue;
    }
    
    public String getName() {
        return mName;
    }
    
    public void setEmail(String strValue) {
        mEmail = strValue;
    }
    
    public String getEmail() {
        return mEmail;
    }
    
    public int getStatus() {
        return mStatus;
    }
    
    public void setStatus(int iValue) {
        mStatus = iValue;
    }
    
    public int getRelationship() {
        return mRelationship;
    }
    
    public void setRelationship(int iValue) {
        mRelationship = iValue;
    }

    public int getType() {
        return mType;
    }
    
    public void setType(int iValue) {
        mType = iValue;
    }
    
    /**
     * Shows the name, which is null until it is set or loaded.
     */
    @Override public String toString() {
        return mName;
    }
    
    public ModelAttendee() {
    }
    
    /**
     * Every column must be in the cursor's projection, or getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public ModelAttendee(Cursor cursor) {
        this();
        
        mEventId = cursor.getLong(cursor.getColumnIndexOrThrow(FIELD_EVENT_ID));
        mName = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_NAME));
        mEmail = cursor.getString(cursor.getColumnIndexOrThrow(FIELD_EMAIL));
        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_STATUS));
        mRelationship = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_RELATIONSHIP));
        mType = cursor.getInt(cursor.getColumnIndexOrThrow(FIELD_TYPE));
    }
    
    /**
     * Missing keys read as 0 or null, so a Bundle without attendeeRelationship yields
     * RELATIONSHIP_NONE rather than the ATTENDEE default.
     */
    public ModelAttendee(Bundle state) {
        this();
        
        mEventId = state.getLong("event_id");
        mName = state.getString("attendeeName");
        mEmail = state.getString("attendeeEmail");
        mStatus = state.getInt("attendeeStatus");
        mRelationship = state.getInt("attendeeRelationship");
        mType = state.getInt("attendeeType");
    }
    
    /**
     * Counterpart of the Bundle constructor; both must use identical keys.
     */
    public void save(Bundle state) {
        state.putLong("event_id", mEventId);
        state.putString("attendeeName", mName);
        state.putString("attendeeEmail", mEmail);
        state.putInt("attendeeStatus", mStatus);
        state.putInt("attendeeRelationship", mRelationship);
        state.putInt("attendeeType", mType);
    }
    
    /**
     * Includes event_id, so the written row stays bound to its event.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put(FIELD_EVENT_ID, mEventId);
        cv.put(FIELD_NAME, mName);
        cv.put(FIELD_EMAIL, mEmail);
        cv.put(FIELD_STATUS, mStatus);
        cv.put(FIELD_RELATIONSHIP, mRelationship);
        cv.put(FIELD_TYPE, mType);
        
        return cv;
    }
}
