/*
 * Hosts the online service's account authenticator for the system account framework: onCreate
 * builds one PIOnlineAuthenticator, and each bind hands back that authenticator's binder, through
 * which AccountManager requests reach it.
 */
package net.ixsaza.pocketinformant.sync.pi_online;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class PIOnlineAuthService extends Service {
    private static final String TAG = "PIOnlineAuthService";
    private PIOnlineAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service started.");
        }
        // Created here because the system runs onCreate before any onBind, so the field is set by
        // the time a binder is asked for.
        mAuthenticator = new PIOnlineAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder()...  returning the AccountAuthenticator "
                    + "binder for intent " + intent);
        }
        // Every bind returns the same binder, so all clients share one authenticator.
        return mAuthenticator.getIBinder();
    }
}
