/*
 * Fills BillingHelper2's service, subscriptionsSupported and setupDone once Android binds the
 * billing service, then reports one BillingResult to the listener. That result is the service's
 * own code when in-app billing is unsupported, -1001 on a RemoteException, and 0 otherwise.
 */
package de.norrelia.ufxloops.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * The connection to the Play billing service. Once bound, it checks that in-app billing (API 3)
 * is supported, marks the helper set up and reports the setup result to the listener.
 */
public final class IabServiceConnection implements ServiceConnection {
	private final BillingHelper2 helper;
	private final SingleResultListener listener;

	public IabServiceConnection(BillingHelper2 helper, SingleResultListener listener) {
		this.helper = helper;
		this.listener = listener;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only service is cleared; setupDone keeps its value.
		helper.service = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// A binding that arrives after dispose is ignored, and the listener hears nothing.
		if (helper.disposed) {
			return;
		}
		helper.service = IInAppBillingService.Stub.asInterface(binder);
		String packageName = helper.context.getPackageName();
		try {
			int response = helper.service.isBillingSupported(3, packageName, "inapp");
			if (response != 0) {
				if (listener != null) {
					listener.onResult(new BillingResult(response, "Error checking for billing v3 support."));
				}
				helper.subscriptionsSupported = false;
				return;
			}
			// Subscription support is optional: a non-zero reply sets the flag false without
			// failing setup.
			helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
			helper.setupDone = true;
		} catch (RemoteException e) {
			if (listener != null) {
				listener.onResult(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
			}
			return;
		}
		if (listener != null) {
			listener.onResult(new BillingResult(0, "Setup successful."));
		}
	}
}
