/*
 * Shared constants and helpers for desktop sync: the account and auth token type, the DNS-SD
 * service type used for discovery, protocol versions, the multicast lock tag and per-account
 * preference keys, plus an account label builder and a log gate.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.util.Log;

import net.ixsaza.pocketinformant.Utils;

public class Wds {
	public static final String TAG = "WdsSyncEngine";
	public static final String ACCOUNT_TYPE = "net.ixsaza.pocketinformant.wds";
	public static final String AUTHTOKEN_TYPE = "net.ixsaza.pocketinformant.wds";
	public static final String SERVICE_TYPE = "_webissync._tcp.local.";
	
	/**
	 * Lower-case hex of an int, wrapped in braces with a wds: prefix.
	 */
	private static final String WDS_ID_LABEL = "{wds:%x}";
	
	public static final int CURRENT_SYNC_VERSION_PROTOCOL = 4;
	public static final int MINIMUM_SYNC_VERSION_PROTOCOL = 4;
	
	public static final String LOCK_TAG = "PiWdsTag";
	
	
	/**
	 * Keys for per-account values stored through BaseSyncAdapter.setPref, as the credentials
	 * wizard does when it creates the account.
	 */
	static final String PREF_LAST_HOST_ADDRESS = "net.ixsaza.pocketinformant.wds.last_host_address";
	static final String PREF_LAST_HOST_PORT = "net.ixsaza.pocketinformant.wds.last_host_port";
	static final String PREF_LAST_SERVER_CHANGE = "net.ixsaza.pocketinformant.wds.last_server_change";
	static final String PREF_LAST_SYNC_START = "net.ixsaza.pocketinformant.wds.last_sync_start";
	static final String PREF_VALIDATION_KEY = "net.ixsaza.pocketinformant.wds.validation_key";
	static final String PREF_SYNC_FIRST_COMPLETED = "net.ixsaza.pocketinformant.wds.sync_first_completed";

	static final String PREF_CALENDAR_TASK = "net.ixsaza.pocketinformant.wds.calendar_task";
	static final String PREF_CALENDAR_EVENT = "net.ixsaza.pocketinformant.wds.calendar_event";
	static final String PREF_MERGE = "net.ixsaza.pocketinformant.wds.merge";
	
	/**
	 * Get the ID label, built from the hash of the account info
	 */
	public static String getIdLabel(String accountInfo) {
		// Negative hash codes print in unsigned hex form, e.g. a hash of -1 gives {wds:ffffffff};
		// a null accountInfo throws a NullPointerException.
		return String.format(WDS_ID_LABEL, accountInfo.hashCode());
	}
	
	/**
	 * Log message when logging is enabled
	 */
	public static void log(String log) {
		// Writes at info level, and only when Utils.log() is true.
		if(Utils.log()) Log.i(TAG, log);
	}
}
