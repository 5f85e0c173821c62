/*
 * Supplies the app's platform-specific settings: push is allowed only when a store app can open
 * this package's details page, purchases go through a Google Play purchase manager, and a Google
 * game center is turned on. Both factory methods build a new object on each call, and both objects
 * share the EventBus singleton.
 */
package com.ixtenix.mytalkinghank.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.game.GameCenter;
import com.ixtenix.funnetworks.game.GoogleGameCenter;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.googleplay.GooglePlayPurchaseManager;
import com.ixtenix.talkingfriends.event.EventBus;

public class AppSettings extends CommonAppSettings {

    /**
     * Passed unchanged to every purchase manager that getPurchaseManager creates.
     */
    public static String billingPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAp8yZ6NQPBcRiq6vmae3TogtQyveWoafVdgeBq6hjt35JWwRcQlPXq8fqTVgne/7d5gX699gze6VdH08CYzN2xwN/hUS6WXOEA5/CxZh0WFqJQPkL+W8zcI5aA6o2vg2jsCyK5YSOHrPrSqda/ziJ4mlhP/xShEbDalWYeW0mstjTr314rnWs4kbm7gvsh+bFk7Kg6Fn+qunzm1a8dpxjCMdKTUzc+yRigqzBznyX2rET0ejzJxqo+A180oarpsWSa9BcEYXXUFoocGccIt7BOW/lkn7h+YG3lxl34fN6SIggWVLrCGtYbNcZe2CccGRwy6pAvDCvDBkRV0e/1b8p2wIDAQAB";

    public AppSettings() {
        super();
    }

    // push is allowed only when a market app can handle this app's details page
    @Override
    public boolean allowPush(Context context) {        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Flags of 0 query every matching activity. With no resolver the list is empty and push is
        // refused.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    @Override
    public PurchaseManager getPurchaseManager(Activity activity) {
        // A new manager is made on each call, tied to the given activity.
        return new GooglePlayPurchaseManager(activity, EventBus.getInstance(), billingPublicKey, false);
    }

    @Override
    public GameCenter getGameCenter(Activity activity) {
        // Like the purchase manager, this is a new instance per call that posts to the shared
        // EventBus.
        return new GoogleGameCenter(activity, EventBus.getInstance());
    }

    @Override
    public boolean useGameCenter() {
        // Tells callers to use getGameCenter's result instead of skipping the game center.
        return true;
    }
    
}
