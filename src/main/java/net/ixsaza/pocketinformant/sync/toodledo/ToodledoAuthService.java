/*
 * Bound Android service that exposes the Toodledo account authenticator. It builds one
 * ToodledoAuthenticator when it is created and hands that authenticator's binder to every client
 * that binds.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ToodledoAuthService extends Service
{
    private static final String TAG = "ToodledoAuthService";

    private ToodledoAuthenticator mAuthenticator;

    @Override
    public void onCreate()
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG, "Authentication Service started.");
        }
        // Built here rather than in onBind because Android calls onCreate before any onBind, so
        // the binder returned there is ready.
        mAuthenticator = new ToodledoAuthenticator(this);
    }

    @Override
    public void onDestroy()
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG, "Authentication Service stopped.");
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        if (Log.isLoggable(TAG, Log.VERBOSE))
        {
            Log.v(TAG,
                    "getBinder()...  returning the AccountAuthenticator binder for intent " + intent);
        }
        return mAuthenticator.getIBinder();
    }
}
