/*
 * Fills in the account-specific hooks of BaseAuthenticator for this sync service. The account type
 * and the auth token type share one string. The token is the password stored in AccountManager,
 * and there is no password screen: a password request gets an error bundle asking the user to
 * recreate the account.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import net.ixsaza.pocketinformant.sync.BaseAuthenticator;

public class WdsAuthenticator extends BaseAuthenticator {

	/**
	 * Passes the owning service on to the base class.
	 */
	public WdsAuthenticator(WdsAuthService wdsAuthService) {
		super(wdsAuthService);
	}

	/******************************************************************
	 * Static Variables
	 *****************************************************************/
	
	private static final String TAG = "WdsAuthenticator";
	

	/******************************************************************
	 * Methods
	 *****************************************************************/

	public String getTag() {
		return TAG;
	}

	public String getAccountType() {
		return "net.ixsaza.pocketinformant.wds";
	}

	public String getAuthTokenType() {
		return "net.ixsaza.pocketinformant.wds";
	}
	
	public Class<?> getWizardClass() {
		return WdsAuthWizardCredentials.class;
	}

	public Class<?> getPasswordClass() {
		// Returns null instead of a password activity class.
		return null;
	}

	public String doAuthenticate(AccountManager mgr, Account account) {
		// The stored password itself serves as the token, and AccountManager returns null when no
		// password is stored.
		return mgr.getPassword(account);
	}

	protected Bundle promptForPassword(Account account, String authTokenType, AccountAuthenticatorResponse response) {
		Bundle result = new Bundle();
		// The bundle holds only an error message and no intent, so the caller gets an error and no
		// prompt.
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "Cannot Authenticate, please recreate account");
		return result;
	}
}
