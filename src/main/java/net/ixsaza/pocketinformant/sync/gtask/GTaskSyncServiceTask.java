/*
 * An Android service that hands one process-wide task sync adapter to the sync framework: the
 * adapter is created once, under a lock, in onCreate, and onBind returns its binder.
 */
package net.ixsaza.pocketinformant.sync.gtask;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GTaskSyncServiceTask extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static GTaskSyncAdapterTask sSyncAdapter  = null;
    
    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new GTaskSyncAdapterTask(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }    
}
