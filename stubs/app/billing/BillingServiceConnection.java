/*
 * Stand-in: the billing service connection of the billing stand-in (see BillingHelper). Once
 * the service connects, setup is done and reported as successful.
 */
package app.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class BillingServiceConnection implements ServiceConnection {
    public final BillingHelper helper;
    public final BillingHelper.SetupFinishedListener listener;

    public BillingServiceConnection(BillingHelper helper, BillingHelper.SetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.disposed)
            return;
        helper.service = service;
        helper.setupDone = true;
        if (listener != null)
            listener.onSetupFinished(new BillingResult(0, "set up"));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.service = null;
    }
}
