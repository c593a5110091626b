package net.ixsaza.pocketinformant.sync.pi_online;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import net.ixsaza.pocketinformant.Utils;

/**
 * Shared constants and logging for the online service sync code. The PREF_ keys name per-account
 * values stored through BaseSyncAdapter.setPref; PREF_SERVER_URL is an application setting.
 */
public class PIOnline
{
	public static final String TAG = "PIOnlineSyncEngine";

	public static final String ACCOUNT_TYPE = "net.ixsaza.pocketinformant.pi_online";
	public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

	/**
	 * Base address of the service, kept in the default shared preferences; a run points it at a
	 * local server (e.g. "http://127.0.0.1:8080/").
	 */
	public static final String PREF_SERVER_URL = "PIOnlineServerUrl";
	public static final String DEFAULT_SERVER_URL = "https://pionline.invalid/api/";

	/**
	 * %x prints the account name's hash code as unsigned hex. The labels hold no '.' or ',',
	 * which separate the external UID entries of an item.
	 */
	private static final String PIO_ID_LABEL = "{pio:%x}";
	private static final String PIO_ALARM_ID_LABEL = "{pioa:%x}";

	static final String PREF_SYNC_FIRST_COMPLETED = "net.ixsaza.pocketinformant.pi_online.sync_first_completed";
	static final String PREF_MERGE = "net.ixsaza.pocketinformant.pi_online.merge";
	static final String PREF_PRIORITY = "net.ixsaza.pocketinformant.pi_online.priority";

	/**
	 * The server address setting, always ending with '/'.
	 */
	public static String getServerUrl(Context ctx)
	{
		String url = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
			.getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getIdLabel(String accountName)
	{
		return String.format(PIO_ID_LABEL, accountName.hashCode());
	}

	/**
	 * Second label on tasks, under which the uid of the task's server alarm is kept.
	 */
	public static String getAlarmIdLabel(String accountName)
	{
		return String.format(PIO_ALARM_ID_LABEL, accountName.hashCode());
	}

	/**
	 * Writes to the log only while Utils.log() is enabled.
	 */
	public static void log(String log)
	{
		if (Utils.log())
			Log.i(TAG, log);
	}
}
