/*
 * Stand-in for Google Play's in-app billing helper (com.android.vending.billing; not served as a
 * jar). Billing is not rebuilt: the billing service is unavailable here, so every answer is unpaid.
 * Setup reports BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE to its listener on the main thread, and the helper
 * then stays not set up: its inventory, purchase and consume calls refuse with an IllegalStateException, as the
 * real helper's do before a successful setup.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    private static final IabResult UNAVAILABLE =
            new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");

    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(UNAVAILABLE);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
            QueryInventoryFinishedListener listener) {
        queryInventoryAsync(listener);
    }

    public int querySkuDetails(String itemType, Inventory inventory, List<String> skus) {
        return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consume(Purchase purchase) throws IabException {
        checkSetupDone("consume");
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        checkSetupDone("consume");
    }

    /** Setup never succeeds here, so the helper is never set up. */
    private static void checkSetupDone(String operation) {
        throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public void flagEndAsync() {
    }

    public void dispose() {
    }
}
