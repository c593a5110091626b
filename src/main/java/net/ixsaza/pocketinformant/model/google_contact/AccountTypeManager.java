package net.ixsaza.pocketinformant.model.google_contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.List;
import java.util.Vector;

/**
 * Lists the device accounts whose type has a contacts sync adapter. One instance serves the whole
 * app, and it reads the accounts afresh on every call, so it is cheap to get at any time.
 */
public class AccountTypeManager {
	static AccountTypeManager msInstance;
	
	Context mCtx;
	
	AccountTypeManager(Context ctx) {
		mCtx = ctx;
	}
	
	public static synchronized AccountTypeManager getInstance(Context ctx) {
		if (msInstance == null) {
			Context appCtx = ctx.getApplicationContext();
			msInstance = new AccountTypeManager(appCtx != null ? appCtx : ctx);
		}
		return msInstance;
	}
	
	/**
	 * With contactWritableOnly, only accounts whose adapter uploads changes, that is, accounts
	 * where new contacts can be kept. Never null; a failure gives an empty list. An account type
	 * with several contact adapters may list its accounts more than once.
	 */
	public List<AccountWithDataSet> getAccounts(boolean contactWritableOnly) {
		Vector<AccountWithDataSet> vAccounts = new Vector<AccountWithDataSet>();
		try {
			AccountManager manager = AccountManager.get(mCtx);
			for (SyncAdapterType adapter : ContentResolver.getSyncAdapterTypes()) {
				if (!ContactsContract.AUTHORITY.equals(adapter.authority)
						|| (contactWritableOnly && !adapter.supportsUploading()))
					continue;
				for (Account account : manager.getAccountsByType(adapter.accountType))
					vAccounts.add(new AccountWithDataSet(account.name, account.type, null));
			}
		} catch (Exception ex) {
			Log.e("PI", "AccountTypeManager.getAccounts: " + ex.toString());
		}
		return vAccounts;
	}
}
