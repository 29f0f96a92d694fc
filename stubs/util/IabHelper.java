// Stand-in for Play billing's IabHelper (Google Play billing is not on these machines): setup
// succeeds, the inventory holds no purchase and every purchase flow ends with nothing bought.
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {
    boolean mDebugLog = false;

    public static class IabAsyncInProgressException extends Exception {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d("IabHelper", msg);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup successful.");
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        logDebug("Inventory holds no purchase.");
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        logDebug("Nothing bought: " + sku);
        // 3 is billing's "billing unavailable" response.
        listener.onIabPurchaseFinished(new IabResult(3, "Billing is not available here."), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        logDebug("Consumed: " + purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
    }

    // No request of its own is pending, so no result is handled here.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Nothing is bound to a billing service, so nothing is released.
    public void dispose() throws IabAsyncInProgressException {
        logDebug("Disposing.");
    }

    public void disposeWhenFinished() {
        logDebug("Disposing when finished.");
    }
}
