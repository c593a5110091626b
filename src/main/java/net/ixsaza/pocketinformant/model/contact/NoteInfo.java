/*
 * Holds a single free-text note under key data1 and copies it between a cursor, a Bundle, a string
 * map and ContentValues. It has no type keys and no compact keys, and it offers one multi-line
 * text field.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;

public class NoteInfo extends BaseInfo {
	String mNote = "";
	
	public NoteInfo() {
		
	}
	
	public NoteInfo(Cursor cursor) {
		this();
		init(cursor);
	}
	
	@Override
	public void init(Cursor cursor) {
		super.init(cursor);
		mNote = cursor.getString(cursor.getColumnIndexOrThrow("data1"));	
	}
	
	@Override
	public void init(Bundle state) {
		super.init(state);
		// A Bundle without data1 leaves mNote null, not the empty default.
		mNote = state.getString("data1");	
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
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
				"data1"    
		};
	}

	@Override
	public String[] getValueCompactKeys() {
		return null;
	}

	@Override
	public int[] getValueHints() {
		return new int[] {
				R.string.label_contact_hint_note
		};
	}

	@Override
	public int[] getValueInputTypes() {
		// One entry, matching the single key. The multi-line flag lets the field hold line breaks.
		return new int[] {
				InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE,
		};
	}

	@Override
	public Map<String, String> getValues() {
		Map<String, String> values = new HashMap<String, String>();
		values.put("data1", getNote());
		return values;
	}

	@Override
	public void setValues(Map<String, String> values) {
		// A map lacking data1 likewise sets the note to null.
		setNote(values.get("data1"));
	}
	
	@Override
	public void save(Bundle outState) {
		super.save(outState);
		outState.putString("data1", mNote);
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("data1", mNote);
		return cv;
	}
}
