/*
 * Password screen for the Toodledo account type. It plugs into BaseAuthActivity by supplying its
 * log tag and account type, and it checks credentials through
 * ToodledoNetUtils.authenticateNoCache.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import net.ixsaza.pocketinformant.sync.BaseAuthActivity;

public class ToodledoAuthActivity extends BaseAuthActivity
{
	private static final String TAG = "ToodledoAuthActivity";

	@Override
	public String getTag()
	{
		return TAG;
	}

	@Override
	public String doAuthenticate(String username, String password)
	{
        final ToodledoNetUtils.ErrorContext errorContext = new ToodledoNetUtils.ErrorContext();
        return ToodledoNetUtils.authenticateNoCache(username, password, errorContext);
	}
	
	@Override
	public String getAccountType()
	{
		return Toodledo.ACCOUNT_TYPE;
	}
}
