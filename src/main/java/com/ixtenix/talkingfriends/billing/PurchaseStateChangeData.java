package com.ixtenix.talkingfriends.billing;

/**
 * The payload of event -202: a purchase that changed state, and the quantity the local database now
 * holds of its product.
 */
public class PurchaseStateChangeData {
    public final String orderId;
    public final PurchaseManager.PurchaseState purchaseState;
    public final String productId;
    public final int quantity;
    public final long purchaseTime;
    public final String developerPayload;
    public final boolean restored;
    public final String purchaseToken;

    public PurchaseStateChangeData(String orderId, PurchaseManager.PurchaseState purchaseState, String productId,
            int quantity, long purchaseTime, String developerPayload, boolean restored, String purchaseToken) {
        this.orderId = orderId;
        this.purchaseState = purchaseState;
        this.productId = productId;
        this.quantity = quantity;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
        this.restored = restored;
        this.purchaseToken = purchaseToken;
    }
}
