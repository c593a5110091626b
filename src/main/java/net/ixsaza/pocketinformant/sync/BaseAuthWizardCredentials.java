/*
 * Collects a username and password to set up a sync account, then moves to the next wizard step.
 * onCreate builds a scrolling page with Cancel and Next buttons, and updateControls fills it
 * through hook methods that subclasses override. Next calls tryToLogin, which either alerts on an
 * empty field or shows a progress dialog and runs UserLoginTask so that doAuthenticate runs off
 * the UI thread. A non-empty token opens getNextStepClass with request code 3000. When that step
 * returns RESULT_OK, onActivityResult hands the account name and type back through the account
 * authenticator result and finishes.
 */
package net.ixsaza.pocketinformant.sync;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.controls.FloatingButtonsLayout;

public abstract class BaseAuthWizardCredentials extends AccountAuthenticatorActivity
			{
	
	/**
	 * Message for a failed login; subclasses may override it to replace the default string.
	 */
	protected int getAlarmMessageAuthError()
	{
		return R.string.label_username_password;
	}
	
	public abstract String getTag();
		
	public abstract Class<?> getNextStepClass();
	
	/**
	 * Called from UserLoginTask.doInBackground on a worker thread; a null or empty return, or any
	 * exception, counts as a failed login.
	 */
	public abstract String doAuthenticate(String user, String password);
	
	/**
	 * Shown by tryToLogin when either field is empty.
	 */
	protected int getAlarmMessageEmptyFields()
	{
		return R.string.label_empty_username_password;
	}

	/**
	 * Title used by both the empty-fields alert and the login-error alert.
	 */
	protected abstract int getAlarmTitle();
	
	/**
	 * Gets the extras of the Intent returned by the next step; the returned string becomes the
	 * account type in the authenticator result.
	 */
	protected abstract String configureAccount(Bundle extras);
				
	/**
	 * Holds the running task so the progress dialog's cancel listener can stop it; it is set back
	 * to null when the task reports a result or a cancel.
	 */
	protected UserLoginTask mAuthTask = null;
	
	protected LinearLayout mParentView;

	protected LinearLayout mCredentialsContainer;

	/**
	 * Both fields are created in updateControls, so they stay null until onCreate has called it;
	 * tryToLogin, state saving and the task all read them.
	 */
	protected EditText mUsername;
	protected EditText mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utils.initFormats(this);
		
		Intent savedIntent = getIntent();
		savedIntent.getExtras();
		
		// This hook runs before any view exists, so an override cannot touch mUsername or
		// mPassword here.
		setDefaults();
		
		ScrollView scrollParent = new ScrollView(this);
		
		Button rbCancel = FloatingButtonsLayout.initButton(this, R.string.button_cancel, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	
		Button rbNext = FloatingButtonsLayout.initButton(this, R.string.button_next, 0, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tryToLogin();
			}
		});
		
		setContentView(new FloatingButtonsLayout(this, scrollParent, new Button[] { rbCancel, rbNext }));

		// mParentView has to be in place before updateControls, because that method appends every
		// row to it.
		mParentView = new LinearLayout(this);
		mParentView.setOrientation(LinearLayout.VERTICAL);
		scrollParent.addView(mParentView);
		
		updateControls();
	}

	public void setDefaults() {
	}

	public void tryToLogin()
	{
		// TextUtils.isEmpty treats null and zero length as empty, so a field holding only a space
		// passes and goes on to authentication.
		if (TextUtils.isEmpty(mUsername.getText()) || TextUtils.isEmpty(mPassword.getText()))
		{
			AlertDialog.Builder alarmEmptyFields = new AlertDialog.Builder(this);
			alarmEmptyFields.setTitle(getAlarmTitle());
			alarmEmptyFields.setMessage(getAlarmMessageEmptyFields());
			alarmEmptyFields.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
			alarmEmptyFields.show();
		}
		else
		{
		    // The dialog appears before mAuthTask is assigned; a cancel in that gap reaches the
		    // listener's null check and cancels nothing.
		    showProgress();
            mAuthTask = new UserLoginTask();
            // AsyncTask runs doInBackground on a worker thread and delivers onPostExecute or
            // onCancelled on the UI thread.
            mAuthTask.execute();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys "username" and "password" have to match the ones read in
		// onRestoreInstanceState.
		outState.putString("username", mUsername.getText().toString());
		outState.putString("password", mPassword.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Android calls this after onCreate, so both fields already exist when the text is
		// restored.
		mUsername.setText(savedInstanceState.getString("username"));
		mPassword.setText(savedInstanceState.getString("password"));
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3000 is the request code passed in onAuthenticationResult; any other code or result
		// leaves this screen open so the user can try again.
		if (requestCode == 3000 && resultCode == RESULT_OK)
		{
			Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername.getText().toString());
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, configureAccount(data.getExtras()));
			// AccountAuthenticatorActivity passes this bundle to the waiting authenticator
			// response when the activity finishes.
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * hideProgress dismisses mCurrentDialog and clears it; mProgressDialog keeps a reference to
	 * the last dialog created.
	 */
	protected ProgressDialog mCurrentDialog = null;
	protected ProgressDialog mProgressDialog = null;
				
	/**
	 * Show the loading progress dialog
	 */
	protected void showProgress() {
	    try
	    {
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getText(R.string.label_progress_auth));
    		dialog.setIndeterminate(true);
    		// Being cancelable lets the back key close the dialog, which fires the cancel listener
    		// below.
    		dialog.setCancelable(true);
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			/**
    			 * Handle cancel operation for login dialog
    			 */
    			public void onCancel(DialogInterface dialog) {
    				Log.i(getTag(), "user cancelling authentication");
    				if (mAuthTask != null) {
    					// cancel(true) may interrupt the worker thread, and AsyncTask then calls
    					// onCancelled instead of onPostExecute, which leads to
    					// onAuthenticationCancel.
    					mAuthTask.cancel(true);
    				}
    			}
    		});
    		mProgressDialog = dialog;
    		mProgressDialog.show();
    		mCurrentDialog = mProgressDialog;
	    }
	    catch (Exception ex)
	    {
	        // ignore
	    }
	}


    /**
     * Hides the current progress dialog
     */
    protected void hideProgress() {
        try
        {
            // The null check and reset make a second call do nothing, so both result paths can
            // call this safely.
            if (mCurrentDialog != null)
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    protected void configureLogo(ImageView icon) {
	}

    protected void configureTitle(TextView titleLabel) {
	}

    protected void configureInfo(TextView infoLabel) {
	}

    protected void configureUsername() {
	}

    protected void configurePassword() {
	}

    /**
     * An override fills both buffers and returns true to show the sign-up row; the default false
     * leaves that row out.
     */
    protected boolean isSignupEnabled(StringBuffer signupInfo, StringBuffer signupURL) {
		return false;
	}

    /**
     * Builds a top row with the logo and a column holding the title and info text, then a padded
     * block with the username, password and optional sign-up row. Each configure hook runs after
     * the defaults are set, so its changes win over them.
     */
    protected void updateControls()
    {
        ImageView icon = new ImageView(this);
        configureLogo(icon);

        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.addView(icon);

        LinearLayout msgLayout = new LinearLayout(this);
        msgLayout.setOrientation(LinearLayout.VERTICAL);
        msgLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        msgLayout.setPadding(Utils.scale(10), Utils.scale(10), Utils.scale(10), Utils.scale(10));

        TextView label = new TextView(this);
        // The title becomes 1.3 times its default size; the value from getTextSize goes through
        // Utils.unScaleFloat before setTextSize takes it.
        label.setTextSize(Utils.unScaleFloat(label.getTextSize()) * 1.3f);
        label.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(0);
        label.setPadding(0, 0, 0, Utils.scale(10));
        configureTitle(label);
        msgLayout.addView(label);

        TextView msg = new TextView(this);
        msg.setTextColor(Color.BLACK);
        msg.setBackgroundColor(0);
        msg.setPadding(0, 0, 0, Utils.scale(10));
        configureInfo(msg);
        msgLayout.addView(msg);

        titleLayout.addView(msgLayout);
        mParentView.addView(titleLayout);

        mCredentialsContainer = new LinearLayout(this);
        mCredentialsContainer.setOrientation(LinearLayout.VERTICAL);
        mCredentialsContainer.setPadding(Utils.scale(20), 0, Utils.scale(20), 0);

        mUsername = new EditText(this);
        // The email-address variation gives the username field a keyboard suited to typing an
        // address.
        mUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mUsername.setHint(R.string.label_username);
        configureUsername();
        mCredentialsContainer.addView(mUsername);

        mPassword = new EditText(this);
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The transformation method masks the typed characters on screen.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());
        mPassword.setHint(R.string.label_password);
        configurePassword();
        mCredentialsContainer.addView(mPassword);

        LinearLayout signupLayout = new LinearLayout(this);
        signupLayout.setOrientation(LinearLayout.HORIZONTAL);
        signupLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        
        // These are final so the click listener can read them, and isSignupEnabled fills them
        // before they are used.
        final StringBuffer signupInfo = new StringBuffer();
        final StringBuffer signupURL = new StringBuffer();
        if (isSignupEnabled(signupInfo, signupURL))
        {
            TextView infoLabel = new TextView(this);
            infoLabel.setTextColor(Color.BLACK);
            infoLabel.setBackgroundColor(0);
            infoLabel.setText(signupInfo);
            infoLabel.setPadding(0, 0, Utils.scale(10), 0);
            signupLayout.addView(infoLabel);

           Button signupButton = new Button(this);
            signupButton.setText(R.string.button_signup);
            signupButton.setOnClickListener(new Button.OnClickListener()  {
                public void onClick(View v) {
                     // The URL is parsed only when the button is clicked, from whatever the buffer
                     // then holds.
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupURL.toString())));
                }
            }
            );
            signupLayout.addView(signupButton);
            
            // The sign-up row is added only when isSignupEnabled returned true.
            mCredentialsContainer.addView(signupLayout);
        }                
       
        mParentView.addView(mCredentialsContainer);
    }

    /**
     * Reached through UserLoginTask.onCancelled; it only clears the task and hides the dialog,
     * with no alert.
     */
    public void onAuthenticationCancel() {
		Log.i(getTag(), "onAuthenticationCancel()");

		mAuthTask = null;
		hideProgress();
	}

	/**
	 * Called when the authentication task finishes. Opens the next wizard
	 * step on success, otherwise shows an error message.
	 * 
	 * @param authToken
	 *            the token returned by doAuthenticate(), or null on failure.
	 */
	public void onAuthenticationResult(String authToken) {

		// Null and "" both count as failure. For example, if doAuthenticate throws, authKey stays
		// null and the error alert is shown.
		boolean success = ((authToken != null) && (authToken.length() > 0));
		Log.i(getTag(), "onAuthenticationResult(" + success + ")");

		// Hide the progress dialog
		mAuthTask = null;
		hideProgress();

		if (success) {
			Intent i = new Intent(this, getNextStepClass());
			// The same request code 3000 is matched in onActivityResult.
			startActivityForResult(i, 3000);
		} else {
			Log.e(getTag(), "onAuthenticationResult: failed to authenticate");

			AlertDialog.Builder loginError = new AlertDialog.Builder(this);
			loginError.setTitle(getAlarmTitle());
			loginError.setMessage(getAlarmMessageAuthError());
			loginError.setPositiveButton(R.string.button_ok, (DialogInterface.OnClickListener) null);
			loginError.show();
		}
	}

    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            // This stays null if doAuthenticate throws, so onPostExecute reports a failure.
            String authKey = null;
            try
            {
                authKey = doAuthenticate(mUsername.getText().toString(), mPassword.getText().toString());
            }
            catch (Exception ex)
            {
                Log.e(getTag(), "UserLoginTask.doInBackground: failed to authenticate");
                Log.i(getTag(), ex.toString());
            }

            return authKey;
        }

        @Override
        protected void onPostExecute(final String authKey) {
            // AsyncTask calls this only if the task was not cancelled.
            onAuthenticationResult(authKey);
        }

        @Override
        protected void onCancelled() {
            onAuthenticationCancel();
        }
    }
}
