package net.ixsaza.pocketinformant.sync.gtask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service Used To handle auth token request
 */
public class GTaskAuthService extends Service {
	/**
	 * Class name used for log output
	 */
	private static final String TAG = "GTaskAuthService";

	/**
	 * References the authenticator that uses this service.
	 */
	private GTaskAuthenticator mAuthenticator;

	/**
	 * Called when the authentication service is created.
	 */
	public void onCreate() {
		// Verbose lines appear only when this tag's log level is enabled on the device.
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Authentication Service started.");
		}
		// Built here so onBind, which Android calls after onCreate, always has an authenticator.
		mAuthenticator = new GTaskAuthenticator(this);
	}

	/**
	 * Called when the authentication service is destroyed.
	 */
	public void onDestroy() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "Authentication Service stopped.");
		}
	}

	/**
	 * Return the Binder of the account authenticator
	 */
	public IBinder onBind(Intent intent) {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "getBinder()...  returning the AccountAuthenticator "
					+ "binder for intent " + intent);
		}
		// Every binding intent gets the same authenticator binder.
		return mAuthenticator.getIBinder();
	}
}
