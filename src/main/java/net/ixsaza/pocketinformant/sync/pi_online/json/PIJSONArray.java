package net.ixsaza.pocketinformant.sync.pi_online.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array of the online service, kept in the platform's org.json array.
 */
public class PIJSONArray {
	final JSONArray mJson;

	public PIJSONArray() {
		mJson = new JSONArray();
	}

	/**
	 * Parses JSON text, e.g. a list returned by the server.
	 */
	public PIJSONArray(String source) throws PIJSONException {
		try {
			mJson = new JSONArray(source);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	PIJSONArray(JSONArray json) {
		mJson = json;
	}

	public int length() {
		return mJson.length();
	}

	public String getString(int index) throws PIJSONException {
		try {
			return mJson.getString(index);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public int getInt(int index) throws PIJSONException {
		try {
			return mJson.getInt(index);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(int index) throws PIJSONException {
		try {
			return new PIJSONObject(mJson.getJSONObject(index));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	/**
	 * Appends a String, a number or a PIJSONObject.
	 */
	public PIJSONArray put(Object value) {
		mJson.put(PIJSONObject.unwrap(value));
		return this;
	}
}
