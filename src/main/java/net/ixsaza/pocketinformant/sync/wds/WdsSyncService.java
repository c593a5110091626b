/*
 * Holds one process-wide WdsSyncAdapter, created under a lock on the first onCreate. Every bind
 * from the sync framework returns that adapter's binder.
 */
package net.ixsaza.pocketinformant.sync.wds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WdsSyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static WdsSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new WdsSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
