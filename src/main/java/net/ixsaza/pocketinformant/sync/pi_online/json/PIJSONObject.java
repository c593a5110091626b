package net.ixsaza.pocketinformant.sync.pi_online.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object of the online service, kept in the platform's org.json object. Getters throw
 * PIJSONException for a missing key or a value of the wrong type; put with a null value removes
 * the key.
 */
public class PIJSONObject {
	final JSONObject mJson;

	public PIJSONObject() {
		mJson = new JSONObject();
	}

	/**
	 * Parses JSON text, e.g. a server response.
	 */
	public PIJSONObject(String source) throws PIJSONException {
		try {
			mJson = new JSONObject(source);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	PIJSONObject(JSONObject json) {
		mJson = json;
	}

	public boolean has(String key) {
		return mJson.has(key);
	}

	public String getString(String key) throws PIJSONException {
		try {
			return mJson.getString(key);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public int getInt(String key) throws PIJSONException {
		try {
			return mJson.getInt(key);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONArray getJSONArray(String key) throws PIJSONException {
		try {
			return new PIJSONArray(mJson.getJSONArray(key));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject getJSONObject(String key) throws PIJSONException {
		try {
			return new PIJSONObject(mJson.getJSONObject(key));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
	}

	public PIJSONObject put(String key, int value) throws PIJSONException {
		try {
			mJson.put(key, value);
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
		return this;
	}

	/**
	 * The value is a String, a number, a PIJSONObject or a PIJSONArray; null removes the key.
	 */
	public PIJSONObject put(String key, Object value) throws PIJSONException {
		try {
			mJson.put(key, unwrap(value));
		} catch (JSONException e) {
			throw new PIJSONException(e);
		}
		return this;
	}

	/**
	 * Compact JSON text.
	 */
	@Override
	public String toString() {
		return mJson.toString();
	}

	/**
	 * Hands nested objects and arrays on as the org.json values they hold.
	 */
	static Object unwrap(Object value) {
		if (value instanceof PIJSONObject)
			return ((PIJSONObject) value).mJson;
		if (value instanceof PIJSONArray)
			return ((PIJSONArray) value).mJson;
		return value;
	}
}
