/*
 * Holds one relation entry of a contact (a related person's name, a relation type code and an
 * optional custom label) and copies it between a contacts-provider Cursor, a saved-state Bundle, a
 * key/value map used for editing and ContentValues for writing back. Each path keys the values by
 * the Relation column names, so a value saved by one path is read back by its partner. The
 * getType* and getValue* methods describe the selectable types and the single editable field as
 * arrays whose indices correspond. getTypeLabel turns the label or type into display text.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class RelationInfo extends BaseInfo {

    /**
     * Starts empty but becomes null when read from a null column, from a Bundle without the NAME
     * key, or from a map without a NAME entry.
     */
    String mName = "";
    /**
     * Relation TYPE_* code. It is also 0 when read from a Bundle that lacks the key.
     */
    int mType;
    /**
     * Custom label; when non-empty it takes precedence over the type code in getTypeLabel.
     */
    String mLabel = "";


    public RelationInfo() {
    }


    /**
     * Fills the object from the cursor's current row, so the cursor must already be positioned on
     * a row that has the Relation columns.
     */
    public RelationInfo(Cursor cur) {
        this();
        init(cur);
    }


    // BaseInfo Methods

    @Override
    public void init(Cursor cur) {
        super.init(cur);
        // getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks NAME, TYPE
        // or LABEL, so an incomplete query fails here instead of leaving defaults.
        mName = cur.getString(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Relation.NAME));
        mType = cur.getInt(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Relation.TYPE));
        mLabel = cur.getString(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Relation.LABEL));
    }


    @Override
    public void init(Bundle savedInstanceState) {
        // Reads back the keys written by save, so the two must change together; a key absent from
        // the Bundle yields null for the strings and 0 for the type.
        super.init(savedInstanceState);
        mName =
                savedInstanceState.getString(ContactsContract.CommonDataKinds.Relation.NAME);
        mType = savedInstanceState.getInt(ContactsContract.CommonDataKinds.Relation.TYPE);
        mLabel =
                savedInstanceState.getString(ContactsContract.CommonDataKinds.Relation.LABEL);
    }


    public String getName() {
        return mName;
    }


    public void setName(String name) {
        mName = name;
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
        // Order matters: index i here pairs with index i of getTypeLabels, 15 entries each with
        // TYPE_CUSTOM last, so reordering one array without the other mislabels the types.
        int[] arr =
                {Relation.TYPE_ASSISTANT, Relation.TYPE_BROTHER, Relation.TYPE_CHILD,
                        Relation.TYPE_DOMESTIC_PARTNER, Relation.TYPE_FATHER,
                        Relation.TYPE_FRIEND, Relation.TYPE_MANAGER, Relation.TYPE_MOTHER,
                        Relation.TYPE_PARENT, Relation.TYPE_PARTNER,
                        Relation.TYPE_REFERRED_BY, Relation.TYPE_RELATIVE,
                        Relation.TYPE_SISTER, Relation.TYPE_SPOUSE,
                        Relation.TYPE_CUSTOM};
        return arr;
    }


    @Override
    public int[] getTypeLabels() {
        int[] arr =
                {R.string.label_relation_assistant, R.string.label_relation_brother,
                        R.string.label_relation_child,
                        R.string.label_relation_domestic_partner,
                        R.string.label_relation_father, R.string.label_relation_friend,
                        R.string.label_relation_manager, R.string.label_relation_mother,
                        R.string.label_relation_parent, R.string.label_relation_partner,
                        R.string.label_relation_referred_by,
                        R.string.label_relation_relative, R.string.label_relation_sister,
                        R.string.label_relation_spouse, R.string.label_relation_custom};
        return arr;
    }


    @Override
    public String[] getValueKeys() {
        // One editable value, keyed by NAME; the one-element hint and input-type arrays below line
        // up with it by index.
        String[] arr = {Relation.NAME};
        return arr;
    }


    @Override
    public String[] getValueCompactKeys() {
        // Returns null rather than an empty array, so callers must check for null before use.
        return null;
    }


    @Override
    public int[] getValueHints() {
        int[] arr = {R.string.label_contact_hint_relation};
        return arr;
    }


    @Override
    public int[] getValueInputTypes() {
        // Plain text with each word's first letter capitalized, as suits a person's name.
        int[] arr = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS};
        return arr;
    }


    @Override
    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put(Relation.NAME, getName());
        return values;
    }


    @Override
    public void setValues(Map<String, String> values) {
        // If the map has no NAME entry, the name becomes null.
        setName(values.get(Relation.NAME));
    }


    @Override
    public String getTypeLabel(Context context) {
        String strTypeLabel;
        // Null and empty labels both fall through to the type lookup.
        if (mLabel != null && mLabel.length() > 0) {
            // Switch to the custom string value if it already exists
            strTypeLabel = mLabel;
        } else {
            // Type codes not matched below keep this default, which is the same text TYPE_CUSTOM
            // gets.
            int labelRes = R.string.label_relation_custom_view;
            switch (mType) {
                case Relation.TYPE_ASSISTANT:
                    labelRes = R.string.label_relation_assistant;
                    break;
                case Relation.TYPE_BROTHER:
                    labelRes = R.string.label_relation_brother;
                    break;
                case Relation.TYPE_CHILD:
                    labelRes = R.string.label_relation_child;
                    break;
                case Relation.TYPE_CUSTOM:
                    labelRes = R.string.label_relation_custom_view;
                    break;
                case Relation.TYPE_DOMESTIC_PARTNER:
                    labelRes = R.string.label_relation_domestic_partner;
                    break;
                case Relation.TYPE_FATHER:
                    labelRes = R.string.label_relation_father;
                    break;
                case Relation.TYPE_FRIEND:
                    labelRes = R.string.label_relation_friend;
                    break;
                case Relation.TYPE_MANAGER:
                    labelRes = R.string.label_relation_manager;
                    break;
                case Relation.TYPE_MOTHER:
                    labelRes = R.string.label_relation_mother;
                    break;
                case Relation.TYPE_PARENT:
                    labelRes = R.string.label_relation_parent;
                    break;
                case Relation.TYPE_PARTNER:
                    labelRes = R.string.label_relation_partner;
                    break;
                case Relation.TYPE_REFERRED_BY:
                    labelRes = R.string.label_relation_referred_by;
                    break;
                case Relation.TYPE_RELATIVE:
                    labelRes = R.string.label_relation_relative;
                    break;
                case Relation.TYPE_SISTER:
                    labelRes = R.string.label_relation_sister;
                    break;
                case Relation.TYPE_SPOUSE:
                    labelRes = R.string.label_relation_spouse;
                    break;
            }

            // Unlike SipInfo and WebsiteInfo, the text is returned as is: it is not lowercased and
            // has no prefix.
            strTypeLabel = context.getString(labelRes);
        }

        return strTypeLabel;
    }


    @Override
    public void save(Bundle outState) {
        super.save(outState);
        // These keys must match those read in init(Bundle).
        outState.putString(Relation.NAME, mName);
        outState.putInt(Relation.TYPE, mType);
        outState.putString(Relation.LABEL, mLabel);
    }


    @Override
    public ContentValues getContentValues() {
        // Keys are the provider's Relation column names. TYPE is stored as an integer, and a null
        // name or label is put as null.
        ContentValues cv = new ContentValues();
        cv.put(Relation.NAME, mName);
        cv.put(Relation.TYPE, mType);
        cv.put(Relation.LABEL, mLabel);

        return cv;
    }
}
