/*
 * Holds one website entry of a contact (URL, type code and optional custom label) and copies it
 * between a contacts-provider Cursor, a saved-state Bundle, an editing map and ContentValues under
 * the Website column names. It also turns the stored text into a Uri, adding an http scheme when
 * none is given, and reports the URL as its main value. The type and value arrays describe the
 * eight type choices and the one editable field. getTypeLabel builds display text from the website
 * string and an optional type suffix.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class WebsiteInfo extends BaseInfo {

    /**
     * Starts empty; becomes null after a null column, a Bundle without URL or a map without URL,
     * and getUri then receives that null.
     */
    String mUrl = "";
    int mType;
    String mLabel = "";


    public WebsiteInfo() {
    }


    public WebsiteInfo(Cursor cur) {
        this();
        init(cur);
    }


    // BaseInfo Methods

    @Override
    public void init(Cursor cur) {
        super.init(cur);
        // getColumnIndexOrThrow throws IllegalArgumentException if URL, TYPE or LABEL is absent
        // from the projection.
        mUrl = cur
                .getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.URL));
        mType = cur.getInt(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.TYPE));
        mLabel = cur.getString(cur
                .getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Website.LABEL));
    }


    public String getUrl() {
        return mUrl;
    }


    /**
     * Uses the same scheme rule as the static overload on the stored URL.
     */
    public Uri getUri() {
        return getUri(mUrl);
    }


    public static Uri getUri(String url) {
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getScheme().length() == 0) {
            uri = Uri.parse("http://" + url);
        }
        return uri;
    }


    public void setUrl(String url) {
        mUrl = url;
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
        // Parallel to getTypeLabels: eight entries each, matched by index, with TYPE_CUSTOM last.
        int[] arr =
                {Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE,
                        Website.TYPE_HOME, Website.TYPE_WORK, Website.TYPE_FTP,
                        Website.TYPE_OTHER, Website.TYPE_CUSTOM};
        return arr;
    }


    @Override
    public int[] getTypeLabels() {
        int[] arr =
                {R.string.label_website_homepage, R.string.label_website_blog,
                        R.string.label_website_profile, R.string.label_website_home,
                        R.string.label_website_work, R.string.label_website_ftp,
                        R.string.label_website_other, R.string.label_website_custom};
        return arr;
    }


    @Override
    public String[] getValueKeys() {
        String[] arr = {Website.URL};
        return arr;
    }


    @Override
    public String[] getValueCompactKeys() {
        return null;
    }


    @Override
    public int[] getValueHints() {
        int[] arr = {R.string.label_contact_hint_website};
        return arr;
    }


    @Override
    public int[] getValueInputTypes() {
        // Text input with the URI keyboard variation for typing addresses.
        int[] arr = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI};
        return arr;
    }


    @Override
    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put(Website.URL, getUrl());
        return values;
    }


    @Override
    public void setValues(Map<String, String> values) {
        // A map without a URL entry sets the URL to null.
        setUrl(values.get(Website.URL));
    }


    @Override
    public String getMainValue() {
        // The URL itself serves as the main value.
        return getUrl();
    }


    @Override
    public String getTypeLabel(Context context) {
        String strTypeLabel = "";
        if (mLabel != null && mLabel.length() > 0) {
            // Switch to the custom string value if it already exists
            strTypeLabel = mLabel;
        } else {
            // Unlisted type codes fall back to the custom-label text, whereas SipInfo gives them
            // no suffix.
            int labelRes = R.string.label_website_custom;

            switch (mType) {
                case Website.TYPE_FTP:
                    labelRes = R.string.label_website_ftp;
                    break;
                case Website.TYPE_BLOG:
                    labelRes = R.string.label_website_blog;
                    break;
                case Website.TYPE_CUSTOM:
                    labelRes = R.string.label_website_custom;
                    break;
                case Website.TYPE_HOME:
                    labelRes = R.string.label_website_home;
                    break;
                case Website.TYPE_OTHER:
                    // A value of 0 suppresses the suffix, so TYPE_OTHER shows only the website
                    // string.
                    labelRes = 0;
                    break;
                case Website.TYPE_PROFILE:
                    labelRes = R.string.label_website_profile;
                    break;
                case Website.TYPE_HOMEPAGE:
                    labelRes = R.string.label_website_homepage;
                    break;
                case Website.TYPE_WORK:
                    labelRes = R.string.label_website_work;
                    break;
            }

            if (labelRes != 0) {
                // Example: TYPE_BLOG with no custom label yields the label_website text followed
                // by the lowercased label_website_blog text in parentheses. A custom label is
                // appended without lowercasing.
                strTypeLabel = context.getString(labelRes).toLowerCase();
            }
        }

        String retVal = context.getString(R.string.label_website);
        if (strTypeLabel.length() != 0) {
            retVal += " (" + strTypeLabel + ")";
        }

        return retVal;
    }


    @Override
    public void save(Bundle outState) {
        super.save(outState);
        outState.putString(Website.URL, mUrl);
        outState.putInt(Website.TYPE, mType);
        outState.putString(Website.LABEL, mLabel);
    }


    /**
     * Reads the keys written by save; absent keys give null strings and a type of 0.
     */
    @Override
    public void init(Bundle inState) {
        super.init(inState);
        mUrl = inState.getString(Website.URL);
        mType = inState.getInt(Website.TYPE);
        mLabel = inState.getString(Website.LABEL);
    }


    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // These are the provider columns of a Website data row; TYPE is stored as an integer.
        cv.put(Website.URL, mUrl);
        cv.put(Website.TYPE, mType);
        cv.put(Website.LABEL, mLabel);

        return cv;
    }
}
