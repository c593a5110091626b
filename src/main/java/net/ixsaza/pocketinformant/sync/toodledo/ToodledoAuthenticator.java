/*
 * Account authenticator for the Toodledo account type. It supplies the type strings and the wizard
 * and password screen classes, and it checks a stored account by passing the account manager and
 * account to ToodledoNetUtils.authenticate.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;

import net.ixsaza.pocketinformant.sync.BaseAuthenticator;

public class ToodledoAuthenticator extends BaseAuthenticator
{
	private static final String TAG = "ToodledoAuthenticator";

	/**
	 * Takes the owning service, which ToodledoAuthService passes as itself from onCreate.
	 */
	public ToodledoAuthenticator(ToodledoAuthService toodledoAuthService)
	{
		super(toodledoAuthService);
	}

	@Override
	public String getTag()
	{
		return TAG;
	}
    
	@Override
	public String getAccountType()
	{
		return Toodledo.ACCOUNT_TYPE;
	}
	
	@Override
	public String getAuthTokenType()
	{
		return Toodledo.AUTHTOKEN_TYPE;
	}
	
	@Override
	public Class<?> getWizardClass()
	{
		return ToodledoAuthWizardCredentials.class;
	}
	
	@Override
	public Class<?> getPasswordClass()
	{
		return ToodledoAuthActivity.class;
	}
	
	@Override
	public String doAuthenticate(AccountManager am, Account account) 
	{
        final ToodledoNetUtils.ErrorContext errorContext = new ToodledoNetUtils.ErrorContext();
        return ToodledoNetUtils.authenticate(am, account, errorContext);
	}
}
