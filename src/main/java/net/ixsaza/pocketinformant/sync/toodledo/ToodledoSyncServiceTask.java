/*
 * Hosts a single ToodledoSyncAdapterTask shared by the process and hands its binder to the sync
 * framework when the service is bound.
 */
package net.ixsaza.pocketinformant.sync.toodledo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ToodledoSyncServiceTask extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static ToodledoSyncAdapterTask sSyncAdapter = null;

    @Override
    public void onCreate() {
        // The lock stops concurrent creations from building two adapters; onBind relies on
        // onCreate having run.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ToodledoSyncAdapterTask(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
