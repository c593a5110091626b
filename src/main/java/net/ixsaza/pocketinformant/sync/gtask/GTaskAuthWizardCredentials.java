/*
 * Wizard step that signs in with a Google account already on the device rather than a typed
 * username and password. updateControls swaps the inherited credential fields for a spinner of the
 * device's Google accounts and fills mAccounts. doAuthenticate and configureAccount both index
 * that array by the spinner's position, so updateControls must run before them. tryToLogin starts
 * the base class's background login, and on success configureAccount creates an account of the
 * app's own type named after the chosen Google account, turns on sync and saves the option values
 * as per-account preferences.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.ButtonSpinner;
import net.ixsaza.pocketinformant.provider.TaskProvider;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardCredentials;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

public class GTaskAuthWizardCredentials extends BaseAuthWizardCredentials {
	public static final String TAG = "GTaskAuthWizardCredentials";

	ButtonSpinner mAccountSelector;

	Account[] mAccounts;

	boolean mAuthStarted = false;

	@Override
	public String getTag() {
		return TAG;
	}

	@Override
	public Class<?> getNextStepClass() {
		return GTaskAuthWizardOptions.class;
	}

	@Override
	protected int getAlarmTitle() {
		return R.string.title_sync_gtask;
	}

	@Override
	protected void configureLogo(ImageView logo) {
		logo.setImageResource(R.drawable.google_icon_large);
	}

	@Override
	protected int getAlarmMessageAuthError() {
		return R.string.google_tasks_auth_problem;
	}

	@Override
	protected void configureTitle(TextView title) {
		title.setText(R.string.title_sync_gtask);
	}

	@Override
	protected void configureInfo(TextView info) {
		info.setText(R.string.label_sync_gtask_info);
	}

	@Override
	protected boolean isSignupEnabled(StringBuffer info, StringBuffer url) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only the spinner position is saved; after recreation it refers to the rebuilt account
		// list, so it points at the same account only if the device's Google accounts are
		// unchanged.
		outState.putInt("account", mAccountSelector.getSelectedIndex());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mAccountSelector.setSelectedIndex(savedInstanceState.getInt("account"));
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void tryToLogin() {
		showProgress();
		mAuthTask = new UserLoginTask();
		mAuthTask.execute();
	}

	@Override
	protected void updateControls() {
		super.updateControls();

		// The inherited username and password fields are dropped because doAuthenticate ignores
		// them and uses the selected device account.
		mCredentialsContainer.removeView(mUsername);
		mCredentialsContainer.removeView(mPassword);

		// Build list of accounts
		AccountManager manager = AccountManager.get(this);
		mAccounts = manager.getAccountsByType(GTask.GOOGLE_ACCOUNT_TYPE);

		// Create Account List Control
		mAccountSelector = new ButtonSpinner(this, null);
		Vector<CharSequence> accountNames = new Vector<CharSequence>();
		for (Account a : mAccounts) {
			accountNames.add(a.name);
		}
		mAccountSelector.setOptions(accountNames);
		mAccountSelector.setSelectedIndex(0);
		mAccountSelector.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCredentialsContainer.addView(mAccountSelector);
	}

	@Override
	protected String configureAccount(Bundle extras) {
		AccountManager am = AccountManager.get(this);
		// The new account reuses the Google account's name but carries the app's own type, so it
		// is a separate account handled by GTaskAuthenticator.
		Account account = new Account(mAccounts[mAccountSelector
				.getSelectedIndex()].name, GTask.ACCOUNT_TYPE);
		am.addAccountExplicitly(account, "1", null);
		ContentResolver.setSyncAutomatically(account,
				TaskProvider.AUTHORITY, true);
		// addPeriodicSync was added in API level 8, hence the guard; 1800 seconds means a sync
		// every 30 minutes.
		if (Utils.isAPI(8)) {
			Bundle params = new Bundle();
			ContentResolver.addPeriodicSync(account, TaskProvider.AUTHORITY,
					params, 1800l);
		}

		// Set Preferences
		BaseSyncAdapter.setPref(am, account, GTask.PREF_SYNC_FIRST_COMPLETED,
				extras.getBoolean("syncTaskCompleted", false));
		// The Google account name is stored because GTaskAuthenticator.doAuthenticate reads it
		// back to get later tokens for the right account.
		BaseSyncAdapter.setPref(am, account, GTask.PREF_ACCOUNT_NAME,
				mAccounts[mAccountSelector.getSelectedIndex()].name);
		// Missing extras fall back to completed tasks off, calendar 0, merge MERGE_MERGE and
		// priority PRIORITY_SERVER.
		BaseSyncAdapter.setPref(am, account, GTask.PREF_CALENDAR_TASK,
				extras.getLong("calendarTasks"));
		BaseSyncAdapter.setPref(am, account, GTask.PREF_MERGE_TASK, extras
				.getInt("mergingRecords", BaseSync.MERGE_MERGE));
		BaseSyncAdapter.setPref(am, account, GTask.PREF_PRIORITY, extras
				.getInt("syncPriority", BaseSync.PRIORITY_SERVER));
		return GTask.ACCOUNT_TYPE;
	}

	@Override
	public String doAuthenticate(String username, String password) {
		return GTaskNetUtils.authenticate(this,
				mAccounts[mAccountSelector.getSelectedIndex()].name);
	}
}
