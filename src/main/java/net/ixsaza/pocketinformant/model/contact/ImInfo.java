/*
 * Holds one instant-messaging row of a contact: handle in DATA1, type in DATA2, custom label in
 * DATA3, protocol number in DATA5 and custom protocol name in DATA6. The edit path flattens
 * protocol and custom name into one "protocol,base64(name)" string through encodeProtocol, and
 * setValues splits it back with decodeProtocol and decodeCustom. getUri builds an imto link from
 * protocol and handle, and getTypeLabel builds display text from protocol, type and label. Bundle
 * and ContentValues keep the protocol as a plain int.
 */
package net.ixsaza.pocketinformant.model.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.text.InputType;

import com.android.vending.licensing.util.Base64;

import java.util.HashMap;
import java.util.Map;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

public class ImInfo extends BaseInfo {
	/**
	 * Strings start as "" but become null when init reads a missing value.
	 */
	String mData, mLabel, mCustomProtocol;
	/**
	 * Both ints hold Im constants and stay 0 until init or a setter assigns them.
	 */
	int mType, mProtocol;

	// =========================================================================
	// CONSTRUCTORS
	// =========================================================================

	public ImInfo() {
		mData = "";
		mLabel = "";
		mCustomProtocol = "";
	}

	public ImInfo(Cursor c) {
		this();

		init(c);
	}

	public void init(Cursor c) {
		super.init(c);

		mData = c.getString(c.getColumnIndexOrThrow(Im.DATA1));
		mType = c.getInt(c.getColumnIndexOrThrow(Im.DATA2));
		mLabel = c.getString(c.getColumnIndexOrThrow(Im.DATA3));
		mProtocol = c.getInt(c.getColumnIndexOrThrow(Im.DATA5));
		mCustomProtocol = c.getString(c.getColumnIndexOrThrow(Im.DATA6));
	}

	public void init(Bundle b) {
		super.init(b);

		mData = b.getString(Im.DATA1);
		mType = b.getInt(Im.DATA2);
		mLabel = b.getString(Im.DATA3);
		mProtocol = b.getInt(Im.DATA5);
		mCustomProtocol = b.getString(Im.DATA6);
	}

	// =========================================================================
	// GETTER/SETTERS
	// =========================================================================

	public String getData() {
		return mData;
	}

	public Uri getUri() {
		StringBuilder connString = new StringBuilder();

		String protoStr = "";
		connString.append("imto://");

		switch (mProtocol) {
			case Im.PROTOCOL_AIM:
				protoStr = "aim";
				break;

			case Im.PROTOCOL_GOOGLE_TALK:
				protoStr = "gtalk";
				break;

			case Im.PROTOCOL_ICQ:
				protoStr = "icq";
				break;

			case Im.PROTOCOL_JABBER:
				protoStr = "jabber";
				break;

			case Im.PROTOCOL_MSN:
				protoStr = "msn";
				break;

			case Im.PROTOCOL_QQ:
				protoStr = "qq";
				break;

			case Im.PROTOCOL_SKYPE:
				protoStr = "skype";
				break;

			case Im.PROTOCOL_YAHOO:
				protoStr = "yahoo";
				break;

			// Any protocol not listed, including PROTOCOL_CUSTOM, uses the stored custom protocol
			// name as the path segment.
			default:
				protoStr = mCustomProtocol;
				break;
		}

		connString.append(protoStr);
		connString.append("/");
		connString.append(mData);

		return Uri.parse(connString.toString());
	}

	public void setData(String mData) {
		this.mData = mData;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	public int getProtocol() {
		return mProtocol;
	}

	public void setProtocol(int protocol) {
		this.mProtocol = protocol;
	}

	public String getCustomProtocol() {
		return mCustomProtocol;
	}

	public void setCustomProtocol(String customProtocol) {
		this.mCustomProtocol = customProtocol;
	}

	// =========================================================================
	// ABSTRACT FUNCTIONS
	// =========================================================================

	public int[] getTypeKeys() {
		int[] keys = {
				Im.TYPE_HOME,
				Im.TYPE_WORK,
				Im.TYPE_OTHER,
				Im.TYPE_CUSTOM
		};

		return keys;
	}

	public int[] getTypeLabels() {
		int[] labels = {
				R.string.label_im_home,
				R.string.label_im_work,
				R.string.label_im_other,
				R.string.label_im_custom
		};

		return labels;
	}

	public String[] getValueKeys() {
		// Protocol comes first and the handle second; getValueHints and getValueInputTypes follow
		// the same order, with 0 for the protocol entry.
		String[] keys = {
				Im.DATA5,
				Im.DATA1
		};

		return keys;
	}

	public String[] getValueCompactKeys() {
		return null;
	}

	public int[] getValueHints() {
		int[] hints = {
				0,
				R.string.label_contact_hint_im_data
		};

		return hints;
	}

	public int[] getValueInputTypes() {
		int[] types = {
				0,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
		};

		return types;
	}

	public Map<String, String> getValues() {
		HashMap<String, String> values = new HashMap<String, String>();
		// The protocol entry carries both protocol and custom name, so this one map value can
		// rebuild both fields in setValues.
		values.put(Im.DATA5, encodeProtocol(getProtocol(), getCustomProtocol()));
		values.put(Im.DATA1, getData());

		return values;
	}

	public void setValues(Map<String, String> values) {
		// The same DATA5 string is decoded twice, once for the number and once for the custom
		// name; it must not be null, since both decoders call split on it directly.
		setProtocol(decodeProtocol(values.get(Im.DATA5)));
		setCustomProtocol(decodeCustom(values.get(Im.DATA5)));
		setData(values.get(Im.DATA1));
	}

	public static int decodeProtocol(String prot) {
		int res = Im.PROTOCOL_AIM;
		// The -1 limit keeps trailing empty parts, so "3," splits into "3" and "" and still gives
		// two parts; any other part count falls back to PROTOCOL_AIM.
		String[] arr = prot.split(",", -1);

		if (arr != null && arr.length == 2)
			res = Utils.strToInt(arr[0]);

		return res;
	}

	public static String decodeCustom(String prot) {
		String res = null;
		// Without a limit, trailing empty parts are dropped: "3," splits into one part and the
		// result stays null, so an empty custom name decodes to null, not "".
		String[] arr = prot.split(",");

		if (arr != null && arr.length == 2) {
			res = arr[1];

			if (res != null && res.length() > 0) {
				try {
					// Text that is not valid Base64 makes decode throw, and the name becomes null.
					res = new String(Base64.decode(res));
				} catch (Exception x) {
					res = null;
				}
			}
		}

		return res;
	}

	public static String encodeProtocol(int protocol, String custom) {
		String[] arr = {
				"" + protocol,
				(custom == null ? "" : Base64.encode(custom.getBytes()))
		};

		return Utils.strAssemble(",", arr);
	}

	public static int[] getProtocolTypes() {
		// Lists the eight named protocols followed by PROTOCOL_CUSTOM.
		int[] types = {
				Im.PROTOCOL_AIM,
				Im.PROTOCOL_MSN,
				Im.PROTOCOL_YAHOO,
				Im.PROTOCOL_SKYPE,
				Im.PROTOCOL_QQ,
				Im.PROTOCOL_GOOGLE_TALK,
				Im.PROTOCOL_ICQ,
				Im.PROTOCOL_JABBER,
				Im.PROTOCOL_CUSTOM
		};

		return types;
	}

	public static String getProtocolLabel(int type) {
		String retVal = null;

		// PROTOCOL_CUSTOM and any unlisted value return null, which getTypeLabel uses to switch to
		// the custom protocol name.
		switch (type) {
			case Im.PROTOCOL_AIM:
				retVal = "AIM";
				break;

			case Im.PROTOCOL_GOOGLE_TALK:
				retVal = "Google Talk";
				break;

			case Im.PROTOCOL_ICQ:
				retVal = "ICQ";
				break;

			case Im.PROTOCOL_JABBER:
				retVal = "Jabber";
				break;

			case Im.PROTOCOL_MSN:
				retVal = "MSN";
				break;

			case Im.PROTOCOL_QQ:
				retVal = "QQ";
				break;

			case Im.PROTOCOL_SKYPE:
				retVal = "Skype";
				break;

			case Im.PROTOCOL_YAHOO:
				retVal = "Yahoo";
				break;

			default:
				break;
		}

		return retVal;
	}

	@Override
	public String getMainValue() {
		return getData();
	}

	public String getTypeLabel(Context ctx) {
		String label = "";

		if (mLabel != null && mLabel.length() > 0)
			label = mLabel;
		else {
			int strID = 0;

			// TYPE_OTHER sets 0 so no type is added in parentheses; the default case sits before
			// TYPE_WORK, but case order does not affect matching.
			switch (mType) {
				case Im.TYPE_HOME:
					strID = R.string.label_im_home;
					break;

				case Im.TYPE_OTHER:
					strID = 0;
					break;

				default:
					strID = R.string.label_im_custom;
					break;

				case Im.TYPE_WORK:
					strID = R.string.label_im_work;
					break;
			}

			if (strID != 0)
				label = ctx.getString(strID).toLowerCase();
		}

		// Example: Skype, TYPE_WORK and no custom label give the label_im string, then " Skype",
		// then " (" plus the lowercased work label and ")".
		String retVal = ctx.getString(R.string.label_im);
		String protocolLabel = getProtocolLabel(mProtocol);

		if (protocolLabel == null)
			retVal += " " + mCustomProtocol;
		else
			retVal += " " + protocolLabel;

		if (label.length() != 0)
			retVal += " (" + label + ")";

		return retVal;
	}

	public void save(Bundle b) {
		super.save(b);

		b.putString(Im.DATA1, mData);
		b.putInt(Im.DATA2, mType);
		b.putString(Im.DATA3, mLabel);
		// The Bundle keeps protocol and custom name as separate entries, not the comma-joined form
		// that getValues produces.
		b.putInt(Im.DATA5, mProtocol);
		b.putString(Im.DATA6, mCustomProtocol);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();

		cv.put(Im.DATA1, mData);
		cv.put(Im.DATA2, mType);
		cv.put(Im.DATA3, mLabel);
		cv.put(Im.DATA5, mProtocol);
		cv.put(Im.DATA6, mCustomProtocol);

		return cv;
	}
}
