package net.ixsaza.pocketinformant.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Base account authenticator of the synchronization services. Subclasses name their account
 * type, token type and activities and authenticate a stored account; this class turns that into
 * the AccountManager's answers. New accounts are created by the wizard activity, a failed
 * authentication asks for the password through the password activity.
 */
public abstract class BaseAuthenticator extends AbstractAccountAuthenticator {

	/** the service that owns this authenticator **/
	protected Context mContext;

	public BaseAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Get the log file tag to use for this authenticator
	 */
	public abstract String getTag();

	public abstract String getAccountType();

	public abstract String getAuthTokenType();

	/**
	 * @return the activity that creates a new account
	 */
	public abstract Class<?> getWizardClass();

	/**
	 * @return the activity that asks for the password again, used by promptForPassword
	 */
	public abstract Class<?> getPasswordClass();

	/**
	 * Authenticates a stored account. Runs on a binder thread and may use the network.
	 * 
	 * @return the auth token, or null / an empty string when authentication failed
	 */
	public abstract String doAuthenticate(AccountManager am, Account account);

	/**
	 * Answer when the account cannot be authenticated: an intent to the password activity with the
	 * account name in "username".
	 */
	protected Bundle promptForPassword(Account account, String authTokenType, AccountAuthenticatorResponse response) {
		final Intent intent = new Intent(mContext, getPasswordClass());
		intent.putExtra("username", account.name);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Log.i(getTag(), "addAccount()");
		final Intent intent = new Intent(mContext, getWizardClass());
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		if (!getAuthTokenType().equals(authTokenType)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}
		final AccountManager am = AccountManager.get(mContext);
		// Without a stored password there is nothing to authenticate with
		if (am.getPassword(account) != null) {
			final String authToken = doAuthenticate(am, account);
			if (!TextUtils.isEmpty(authToken)) {
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
				result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				return result;
			}
		}
		Log.i(getTag(), "getAuthToken: failed to authenticate");
		return promptForPassword(account, authTokenType, response);
	}

	/**
	 * The password activity checks the credentials and stores the password.
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return promptForPassword(account, getAuthTokenType(), response);
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return promptForPassword(account, authTokenType, response);
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return getAuthTokenType().equals(authTokenType) ? authTokenType : null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}
}
