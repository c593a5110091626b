package net.ixsaza.pocketinformant.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;

/**
 * Base activity to display results for synchronization providers of
 * authentication information
 */
public abstract class BaseAuthActivity extends AccountAuthenticatorActivity {
	/** field to hold the username **/
	private String mUsername;
	private EditText mUsernameEdit;

	/** field to hold the password **/
	private String mPassword;
	private EditText mPasswordEdit;

	/** the AccountManager for this application **/
	private AccountManager mAccountManager;

	/** the text message to display on screen **/
	private TextView mMessage;

	/** the authentication task run in the background **/
	private UserLoginTask mAuthTask = null;

	/** the progress dialog for authenticating in the background **/
	private ProgressDialog mProgressDialog = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		Log.i(getTag(), "onCreate(" + icicle + ")");
		super.onCreate(icicle);
		Utils.initFormats(this);

		mAccountManager = AccountManager.get(this);

		// get the intent's data
		final Intent intent = getIntent();
		Log.i(getTag(), "loading data from Intent");
		// The username extra may be absent; the null is handled later by the TextUtils.isEmpty
		// checks.
		mUsername = intent.getStringExtra("username");

		// initialize ui
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(Utils.scale(10), Utils.scale(10),
				Utils.scale(10), Utils.scale(10));
		// Must stay after requestWindowFeature, since Android rejects feature requests once
		// content has been set.
		setContentView(layout);
		getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
				android.R.drawable.ic_dialog_alert);

		// setup the message for the user
		mMessage = new TextView(this);
		layout.addView(mMessage);

		TextView labelUN = new TextView(this);
		labelUN.setText(R.string.label_username);
		layout.addView(labelUN);
		mUsernameEdit = new EditText(this);
		layout.addView(mUsernameEdit);

		TextView labelPW = new TextView(this);
		labelPW.setText(R.string.label_password);
		layout.addView(labelPW);
		mPasswordEdit = new EditText(this);
		layout.addView(mPasswordEdit);

		Button button = new Button(this);
		button.setText(R.string.button_ok);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				handleLogin(view);
			}
		});
		layout.addView(button);

		// insert the username if there is one so they only need to enter the
		// password
		if (!TextUtils.isEmpty(mUsername)) {
			mUsernameEdit.setText(mUsername);
		}

		// mPassword is still null at this point, so the no-password prompt is always shown first.
		mMessage.setText(getMessage());
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Built for the single id 0 used by showProgress; the id itself is never examined.
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.label_progress_auth));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		// Cancelling the dialog interrupts the running task, which leads to onCancelled and then
		// onAuthenticationCancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Log.i(getTag(), "user cancelling authentication");
				if (mAuthTask != null) {
					mAuthTask.cancel(true);
				}
			}
		});
		// Kept so hideProgress can dismiss it.
		this.mProgressDialog = dialog;
		return dialog;
	}

	/**
	 * Handle the login button being pressed
	 * 
	 * @param view
	 */
	public void handleLogin(View view) {
		mUsername = mUsernameEdit.getText().toString();
		mPassword = mPasswordEdit.getText().toString();
		// With a password but no username, getMessage returns null and the message is cleared; no
		// task is started in either empty case.
		if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
			mMessage.setText(getMessage());
		} else {
			// Progress is shown before the task starts so its cancel listener is already attached.
			showProgress();
			// Start authenticating...
			mAuthTask = new UserLoginTask();
			mAuthTask.execute();
		}
	}

	/**
	 * Add the authenticated account and finish activity
	 */
	private void finishLogin(String sessionId) {
		Log.i(getTag(), "finishLogin()");
		// create new user and store in AccountManager
		final Account account = new Account(mUsername, getAccountType());

		mAccountManager.setPassword(account, mPassword);

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());

		// The result bundle must be set before finish so the account manager receives the name and
		// type.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called when the authentication process completes.
	 */
	public void onAuthenticationResult(String sessionId) {
		boolean result;

		// check for a valid id
		result = sessionId != null && sessionId.length() > 0;

		Log.i(getTag(), "onAuthenticationResult(" + result + ")");
		// Hide the progress dialog
		mAuthTask = null;
		hideProgress();

		if (result) {
			finishLogin(sessionId);
		} else {
			Log.e(getTag(), "onAuthenticationResult: failed to authenticate");
			mMessage.setText(getText(R.string.label_sync_password));
		}
	}

	public void onAuthenticationCancel() {
		Log.i(getTag(), "onAuthenticationCancel()");
		mAuthTask = null;
		hideProgress();
	}

	/**
	 * Returns the message to be displayed at the top of the login dialog box.
	 */
	private CharSequence getMessage() {
		// Depends only on the password: null or empty gives the prompt, and anything else returns
		// null, which clears the text.
		if (TextUtils.isEmpty(mPassword)) {
			return getText(R.string.label_sync_no_password);
		}
		return null;
	}

	/**
	 * Show progress dialog
	 */
	private void showProgress() {
		// Id 0 is the only dialog id this activity uses.
		showDialog(0);
	}

	/**
	 * Hide progress dialog
	 */
	private void hideProgress() {
		// Null until the dialog is first built. A retry's showDialog(0) shows the same dialog again
		// without onCreateDialog, so the field keeps it.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Class to process the login operation specified by the caller. This will
	 * be run on a background thread so it can be used to perform
	 * time-consuming operations.
	 */
	public class UserLoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// Stays null if doAuthenticate throws, so an exception ends up on the same failure
			// path as a rejected login.
			String id = null;

			try {
				id = doAuthenticate(mUsername, mPassword);
			} catch (Exception ex) {
				// Only the exception's toString is logged, and no stack trace.
				Log.e(getTag(),
						"UserLoginTask.doInBackground: failed to authenticate");
				Log.i(getTag(), ex.toString());
			}

			return id;
		}

		@Override
		protected void onPostExecute(final String sessionId) {
			// An empty session id is collapsed to null, so both cases take the failure branch.
			if (!TextUtils.isEmpty(sessionId)) {
				onAuthenticationResult(sessionId);
			} else {
				onAuthenticationResult(null);
			}
		}

		@Override
		protected void onCancelled() {
			// After cancel(true), this runs on the UI thread instead of onPostExecute.
			onAuthenticationCancel();
		}
	}

	/**
	 * Authenticate the username and password. Should return either the session
	 * Id or an empty String when authentication failed
	 * 
	 * @return sessionId - string representing the session Id
	 */
	public abstract String doAuthenticate(String username, String password);

	/**
	 * Get the account type
	 * 
	 * @return accountType
	 */
	public abstract String getAccountType();

	/**
	 * Get the log file tag to use for this activity
	 * 
	 * @return tag
	 */
	public abstract String getTag();
}
