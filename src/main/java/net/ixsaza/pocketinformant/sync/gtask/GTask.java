package net.ixsaza.pocketinformant.sync.gtask;

import android.util.Log;

import net.ixsaza.pocketinformant.Utils;

/**
 * {@link GTask} Class... Used for google tasks
 */
public class GTask {
	public static final String TAG = "GTask";
	public static final boolean TEST = false;
	
	public static final String CLIENT_KEY = "YOUR_API_KEY";

	// Constants
	public static final String AUTHTOKEN_TYPE = "net.ixsaza.pocketinformant.gtask";
	/**
	 * Same string as AUTHTOKEN_TYPE; accounts this app creates use this type, not
	 * GOOGLE_ACCOUNT_TYPE.
	 */
	public static final String ACCOUNT_TYPE = "net.ixsaza.pocketinformant.gtask";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	/**
	 * Account info goes through hashCode() and lowercase hex, so a negative hash prints as its
	 * two's-complement form, e.g. -1 gives "{gt:ffffffff}".
	 */
	private static final String GT_ID_LABEL = "{gt:%x}";

	// Builds a label from the hex hash code of the account info
	public static String getIdLabel(String accountInfo) {
		// A null accountInfo throws NullPointerException, and two strings with equal hash codes
		// share one label.
		return String.format(GT_ID_LABEL, accountInfo.hashCode());
	}

	static final String PREF_LAST_SERVER_CHANGE = "net.ixsaza.pocketinformant.gtask.last_server_change";
	static final String PREF_LAST_SYNC_START = "net.ixsaza.pocketinformant.gtask.last_sync_start";

	static final String PREF_PRIORITY = "net.ixsaza.pocketinformant.gtask.priority";
	static final String PREF_OLD_TOKEN = "net.ixsaza.pocketinformant.gtask.old_token";
	static final String PREF_SYNC_FIRST_COMPLETED = "net.ixsaza.pocketinformant.gtask.sync_first_completed";
	static final String PREF_MERGE_TASK = "net.ixsaza.pocketinformant.gtask.merge_task";
	static final String PREF_CALENDAR_TASK = "net.ixsaza.pocketinformant.gtask.calendar_task";
	static final String PREF_ACCOUNT_NAME = "net.ixsaza.pocketinformant.gtask.account_name";
	/**
	 * Root address of the Google Tasks service, an application setting; empty means
	 * https://www.googleapis.com/ and a run points it at a local server ("http://127.0.0.1:PORT/").
	 */
	public static final String PREF_ROOT_URL = "GTaskRootUrl";
	
	/**
	 * Writes at info level only when Utils.log() returns true.
	 */
	public static void log(String line) {
		if (Utils.log()) {
			Log.i(GTask.TAG, line);
		}
	}
	
}
