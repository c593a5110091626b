/*
 * Maps a server tag to a device ModelCategory, syncing title and color both ways on top of the
 * base fields handled by BasePIOModel. The server stores color as "#RRGGBB" hex. The device stores
 * it as the decimal string of an ARGB int. When either side is empty, it counts as 0xff336699 for
 * comparison.
 */
package net.ixsaza.pocketinformant.sync.pi_online.model;

import android.text.TextUtils;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.model.BaseSyncableModel;
import net.ixsaza.pocketinformant.model.ModelCategory;
import net.ixsaza.pocketinformant.sync.pi_online.PISyncAdapter;
import net.ixsaza.pocketinformant.sync.pi_online.json.PIJSONObject;

public class ModelPIOTag extends BasePIOModel {

	public static final String JSON_TITLE = "title";
	public static final String JSON_COLOR = "color";
	public static final String JSON_ICON = "icon";
	String mTitle;
	String mColor;
	String mIcon;

	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public String getLogType() {
		return "tag";
	}

	@Override
	public String getLogName() {
		return mTitle;
	}

	public ModelPIOTag() {
	}

	public ModelPIOTag(PIJSONObject json) {
		super(json);
		try {
			if (json.has(JSON_TITLE))
				mTitle = json.getString(JSON_TITLE);
			if (json.has(JSON_COLOR))
				mColor = json.getString(JSON_COLOR);
			if (json.has(JSON_ICON))
				mIcon = json.getString(JSON_ICON);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public PIJSONObject toJson() {
		PIJSONObject json = super.toJson();
		try {
			// An empty title is sent as "..." rather than empty.
			json.put(JSON_TITLE, TextUtils.isEmpty(mTitle) ? "..." : mTitle);
			json.put(JSON_COLOR, mColor);
		} catch (Exception e) {
			Utils.logException(e);
		}
		return json;
	}

	@Override
	public boolean saveToDevice(PISyncAdapter parent, BaseSyncableModel deviceModel) {
		ModelCategory deviceCategory = (ModelCategory)deviceModel;
		// The base class syncs the shared fields first, and its result stays in retVal so any
		// change there is still reported.
		boolean retVal = super.saveToDevice(parent, deviceModel);
		if (!TextUtils.equals(deviceCategory.getName(), mTitle)) {
			deviceCategory.setName(mTitle);
			retVal = true;
		}
		// Forces full alpha on the server hex, e.g. "#FF0000" gives 0xffff0000, which the device
		// then stores as "-65536".
		int serverColor = TextUtils.isEmpty(mColor) ? 0xff336699 : (0xff000000|Integer.parseInt(mColor.substring(1), 16));
		int deviceColor = TextUtils.isEmpty(deviceCategory.getColor()) ? 0xff336699 : Integer.parseInt(deviceCategory.getColor());
		if (serverColor != deviceColor) {
			deviceCategory.setColor(""+serverColor);
			retVal = true;
		}
		
		return retVal;
	}

	@Override
	public boolean loadFromDevice(PISyncAdapter parent, BaseSyncableModel deviceModel) {
		ModelCategory deviceCategory = (ModelCategory)deviceModel;
		boolean retVal = super.loadFromDevice(parent, deviceModel);
		if (!TextUtils.equals(deviceCategory.getName(), mTitle)) {
			mTitle = deviceCategory.getName();
			retVal = true;
		}
		// Same normalization as saveToDevice, so both directions judge a difference the same way.
		int serverColor = TextUtils.isEmpty(mColor) ? 0xff336699 : (0xff000000|Integer.parseInt(mColor.substring(1), 16));
		int deviceColor = TextUtils.isEmpty(deviceCategory.getColor()) ? 0xff336699 : Integer.parseInt(deviceCategory.getColor());
		if (serverColor != deviceColor) {
			// Drops alpha and zero-pads to six hex digits, e.g. device "-16776961" (0xff0000ff)
			// becomes "FF", then "#0000FF".
			deviceColor &= 0xffffff;
			String deviceColorStr = Integer.toHexString(deviceColor).toUpperCase();
			while (deviceColorStr.length() < 6) deviceColorStr = "0"+deviceColorStr;
			mColor = "#"+deviceColorStr;
			retVal = true;
		}
		
		return retVal;
	}
}
