/*
 * Plays the game's ad bridge for the ad tests: a Robolectric activity on wifi with the main
 * layout, grid files in its private storage, and a real AdManager and Interstitial driven through
 * this callback. Callbacks that matter to the tests append their name to a shared list, and tests
 * poll it with reported(). The constructor's order counts: network and layout first, then the
 * stored grid files, then the ad objects and provider setup, so the providers see the prepared
 * state. The static helpers use reflection to reach the S2S script bridge and call its methods as
 * the script would.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.ixtenix.funnetworks.LoopbackBackend.waitUntil;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host the ad manager and interstitials run in, as the game's ad bridge hands it in: the main
 * screen's layout on an activity, the ad preferences, and what the ads report back.
 */
public class AdHost implements BaseAdManager.AdManagerCallback {
    /**
     * Field initializers run before the constructor body, so the activity exists when the
     * constructor sets up the network, layout and files.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final AdManager adManager;
    final Interstitial interstitial;
    /**
     * Ad callbacks can arrive on other threads, so report and reported both lock this list.
     */
    final List<String> reports = new ArrayList<String>();

    /** The grid files (jsonResponse, then periodicAdResponse when given) stored before the ads start. */
    AdHost(String grid, String periodic) throws IOException {
        // on wifi: full-page ads wait for a fast connection
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The layout must be in place before the AdManager is built, because the manager is given
        // the view IDs activead and inactivead from it.
        activity.setContentView(R.layout.unity_main);
        Util.storeData(activity, "jsonResponse", grid);
        if (periodic != null) {
            Util.storeData(activity, "periodicAdResponse", periodic);
            // The periodic file is stamped 1000 ms after the grid file, so it counts as newer. For
            // example, a grid written at time T gets a periodic file at T+1000.
            activity.getFileStreamPath("periodicAdResponse").setLastModified(
                    activity.getFileStreamPath("jsonResponse").lastModified() + 1000);
        }
        adManager = new AdManager(this, R.id.activead, R.id.inactivead);
        interstitial = new Interstitial(this);
        adManager.setupAdProviders();
    }

    /**
     * The S2S script's bridge object, once the script's web view has it (Robolectric's web view runs
     * no script); taken once.
     */
    public static S2SProtocol.JSInterface bridge() throws Exception {
        // The field is read with get(null), so it is a static set of bridge objects shared across
        // all S2S protocol instances.
        final Field field = S2SProtocol.class.getDeclaredField("jsInterfaces");
        field.setAccessible(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((Set<?>) field.get(null)).isEmpty();
            }
        });
        Set<?> pinned = (Set<?>) field.get(null);
        final S2SProtocol.JSInterface jsi = (S2SProtocol.JSInterface) pinned.iterator().next();
        // Clearing the set makes the next bridge() call wait for a new bridge instead of returning
        // this one again. fetchVideo relies on this when it runs twice.
        pinned.clear();
        // pinned on a worker thread; the script's web view comes on the main thread
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return jsi.wv != null;
            }
        });
        return jsi;
    }

    /** A call the script makes on the bridge, to a method only the bridge's own class declares. */
    public static void call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists only public methods, inherited ones included. The first one with the
        // right name and argument count is used, and argument types are not compared.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                // Lets the call go through even when the bridge's runtime class is not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private void report(String what) {
        synchronized (reports) {
            reports.add(what);
        }
    }

    boolean reported(String what) {
        synchronized (reports) {
            return reports.contains(what);
        }
    }

    @Override public Activity getActivity() { return activity; }
    @Override public AdManager getAdManager() { return adManager; }
    @Override public Interstitial getInterstitial() { return interstitial; }
    /**
     * The preferences file name "ads" matches the one OffersTest opens on the app for its ad
     * preferences.
     */
    @Override public SharedPreferences getPreferences() { return activity.getSharedPreferences("ads", Context.MODE_PRIVATE); }
    @Override public boolean isInDebugMode() { return false; }
    @Override public void softPause() { report("softPause"); }
    @Override public void softResume() { report("softResume"); }
    @Override public boolean isAppSoftPaused() { return false; }
    @Override public void removeOtherViews() { }
    @Override public void houseAdClicked() { report("houseAdClicked"); }
    @Override public void incMenuDisabled() { }
    @Override public void decMenuDisabled() { }
    @Override public boolean shouldStartAdsImmediately() { return false; }
    @Override public boolean ignoreInterstitialLoadInterval() { return false; }
    @Override public boolean canShowInterstitial() { return true; }
    @Override public boolean isRecording() { return false; }
    @Override public void interstitialLoaded() { report("interstitialLoaded"); }
    @Override public void interstitialShown() { report("interstitialShown"); }
    @Override public String getAppName() { return "app"; }
    @Override public String getUserAgent() { return "ua"; }
    @Override public boolean wardrobeItemExists(String itemId) { return false; }
    @Override public void forceGridCheck() { }
    /**
     * Only the event name is recorded, and its parameters are dropped, so tests can match an event
     * only by its name.
     */
    @Override public void logEvent(String name, Object... params) { report(name); }
    @Override public void setOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) { }
    @Override public void addOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) { }
    @Override public void removeOnBackPressedListener(BaseAdManager.OnBackPressedListener listener) { }
    @Override public String getSharedPreferencesName() { return null; }
    @Override public boolean useOffers() { return false; }
    @Override public void gotPoints(com.ixtenix.talkingfriends.offers.OfferProvider provider, int points) { }
    @Override public int getExchangeRate(String productID) { return 0; }
}
