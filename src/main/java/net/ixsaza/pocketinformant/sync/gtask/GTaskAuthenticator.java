/*
 * Account authenticator for the app's Google Tasks account type, giving the base class its type
 * strings and GTaskAuthWizardCredentials as the screen for adding accounts. Tokens are obtained by
 * authenticating again with the Google account name saved when the account was created. There is
 * no password screen, and a password prompt returns an error asking the user to recreate the
 * account.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import net.ixsaza.pocketinformant.sync.BaseAuthenticator;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

public class GTaskAuthenticator extends BaseAuthenticator {
	private static final String TAG = "GTaskAuthenticator";
	
	// Public Constructor
	public GTaskAuthenticator(GTaskAuthService authService) {
		super(authService);
	}
	
	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public String getAccountType() {
		return GTask.ACCOUNT_TYPE;
	}

	@Override
	public String getAuthTokenType() {
		return GTask.AUTHTOKEN_TYPE;
	}

	@Override
	public Class<?> getWizardClass() {
		return GTaskAuthWizardCredentials.class;
	}

	@Override
	public Class<?> getPasswordClass() {
		return null;
	}

	@Override
	public String doAuthenticate(AccountManager am, Account account) {
		// The name was written by GTaskAuthWizardCredentials.configureAccount.
		String accountName = BaseSyncAdapter.getPrefString(
				am, account, GTask.PREF_ACCOUNT_NAME);
		return GTaskNetUtils.authenticateApproved(mContext, account, accountName);
	}

	@Override
	protected Bundle promptForPassword(Account account, String authTokenType,
			AccountAuthenticatorResponse response) {
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ERROR_MESSAGE,"Cannot Authenticate, please recreate account");
		return result;
	}


}
