/*
 * Starts the app against a LoopbackBackend and checks the store settings and services it hands
 * out. The game center must be available, and the purchase manager must report the Google Play
 * store. With billing unavailable under Robolectric, no product gets a price, and verifying a
 * purchase fails and posts an ERROR state for that product on the event bus. Push is allowed only
 * after the test adds a market app. Main-looper tasks are run by hand with idle(), so each
 * assertion comes after the queued work it depends on.
 */
package com.ixtenix.mytalkinghank.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.store.settings.BaseStoreSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        PurchaseManager purchases = app.getPurchaseManagerWrapper();
        assertEquals("google", purchases.getStoreName());
        purchases.checkBillingSupported(Arrays.asList("game.coins.1"));
        // Runs what the billing check queued on the main thread, so getPrice sees the finished
        // check and not a pending one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(purchases.getPrice("game.coins.1"));
        final List<PurchaseStateChangeData> answers = new ArrayList<PurchaseStateChangeData>();
        EventListener answer = new EventListener() {
            public void onEvent(int eventId, Object data) {
                answers.add((PurchaseStateChangeData) data);
            }
        };
        // The listener is on the shared EventBus singleton only around the verify call, so events
        // from other tests cannot land in answers.
        EventBus.getInstance().addListener(-202, answer);
        assertFalse(purchases.verifyPurchase("game.coins.1", null));
        // The ERROR state is delivered through the main looper, so it must be run before the
        // listener is removed; otherwise answers stays empty and get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getInstance().removeListener(-202, answer);
        assertEquals(PurchaseManager.PurchaseState.ERROR, answers.get(0).purchaseState);
        assertEquals("game.coins.1", answers.get(0).productId);

        // The same settings object answers differently before and after addMarketApp, so allowPush
        // reads the app's state on each call rather than caching it.
        assertFalse(settings.allowPush(app));
        LoopbackBackend.addMarketApp(app);
        assertTrue(settings.allowPush(app));
    }
}
