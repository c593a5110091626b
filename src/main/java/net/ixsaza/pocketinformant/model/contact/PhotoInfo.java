/*
 * Holds a contact photo as compressed image bytes. The bytes are stored raw in column data15 of a
 * cursor and ContentValues, but as a Base64 string in a Bundle or string map. setThumbnail
 * re-encodes a Bitmap as JPEG and getThumbnail decodes the bytes back, so passing a bitmap through
 * both is lossy.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.android.vending.licensing.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PhotoInfo extends BaseInfo {
	byte[] mThumbnail = null;
	
	public PhotoInfo() {
		
	}
	
	public PhotoInfo(Cursor cursor) {
		this();
		init(cursor);
	}
	
	@Override
	public void init(Cursor cursor) {
		super.init(cursor);
		mThumbnail = cursor.getBlob(cursor.getColumnIndexOrThrow("data15"));
	}

	@Override
	public void init(Bundle state) {
		super.init(state);

        try {
        	// Any exception here is swallowed and leaves mThumbnail at its earlier value, which is
        	// null for a new object.
        	mThumbnail = Base64.decode(state.getString("data15"));
		} catch (Exception e) {
		}
	}

	public Bitmap getThumbnail() {
		// Decodes a new Bitmap on each call and returns null when no bytes are held.
		return (mThumbnail == null)? null
				: BitmapFactory.decodeByteArray(mThumbnail, 0, mThumbnail.length);
	}
	
	public void setThumbnail(Bitmap pic) {
		if (pic == null) {
			mThumbnail = null;
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        // JPEG at quality 75, so the source bitmap's transparency is not kept.
	        pic.compress(Bitmap.CompressFormat.JPEG, 75, out);
	        mThumbnail = out.toByteArray();
		}
	}

	@Override
	public int[] getTypeKeys() {
		return null;
	}

	@Override
	public int[] getTypeLabels() {
		return null;
	}

	@Override
	public String[] getValueKeys() {
		return new String[] {
				"data15"
		};
	}

	@Override
	public String[] getValueCompactKeys() {
		return null;
	}

	@Override
	public int[] getValueHints() {
		// A single zero entry matching the single key, since the photo has no text hint.
		return new int[1];
	}

	@Override
	public int[] getValueInputTypes() {
		return new int[1];
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("data15", encodePhoto(mThumbnail));
		return values;
	}

	@Override
	public void setValues(Map<String, String> values) {
		mThumbnail = decodePhoto(values.get("data15"));
	}

	public static String encodePhoto(byte[] photo) {
        return (photo == null)? null
        	: Base64.encode(photo);
    }
	/**
	 * Returns null for null, empty or undecodable input, so callers never receive a decoding
	 * exception.
	 */
	public static byte[] decodePhoto(String photo) {
        if (photo != null && photo.length() > 0) {
        	try {
        		return Base64.decode(photo);
        	} catch (Exception e) {
        	}
        }
        return null;
    }

	@Override
	public void save(Bundle outState) {
		super.save(outState);		
        outState.putString("data15", encodePhoto(mThumbnail));		
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		// Raw bytes, not Base64, go into ContentValues, and a null thumbnail is put as null.
		cv.put("data15", mThumbnail);
		return cv;		
	}
}
