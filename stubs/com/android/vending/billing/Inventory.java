/*
 * Stand-in for the in-app billing helper's inventory (com.android.vending.billing; not served as a
 * jar). With billing unavailable here, an inventory holds no purchases and no product details.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public List<String> getAllOwnedSkus(String itemType) {
        return new ArrayList<String>();
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>();
    }
}
