/*
 * Credentials step of the online service's account wizard. It fills the shared credentials screen
 * with this service's logo, texts and password hint, and checks the name and password against the
 * server through PIOnlineNetUtils.authenticate. In configureAccount it creates the account, turns
 * on its sync and stores the options step's choices as account prefs. The step after it is
 * PIOnlineAuthWizardOptions.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.provider.EventTaskProvider;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardCredentials;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

/**
 * First step of adding an online service account: the user's name and password.
 */
public class PIOnlineAuthWizardCredentials extends BaseAuthWizardCredentials
{
	public static final String TAG = "PIOnlineAuthWizardCredentials";

	@Override
	public String getTag()
	{
		return TAG;
	}

	@Override
	public Class<?> getNextStepClass()
	{
		return PIOnlineAuthWizardOptions.class;
	}

	@Override
	protected int getAlarmTitle()
	{
		return R.string.title_sync_pi_online;
	}

	@Override
	protected void configureLogo(ImageView logo)
	{
		logo.setImageResource(R.drawable.pionline_logo_large);
	}

	@Override
	protected void configureTitle(TextView title)
	{
		title.setText(R.string.title_sync_pi_online);
	}

	@Override
	protected void configureInfo(TextView info)
	{
		info.setText(R.string.label_sync_pi_online_info);
	}

	@Override
	protected void configurePassword()
	{
		mPassword.setHint(R.string.label_pionline_password);
	}

	/**
	 * The sign-up page lies under the configured server address.
	 */
	@Override
	protected boolean isSignupEnabled(StringBuffer info, StringBuffer signupUrl)
	{
		info.append( getString(R.string.label_sync_pi_online_signup) );
		signupUrl.append( PIOnline.getServerUrl(this) + "signup" );
		return true;
	}

	/**
	 * The bundle keys match those written by PIOnlineAuthWizardOptions.save(). The password is
	 * stored with the account itself.
	 */
	@Override
	protected String configureAccount(Bundle bundle)
	{
		final AccountManager am = AccountManager.get(this);
		final Account account = new Account(mUsername.getText().toString(), PIOnline.ACCOUNT_TYPE);
		// Storing the password matters later: BaseAuthenticator.getAuthToken authenticates only
		// when the account has a stored password, and otherwise prompts for it again.
		am.addAccountExplicitly(account, mPassword.getText().toString(), null);
		// Syncs run under EventTaskProvider's authority, the one the event and task sync adapters
		// are registered for.
		ContentResolver.setSyncAutomatically(account, EventTaskProvider.AUTHORITY, true);
		// addPeriodicSync exists from API level 8 on; 1800 seconds asks for a sync every 30
		// minutes, with empty extras.
		if (Utils.isAPI(8))
			ContentResolver.addPeriodicSync(account, EventTaskProvider.AUTHORITY, new Bundle(), 1800);

		// When the options step left a key out, the defaults are false, MERGE_MERGE and
		// PRIORITY_SERVER.
		BaseSyncAdapter.setPref(am, account, PIOnline.PREF_SYNC_FIRST_COMPLETED, bundle.getBoolean("syncTaskCompleted", false));
		BaseSyncAdapter.setPref(am, account, PIOnline.PREF_MERGE, bundle.getInt("mergingRecords", BaseSync.MERGE_MERGE));
		BaseSyncAdapter.setPref(am, account, PIOnline.PREF_PRIORITY, bundle.getInt("syncPriority", BaseSync.PRIORITY_SERVER));

		return PIOnline.ACCOUNT_TYPE;
	}

	@Override
	public String doAuthenticate(String username, String password)
	{
		// A fresh ErrorContext on each call; its details are not read here, so the caller sees
		// only the returned token.
		final PIOnlineNetUtils.ErrorContext errorContext = new PIOnlineNetUtils.ErrorContext();
		return PIOnlineNetUtils.authenticate(this, username, password, errorContext);
	}
}
