/*
 * Base for sync adapters: the constructor keeps the context, fetches the AccountManager and opens
 * one MainDbInterface for the adapter. The static helpers store per-account settings as strings in
 * the account's user data and parse them back into long, int or boolean values, with a default
 * when nothing is stored. The instance methods forward to those helpers with mAccountManager. Six
 * public counters track items added, changed and deleted on each side.
 */
package net.ixsaza.pocketinformant.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;
import android.text.TextUtils;

import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.database.MainDbInterface;

public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

	protected final Context mCtx;
	public MainDbInterface mDb;
	public final AccountManager mAccountManager;

	public BaseSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mCtx = context;
		mAccountManager = AccountManager.get(context);
		mDb = new MainDbInterface(mCtx);
	}

	public static String getPrefString(AccountManager am, Account account, String key) {
		return am.getUserData(account, key);
	}

	public static long getPrefLong(AccountManager am, Account account, String key) {
		String val = getPrefString(am, account, key);
		// Missing or empty data gives 0, so "42" reads as 42 and an absent key as 0; a non-numeric
		// string makes parseLong throw NumberFormatException.
		return !TextUtils.isEmpty(val) ? Long.parseLong(val) : 0;
	}
	
	public static int getPrefInt(AccountManager am, Account account, String key) {
		String val = getPrefString(am, account, key);
		return !TextUtils.isEmpty(val) ? Integer.parseInt(val) : 0;
	}
	
	public static boolean getPrefBoolean(AccountManager am, Account account, String key) {
		String val = getPrefString(am, account, key);
		// Empty data gives false; any other text is interpreted by Utils.strToBoolean, the
		// counterpart of booleanToStr below.
		return !TextUtils.isEmpty(val) ? Utils.strToBoolean(val) : false;
	}
	
	public static void setPref(AccountManager am, Account account, String key, String value) {
		am.setUserData(account, key, value);
	}

	public static void setPref(AccountManager am, Account account, String key, long value) {
		// Stored as a decimal string, so 1500 becomes "1500", which getPrefLong reads back.
		am.setUserData(account, key, Long.toString(value));
	}
	
	public static void setPref(AccountManager am, Account account, String key, int value) {
		am.setUserData(account, key, Integer.toString(value));
	}
	
	public static void setPref(AccountManager am, Account account, String key, boolean value) {
		am.setUserData(account, key, Utils.booleanToStr(value));
	}
	
	/**
	 * The instance forms work the same way as the static ones but always use this adapter's
	 * mAccountManager.
	 */
	public String getPrefString(Account account, String key) {
		return getPrefString(mAccountManager, account, key);
	}

	public long getPrefLong(Account account, String key) {
		return getPrefLong(mAccountManager, account, key);
	}
	
	public int getPrefInt(Account account, String key) {
		return getPrefInt(mAccountManager, account, key);
	}
	
	public boolean getPrefBoolean(Account account, String key) {
		return getPrefBoolean(mAccountManager, account, key);
	}
	
	public void setPref(Account account, String key, String value) {
		setPref(mAccountManager, account, key, value);
	}

	public void setPref(Account account, String key, long value) {
		setPref(mAccountManager, account, key, value);
	}
	
	public void setPref(Account account, String key, int value) {
		setPref(mAccountManager, account, key, value);
	}
	
	public void setPref(Account account, String key, boolean value) {
		setPref(mAccountManager, account, key, value);
	}
	
	/**
	 * These counters are public and nothing in this class resets them.
	 */
	public int mModifiedPI;
	public int mDeletedPI;
	public int mAddedPI;
	public int mModifiedServer;
	public int mDeletedServer;
	public int mAddedServer;
}
