/*
 * Holds the shared constants for the Toodledo sync code: account and token type, error codes, the
 * signup address and the keys for per-account sync settings. It also has a helper that builds a
 * per-account id label and a logger that writes only when Utils.log() allows it.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.util.Log;

import net.ixsaza.pocketinformant.Utils;

public class Toodledo
{
	public static final String APP_ID = "YOUR_APP_ID"; 
	public static final String APP_TOKEN = "YOUR_APP_TOKEN"; 
	public static final String TAG = "ToodledoSyncEngine";

    /**
     * Error codes run from 0 for no error to 5, and each one is distinct.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_CONNECTION = 1;
    public static final int ERROR_ACCOUNT_INFO = 2;
    public static final int ERROR_TASK_LIST = 3;
    public static final int ERROR_TASK_SYNC = 4;
    public static final int ERROR_CUSTOM = 5;

	public static final String ACCOUNT_TYPE = "net.ixsaza.pocketinformant.toodledo";
	/**
	 * Reuses the account type string, so the account type and the auth token type are equal.
	 */
	public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	public static final String SIGNUP_URL = "http://www.toodledo.com/signup.php";

	private static final String TOODLEDO_ID_LABEL = "{tdld:%x}";
	
	static final String PREF_LAST_TOKEN = "net.ixsaza.pocketinformant.toodledo.last_token";
	static final String PREF_LAST_TOKEN_EXPIRATION = "net.ixsaza.pocketinformant.toodledo.last_token_expiration";
	static final String PREF_LAST_PASSWORD = "net.ixsaza.pocketinformant.toodledo.last_password";
	static final String PREF_LAST_USERNAME = "net.ixsaza.pocketinformant.toodledo.last_username";
	static final String PREF_LAST_USER_ID = "net.ixsaza.pocketinformant.toodledo.last_user_id";
	static final String PREF_LAST_SERVER_CHANGE = "net.ixsaza.pocketinformant.toodledo.last_server_change";
	static final String PREF_LAST_SYNC_START = "net.ixsaza.pocketinformant.toodledo.last_sync_start";
	static final String PREF_SYNC_FIRST_COMPLETED = "net.ixsaza.pocketinformant.toodledo.sync_first_completed";
	static final String PREF_SYNC_ALARMS = "net.ixsaza.pocketinformant.toodledo.sync_alarms";
	static final String PREF_CALENDAR_TASK = "net.ixsaza.pocketinformant.toodledo.calendar_task";
	static final String PREF_MERGE_TASK = "net.ixsaza.pocketinformant.toodledo.merge_task";
	static final String PREF_PRIORITY = "net.ixsaza.pocketinformant.toodledo.priority";

	public static String getIdLabel(String accountName)
	{
	    // Formats the account name's hash in hex inside the label. For example, "a" hashes to 97
	    // and gives "{tdld:61}". A negative hash prints as its 32-bit two's complement, and a null
	    // name throws.
	    return String.format(TOODLEDO_ID_LABEL, accountName.hashCode());
	}
	
	public static void log(String log)
	{
		if (Utils.log())
			Log.i(TAG, log);
	}
}
