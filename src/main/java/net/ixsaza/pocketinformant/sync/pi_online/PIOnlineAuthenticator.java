/*
 * Plugs the online service into BaseAuthenticator: the token comes from sending the stored name
 * and password to the service, and every failed or credential request ends in an error bundle
 * asking to recreate the account.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import net.ixsaza.pocketinformant.sync.BaseAuthenticator;

/**
 * Online service hooks for BaseAuthenticator. The auth token is the user id that the service
 * returns for the account's name and password; PISyncAdapter opens its sessions with it.
 */
public class PIOnlineAuthenticator extends BaseAuthenticator
{
	private static final String TAG = "PIOnlineAuthenticator";

	public PIOnlineAuthenticator(PIOnlineAuthService authService)
	{
		super(authService);
	}

	@Override
	public String getTag()
	{
		return TAG;
	}

	@Override
	public String getAccountType()
	{
		return PIOnline.ACCOUNT_TYPE;
	}

	@Override
	public String getAuthTokenType()
	{
		return PIOnline.AUTHTOKEN_TYPE;
	}

	@Override
	public Class<?> getWizardClass()
	{
		return PIOnlineAuthWizardCredentials.class;
	}

	/**
	 * The promptForPassword override below is what the base class's prompts reach, so this null is
	 * never handed to an Intent.
	 */
	@Override
	public Class<?> getPasswordClass()
	{
		return null;
	}

	@Override
	public String doAuthenticate(AccountManager am, Account account)
	{
		// A fresh error context per call; nothing reads it here, and the base class only checks
		// whether the token is empty.
		final PIOnlineNetUtils.ErrorContext errorContext = new PIOnlineNetUtils.ErrorContext();
		return PIOnlineNetUtils.authenticate(mContext, account.name, am.getPassword(account), errorContext);
	}

	@Override
	protected Bundle promptForPassword(Account account, String authTokenType, AccountAuthenticatorResponse response)
	{
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ERROR_MESSAGE, "Cannot Authenticate, please recreate account");
		return result;
	}
}
