/*
 * Makes the radio service reachable from UI code. connect starts RadioService, binds to it and
 * registers one receiver for the state-changed and failure actions. The bound flag makes repeated
 * connect or disconnect calls do nothing, so each connect is matched by exactly one unbind and
 * unregister. Broadcasts reach subclasses only after the binder has delivered the service
 * instance, so every callback gets a non-null service.
 */
package com.welvelia.android.tv.root.background.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to RadioService and passes its state-changed and failure broadcasts to subclasses;
 * onConnected runs on binding and again on every state change.
 */
public abstract class RadioConnection {

	private static final Logger LOG = LoggerFactory.getLogger(RadioConnection.class);

	protected abstract void onConnected(final RadioService service);
	protected abstract void onFailure(final RadioService service);

	/**
	 * True between a connect and the next disconnect. It guards against binding or registering
	 * twice and against unbinding when not bound.
	 */
	private boolean bound;
	private RadioService service;

	public synchronized void connect(final Context context) {
		if (!bound) {
			// Register for notifications
			context.registerReceiver(stateReceiver, new IntentFilter("com.welvelia.android.radio.action.STATE_CHANGED"));
			// The same receiver object is registered for both actions, and onReceive tells them
			// apart by the intent action.
			context.registerReceiver(stateReceiver, new IntentFilter("com.welvelia.android.radio.action.FAILURE"));

			// Start service
			final Intent startIntent = new Intent(context, RadioService.class);
			// The service is started as well as bound, so Android keeps it running after
			// disconnect unbinds, until it is stopped.
			context.startService(startIntent);

			// Bind
			final Intent bindIntent = new Intent(context, RadioService.class);
			context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

			bound = true;
		}
	}

	public synchronized void disconnect(final Context context) {
		if (bound) {
			context.unbindService(serviceConnection);
			context.unregisterReceiver(stateReceiver);
			bound = false;
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a RadioService.RadioBinder is accepted. Any other binder leaves service unset,
			// so onConnected never fires and broadcasts are dropped.
			if (service instanceof RadioService.RadioBinder) {
				RadioConnection.this.service = ((RadioService.RadioBinder)service).getService();
				onConnected(RadioConnection.this.service);
			}
		}

	};

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A broadcast that arrives before onServiceConnected has stored the service is
			// ignored.
			if (service != null) {
				if ("com.welvelia.android.radio.action.STATE_CHANGED".equals(intent.getAction())) {
					onConnected(service);
				} else if ("com.welvelia.android.radio.action.FAILURE".equals(intent.getAction())) {
					onFailure(service);
				}
			}
		}

	};

	/**
	 * Returns null until the first binding completes.
	 */
	public RadioService getService() {
		return service;
	}
}
