/*
 * Stand-in: the in-app billing helper the subscription screen calls. It answers unpaid: setup
 * succeeds (BillingServiceConnection), the inventory is empty (QueryInventoryRunnable), and a
 * purchase flow ends not purchased (billing unavailable). Only a test's own call to
 * finishPurchaseForTest makes it report a purchase.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

public class BillingHelper {

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(int response, QueryInventoryResponse inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /** Told when a consume has finished. */
    public interface PurchaseListener {
        void onPurchaseComplete(Purchase purchase, BillingResult result);
    }

    public boolean debugLog;
    public boolean setupDone;
    public boolean disposed;
    public Context context;
    public ServiceConnection serviceConnection;
    public IBinder service;
    public PurchaseFinishedListener purchaseListener;
    public int requestCode;
    public String purchasingItemType;
    public QueryInventoryResponse inventory;
    public boolean asyncInProgress;
    public String asyncOperation = "";

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    public void checkNotDisposed() {
        if (disposed)
            throw new IllegalStateException("billing helper already disposed");
    }

    public void checkSetupDone(String operation) {
        if (!setupDone)
            throw new IllegalStateException("billing helper not set up: " + operation);
    }

    public void flagStartAsync(String operation) {
        if (asyncInProgress)
            throw new IllegalStateException(operation + ": " + asyncOperation + " still running");
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    public void logError(String message) {
        Log.e("BillingHelper", message);
    }

    public static String getResponseDesc(int code) {
        return "response " + code;
    }

    public QueryInventoryResponse getInventory() {
        return inventory;
    }

    /** Ends at once as not purchased: this device has no billing service to buy from. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String payload) {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        this.requestCode = requestCode;
        this.purchasingItemType = "inapp";
        this.purchaseListener = listener;
        if (listener != null)
            listener.onIabPurchaseFinished(new BillingResult(3, "no billing service here"), null);
    }

    /** For tests only: reports the given purchase to the last purchase flow's listener. */
    public void finishPurchaseForTest(Purchase purchase) {
        if (purchaseListener != null)
            purchaseListener.onIabPurchaseFinished(new BillingResult(0, "purchased (test)"), purchase);
    }

    /** Consumes the purchase; the listener is told on the main thread. */
    public void consume(final Purchase purchase, final PurchaseListener listener) {
        checkNotDisposed();
        checkSetupDone("consume");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPurchaseComplete(purchase, new BillingResult(0, "consumed"));
            }
        });
    }
}
