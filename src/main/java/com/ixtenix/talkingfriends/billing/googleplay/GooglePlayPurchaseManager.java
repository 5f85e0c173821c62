/*
 * Wraps the Google Play in-app billing helper for one activity. checkBillingSupported starts setup
 * once and then queries the inventory; that query's listener caches prices, reports owned
 * subscriptions, and replays or consumes purchases the account already holds. verifyPurchase
 * launches a purchase, whose outcome passes through purchaseFinishedListener and the consume
 * listeners into notifyPurchaseState. notifyPurchaseState may first verify with a server on a
 * background thread, then records the SKU in the purchase database and ownedSkus and fires event
 * -202. The instance also listens to -202 for analytics and the -204 event, to -9 to forward
 * activity results, and to -6 to dispose the helper.
 */
package com.ixtenix.talkingfriends.billing.googleplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Pair;
import android.widget.Toast;

import com.android.vending.billing.IabException;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.ixtenix.funnetworks.Analytics;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.repackaged.com.google.gson.JsonObject;
import com.ixtenix.talkingfriends.billing.PurchaseDatabase;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.ActivityResult;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class GooglePlayPurchaseManager implements PurchaseManager, EventListener {

    private static final String TAG = GooglePlayPurchaseManager.class.getName();

    /**
     * The same string is the analytics parameter in every logged billing event and the value
     * getStoreName returns.
     */
    private static final String ANALYTICS_BILLING_PARAM_KEY = "google";

    private final Activity activity;
    private final EventBus eventBus;
    /**
     * When false, consumable SKUs are reported as purchased directly instead of being consumed
     * first.
     */
    private final boolean consumablesEnabled;
    /**
     * Gates the verification branch in notifyPurchaseState; the -202 handler's own verifyIap call
     * runs only when this is false.
     */
    private final boolean serverVerifyEnabled;

    /**
     * Set to null on event -6, and each listener checks for null so late callbacks are ignored
     * after disposal.
     */
    private IabHelper billingHelper;
    private boolean inventoryLoaded = false;
    /**
     * Ensures startSetup is called at most once; later checkBillingSupported calls can only retry
     * a failed inventory query.
     */
    private boolean setupStarted = false;
    /**
     * Keys are seeded with null per requested SKU when setup succeeds, and the inventory listener
     * fills only keys already present here; updatePrices may add new keys.
     */
    private Map<String, String> prices = new HashMap<String, String>();
    /**
     * Per SKU, the price in currency units paired with the currency code.
     */
    private Map<String, Pair<Float, String>> priceInfos = new HashMap<String, Pair<Float, String>>();
    /**
     * Loaded from the database at construction and grown on each recorded purchase; an owned
     * non-consumable is not announced again unless forced.
     */
    private final Set<String> ownedSkus;
    /**
     * Makes the setup callback act only on its first invocation.
     */
    private boolean setupFinished = false;
    /**
     * Set when an inventory query fails and cleared when checkBillingSupported retries it.
     */
    private boolean inventoryFailed = false;
    /**
     * Remembers the SKU of the last launched purchase for callbacks that arrive without a Purchase
     * object.
     */
    private String pendingSku;
    /**
     * Latest purchase token per SKU, used for the verification cache key, server verification and
     * consume(sku).
     */
    private Map<String, String> purchaseTokens = new HashMap<String, String>();

    /**
     * Enables consumables and turns server verification off.
     */
    public GooglePlayPurchaseManager(final Activity activity,
            final EventBus eventBus, final String base64EncodedPublicKey) {
        this(activity, eventBus, base64EncodedPublicKey, true);
    }

    public GooglePlayPurchaseManager(final Activity activity,
            final EventBus eventBus, final String base64EncodedPublicKey,
            final boolean consumablesEnabled) {
        this(activity, eventBus, base64EncodedPublicKey, consumablesEnabled, false);
    }

    public GooglePlayPurchaseManager(final Activity activity,
            final EventBus eventBus, final String base64EncodedPublicKey,
            final boolean consumablesEnabled, final boolean serverVerifyEnabled) {
        this.activity = activity;
        this.eventBus = eventBus;
        this.consumablesEnabled = consumablesEnabled;
        this.serverVerifyEnabled = serverVerifyEnabled;

        // Setup is not started here; it waits for the first checkBillingSupported call.
        billingHelper = new IabHelper(activity, base64EncodedPublicKey);
        billingHelper.enableDebugLogging(true);

        // Reads the database synchronously on the constructing thread.
        ownedSkus = loadPurchasedSkus();

        // These four registrations must match the switch in onEvent, which throws for any other
        // id.
        eventBus.addListener(-6, this);
        eventBus.addListener(-9, this);
        eventBus.addListener(-202, this);
        eventBus.addListener(-200, this);
    }

    /**
     * Splits the SKUs into in-app and subscription lists, and a null list gives two empty lists.
     * The first call starts setup and queries inventory on success. Later calls requery only when
     * the last query failed. Otherwise they do nothing, including while setup is still running.
     */
    @Override
    public void checkBillingSupported(final List<String> skus) {
        if (billingHelper != null) {
            final List<String> inAppSkus = new ArrayList<String>();
            final List<String> subsSkus = new ArrayList<String>();

            if (skus != null) {
                for (String sku : skus) {
                    if (!PurchaseManager.Util.isSubscription(sku)) {
                        inAppSkus.add(sku);
                    } else {
                        subsSkus.add(sku);
                    }
                }
            }

            if (setupStarted) {
                if (inventoryFailed) {
                    inventoryFailed = false;

                    billingHelper.queryInventoryAsync(true, inAppSkus, subsSkus,
                            queryInventoryListener);
                }

            } else {
                billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                    @Override
                    public void onIabSetupFinished(final IabResult result) {
                        if (!setupFinished) {
                            setupFinished = true;

                            if (result.isSuccess() && billingHelper != null) {
                                // Seeding null entries decides which SKUs the inventory listener
                                // will price; getPurchaseData returns null for them until then.
                                if (skus != null) {
                                    for (final String sku : skus) {
                                        prices.put(sku, null);
                                        priceInfos.put(sku, null);
                                    }
                                }

                                billingHelper.queryInventoryAsync(true, inAppSkus, subsSkus,
                                        queryInventoryListener);
                            }
                        }
                    }
                });

                // Set right after startSetup returns, so a second call made before the setup
                // callback arrives does not start setup again.
                setupStarted = true;
            }
        }
    }

    /**
     * Dispatches the four registered events; each case reads eventParam as the type that event
     * carries.
     */
    @Override
    public void onEvent(final int eventId, final Object eventParam) {
        switch (eventId) {
        case -6:
            if (billingHelper != null) {
                try {
                    // Exceptions from dispose are ignored so the reference is still cleared.
                    billingHelper.dispose();
                } catch (final Exception e) {
                }

                billingHelper = null;
            }
            // gone with its activity: the next activity's manager answers from now on
            eventBus.removeListener(this);
            break;

        case -9:
            final ActivityResult activityResult = (ActivityResult) eventParam;

            if (billingHelper != null) {
                try {
                    // handleActivityResult returns true only when it consumed this result;
                    // flagEndAsync then clears the helper's in-progress marker so the next async
                    // call is accepted.
                    if (billingHelper.handleActivityResult(activityResult.requestCode, activityResult.resultCode,
                            activityResult.data)) {
                        billingHelper.flagEndAsync();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            break;

        case -202:
            final PurchaseStateChangeData data = (PurchaseStateChangeData) eventParam;
            final String sku = data.productId;

            switch (data.purchaseState) {
            case PURCHASED:

                // Restored purchases, whether replayed from inventory or already owned, skip
                // analytics, the -204 event and verification.
                if (!data.restored) {
                    Analytics.logEvent("InAppPurchaseCompleted", new Object[]{ANALYTICS_BILLING_PARAM_KEY, sku});

                    // Builds a JSON body holding the order id, package name and product id, plus
                    // the token only when one exists.
                    final JsonObject jo = new JsonObject();
                    jo.addProperty("orderId", data.orderId);
                    jo.addProperty("packageName", activity.getPackageName());
                    jo.addProperty("productId", sku);
                    if (data.purchaseToken != null) {
                        jo.addProperty("token", data.purchaseToken);
                    }

                    // Fires -204 on the UI thread with the SKU paired with the JSON string.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            eventBus.fireEvent(-204,
                                    new Pair<String, String>(sku, jo.toString()));
                        }
                    });

                    // verifyIap runs on a new thread so its result code is not waited for here.
                    if (!serverVerifyEnabled)
                    {
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                PurchaseManager.Util.verifyIap(activity,
                                        eventBus, FunNetworks.getUdid(), sku, data.purchaseToken,
                                        getPrice(sku));
                            }
                        }.start();
                    }
                }
                break;

            case CANCELED:
                // A cancellation is only logged; nothing is stored.
                Analytics.logEvent("InAppPurchaseCanceled", new Object[]{ANALYTICS_BILLING_PARAM_KEY, sku});
                break;

            default:
                break;
            }

            break;
        case -200:
            // Stores boolean "iape" as true in the "prefs" file, writing only the first time; the
            // event's parameter is ignored.
            final SharedPreferences prefs = activity.getSharedPreferences("prefs", 0);
            if (!prefs.getBoolean("iape", false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("iape", true);
                editor.commit();
            }
            break;
        default:
            // Any id not registered in the constructor ends up here.
            throw new IllegalStateException("Unknown eventId=" + eventId);
        }
    }

    /**
     * Loads the SKUs that are recorded as purchased in the local database.
     */
    private Set<String> loadPurchasedSkus() {
        Set<String> result = null;

        // Database access in this class is synchronized on PurchaseDatabase.class, so opening and
        // closing a database never overlaps with another such block.
        synchronized (PurchaseDatabase.class) {
            final PurchaseDatabase db = new PurchaseDatabase(activity);
            try {
                final Cursor cursor = db.database
                        .query("purchased",
                                PurchaseDatabase.PURCHASED_TABLE_PROJECTION, null, null, null,
                                null, null);
                // If the query throws, the exception propagates after the database is closed and
                // nothing is returned.
                result = new HashSet<String>();

                if (cursor != null) {
                    try {
                        final int productIdCol = cursor
                                .getColumnIndexOrThrow("_id");
                        while (cursor.moveToNext()) {
                            final String productId = cursor.getString(productIdCol);

                            result.add(productId);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } finally {
                db.close();
            }
        }

        return result;
    }

    /**
     * Launches the Play purchase flow rather than verifying anything, and returns whether the
     * launch succeeded. pendingSku is set first so callbacks without a Purchase still know the
     * SKU. The request code 10001 comes back through event -9. Any exception posts ERROR with a
     * null purchase, which includes the case where the helper was already disposed.
     */
    @Override
    public final boolean verifyPurchase(final String sku, final String extraData) {
        try {
            pendingSku = sku;
            billingHelper.launchPurchaseFlow(activity, sku,
                    (!PurchaseManager.Util.isSubscription(sku) ? IabHelper.ITEM_TYPE_INAPP
                            : IabHelper.ITEM_TYPE_SUBS), 10001, purchaseFinishedListener, extraData
                            );
            Analytics.logEvent("InAppPurchaseStarted", new Object[]{ANALYTICS_BILLING_PARAM_KEY, sku});
            return true;
        } catch (final Exception e) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyPurchaseState(PurchaseState.ERROR, null, false, false, false);
                }
            });
            return false;
        }
    }

    /**
     * Maps the purchase result onto a PurchaseState. A plain error gives ERROR and a user cancel
     * gives CANCELED. Already owned gives restored PURCHASED for non-consumables and ERROR for
     * consumables. Other failure codes notify nothing. On success, consumables are consumed first
     * and announced by consumeListener; every other SKU is announced at once with forceUpdate.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase) {
            if (billingHelper != null) {
                billingHelper.flagEndAsync();

                if (result.isFailure()) {
                    if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ERROR)
                    {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                notifyPurchaseState(PurchaseState.ERROR, purchase,
                                        false, false, false);
                            }
                        });
                    } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                notifyPurchaseState(PurchaseState.CANCELED, purchase,
                                        false, false, false);
                            }
                        });
                    } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                        // An already-owned response may carry no Purchase, so the SKU falls back
                        // to pendingSku.
                        String sku;
                        if (purchase != null) {
                            sku = purchase.getSku();
                        } else {
                            sku = pendingSku;
                        }

                        if (!PurchaseManager.Util.isConsumableProduct(sku)) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // restored keeps the -202 handler from logging a new sale, and
                                    // forceUpdate passes the ownedSkus early return.
                                    notifyPurchaseState(PurchaseState.PURCHASED, purchase,
                                            true, false, true);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyPurchaseState(PurchaseState.ERROR, purchase,
                                            false, false, false);
                                }
                            });
                        }
                    }
                } else {
                    if (consumablesEnabled
                            && PurchaseManager.Util.isConsumableProduct(purchase.getSku())) {
                        billingHelper.consumeAsync(purchase, consumeListener);
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                notifyPurchaseState(PurchaseState.PURCHASED, purchase, false,
                                        false, true);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Derives the event fields from the purchase, or from pendingSku and the current time when it
     * is null. For PURCHASED with server verification on, it verifies on a background thread and
     * re-enters itself on success. Otherwise it records the purchase in the database and fires
     * -202.
     */
    private void notifyPurchaseState(final PurchaseState state, final Purchase purchase,
            final boolean restored, final boolean skipDbCheckIgnoreVerify,
            final boolean forceUpdate) {

        final String sku;
        if (purchase != null) {
            sku = purchase.getSku();
        } else {
            sku = pendingSku;
        }

        final long purchaseTime;
        if (purchase != null) {
            purchaseTime = purchase.getPurchaseTime();
        } else {
            purchaseTime = System.currentTimeMillis();
        }

        final String orderId;
        if (purchase != null && purchase.getOrderId() != null
                && !purchase.getOrderId().equals("")) {
            orderId = purchase.getOrderId();
        } else {
            // Fallback id made of SKU and time, e.g. SKU "gems" at purchaseTime 5000 gives
            // "gems_5000", so rows without an order id still get a distinct key.
            orderId = sku + "_" + purchaseTime;
        }

        final String developerData;
        if (purchase != null) {
            developerData = purchase.getDeveloperPayload();
        } else {
            developerData = null;
        }

        // Stays 0 unless updatePurchase sets it, and is passed on in the event data.
        int verifyIapResult = 0;

        if (state == PurchaseState.PURCHASED) {
            if (purchase != null) {
                // The token is stored before the early return, so later verification and
                // consume(sku) use the newest one.
                purchaseTokens.put(sku, purchase.getToken());
            }

            // Suppresses repeats for an owned non-consumable; e.g. an inventory replay passes
            // forceUpdate false and fires nothing for it.
            if (!PurchaseManager.Util.isConsumableProduct(sku)
                    && ownedSkus.contains(sku)
                    && !forceUpdate) {
                return;
            }
        }

        // On HTTP 200 the method re-enters on the UI thread with skipDbCheckIgnoreVerify true,
        // which takes the recording branch. On HTTP 400 the SKU-plus-token key is cached so the
        // same token is not sent again, and no event fires. Any other code leaves no cache entry,
        // so a later notification tries again.
        if (state == PurchaseState.PURCHASED && serverVerifyEnabled && !skipDbCheckIgnoreVerify) {
            final String finalSku = sku;
            new Thread() {

                @Override
                public void run() {
                    SharedPreferences cachePrefs = activity.getSharedPreferences("verifyIapCache",
                            0);
                    // The cache key concatenates SKU and token, e.g. "gems" and "t1" give
                    // "gemst1"; a cached true skips everything.
                    if (!cachePrefs.getBoolean(finalSku + purchaseTokens.get(finalSku), false)) {
                        final int verifyResult = PurchaseManager.Util
                                .verifyIap(
                                        activity,
                                        eventBus,
                                        developerData == null || developerData.equals("") ? FunNetworks
                                                .getUdid() : developerData, finalSku,
                                        purchaseTokens.get(finalSku), getPrice(finalSku));
                        if (verifyResult == HttpURLConnection.HTTP_OK) {

                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyPurchaseState(state, purchase, restored, true,
                                            forceUpdate);
                                }
                            });
                        } else if (verifyResult == HttpURLConnection.HTTP_BAD_REQUEST) {

                            SharedPreferences.Editor editor = cachePrefs.edit();
                            editor.putBoolean(finalSku + purchaseTokens.get(finalSku), true);
                            editor.commit();
                        }
                    }
                }

            }.start();

        } else {
            // Only PURCHASED updates the database and ownedSkus; other states only fire the event.
            if (state == PurchaseState.PURCHASED) {
                synchronized (PurchaseDatabase.class) {
                    final PurchaseDatabase db = new PurchaseDatabase(activity);
                    verifyIapResult = db.updatePurchase(orderId, sku, state,
                            purchaseTime, developerData);
                    ownedSkus.add(sku);
                    db.close();
                }
            }

            final PurchaseStateChangeData data = new PurchaseStateChangeData(orderId, state, sku,
                    verifyIapResult, purchaseTime, developerData, restored,
                    (purchase != null ? purchase.getToken() : null));

            // Fired on the calling thread, so this instance's own onEvent handles it before
            // fireEvent returns, if the bus dispatches synchronously.
            eventBus.fireEvent(-202, data);

        }
    }

    /**
     * On failure it only marks inventoryFailed so the next checkBillingSupported retries. On
     * success it fills seeded prices, fires -200 with the owned subscription SKUs, and sorts the
     * held purchases. Consumables are consumed in one batch, and each successful consume is
     * announced by consumeListener. Every other purchase is replayed as a restored PURCHASED
     * without forceUpdate.
     */
    IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            if (billingHelper != null) {
                billingHelper.flagEndAsync();

                if (result.isFailure()) {
                    inventoryFailed = true;
                } else {

                    // prefetch price for all available
                    for (final String sku : prices.keySet()) {
                        final SkuDetails details = inventory.getSkuDetails(sku);
                        if (details != null) {
                            prices.put(sku, details.getPrice());
                            // Price amounts are in micros, e.g. 990000 divided by 1000000 gives
                            // 0.99.
                            priceInfos.put(sku,
                                    new Pair<Float, String>((float) details.getPriceAmount()
                                            / 1000000, details.getPriceCurrency()));
                        }
                    }

                    inventoryLoaded = true;

                    // Report the owned subscriptions
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            eventBus.fireEvent(-200,
                                    inventory.getAllOwnedSkus(IabHelper.ITEM_TYPE_SUBS));
                        }
                    });

                    final List<Purchase> purchasesToConsume = new ArrayList<Purchase>();

                    final List<Purchase> purchases = inventory.getAllPurchases();
                    for (final Purchase purchase : purchases) {
                        if (consumablesEnabled
                                && PurchaseManager.Util.isConsumableProduct(purchase.getSku())) {
                            purchasesToConsume.add(purchase);
                        }
                        else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    notifyPurchaseState(PurchaseState.PURCHASED, purchase,
                                            true, false, false);
                                }
                            });
                        }
                    }

                    if (purchasesToConsume.size() > 0) {
                        billingHelper.consumeAsync(purchasesToConsume, consumeMultiListener);
                    }
                }
            }
        }
    };

    /**
     * Handles a single consume, and also each item of a batch. Success on a non-consumable, which
     * happens on the removal path started by consume(null), shows a "Removed" toast. Success on a
     * consumable announces an unrestored PURCHASED, so analytics and -204 follow. A failed consume
     * notifies nothing.
     */
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            if (billingHelper != null) {
                billingHelper.flagEndAsync();

                if (result.isSuccess() && !PurchaseManager.Util.isConsumableProduct(purchase.getSku())) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(activity, "Removed " + purchase.getSku(),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                } else if (result.isSuccess()) {
                    // purchase was consumed successfully
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            notifyPurchaseState(PurchaseState.PURCHASED, purchase, false,
                                    false, false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Pairs purchases and results by index, so results must hold at least as many entries as
     * purchases. consumeListener calls flagEndAsync once per item.
     */
    IabHelper.OnConsumeMultiFinishedListener consumeMultiListener = new IabHelper.OnConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(final List<Purchase> purchases,
                final List<IabResult> results) {
            for (int i = 0; i < purchases.size(); ++i) {
                consumeListener.onConsumeFinished(purchases.get(i), results.get(i));
            }
        }
    };
    
    
    /**
     * Passing null selects the removal path in consume.
     */
    @Override
    public void consumeDebug() {
        consume(null);
    }

    /**
     * With a consumable SKU, it consumes on a new thread using a minimal purchase JSON of product
     * id and stored token; a non-consumable SKU does nothing. With null, it shows a toast and
     * queries the inventory for the removal listener.
     */
    @Override
    public void consume(final String sku) {
        if (sku != null) {
            if (PurchaseManager.Util.isConsumableProduct(sku)) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            final JSONObject jo = new JSONObject();
                            jo.put("productId", sku);
                            jo.put("purchaseToken", purchaseTokens.get(sku));

                            billingHelper.consume(new Purchase(IabHelper.ITEM_TYPE_INAPP, jo
                                    .toString(), null));
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(activity, "Please wait...", Toast.LENGTH_SHORT).show();
                }
            });

            billingHelper.queryInventoryAsync(restoreInventoryListener);
        }
    }

    /**
     * Consumes every owned purchase that is neither consumable nor a subscription. It marks each
     * one not purchased in the database and drops it from ownedSkus right after starting the
     * consume, without waiting for its results. With nothing to remove, it shows a toast instead.
     */
    IabHelper.QueryInventoryFinishedListener restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(final IabResult result,
                final Inventory inventory) {
            if (billingHelper != null) {
                billingHelper.flagEndAsync();

                if (!result.isFailure()) {
                    final List<Purchase> purchases = inventory.getAllPurchases();
                    final List<Purchase> purchasesToRemove = new ArrayList<Purchase>();

                    for (final Purchase purchase : purchases) {
                        if (!PurchaseManager.Util.isConsumableProduct(purchase.getSku())
                                && !PurchaseManager.Util.isSubscription(purchase
                                        .getSku())) {
                            purchasesToRemove.add(purchase);
                        }
                    }

                    if (purchasesToRemove.size() > 0) {
                        billingHelper.consumeAsync(purchasesToRemove, consumeMultiListener);

                        synchronized (PurchaseDatabase.class) {
                            final PurchaseDatabase db = new PurchaseDatabase(activity);
                            for (final Purchase purchase : purchasesToRemove) {
                                final String purchasedSku = purchase.getSku();
                                db.updatePurchasedItem(purchasedSku, 0 /*
                                                                        * == not
                                                                        * purchased
                                                                        */);
                                ownedSkus.remove(purchasedSku);
                            }
                            db.close();
                        }
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, "Nothing to remove", Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
            }
        }
    };


    /**
     * Returns the store's formatted price string, or null until one has been fetched.
     */
    @Override
    public final String getPurchaseData(final String productId) {
        return prices.get(productId);
    }

    /**
     * Returns the amount and currency pair, or null when no price is known; the verification calls
     * pass this along.
     */
    @Override
    public final Pair<Float, String> getPrice(final String productId) {
        return priceInfos.get(productId);
    }

    /**
     * Queries only in-app SKU details on a new thread, and any SKU found is cached even if it was
     * never seeded. On a non-OK response or any exception it logs the error and leaves both caches
     * unchanged.
     */
    @Override
    public void updatePrices(final List<String> productIds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                try {
                    final int response = billingHelper.querySkuDetails(IabHelper.ITEM_TYPE_INAPP,
                            inv, productIds);
                    if (response != IabHelper.BILLING_RESPONSE_RESULT_OK) {
                        throw new IabException(response, "Error querying prices of items.");
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    return;
                }

                for (String productId : productIds) {
                    final SkuDetails details = inv.getSkuDetails(productId);
                    if (details != null) {
                        prices.put(productId, details.getPrice());
                        priceInfos
                                .put(productId,
                                        new Pair<Float, String>((float) details.getPriceAmount()
                                                / 1000000, details.getPriceCurrency()));
                    }
                }
            }
        }).start();
    }

    @Override
    public final String getStoreName() {
        return ANALYTICS_BILLING_PARAM_KEY;
    }

}
