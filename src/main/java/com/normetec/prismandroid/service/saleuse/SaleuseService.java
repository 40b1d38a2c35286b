package com.normetec.prismandroid.service.saleuse;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Service de pilotage de la saleuse ; la saleuse elle-même est un appareil. */
public class SaleuseService extends Service {

	public class SaleuseBinder extends Binder {
		public void stop() {
			// Stops the service whatever its start count. It actually ends only once no client is
			// still bound.
			stopSelf();
		}
	}

	private final SaleuseBinder binder = new SaleuseBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
