/*
 * Selects the active offer provider and routes every offer call to it. init reads saved grid data
 * for a provider name and minimum points, lets a manual preference override both, and builds the
 * matching OfferProvider into the shared static provider field that the other methods delegate to.
 * Reward polling runs on a fresh background thread per call, serialized by checkRewardMonitor, and
 * polls only inside waiting windows that follow the last offer click. Offer loads are posted to
 * one dedicated HandlerThread, so they run one at a time off the caller's thread.
 */
package com.ixtenix.talkingfriends.offers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Offers implements OffersCommon {
    public static final String OFFER_ACTION_GC = "gc";
    public static final String OFFER_ACTION_UNLOCK = "unlock";

    public static void setCurrActionIsGC() {
        setCurrAction(OFFER_ACTION_GC);
    }

    public static void setCurrActionIsUnlock() {
        setCurrAction(OFFER_ACTION_UNLOCK);
    }

    /**
     * Commit writes to disk before returning. init passes "" here when the provider changes, which
     * makes both wasLastActionUnlock and wasLastActionGC return false.
     */
    private static void setCurrAction(String newAction) {
        SharedPreferences settings = AdManager.getAdManagerCallback().getActivity().getSharedPreferences(
                AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("offers.currAction", newAction);
        edit.commit();
    }

    /**
     * With nothing stored this returns unlock, so wasLastActionUnlock is true on first run. After
     * init stores "", neither action matches.
     */
    private static String getCurrAction() {
        SharedPreferences settings = AdManager.getAdManagerCallback().getActivity().getSharedPreferences(
                AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
        return settings.getString("offers.currAction", OFFER_ACTION_UNLOCK);
    }

    private static void setCurrProvider(String name) {
        SharedPreferences settings = AdManager.getAdManagerCallback().getActivity().getSharedPreferences(
                AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("offers.currProvider", name);
        edit.commit();
    }

    private static String getCurrProvider() {
        SharedPreferences settings = AdManager.getAdManagerCallback().getActivity().getSharedPreferences(
                AdManager.getAdManagerCallback().getSharedPreferencesName(), 0);
        // The empty default means the first init with a non-empty provider name always resets the
        // action and records that name.
        return settings.getString("offers.currProvider", "");
    }

    public static boolean wasLastActionUnlock() {
        String lastAction = Offers.getCurrAction();
        return lastAction.equals(OFFER_ACTION_UNLOCK);
    }

    public static boolean wasLastActionGC() {
        String lastAction = Offers.getCurrAction();
        return lastAction.equals(OFFER_ACTION_GC);
    }

    private final static String TAG = Offers.class.getName();

    /**
     * Entry 0 is the sentinel that keeps the provider from saved grid data. Any other manual
     * choice replaces it in init. For example, "No offers" matches no branch in init and so yields
     * NoOffers.
     */
    public static final String[] PROVIDER_NAMES = {
            "Grid defined",
            "No offers",
            "sponsorpay",
            "igaworks",
            "tokenads",
    };

    /**
     * Single looper thread, started once in the static block below. loadOffers posts to it, so
     * loads from several callers run in order.
     */
    private static final HandlerThread handlerThread;
    private static Handler handler;
    /**
     * Held by each reward-check thread for its whole body, so two checks never read and advance
     * the interval preferences at the same time.
     */
    private static Object checkRewardMonitor = new Object();

    public static OfferProvider provider;

    static {
        handlerThread = new HandlerThread("OffersHandlerThread");
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Keyed by provider ID. init reads it only when it builds a new provider, so a registration
     * takes effect at the next provider swap.
     */
    private static Map<String, Integer> exchangeRateDenominators = new HashMap<String, Integer>();

    private static synchronized void checkReward() {
        checkReward(false);
    }

    /**
     * The synchronized modifier only covers spawning the thread. The thread reads the static
     * provider when it runs, starts a session first when newSession is set, and calls checkRewards
     * only if the timing rules below allow it.
     */
    private synchronized static void checkReward(final boolean newSession) {
        if (provider != null) {
            new Thread() {
                public final void run() {
                    boolean shouldCheck = false;
                    synchronized (checkRewardMonitor) {
                        try {
                            if (newSession) {
                                provider.startSession();
                            }

                            // Rewards are polled only within the waiting intervals after the last offer click
                            OfferProvider currentProvider = provider;
                            long now = System.currentTimeMillis();
                            // Throttles real checks to one per 5 seconds, based on the in-memory
                            // lastRewardCheck, before any preferences are read.
                            if (now - currentProvider.lastRewardCheck >= 5000L) {
                                SharedPreferences preferences = currentProvider.getRewardPreferences();
                                long lastOfferClick = preferences.getLong("lastOfferClick", -1L);
                                int intervalIndex = preferences.getInt("lastIntervalPassed", 0);
                                Log.d(TAG, "lastOfferClickTime: "
                                        + (lastOfferClick == -1L ? " never" : (Object) new Date(lastOfferClick)));
                                if (lastOfferClick != -1L) {
                                    Log.d(TAG, "rewardCheckIntervalIndex: " + intervalIndex);
                                    Log.d(TAG, "       CurrentTime: " + new Date());
                                    // Once every interval has been passed, the click record is
                                    // removed. Polling then stops until lastOfferClick is stored
                                    // again.
                                    if (intervalIndex >= OfferProvider.REWARD_CHECK_INTERVALS.length) {
                                        Log.d(TAG, "The reward was not received after "
                                                + OfferProvider.REWARD_CHECK_INTERVALS[OfferProvider.REWARD_CHECK_INTERVALS.length - 1]
                                                + " hours");
                                        preferences.edit().remove("lastOfferClick").commit();
                                    } else {
                                        Log.d(TAG, "seconds: " + OfferProvider.REWARD_CHECK_INTERVALS[intervalIndex]);
                                        // Interval entries are in hours and are converted to
                                        // milliseconds here. For example, an entry of 2 means no
                                        // check happens until 2 hours after the click.
                                        if (now - lastOfferClick < OfferProvider.REWARD_CHECK_INTERVALS[intervalIndex] * 3600000) {
                                            Log.d(TAG, "less than " + OfferProvider.REWARD_CHECK_INTERVALS[intervalIndex]
                                                    + "hours have passed since the offer click, checking will take place again at "
                                                    + new Date(lastOfferClick
                                                    + OfferProvider.REWARD_CHECK_INTERVALS[intervalIndex] * 3600000));
                                        } else {
                                            // Defaults to now, so the first pass after an interval
                                            // elapses sees zero elapsed time and opens a check
                                            // window. The window lasts 60 minutes after the first
                                            // interval and 15 minutes after later ones. Checks
                                            // inside it are still at least 5 seconds apart.
                                            long lastCheck = preferences.getLong("lastOfferCheck", now);
                                            long checkPeriod;
                                            if (intervalIndex == 0) {
                                                checkPeriod = 3600000L;
                                            } else {
                                                checkPeriod = 900000L;
                                            }
                                            Log.d(TAG, "     lastCheckTime: " + new Date(lastCheck)
                                                    + "   rewardCheckTime: " + checkPeriod / 60000L);
                                            if (now - lastCheck > checkPeriod) {
                                                Log.d(TAG, "more than " + checkPeriod / 60000L
                                                        + " minutes have passed, go to next waiting interval");
                                                // When the window closes, the index advances and
                                                // lastOfferCheck is removed, so the next window
                                                // starts fresh, measured again from the click. No
                                                // check is made on this pass.
                                                preferences.edit().putInt("lastIntervalPassed", intervalIndex + 1).commit();
                                                preferences.edit().remove("lastOfferCheck").commit();
                                            } else {
                                                if (!preferences.contains("lastOfferCheck")) {
                                                    preferences.edit().putLong("lastOfferCheck", now).commit();
                                                }
                                                // Updated only when a check will actually run, so
                                                // skipped passes don't reset the 5 second throttle.
                                                currentProvider.lastRewardCheck = now;
                                                shouldCheck = true;
                                            }
                                        }
                                    }
                                }
                            }

                            if (shouldCheck) {
                                provider.checkRewards();
                            }
                        } catch (NullPointerException e) {
                            // A NullPointerException anywhere in the check is logged, and the
                            // thread ends without polling.
                            Log.e(TAG, "Reward check failed", e);
                        }
                    }
                }
            }.start();
        }
    }

    public static synchronized void registerExchangeRateDenominator(String providerID, int denominator) {
        exchangeRateDenominators.put(providerID, denominator);
    }

    /**
     * Runs on every call. When the provider ID is unchanged, the existing instance is kept and its
     * minimum points are not updated.
     */
    public synchronized static void init(Context context) {

        // With offers disabled, this installs NoOffers directly and skips the reward check and the
        // provider selection.
        if (!AdManager.getAdManagerCallback().useOffers()) {
            provider = new NoOffers();
        } else {

            // Polls the existing provider before any swap. On the first init, provider is null and
            // this returns at once.
            checkReward();


            String offersProvider = "";
            int minPoints = 0;

            JSONResponse offerResponse = null;
            try {
                // Missing saved data leaves a default response: empty provider name and 0 points.
                // That leads to NoOffers unless a manual choice is set.
                offerResponse = Util.readData(AdManager.getAdManagerCallback().getActivity(), "jsonResponse", JSONResponse.class);
            } catch (IOException e) {
                // no saved data
            }
            if (offerResponse == null) {
                offerResponse = new JSONResponse();
            }
            offersProvider = offerResponse.offersProvider;
            minPoints = offerResponse.offersProviderMinPoints;

            Log.d(TAG, "Grid offers provider is " + offersProvider);

            int minPointsOverride = -1;

            String manualProvider = AdManager.getAdManagerCallback().getPreferences().getString("offerProvidersManualList", PROVIDER_NAMES[0]);
            // Compares with the sentinel ignoring case. A manual choice also forces minimum points
            // to 1, replacing the grid value.
            if(!PROVIDER_NAMES[0].equalsIgnoreCase(manualProvider)) {
                offersProvider = manualProvider;
                minPointsOverride = 1;
            }

            Log.d(TAG, "Setting offers provider to " + offersProvider);

            if ((provider == null || !provider.getProviderID().equals(offersProvider))) {
                if (provider != null) {
                    provider.finish();
                }

                // Names matched nowhere, and the adways name when its site is not configured, all
                // fall back to NoOffers.
                if (offersProvider.equals("sponsorpay")) {
                    provider = new SponsorPayOffers();
                } else if (offersProvider.equals("aarki")) {
                    provider = new AarkiOffers();
                } else if (offersProvider.equals("igaworks")) {
                    provider = new IGAOffers();
                } else if (offersProvider.equals("tnkfactory")) {
                    provider = new TNKOffers();
                } else if (offersProvider.equals("tokenads")) {
                    provider = new TokenAdsOffers();
                } else if (offersProvider.equals("adways") && AdwaysOffers.isSiteConfigured()) {
                    provider = new AdwaysOffers();
                } else {
                    provider = new NoOffers();
                }

                // The action is cleared only when the persisted provider name differs, so
                // re-creating the same provider keeps the last action.
                if (!getCurrProvider().equals(offersProvider)) {
                    setCurrAction("");
                    setCurrProvider(offersProvider);
                }


                if (minPointsOverride == -1)
                    minPointsOverride = minPoints;
                provider.setMinPoints(minPointsOverride);

                Log.d(TAG, "Offer provider id: " + provider.getProviderID() + ", min points: " + minPointsOverride);

                if (exchangeRateDenominators.containsKey(provider.providerID)) {
                    provider.setExchangeRateDenominator(exchangeRateDenominators.get(provider.providerID));
                }

                // The new provider starts a session on the background thread before the usual
                // interval checks.
                checkReward(true);
            }
        }
    }

    /**
     * Polls rewards first, then calls provider.onResume on its own thread, reading provider when
     * that thread runs.
     */
    public synchronized static void onResume() {
        if (provider != null) {

            checkReward();

            new Thread() {
                public final void run() {
                    provider.onResume();
                }
            } .start();
        }
    }

    /**
     * Only enqueues the load. The provider is read when the runnable runs on the offers thread,
     * not when this is called.
     */
    public synchronized static void loadOffers(final String slot, final OfferProvider.OfferListener listener) {
        if (provider != null) {
           handler.post(new Runnable() {
               @Override
               public void run() {
                   provider.loadOffers(slot, listener);
               }
           });

        }
    }

    /**
     * Providers that report canPreload false are skipped, and the listener is never called.
     */
    public synchronized static void preloadOffers(final String slot, final OfferProvider.OfferListener listener) {
        if (provider != null && provider.canPreload()) {
            loadOffers(slot, listener);
        }
    }

    /**
     * Works only when the activity implements OffersCallback; otherwise the cast throws
     * ClassCastException.
     */
    public static OffersCallback getOffersCallback() {
        return ((OffersCallback)AdManager.getAdManagerCallback().getActivity());
    }

    /**
     * startUI, hasOwnUI and usePointsDivisor each return false until a provider exists.
     */
    public synchronized static boolean startUI() {
        return provider == null ? false : provider.startUI();
    }

    public synchronized static boolean hasOwnUI() {
        return provider == null ? false : provider.hasOwnUI();
    }

    public synchronized static boolean usePointsDivisor() {
        return  provider == null ? false : provider.usePointsDivisor();
    }

    /**
     * Shape of the saved "jsonResponse" data. Defaults are an empty provider name and 0 minimum
     * points.
     */
    public static class JSONResponse {
        public int offersProviderMinPoints;
        public String offersProvider = "";
    }
}
