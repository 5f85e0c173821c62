/*
 * Default store settings meant to be overridden per store: dummy purchase manager and game center,
 * offers on, push and game center off, empty grid string.
 */
package com.ixtenix.unity.store.settings;

import android.app.Activity;
import android.content.Context;

import com.ixtenix.funnetworks.game.DummyGameCenter;
import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.dummy.DummyPurchaseManager;

public abstract class BaseStoreSettings {

    public PurchaseManager getPurchaseManager(Activity activity) {
        // A new instance per call, so callers needing one shared manager must keep it.
        return new DummyPurchaseManager();
    }

    public boolean useOffers() {
        return true;
    }

    public boolean allowPush(Context context) {
        return false;
    }

    public GameCenter getGameCenter(Activity activity) {
        return new DummyGameCenter();
    }

    public boolean useGameCenter() {
        return false;
    }

    public String getMarketSpecificGridString() {
        return "";
    }
}
