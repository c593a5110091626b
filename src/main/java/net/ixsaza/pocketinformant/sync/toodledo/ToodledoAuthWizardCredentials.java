/*
 * First step of the Toodledo account wizard. It fills the shared credentials screen with Toodledo
 * text, logo and signup link, checks the entered name and password with
 * ToodledoNetUtils.authenticateNoCache, and names ToodledoAuthWizardOptions as the next step.
 * configureAccount then turns a bundle of option values into the Android account and its
 * per-account preferences.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.provider.TaskProvider;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardCredentials;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

public class ToodledoAuthWizardCredentials extends BaseAuthWizardCredentials
{
	public static final String TAG = "ToodledoAuthWizardCredentials";

	@Override
	public String getTag()
	{
		return TAG;
	}
	
	@Override
	public Class<?> getNextStepClass()
	{
		return ToodledoAuthWizardOptions.class;
	}

	@Override
	protected int getAlarmTitle()
	{
		return R.string.title_sync_toodledo;
	}

	@Override
	protected void configureLogo(ImageView logo)
	{
		logo.setImageResource(R.drawable.toodledo_logo_large);
	}

	@Override
	protected void configureTitle(TextView title)
	{
		title.setText(R.string.title_sync_toodledo);
	}

	@Override
	protected void configureInfo(TextView info)
	{
		info.setText(R.string.label_sync_toodledo_info);
	}
	
	@Override
	protected boolean isSignupEnabled(StringBuffer info, StringBuffer signupUrl)
	{
		// Both buffers are filled by appending, and the method returns true so that signup is
		// reported as enabled.
		info.append( getString(R.string.label_sync_toodledo_signup) );
		signupUrl.append( Toodledo.SIGNUP_URL );
		return true;
	}
	
	@Override
	protected String configureAccount(Bundle bundle)
	{
		final AccountManager am = AccountManager.get(this);
        final Account account = new Account(mUsername.getText().toString(), Toodledo.ACCOUNT_TYPE);
        // The typed password is stored with the new account, with no extra user data.
        am.addAccountExplicitly(account, mPassword.getText().toString(), null);
        ContentResolver.setSyncAutomatically(account, TaskProvider.AUTHORITY, true);
        // Periodic sync every 1800 seconds (30 minutes) is added only on API level 8 and up, where
        // ContentResolver.addPeriodicSync exists. Older devices still get automatic sync.
        if  (Utils.isAPI(8))
        	ContentResolver.addPeriodicSync(account, TaskProvider.AUTHORITY, new Bundle(), 1800);
		
		// Missing keys fall back to defaults: completed tasks and alarms off, merge mode
		// MERGE_MERGE, server priority, and calendar 0 because getLong defaults to zero.
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_SYNC_FIRST_COMPLETED, bundle.getBoolean("syncTaskCompleted", false));
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_SYNC_ALARMS, bundle.getBoolean("syncTaskAlarms", false));
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_CALENDAR_TASK, bundle.getLong("calendarTasks"));
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_MERGE_TASK, bundle.getInt("mergingRecords", BaseSync.MERGE_MERGE));
		BaseSyncAdapter.setPref(am, account, Toodledo.PREF_PRIORITY, bundle.getInt("syncPriority", BaseSync.PRIORITY_SERVER));
		
		return Toodledo.ACCOUNT_TYPE;
	}

	@Override
	public String doAuthenticate(String username, String password)
	{
        final ToodledoNetUtils.ErrorContext errorContext = new ToodledoNetUtils.ErrorContext();
        return ToodledoNetUtils.authenticateNoCache(username, password, errorContext);		
	}
}
