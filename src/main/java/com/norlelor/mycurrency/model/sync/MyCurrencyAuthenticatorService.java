/*
 * Bound service exposing an account authenticator: onCreate builds it, and onBind returns its
 * binder, so onCreate must run first.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyCurrencyAuthenticatorService extends Service {
	
	private AccountAuthenticator authenticator;
	
	@Override
	public void onCreate() {
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return authenticator.getIBinder();
	}
}
