package net.ixsaza.pocketinformant.sync.pi_online;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the online service's sync adapter to the platform.
 */
public class PIOnlineSyncService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static PISyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		// One adapter is shared by all instances of this service.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new PISyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
