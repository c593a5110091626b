/*
 * Bound service that exposes the desktop-sync account authenticator to the system. onCreate builds
 * one WdsAuthenticator for the service's lifetime, and every bind returns that authenticator's
 * binder.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Service to handle Account authentication. It instantiates the authenticator
 * and returns its IBinder.
 */
public class WdsAuthService extends Service {
    private static final String TAG = "WdsAuthService";
    private WdsAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        // Lifecycle messages appear only when verbose logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service started.");
        }
        mAuthenticator = new WdsAuthenticator(this);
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
        // Relies on onCreate having run first, which Android ensures before onBind is called.
        return mAuthenticator.getIBinder();
    }
}
