/*
 * Wizard step that pairs the device with a desktop sync host and then creates the sync account.
 * Between onStart and onStop it holds a Wi-Fi multicast lock and keeps a JmDNS instance listening
 * for the sync service type; that instance is created on a background thread. mStarted and mJmDNS
 * are shared between that thread and onStop under the activity's monitor. pairWithDesktop lists
 * the discovered services, lets the user pick one and enter a pass phrase, and stores the host's
 * name, pass phrase, address and port. configureAccount uses those values to create the Android
 * account, turn on sync and save account prefs.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import net.ixsaza.pocketinformant.R;
import net.ixsaza.pocketinformant.Utils;
import net.ixsaza.pocketinformant.provider.EventTaskProvider;
import net.ixsaza.pocketinformant.sync.BaseAuthWizardCredentials;
import net.ixsaza.pocketinformant.sync.BaseSync;
import net.ixsaza.pocketinformant.sync.BaseSyncAdapter;

public class WdsAuthWizardCredentials extends BaseAuthWizardCredentials {

	public static final String TAG = "WdsAuthWizardCredentials";
	
	/**
	 * Host chosen while pairing: service name, pass phrase, address and port. All four are saved
	 * and restored with instance state.
	 */
	String mHostName;
	String mHostPass;
	String mHostAddress;
	int mHostPort;

	Button mPairButton;
	/**
	 * Discovery instance shared by the onStart thread, onStop and pairWithDesktop; it is set and
	 * cleared under this activity's monitor.
	 */
	JmDNS mJmDNS;
	/**
	 * Lets the device receive multicast packets over Wi-Fi, which service discovery needs.
	 */
	WifiManager.MulticastLock mLock;
	ServiceListener mListener;
	Account[] mAccounts;
	boolean mAuthStarted = false;
	/**
	 * True between onStart and onStop; the discovery thread reads it to decide whether to keep its
	 * JmDNS.
	 */
	boolean mStarted = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Empty rather than null, so updatePairLabel shows the push-to-pair prompt until a host is
		// chosen.
		mHostName = "";
		mHostPass = "";
	
		WifiManager wifi = (WifiManager)getSystemService( WIFI_SERVICE );
		mLock = wifi.createMulticastLock(Wds.LOCK_TAG);
		// Reference counted: each acquire in onStart is balanced by the single release in onStop.
		mLock.setReferenceCounted(true);
	}

	@Override
	protected void onStart(){
		super.onStart();
		// Set before the thread starts, so a stop that comes first is seen by it.
		synchronized(this){ mStarted = true; }
		mLock.acquire();
		
		// Discovery setup runs off the UI thread; its failures are only printed.
		new Thread() {
        	public void run() {
        		try {
        			// Created outside the lock, so onStop does not wait for it.
        			final JmDNS jmdns = JmDNS.create();
        			synchronized(WdsAuthWizardCredentials.this){
        			// Closed at once if the activity stopped or another instance already exists.
        			if(!mStarted || mJmDNS != null){
        				jmdns.close();
        				return;
        			}
        			mJmDNS = jmdns;

        			// The listener is kept in mListener so onStop can remove it.
        			mJmDNS.addServiceListener(Wds.SERVICE_TYPE, mListener = new ServiceListener(){

        				// Resolved and removed events need no action here; pairing reads the
        				// current list later.
        				@Override
        				public void serviceResolved(ServiceEvent ev) {
        				}

        				@Override
        				public void serviceRemoved(ServiceEvent ev) {
        				}

        				@Override
        				public void serviceAdded(ServiceEvent event) {
        					// Asks JmDNS to resolve the details of each newly seen service, with a
        					// 1 millisecond timeout.
        					mJmDNS.requestServiceInfo(event.getType(), event.getName(), 1);
        				}
        			}		
        					);
        			}

        		} catch (Exception e) {
        			e.printStackTrace();            
        		}
        	}
        }.start();
	}
	
	@Override
	protected void onStop(){
		// Same monitor as the discovery thread: either that thread sees mStarted false and closes
		// its own instance, or this block closes the stored one.
		synchronized(this){
		mStarted = false;
		if(mJmDNS != null){
			if(mListener != null){
				mJmDNS.removeServiceListener(Wds.SERVICE_TYPE, mListener);
				mListener = null;
			}
			
			// After the shutdown, mJmDNS is nulled so the next onStart can store a fresh instance,
			// since the thread refuses to replace a non-null one.
			mJmDNS.unregisterAllServices();
			
			try {
				mJmDNS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mJmDNS = null;
		}
		}
		
		// Released only if held; errors are printed and do not stop onStop from finishing.
		try{ if(mLock.isHeld()) mLock.release(); } catch(Exception e){ e.printStackTrace(); }
		
		super.onStop();
	}
	
	@Override
	public String getTag(){
		return TAG;
	}

	@Override
	public Class<?> getNextStepClass(){
		// Wizard step shown after these credentials.
		return WdsAuthWizardOptions.class;
	}
	
	@Override
	protected int getAlarmTitle() {
		return R.string.title_sync_wds;
	}

	@Override
	protected void configureLogo(ImageView logo){
		logo.setImageResource(R.drawable.app_logo_large);
	}

	@Override
	protected int getAlarmMessageAuthError() {
		return R.string.wds_auth_problem;
	}

	@Override
	protected void configureTitle(TextView title){
		title.setText(R.string.title_sync_wds);
	}

	@Override
	protected void configureInfo(TextView info){
		info.setText(R.string.label_sync_wds_info);
	}
	
	@Override
	protected boolean isSignupEnabled(StringBuffer info, StringBuffer url){
		// No sign-up offer for desktop sync; info and url are left untouched.
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		outState.putString("hostName", mHostName);
		outState.putString("hostPass", mHostPass);
		outState.putString("hostAddress", mHostAddress);
		outState.putInt("hostPort", mHostPort);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		// Restores the pairing chosen before the activity was recreated, so configureAccount still
		// has the host.
		mHostName = savedInstanceState.getString("hostName");
		mHostPass = savedInstanceState.getString("hostPass");
		mHostAddress = savedInstanceState.getString("hostAddress");
		mHostPort = savedInstanceState.getInt("hostPort");
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void tryToLogin() {
		// Show a progress spinner, and kick off a background task to 
	    // perform the user login attempt.
	    showProgress();
	    mAuthTask = new UserLoginTask();
	    mAuthTask.execute();
	}
	
	@Override
	protected void updateControls(){
		super.updateControls();
		
		// The base username and password fields give way to a single pair button, because the pass
		// phrase is entered during pairing.
		mCredentialsContainer.removeView(mUsername);
		mCredentialsContainer.removeView(mPassword);
		
		mPairButton = new Button(this);
		mPairButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mPairButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				pairWithDesktop();
			}
		});
		mCredentialsContainer.addView(mPairButton);
		
		// Shows either the push-to-pair prompt or the paired host's name.
		updatePairLabel();
	}
	
	/**
	 * Update the label of the pair button
	 */
	protected void updatePairLabel() {
		if(TextUtils.isEmpty(mHostName)){
			mPairButton.setText(R.string.label_push_to_pair);
		} else {
			StringBuffer host = new StringBuffer();
			host.append(getString(R.string.label_paired_with));
			host.append(" <b>");
			// The name is HTML-encoded before it goes inside bold markup, so characters such as <
			// in a service name show as text.
			host.append(TextUtils.htmlEncode(mHostName));
			host.append("</b>");
			mPairButton.setText(Html.fromHtml(host.toString()));
		}
	}

	@Override
	protected String configureAccount(Bundle extras){
		//Save the account using the android sdk
		AccountManager am = AccountManager.get(this); 

		// Create the account on the device with the pass-phrase as its password
		final Account account = new Account(mHostName, Wds.ACCOUNT_TYPE);
		// The host's service name becomes the account name and the pass phrase becomes its
		// password.
		am.addAccountExplicitly(account, mHostPass, null);

		//Enable sync
		ContentResolver.setSyncAutomatically(account, EventTaskProvider.AUTHORITY, true);
		// Periodic sync every 60*30 = 1800 seconds, i.e. 30 minutes, added only on API level 8 or
		// higher.
		if(Utils.isAPI(8)) ContentResolver.addPeriodicSync(account, EventTaskProvider.AUTHORITY, new Bundle(), 60*30);

		BaseSyncAdapter.setPref(am, account, Wds.PREF_LAST_HOST_ADDRESS, mHostAddress);
		BaseSyncAdapter.setPref(am, account, Wds.PREF_LAST_HOST_PORT, mHostPort);
		// Options come from extras, with defaults of false for first sync completed and
		// BaseSync.MERGE_MERGE for merging; missing calendar ids read as 0.
		BaseSyncAdapter.setPref(am, account, Wds.PREF_SYNC_FIRST_COMPLETED, extras.getBoolean("syncTaskCompleted", false));
		BaseSyncAdapter.setPref(am, account, Wds.PREF_CALENDAR_TASK, extras.getLong("calendarTasks"));
		BaseSyncAdapter.setPref(am, account, Wds.PREF_CALENDAR_EVENT, extras.getLong("calendarEvents"));    
		BaseSyncAdapter.setPref(am, account, Wds.PREF_MERGE, extras.getInt("mergingRecords", BaseSync.MERGE_MERGE));

		return Wds.ACCOUNT_TYPE;
	}

	@Override
	public String doAuthenticate(String username, String password)
	{
		// Username and password are ignored; the pass phrase from pairing is returned as the
		// token.
		return mHostPass;
	}

	public void pairWithDesktop(){
		// Modal, non-cancelable spinner shown while services are listed.
		final ProgressDialog progress = ProgressDialog.show(this, null, getString(R.string.header_please_wait), true, false);

		new AsyncTask<Void, Void, ServiceInfo[]>(){

			protected ServiceInfo[] doInBackground(Void... params) {
				ServiceInfo[] infos = null;
				try {
					// Any exception leaves infos null, which onPostExecute reports as no desktop
					// found.
					infos = mJmDNS.list(Wds.SERVICE_TYPE);						
				} catch (Exception e) {
					
				}
				return infos;
			}

			protected void onPostExecute(final ServiceInfo[] result){
				// Errors from dismissing are ignored so the result is still handled.
				try{ progress.dismiss(); } catch (Exception e){}
				
				if(result == null || result.length == 0){
					AlertDialog.Builder alert = new AlertDialog.Builder(WdsAuthWizardCredentials.this);
					alert.setTitle(R.string.alert_title_pairing_failed);
					alert.setMessage(R.string.alert_no_desktop_found);
					alert.setPositiveButton(R.string.button_ok, null);
					alert.show();
				} else {
					// The previous name and pass phrase are cleared before the user chooses;
					// address and port keep their old values until a new host is confirmed.
					mHostName = "";
					mHostPass = "";

					//Construct a nice dialog to ask the user to which one should we connect too
					AlertDialog.Builder alert = new AlertDialog.Builder(WdsAuthWizardCredentials.this);
					alert.setTitle(R.string.alert_title_select_desktop);

					// Entries follow the order of result, so the clicked index maps straight back
					// into it.
					String[] names = new String[result.length];
					for(int i=0; i<result.length; i++){
						names[i] = result[i].getName();
					}

					// -1 leaves no item selected at first.
					alert.setSingleChoiceItems(names, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, final int whichService) {
							//Close dialog
							dialog.dismiss();
							
							//Launch dialog to ask pass-phrase
							AlertDialog.Builder alert = new AlertDialog.Builder(WdsAuthWizardCredentials.this);
							
							alert.setTitle(R.string.alert_title_pass_phrase);

							final EditText passPhrase = new EditText(WdsAuthWizardCredentials.this);
							passPhrase.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		

							LinearLayout passPhraseContainer = new LinearLayout(WdsAuthWizardCredentials.this);
							passPhraseContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
							
							passPhrase.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
							passPhrase.setHint(R.string.label_hint_pass_phrase);

							passPhraseContainer.setPadding(Utils.scale(10), 0, Utils.scale(10), 0);
							passPhraseContainer.addView(passPhrase);

							alert.setView(passPhraseContainer);

							alert.setPositiveButton(R.string.button_ok, null);

							final AlertDialog passDialog = alert.show();
							// The positive button's listener is replaced after show, so a click
							// with too short a pass phrase leaves the dialog open instead of
							// closing it.
							passDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// At least five characters are required; e.g. "abcd" does
									// nothing, while "abcde" completes pairing.
									if(passPhrase.getText().toString().length() >= 5){
										//Given info
										ServiceInfo service = result[whichService];
										
										mHostName = service.getName();
										mHostPass = passPhrase.getText().toString();
										// The address is read as raw bytes from the service's
										// InetAddress and turned into a string by
										// Utils.arrayToString.
										mHostAddress = Utils.arrayToString(service.getAddress().getAddress());
										mHostPort = service.getPort();
										
										passDialog.dismiss();
										
										// The pair button then shows the chosen host's name.
										updatePairLabel();
									}
								}
							});
						}
					});	

					alert.show();
				}
			}
		}.execute();
	}
}
