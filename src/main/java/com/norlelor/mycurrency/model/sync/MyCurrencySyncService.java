/*
 * Creates one sync adapter shared by every instance of the service and returns its binder to
 * binding clients.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that provides a SyncAdapter to the system.
 */
public class MyCurrencySyncService extends Service {
	
	private static final String logTag = com.norlelor.util.LogUtils.makeLogTag(MyCurrencySyncService.class);
	
	private static final Object syncLock = new Object();
	private static MyCurrencySyncAdapter syncAdapter = null;
	
	@Override
	public void onCreate() {
		com.norlelor.util.LogUtils.log(logTag, "onCreate()");
		// Locking makes the check and creation atomic so only one adapter is built; it gets the
		// application context because the static adapter can outlive this service.
		synchronized(syncLock) {
			if (syncAdapter == null) {
				syncAdapter = new MyCurrencySyncAdapter(this.getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}
}
