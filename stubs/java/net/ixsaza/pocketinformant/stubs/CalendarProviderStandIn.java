/*
 * Keeps all rows in an in-memory SQLite database that lasts only as long as this provider object,
 * whereas the platform calendar provider stores its data on disk across restarts; instances are
 * rebuilt on every instances query here rather than kept for an expanded range.
 */
package net.ixsaza.pocketinformant.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Stand-in for the platform calendar provider (authority com.android.calendar), for hosts that
 * have none. A private in-memory SQLite database holds calendars, events, reminders and
 * attendees. Instances are expanded from the events at each query over the range asked: single
 * events, and RRULEs of kind DAILY, WEEKLY (BYDAY), MONTHLY (BYMONTHDAY, or BYDAY with an
 * ordinal) and YEARLY (BYMONTH, BYDAY with an ordinal) with INTERVAL, COUNT and UNTIL. An
 * exception row (original_sync_id + originalInstanceTime) takes the place of the instance it
 * names, and a canceled one (eventStatus 2) drops it. Only the URIs and columns the app uses are
 * served.
 */
public class CalendarProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";
	static final long DAY = 86400000L;
	static final int JULIAN_EPOCH = 2440588;	// Julian day of 1970-01-01

	static final int CALENDARS = 1, CALENDARS_ID = 2, EVENTS = 3, EVENTS_ID = 4, REMINDERS = 5, REMINDERS_ID = 6,
			ATTENDEES = 7, INSTANCES_WHEN = 8, INSTANCES_BY_DAY = 9;
	static final String[] TABLES = { null, "calendars", "calendars", "events", "events", "reminders", "reminders",
			"attendees", "attendees" };
	static final UriMatcher msMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		msMatcher.addURI(AUTHORITY, "calendars", CALENDARS);
		msMatcher.addURI(AUTHORITY, "calendars/#", CALENDARS_ID);
		msMatcher.addURI(AUTHORITY, "events", EVENTS);
		msMatcher.addURI(AUTHORITY, "events/#", EVENTS_ID);
		msMatcher.addURI(AUTHORITY, "reminders", REMINDERS);
		msMatcher.addURI(AUTHORITY, "reminders/#", REMINDERS_ID);
		msMatcher.addURI(AUTHORITY, "attendees", ATTENDEES);
		msMatcher.addURI(AUTHORITY, "instances/when/#/#", INSTANCES_WHEN);
		msMatcher.addURI(AUTHORITY, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
	}

	SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
						+ " name TEXT, calendar_displayName TEXT, calendar_color INTEGER NOT NULL DEFAULT 0,"
						+ " calendar_access_level INTEGER NOT NULL DEFAULT 700, ownerAccount TEXT, visible INTEGER NOT NULL DEFAULT 1,"
						+ " sync_events INTEGER NOT NULL DEFAULT 1, calendar_timezone TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, calendar_id INTEGER NOT NULL,"
						+ " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
						+ " allDay INTEGER NOT NULL DEFAULT 0, rrule TEXT, original_sync_id TEXT, originalInstanceTime INTEGER,"
						+ " originalAllDay INTEGER, eventStatus INTEGER, hasAlarm INTEGER NOT NULL DEFAULT 0,"
						+ " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, hasAttendeeData INTEGER NOT NULL DEFAULT 0,"
						+ " accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT,"
						+ " organizer TEXT)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
						+ " minutes INTEGER NOT NULL DEFAULT -1, method INTEGER NOT NULL DEFAULT 0)");
				db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
						+ " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
						+ " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0)");
				// Filled anew for each instances query
				db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, begin INTEGER,"
						+ " end INTEGER, startDay INTEGER, endDay INTEGER)");
				db.execSQL("CREATE VIEW view_instances AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin,"
						+ " i.end AS end, i.startDay AS startDay, i.endDay AS endDay, e.calendar_id AS calendar_id, e.title AS title,"
						+ " e.eventLocation AS eventLocation, e.description AS description, e.allDay AS allDay,"
						+ " e.eventStatus AS eventStatus, e.rrule AS rrule FROM instances i JOIN events e ON e._id = i.event_id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, whereas the platform provider returns a MIME type for its
		// event and reminder URIs.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int match = msMatcher.match(uri);
		switch (match) {
		case CALENDARS_ID:
		case EVENTS_ID:
		case REMINDERS_ID:
			selection = "_id = " + ContentUris.parseId(uri);
			selectionArgs = null;
			// fall through
		case CALENDARS:
		case EVENTS:
		case REMINDERS:
		case ATTENDEES:
			return db.query(TABLES[match], projection, selection, selectionArgs, null, null, sortOrder);
		case INSTANCES_WHEN:
		case INSTANCES_BY_DAY:
			long from = Long.parseLong(uri.getPathSegments().get(2));
			long to = Long.parseLong(uri.getPathSegments().get(3));
			String range = "begin <= ? AND end >= ?";
			if (match == INSTANCES_BY_DAY) {
				range = "startDay <= ? AND endDay >= ?";
				long[] days = { from, to };
				// A day's instances may begin up to a day off its local midnight (all-day events are UTC days)
				from = (days[0] - JULIAN_EPOCH - 1) * DAY;
				to = (days[1] - JULIAN_EPOCH + 2) * DAY;
				expand(db, from, to);
				from = days[0];
				to = days[1];
			} else {
				expand(db, from, to);
			}
			String where = TextUtils.isEmpty(selection) ? range : "(" + selection + ") AND " + range;
			String[] args = ContactsProviderStandIn.join(selectionArgs, new String[] { "" + to, "" + from });
			return db.query("view_instances", projection, where, args, null, null, sortOrder);
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = msMatcher.match(uri);
		if (match != CALENDARS && match != EVENTS && match != REMINDERS && match != ATTENDEES)
			throw new IllegalArgumentException("Unknown URI " + uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		long id = db.insertOrThrow(TABLES[match], null, values);
		if (match == REMINDERS)
			updateHasAlarm(db);
		notifyChange();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = msMatcher.match(uri);
		// Only events/# and reminders/# can be updated here and any other URI, calendars/#
		// included, throws, while the platform provider lets apps update calendars, for example
		// their visibility.
		if (match != EVENTS_ID && match != REMINDERS_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
		int count = mHelper.getWritableDatabase().update(TABLES[match], values, "_id = ?",
				new String[] { uri.getLastPathSegment() });
		notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count;
		switch (msMatcher.match(uri)) {
		case EVENTS_ID:
			// An event takes its reminders, attendees and exceptions with it
			String[] args = { uri.getLastPathSegment() };
			String exceptions = "_id IN (SELECT x._id FROM events x JOIN events e ON x.original_sync_id = e._sync_id"
					+ " AND x.calendar_id = e.calendar_id WHERE e._id = ?)";
			String mine = "event_id = ? OR event_id IN (SELECT _id FROM events WHERE " + exceptions + ")";
			db.delete("reminders", mine, new String[] { args[0], args[0] });
			db.delete("attendees", mine, new String[] { args[0], args[0] });
			// Rows are removed at once here, exceptions included; the platform provider, when an
			// app deletes an event that has a sync id, only marks it deleted and leaves the
			// removal to the sync adapter.
			db.delete("events", exceptions, args);
			count = db.delete("events", "_id = ?", args);
			break;
		case REMINDERS_ID:
			count = db.delete("reminders", "_id = ?", new String[] { uri.getLastPathSegment() });
			updateHasAlarm(db);
			break;
		case ATTENDEES:
			count = db.delete("attendees", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return count;
	}

	void notifyChange() {
		getContext().getContentResolver().notifyChange(Uri.parse("content://" + AUTHORITY), null);
	}

	static void updateHasAlarm(SQLiteDatabase db) {
		db.execSQL("UPDATE events SET hasAlarm = EXISTS (SELECT 1 FROM reminders r WHERE r.event_id = events._id)");
	}

	//
	// Instances
	//

	/**
	 * Refills the instances table with every instance overlapping [from, to].
	 */
	static void expand(SQLiteDatabase db, long from, long to) {
		db.delete("instances", null, null);
		// Begin times taken by exceptions, per sync id of the series they belong to
		Hashtable<String, Boolean> replaced = new Hashtable<String, Boolean>();
		Cursor x = db.query("events", new String[] { "calendar_id", "original_sync_id", "originalInstanceTime" },
				"original_sync_id IS NOT NULL", null, null, null, null);
		while (x.moveToNext())
			replaced.put(x.getString(0) + "/" + x.getString(1) + "/" + x.getLong(2), true);
		x.close();

		Cursor c = db.query("events", new String[] { "_id", "calendar_id", "_sync_id", "dtstart", "dtend", "duration", "allDay",
				"rrule", "eventTimezone", "original_sync_id", "eventStatus" }, null, null, null, null, null);
		while (c.moveToNext()) {
			if (c.isNull(3) || (!c.isNull(9) && c.getInt(10) == 2))
				continue;
			boolean allDay = c.getInt(6) != 0;
			ZoneId zone = allDay ? ZoneOffset.UTC : zone(c.getString(8));
			long start = c.getLong(3);
			long length = c.isNull(4) ? parseDuration(c.getString(5)) : c.getLong(4) - start;
			String series = c.getString(1) + "/" + c.getString(2) + "/";
			if (TextUtils.isEmpty(c.getString(7))) {
				if (start <= to && start + length >= from)
					addInstance(db, c.getLong(0), start, length, allDay);
				continue;
			}
			Hashtable<String, String> rule = new Hashtable<String, String>();
			for (String part : c.getString(7).split(";")) {
				String[] pair = part.split("=");
				if (pair.length == 2)
					rule.put(pair[0].trim().toUpperCase(), pair[1].trim().toUpperCase());
			}
			int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
			int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : 0;
			long until = rule.containsKey("UNTIL") ? parseUntil(rule.get("UNTIL"), zone) : Long.MAX_VALUE;
			ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
			LocalTime time = first.toLocalTime();
			int found = 0;
			for (LocalDate day = first.toLocalDate();; day = day.plusDays(1)) {
				long begin = ZonedDateTime.of(day, time, zone).toInstant().toEpochMilli();
				if (begin > to || begin > until || (count > 0 && found >= count))
					break;
				if (!matches(rule, first.toLocalDate(), day, interval))
					continue;
				found++;
				if (begin + length >= from && !replaced.containsKey(series + begin))
					addInstance(db, c.getLong(0), begin, length, allDay);
			}
		}
		c.close();
	}

	/**
	 * True when day is an occurrence of the rule for a series starting on first.
	 */
	static boolean matches(Hashtable<String, String> rule, LocalDate first, LocalDate day, int interval) {
		String freq = rule.get("FREQ");
		String byDay = rule.get("BYDAY");
		if ("DAILY".equals(freq))
			return ChronoUnit.DAYS.between(first, day) % interval == 0;
		if ("WEEKLY".equals(freq)) {
			DayOfWeek weekStart = rule.containsKey("WKST") ? weekday(rule.get("WKST")) : DayOfWeek.MONDAY;
			long weeks = ChronoUnit.WEEKS.between(first.with(TemporalAdjusters.previousOrSame(weekStart)),
					day.with(TemporalAdjusters.previousOrSame(weekStart)));
			return weeks % interval == 0 && (byDay == null ? day.getDayOfWeek() == first.getDayOfWeek() : onDay(byDay, day));
		}
		if ("MONTHLY".equals(freq) || "YEARLY".equals(freq)) {
			boolean monthly = "MONTHLY".equals(freq);
			long periods = monthly ? ChronoUnit.MONTHS.between(first.withDayOfMonth(1), day.withDayOfMonth(1))
					: day.getYear() - first.getYear();
			int month = rule.containsKey("BYMONTH") ? Integer.parseInt(rule.get("BYMONTH")) : first.getMonthValue();
			if (periods % interval != 0 || (!monthly && day.getMonthValue() != month))
				return false;
			if (byDay != null)
				return onDay(byDay, day);
			if (rule.containsKey("BYMONTHDAY"))
				return day.getDayOfMonth() == Integer.parseInt(rule.get("BYMONTHDAY"));
			return day.getDayOfMonth() == first.getDayOfMonth();
		}
		return false;
	}

	/**
	 * BYDAY entries such as "MO", "2TU" (second Tuesday of the month) or "-1FR" (last Friday).
	 */
	static boolean onDay(String byDay, LocalDate day) {
		for (String entry : byDay.split(",")) {
			if (entry.length() < 2 || weekday(entry.substring(entry.length() - 2)) != day.getDayOfWeek())
				continue;
			String ordinal = entry.substring(0, entry.length() - 2).replace("+", "");
			if (ordinal.length() == 0)
				return true;
			int n = Integer.parseInt(ordinal);
			if (n > 0 && (day.getDayOfMonth() - 1) / 7 + 1 == n)
				return true;
			if (n < 0 && (day.lengthOfMonth() - day.getDayOfMonth()) / 7 + 1 == -n)
				return true;
		}
		return false;
	}

	static DayOfWeek weekday(String code) {
		String[] codes = { "MO", "TU", "WE", "TH", "FR", "SA", "SU" };
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(code))
				return DayOfWeek.of(i + 1);
		}
		return null;
	}

	/**
	 * UNTIL as "yyyyMMdd'T'HHmmss'Z'" (UTC), "yyyyMMdd'T'HHmmss" (the event's zone) or
	 * "yyyyMMdd" (to the end of that day).
	 */
	static long parseUntil(String until, ZoneId zone) {
		if (until.length() == 8)
			return LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
		LocalDateTime time = LocalDateTime.parse(until.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
		return time.atZone(until.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().toEpochMilli();
	}

	/**
	 * RFC 2445 durations such as "P3600S", "PT1H", "P1D" or "P1W", in milliseconds.
	 */
	static long parseDuration(String duration) {
		long total = 0, number = 0;
		if (duration == null)
			return 0;
		for (char ch : duration.toCharArray()) {
			if (Character.isDigit(ch)) {
				number = number * 10 + (ch - '0');
				continue;
			}
			total += number * (ch == 'W' ? 7 * DAY : ch == 'D' ? DAY : ch == 'H' ? 3600000L : ch == 'M' ? 60000L : ch == 'S' ? 1000L : 0);
			number = 0;
		}
		return duration.startsWith("-") ? -total : total;
	}

	static ZoneId zone(String id) {
		return TextUtils.isEmpty(id) ? TimeZone.getDefault().toZoneId() : TimeZone.getTimeZone(id).toZoneId();
	}

	/**
	 * Days are Julian days in the device zone, or in UTC for all-day instances; an end at midnight
	 * belongs to the day before.
	 */
	static void addInstance(SQLiteDatabase db, long eventId, long begin, long length, boolean allDay) {
		TimeZone zone = allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault();
		long end = begin + length;
		long startDay = Math.floorDiv(begin + zone.getOffset(begin), DAY) + JULIAN_EPOCH;
		long endDay = Math.floorDiv(end + zone.getOffset(end), DAY) + JULIAN_EPOCH;
		if (endDay > startDay && Math.floorMod(end + zone.getOffset(end), DAY) == 0)
			endDay--;
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("begin", begin);
		values.put("end", end);
		values.put("startDay", startDay);
		values.put("endDay", endDay);
		db.insert("instances", null, values);
	}

	@Override
	public void shutdown() {
		mHelper.close();
	}
}
