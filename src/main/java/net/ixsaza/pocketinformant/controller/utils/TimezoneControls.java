package net.ixsaza.pocketinformant.controller.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.util.TimeZone;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.controls.ButtonComboBox;

/**
 * Time-zone chooser over the zones of R.xml.timezones
 * (<timezones><timezone id="Europe/Berlin">Berlin</timezone>...</timezones>). Options read like
 * "(GMT+02:00) Berlin", the offset taken at the date given to setTimezone, so summer time shows.
 * mIds is kept index-aligned with the options.
 */
public class TimezoneControls extends ButtonComboBox {
	static Vector<String[]> msZones;
	Vector<String> mIds;

	public TimezoneControls(Context ctx) {
		super(ctx, R.string.label_event_timezone, null);

		if (msZones == null) {
			msZones = loadZones(ctx);
		}
		setTimezone(System.currentTimeMillis(), null);
	}

	/**
	 * Reads the {id, name} pairs of the zone list once; a broken list keeps the pairs read so far.
	 */
	private static Vector<String[]> loadZones(Context ctx) {
		Vector<String[]> zones = new Vector<String[]>();
		XmlResourceParser parser = ctx.getResources().getXml(R.xml.timezones);
		try {
			int type;
			while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (type == XmlPullParser.START_TAG && parser.getName().equals("timezone")) {
					String id = parser.getAttributeValue(null, "id");
					zones.add(new String[] { id, parser.nextText() });
				}
			}
		} catch (Exception e) {
			// Nothing to do
		} finally {
			parser.close();
		}
		return zones;
	}

	/**
	 * Labels the zones for the date and selects timezoneId; null or empty means the device zone.
	 * An id missing from the list (e.g. "UTC" of all-day events) is added as an extra option, so
	 * getTimezone gives it back unchanged.
	 */
	public void setTimezone(long date, String timezoneId) {
		if (TextUtils.isEmpty(timezoneId)) {
			timezoneId = TimeZone.getDefault().getID();
		}

		mIds = new Vector<String>();
		Vector<CharSequence> options = new Vector<CharSequence>();
		int selected = -1;
		for (String[] zone : msZones) {
			if (zone[0].equals(timezoneId)) {
				selected = mIds.size();
			}
			addZone(options, date, zone[0], zone[1]);
		}
		if (selected < 0) {
			selected = mIds.size();
			addZone(options, date, timezoneId, timezoneId);
		}
		setOptions(options);
		setSelectedIndex(selected);
	}

	/**
	 * Adds one option; an offset of -3.5 hours gives "(GMT-03:30) name".
	 */
	private void addZone(Vector<CharSequence> options, long date, String id, String name) {
		int offset = TimeZone.getTimeZone(id).getOffset(date) / 60000;
		mIds.add(id);
		options.add(String.format("(GMT%c%02d:%02d) %s", offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60, name));
	}

	/**
	 * The selected Olson id, never null.
	 */
	public String getTimezone() {
		return mIds.elementAt(getSelectedIndex());
	}
}
