package com.ixtenix.mytalkinghank.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The store settings the activity hands out. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private LoopbackBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void googlePlayServicesAndPushOnlyWhereAMarketOpensTheAppsPage() {
        UnityHelper app = backend.startApp();
        BaseStoreSettings settings = app.getSettings();
        assertTrue(app.getGameCenter().isAvailable());

        // Google Play billing, which is unavailable here: nothing is priced or bought
        PurchaseManager purchases = settings.getPurchaseManager(app);
        assertEquals("google", purchases.getStoreName());
        purchases.checkBillingSupported(Arrays.asList("game.coins.1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(purchases.getPrice("game.coins.1"));

        assertFalse(settings.allowPush(app));
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())), market);
        assertTrue(settings.allowPush(app));
    }
}
