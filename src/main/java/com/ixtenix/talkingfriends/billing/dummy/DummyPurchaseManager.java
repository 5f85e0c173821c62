/*
 * Implements PurchaseManager as a no-op. Queries return false or null, the price, consume and
 * support-check calls do nothing, and the store name is "dummy".
 */
package com.ixtenix.talkingfriends.billing.dummy;

import android.util.Pair;

import com.ixtenix.talkingfriends.billing.PurchaseManager;

import java.util.List;

public class DummyPurchaseManager implements PurchaseManager {

    /**
     * Returned as the store name by getStoreName.
     */
    private static final String ANALYTICS_BILLING_PARAM_KEY = "dummy";

    @Override
    public final boolean verifyPurchase(String signed, String signature) {
        return false;
    }

    @Override
    public final String getPurchaseData(String productId) {
        return null;
    }

    @Override
    public final Pair<Float, String> getPrice(String productId) {
        return null;
    }

    @Override
    public void checkBillingSupported(List<String> skus) {
    }

    @Override
    public void updatePrices(List<String> skus) {
    }

    @Override
    public final String getStoreName() {
        return ANALYTICS_BILLING_PARAM_KEY;
    }

    @Override
    public void consumeDebug() {
        // Passes a null token to consume, which ignores it here.
        consume(null);
    }

    @Override
    public void consume(String purchaseToken) {
    }
}
