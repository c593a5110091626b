/*
 * Runs the query, insert, update and delete calls for one SQLite table behind a content provider,
 * with subclasses supplying the table name, id column, URI data type segment and broadcast tag.
 * Query, update and delete narrow the caller's selection to a row id taken from the URI path. When
 * notify is set, each write sends change broadcasts. Delete can first log rows that have an
 * external UID into a "deleted" table. mLastId is instance state that updateSelectionWithId writes
 * and that delete and update read straight afterwards, so the selection must be rewritten before
 * the broadcast is built.
 */
package net.ixsaza.pocketinformant.provider.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Iterator;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.provider.DatabaseProvider;

/**
 * Base class for a content provider data set
 *
 */
public abstract class BaseProvider {

    /**
     * Codes for the "change" extra of the updated broadcast; CHANGE_BULK replaces the given code
     * whenever the row id is 0.
     */
    public static final int CHANGE_DELETED = 0;
    public static final int CHANGE_ADDED = 1;
    public static final int CHANGE_EDITED = 2;
    public static final int CHANGE_BULK = 3;
    ContentProvider mParent;
    MainDbDirect mDb;
    boolean mNotify;
    /**
     * Row id parsed by the latest updateSelectionWithId call, or 0 when the URI carried none.
     */
    long mLastId;

    /**
     * Returns the rows about to be deleted: id, external uid and optionally calendar id.
     */
    public Cursor queryInfoForDeletion(Uri uri, String selection, String selectionArgs[]) {
        return null;
    }

    /**
     * -1 turns deletion logging off; a subclass returning another type must also override
     * queryInfoForDeletion, since a null cursor skips the logging.
     */
    public int getDeletedModelType() {
        return -1;
    }

    public BaseProvider(ContentProvider parent, MainDbDirect db, boolean notify) {
        mParent = parent;
        mDb = db;
        mNotify = notify;
    }

    public abstract String getTableName();
    public abstract String getIdColumnName();
    public abstract String getDataType();
    public abstract String getTableTag();

    /**
     * Finds the first path segment equal to the data type and treats the next segment as the row
     * id. For example, segments [notes, 42] with table "notes" and selection "done=1" give
     * "(done=1) AND _id = 42" and mLastId 42. If the type is the last segment or the next one is
     * empty, the selection comes back unchanged and mLastId stays 0. The id is converted to a long
     * before it is concatenated, so only a number is appended to the SQL.
     */
    String updateSelectionWithId(Uri uri, String selection, String table, String idColumn) {

        // Reset first so an id from an earlier call is never reported for a URI without one.
        mLastId = 0;
        final Iterator<String> segments = uri.getPathSegments().iterator();
        while (segments.hasNext()) {
            final String element = segments.next();
            if (element.equals(table)) {
                if (segments.hasNext()) {
                    // The segment after the data type holds the row id
                        String strId = segments.next();
                        if (strId != null && strId.length() > 0) {
                            long id = Utils.strToLong(strId);
                            if (selection != null && selection.length() != 0) {
                                selection = "(" + selection + ") AND " + idColumn + " = " + id;
                            } else {
                                selection = idColumn + " = " + id;
                            }
                        mLastId = id;
                        break;
                    }
                }
            }
        }
        return selection;
    }

    protected void broadcastIntent(String action, String idExtras, int change, long id, String tag) {
        broadcastIntent(mParent.getContext(), action, idExtras, change, id, tag);
    }

    /**
     * Sends three broadcasts in order: the type-specific action with an optional comma-separated
     * id extra, the provider-wide ACTION_UPDATE, and an "updated" intent carrying table tag,
     * change code and row id.
     */
    public static void broadcastIntent(Context ctx, String action, String idExtras, int change, long id, String tag) {
        // Now broadcast update
        Intent i = new Intent(action);
        if (idExtras != null) {
            i.putExtra("id", idExtras);
        }
        ctx.sendBroadcast(i);
        i = new Intent(DatabaseProvider.AUTHORITY + ".ACTION_UPDATE");
        ctx.sendBroadcast(i);
        i = new Intent("net.ixsaza.pocketinformant.updated");
        i.putExtra("table", tag);
        // An id of 0 stands for several or unknown rows, so listeners get CHANGE_BULK.
        i.putExtra("change", (id == 0 ? CHANGE_BULK : change));
        i.putExtra("rowId", id);
        ctx.sendBroadcast(i);
    }

    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // mLastId is set here too but nothing in query reads it.
        selection = updateSelectionWithId(uri, selection, getDataType(), getIdColumnName());
        return mDb.mDb.query(getTableName(), projection, selection, selectionArgs,
                    null, null, sortOrder);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        boolean broadcasted = false;
        // If this is a database object that creates log items in the deleted table, do that
        if (getDeletedModelType() != -1) {
            // Gets the raw URI and selection, so the subclass must apply any URI id itself.
            final Cursor deletedRowsCursor = queryInfoForDeletion(uri, selection, selectionArgs);
            if (deletedRowsCursor != null) {
                final StringBuffer deletedIds = new StringBuffer();
                if (deletedRowsCursor.moveToFirst()) {
                    do {
                        long id = deletedRowsCursor.getLong(0);
                        if (deletedIds.length() > 0) {
                            deletedIds.append(",");
                        }
                        deletedIds.append(id);
                        String externalId = deletedRowsCursor.getString(1);
                        long calendarId;
                        // Calendar id is an optional third column; two-column cursors log calendar
                        // 1.
                        if (deletedRowsCursor.getColumnCount() > 2) {
                            calendarId = deletedRowsCursor.getLong(2);
                        } else {
                            calendarId = 1;
                        }
                        // Log the deletion only for rows with an external UID
                        if (!TextUtils.isEmpty(externalId)) {

                            // The timestamp must be unique in the deleted table,
                            // so step back a millisecond until it is
                            long t  = System.currentTimeMillis();
                            SQLiteDatabase db = mDb.mDb;
                            // Each pass costs one query; if timestamp 1000 is already taken, 999
                            // is tried, and so on until a free value is found.
                            while (true) {
                                Cursor uniqueCheck = db.query("deleted", new String[] {"timestamp"}, "timestamp=" + t, null, null, null, null);
                                int cnt = uniqueCheck.getCount();
                                uniqueCheck.close();
                                if (cnt == 0) {
                                    break;
                                } else {
                                    t--;
                                }
                            }

                            ContentValues deletedVals = new ContentValues();
                            deletedVals.put("timestamp", Long.valueOf(t));
                            deletedVals.put("type", Integer.valueOf(getDeletedModelType()));
                            deletedVals.put("calendar_id", Long.valueOf(calendarId));
                            deletedVals.put("external_uid", externalId);
                            db.insert("deleted", null, deletedVals);
                        }
                    } while (deletedRowsCursor.moveToNext());
                }
                deletedRowsCursor.close();
                if (mNotify) {
                    // The ids of all deleted rows go in a comma-separated extra; a single id is also passed as the row id
                    broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_DELETE", deletedIds.toString(), CHANGE_DELETED, (deletedIds.indexOf(",") == -1 ? Utils.strToLong(deletedIds.toString()) : 0), getTableTag()); // So we can broadcast a single intent for all IDs
                    broadcasted = true;
                }
            }
        }

        // Rewritten only after logging, and it also sets mLastId for the fallback broadcast below.
        selection = updateSelectionWithId(uri, selection, getDataType(), getIdColumnName());

        // Notify when no deletion info was broadcast above
        if (mNotify && !broadcasted) {
            // This broadcast, like the one above, goes out before the rows are actually deleted.
            broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_DELETE", (mLastId == 0 ? null : mLastId + ""), CHANGE_DELETED, mLastId, getTableTag());
        }

        // Returns the number of rows SQLite removed, which can be 0 even after a delete broadcast.
        return mDb.mDb.delete(getTableName(), selection, selectionArgs);
    }

    public long insert(ContentValues values) {
        long id = mDb.mDb.insert(getTableName(), null, values);
        if (mNotify) {
            broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_INSERT", id + "", CHANGE_ADDED, id, getTableTag());
        }
        return id;
    }

    public int bulkInsert(ContentValues[] values) {
        int res = 0;

        // All rows share one transaction, so a thrown exception leaves none of them stored.
        mDb.mDb.beginTransaction();
        try {
            for (ContentValues cv : values) {
                 long id = mDb.mDb.insert(getTableName(), null, cv);
                // SQLiteDatabase.insert reports a failed row as -1 without throwing, so such rows
                // are skipped and not counted while the rest still commit.
                if (id != -1) {
                    res++;
                }
            }
            mDb.mDb.setTransactionSuccessful();
        } catch (Exception e) {
            // The transaction is rolled back, so no rows were stored
            res = 0;
        } finally {
            mDb.mDb.endTransaction();
        }
        if (mNotify) {
            // Sent even when nothing was inserted; the id of 0 makes it a bulk change.
            broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_INSERT", "0", CHANGE_ADDED, 0, getTableTag());
        }
        return res;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        selection = updateSelectionWithId(uri, selection, getDataType(), getIdColumnName());
        int retVal = mDb.mDb.update(getTableName(), values, selection, selectionArgs);
        if (mNotify) {
            // Broadcasts whether or not any row matched, using the URI id or 0 for a bulk change.
            broadcastIntent(DatabaseProvider.AUTHORITY + "." + getDataType() + ".ACTION_UPDATE", (mLastId == 0 ? null : mLastId + ""), CHANGE_EDITED, mLastId, getTableTag());
        }
        return retVal;
    }
}
