/*
 * Serves search suggestions by scanning the app's events, the device calendar's events, tasks and
 * contacts for a typed query, and returns all hits in one matrix cursor. The last path segment of
 * a suggestion request becomes the lowercased query. getSuggestions then adds rows source by
 * source and numbers them with one running counter. Each row carries an icon resource, a title and
 * a formatted date line. It also holds the source table name and the record id as intent data, so
 * a chosen suggestion leads back to its record. Insert, delete and update are rejected.
 */
package net.ixsaza.pocketinformant.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;
import net.ixsaza.pocketinformant.database.TableContact;
import net.ixsaza.pocketinformant.database.TableEventAndroid;
import net.ixsaza.pocketinformant.model.ModelContact;
import net.ixsaza.pocketinformant.model.ModelEvent;
import net.ixsaza.pocketinformant.model.ModelTask;
import net.ixsaza.pocketinformant.prefs.AppPreferences;

public class SearchProvider extends ContentProvider {
	
	private static final int SEARCH_SUGGEST = 1;
	private static final int SHORTCUT_REFRESH = 2;
	
	/**
	 * Must stay above sURIMatcher: static fields initialize in textual order, and this non-final
	 * field would still be null while buildUriMatcher runs if it were declared later.
	 */
	public static String AUTHORITY = "net.ixsaza.pocketinformant.provider.search";
	
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/**
	 * Values passed to addRow below must follow this column order. Every cursor that query returns
	 * has exactly these columns, whatever projection the caller passed.
	 */
	private static final String[] COLUMNS = new String[] {
		"_id",
		SearchManager.SUGGEST_COLUMN_ICON_1,
		SearchManager.SUGGEST_COLUMN_TEXT_1,
		SearchManager.SUGGEST_COLUMN_TEXT_2,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA,
		SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
	};

	/**
	 * The names in these field lists are looked up again by getColumnIndex in getSuggestions, so
	 * each list and its reads must change together.
	 */
	private static final String[] SEARCH_EVENT_FIELDS =
		new String[] {
			"event_id",
			"subject",
			"location",
			"note",
	};

	private static final String[] SEARCH_ANDROID_EVENT_FIELDS =
		new String[] {
			"_id",
			"title",
			"eventLocation",
			"description",
	};
	
	private static final String[] SEARCH_TASK_FIELDS =
	new String[] {
		"task_id",
		"subject",
		"note",
	};
	
	/**
	 * Registers both the bare path and the path with one extra segment, so search_suggest_query
	 * and search_suggest_query/meet both map to SEARCH_SUGGEST.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher result = new UriMatcher(UriMatcher.NO_MATCH);
		
		result.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, SHORTCUT_REFRESH);
		result.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", SHORTCUT_REFRESH);
		result.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		result.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
		
		return result;
	}
	
	MainDbInterface mDb;
	/**
	 * Passed to contact filtering and to building contact display names.
	 */
	AppPreferences mPrefs;
	
	@Override
	public boolean onCreate() {
		mDb = new MainDbInterface(getContext());
		mPrefs = new AppPreferences(getContext(), false);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

        // Suggestion content is fixed by this provider, so selection, arguments and ordering are
        // refused outright rather than ignored.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        
        Cursor result = new MatrixCursor(COLUMNS);
        // Without a database this returns an empty cursor with the full column set, not null.
        if (mDb == null) {
        	return result;
        }
        
        // Only SEARCH_SUGGEST builds rows; a shortcut-refresh URI or an unmatched one returns the
        // empty cursor from above.
        switch(sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
        	String query = null;
        	// The path search_suggest_query/Meet has two segments and gives "meet". The bare path
        	// has one segment, leaves query null, and getSuggestions then returns no rows.
        	if(uri.getPathSegments().size() > 1) {
        		query = uri.getLastPathSegment().toLowerCase();
        	}
        	result = getSuggestions(query, projection);
        	break;
        }
        return result;
	}

	private Cursor getSuggestions(String query, String[] projection) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		
		// Queries of zero or one character return no rows, so a single typed letter never starts
		// the full scans below.
		if(query == null || query.length() <= 1)
			return cursor;
		// The suggestion _id is shared across all four sources, so ids stay distinct in the merged
		// cursor: two event hits followed by one task hit get 0, 1 and 2.
		long id = 0;
		
		long lStart;
		long lEnd;
		String strDate;
		boolean bMatch;
		
		Cursor search;

		//events ------------------------------------------------------------
		search = mDb.mTblEvent.getList(SEARCH_EVENT_FIELDS, null, null);
		if(search.moveToFirst()) {		
			int iIdIndex = search.getColumnIndex("event_id");
			int iSubjectIndex = search.getColumnIndex("subject");
			int iLocationIndex = search.getColumnIndex("location");
			int iNoteIndex = search.getColumnIndex("note");
			do {
				long lId = search.getLong(iIdIndex);
				String strSubject = search.getString(iSubjectIndex);
				String strLocation = search.getString(iLocationIndex);
				String strNote = search.getString(iNoteIndex);

				// A hit in any one of the three fields is enough; the full event is loaded only
				// after a hit, to read its dates.
				bMatch = Utils.findIn(strSubject, query) || Utils.findIn(strLocation, query) || Utils.findIn(strNote, query);
				if(bMatch) {
					ModelEvent event = mDb.mTblEvent.get(lId, ModelEvent.TYPE_PI);
					lStart = event.getDateStart();
					lEnd = event.getDateEnd();
					// An all-day event that spans days shows a weekday range with the short year
					// on the end date. A one-day all-day event shows only its start date. A timed
					// event shows its start date with start and end times.
					if(event.getAllDay()) {
						if(Utils.truncateDate(lStart) != Utils.truncateDate(lEnd)) {
							strDate = Utils.dateToWeekDayStr(lStart) + " - " + Utils.dateToWeekDayYearShortStr(lEnd);
						} else {
							strDate = Utils.dateToWeekDayYearShortStr(lStart);
						}
					} else {
						strDate = Utils.dateToWeekDayYearShortStr(lStart) + " " + Utils.dateToHoursMinutesStr(lStart) + " - " + Utils.dateToHoursMinutesStr(lEnd);
					}

					// The table name goes in intent data and the record id in intent data id;
					// together they tell the receiver which store and record a chosen row refers
					// to.
					cursor.addRow(new Object[]{
						id++,
						R.drawable.event,
						strSubject,
						strDate,
						"TableEvent",
						lId
					});
				}
			} while(search.moveToNext());
		}
		search.close();
		
		//android events ---------------------------------------------------------
		search = TableEventAndroid.getList(mDb, SEARCH_ANDROID_EVENT_FIELDS);
		// This source may return no cursor at all, so it is null-checked before reading and again
		// before closing.
		if(search != null && search.moveToFirst()) {		
			int iIdIndex = search.getColumnIndex("_id");
			int iSubjectIndex = search.getColumnIndex("title");
			int iLocationIndex = search.getColumnIndex("eventLocation");
			int iNoteIndex = search.getColumnIndex("description");
			do {
				long lId = search.getLong(iIdIndex);
				String strSubject = search.getString(iSubjectIndex);
				String strLocation = search.getString(iLocationIndex);
				String strNote = search.getString(iNoteIndex);

				bMatch = Utils.findIn(strSubject, query) || Utils.findIn(strLocation, query) || Utils.findIn(strNote, query);
				if(bMatch) {
					// Android calendar events are stored under negated ids
					ModelEvent event = mDb.mTblEvent.get(-lId, ModelEvent.TYPE_ANDROID);
					lStart = event.getDateStart();
					lEnd = event.getDateEnd();
					if(event.getAllDay()) {
						if(Utils.truncateDate(lStart) != Utils.truncateDate(lEnd)) {
							strDate = Utils.dateToWeekDayStr(lStart) + " - " + Utils.dateToWeekDayYearShortStr(lEnd);
						} else {
							strDate = Utils.dateToWeekDayYearShortStr(lStart);
						}
					} else {
						strDate = Utils.dateToWeekDayYearShortStr(lStart) + " " + Utils.dateToHoursMinutesStr(lStart) + " - " + Utils.dateToHoursMinutesStr(lEnd);
					}
					// The row carries the same negated id used for the lookup above, not the
					// calendar's own id.
					cursor.addRow(new Object[]{
						id++,
						R.drawable.event,
						strSubject,
						strDate,
						"TableEventAndroid",
						-lId
					});
				}
			} while(search.moveToNext());
		}
		if(search != null) {
			search.close();
		}

		//tasks ------------------------------------------------------------
		search = mDb.mTblTask.getList(SEARCH_TASK_FIELDS, null, null);
		if(search.moveToFirst()) {		
			int iIdIndex = search.getColumnIndex("task_id");
			int iSubjectIndex = search.getColumnIndex("subject");
			int iNoteIndex = search.getColumnIndex("note");
			do {
				long lId = search.getLong(iIdIndex);
				String strSubject = search.getString(iSubjectIndex);
				String strNote = search.getString(iNoteIndex);

				bMatch = Utils.findIn(strSubject, query) || Utils.findIn(strNote, query);
				if(bMatch) {
					ModelTask task = mDb.mTblTask.get(lId);
					lStart = task.getDate();

					// A task date of 0 is treated as no date and leaves the second text line
					// empty.
					strDate = "";
					if(lStart != 0) {
						strDate = Utils.dateToWeekDayYearShortStr(lStart);
					}

					cursor.addRow(new Object[]{
						id++,
						R.drawable.task,
						strSubject,
						strDate,
						"TableTask",
						lId
					});
				}
			} while(search.moveToNext());
		}
		search.close();
		
		//contacts ------------------------------------------------------------
		Vector<ModelContact> vContacts = TableContact.getFilteredList(mPrefs, query);
		// Contacts are already filtered by TableContact against the query rather than matched
		// here, and their rows carry no date text.
		for(ModelContact contact : vContacts) {
			cursor.addRow(new Object[]{
					id++,
					R.drawable.contact,
					contact.getDisplayName(mPrefs),
					"",
					"TableContact",
					contact.getId()
			});
		}
		
		
		return cursor;
	}

	private Cursor refreshShortcut(String shortcutId, String[] projection) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;

        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        throw new UnsupportedOperationException();
	}

}
