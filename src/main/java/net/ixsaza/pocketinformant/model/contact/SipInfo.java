/*
 * Holds one SIP address entry of a contact (address, type code and optional custom label) and
 * copies it between a contacts-provider Cursor, a saved-state Bundle, an editing map and
 * ContentValues, keyed throughout by the SipAddress column names. The type and value arrays
 * describe the four selectable types and the single editable field. getTypeLabel builds display
 * text from the SIP string plus an optional type suffix in parentheses.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class SipInfo extends BaseInfo {

    /**
     * Starts empty; becomes null if read from a null column, from a Bundle without the key, or
     * from a map without SIP_ADDRESS.
     */
    String mAddress = "";
    int mType;
    String mLabel = "";


    public SipInfo() {
    }


    public SipInfo(Cursor cur) {
        this();
        init(cur);
    }


    // BaseInfo Methods

    @Override
    public void init(Cursor cur) {
        super.init(cur);
        // Throws IllegalArgumentException if the projection lacks any of the three columns; the
        // cursor must already be on a row.
        mAddress = cur
                .getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
        mType = cur.getInt(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.SipAddress.TYPE));
        mLabel = cur.getString(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.SipAddress.LABEL));
    }


    @Override
    public void init(Bundle savedInstanceState) {
        // Mirrors save; keys absent from the Bundle give null strings and a type of 0.
        super.init(savedInstanceState);
        mAddress =
                savedInstanceState
                        .getString(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
        mType =
                savedInstanceState
                        .getInt(ContactsContract.CommonDataKinds.SipAddress.TYPE);
        mLabel =
                savedInstanceState
                        .getString(ContactsContract.CommonDataKinds.SipAddress.LABEL);
    }


    public String getAddress() {
        return mAddress;
    }


    public void setAddress(String address) {
        mAddress = address;
    }


    @Override
    public int getType() {
        return mType;
    }


    @Override
    public void setType(int type) {
        mType = type;
    }


    @Override
    public String getLabel() {
        return mLabel;
    }


    @Override
    public void setLabel(String label) {
        mLabel = label;
    }


    @Override
    public int[] getTypeKeys() {
        // Parallel to getTypeLabels: four entries each, matched by index, with TYPE_CUSTOM last.
        int[] arr =
                {SipAddress.TYPE_HOME, SipAddress.TYPE_WORK, SipAddress.TYPE_OTHER,
                        SipAddress.TYPE_CUSTOM};
        return arr;
    }


    @Override
    public int[] getTypeLabels() {
        int[] arr =
                {R.string.label_sip_home, R.string.label_sip_work,
                        R.string.label_sip_other, R.string.label_sip_custom};
        return arr;
    }


    @Override
    public String[] getValueKeys() {
        String[] arr = {SipAddress.SIP_ADDRESS};
        return arr;
    }


    @Override
    public String[] getValueCompactKeys() {
        return null;
    }


    @Override
    public int[] getValueHints() {
        int[] arr = {R.string.label_contact_hint_sip};
        return arr;
    }


    @Override
    public int[] getValueInputTypes() {
        // Text input with the email-address variation, which fits the user@host form of SIP
        // addresses.
        int[] arr = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS};
        return arr;
    }


    @Override
    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put(SipAddress.SIP_ADDRESS, getAddress());
        return values;
    }


    @Override
    public void setValues(Map<String, String> values) {
        // A map without SIP_ADDRESS sets the address to null.
        setAddress(values.get(SipAddress.SIP_ADDRESS));
    }


    @Override
    public String getTypeLabel(Context context) {
        // Starts empty so the length check below works when neither a label nor a type text is
        // found.
        String strTypeLabel = "";
        if (mLabel != null && mLabel.length() > 0) {
            // Switch to the custom string value if it already exists
            strTypeLabel = mLabel;
        } else {
            // A value of 0 means no suffix. It stays 0 for TYPE_OTHER, for TYPE_CUSTOM with no
            // label and for any unlisted code.
            int labelRes = 0;

            switch (mType) {
                case SipAddress.TYPE_HOME:
                    labelRes = R.string.label_sip_home;
                    break;
                case SipAddress.TYPE_WORK:
                    labelRes = R.string.label_sip_work;
                    break;
                case SipAddress.TYPE_OTHER:
                    labelRes = 0;
                    break;
            }

            if (labelRes != 0) {
                // Only text taken from resources is lowercased; a custom mLabel is appended as
                // typed.
                strTypeLabel = context.getString(labelRes).toLowerCase();
            }
        }

        // Example: TYPE_WORK with an empty label gives the label_sip text followed by the
        // lowercased label_sip_work text in parentheses. TYPE_OTHER gives the label_sip text
        // alone. The label "Office" gives the label_sip text followed by " (Office)".
        String retVal = context.getString(R.string.label_sip);
        if (strTypeLabel.length() != 0) {
            retVal += " (" + strTypeLabel + ")";
        }

        return retVal;
    }


    @Override
    public void save(Bundle outState) {
        super.save(outState);
        // These keys must match those read in init(Bundle).
        outState.putString(SipAddress.SIP_ADDRESS, mAddress);
        outState.putInt(SipAddress.TYPE, mType);
        outState.putString(SipAddress.LABEL, mLabel);
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // Keyed by the SipAddress provider columns; TYPE is stored as an integer.
        cv.put(SipAddress.SIP_ADDRESS, mAddress);
        cv.put(SipAddress.TYPE, mType);
        cv.put(SipAddress.LABEL, mLabel);

        return cv;
    }
}
