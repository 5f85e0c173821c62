package com.ixtenix.talkingfriends.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.BaseAdManager;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The offer walls' requests and replies, and the reward polling after a click. The offer hosts and
 * the backend host are this machine (see the tests' hosts file); the ad manager's callback, which
 * the game's ad calls bring, is played by a plain one that hands over the app and its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    /**
     * Points endpoint of the provider used by the reward-polling and offline-spending tests;
     * requests are counted by this path.
     */
    private static final String POINTS = "/rest/talkingFriends/v2/offers/aarki/points";
    private LoopbackBackend backend;
    private LoopbackBackend hosts;
    private UnityHelper app;
    private SharedPreferences adPrefs;
    /**
     * Amounts passed to gotPoints, in call order.
     */
    private final List<Integer> credited = new ArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        hosts = new LoopbackBackend("127.0.0.18", 80);
        backend = new LoopbackBackend();
        app = backend.startApp();
        adPrefs = app.getSharedPreferences("ads", 0);
        // A one-element array lets the proxy handler return the AdManager, which can only be built
        // after the proxy it takes as its callback.
        final AdManager[] adManager = new AdManager[1];
        BaseAdManager.AdManagerCallback cb = (BaseAdManager.AdManagerCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BaseAdManager.AdManagerCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        String name = method.getName();
                        if (name.equals("gotPoints")) {
                            credited.add((Integer) args[1]);
                        }
                        // getExchangeRate answers 1, and useOffers answers TRUE. Other methods
                        // returning boolean get FALSE, because a proxy may not return null for a
                        // primitive boolean. Every remaining method gets null.
                        return name.equals("getActivity") ? app : name.equals("getAdManager") ? adManager[0]
                                : name.equals("getPreferences") ? adPrefs : name.equals("useOffers") ? Boolean.TRUE
                                : name.equals("getExchangeRate") ? 1 : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        adManager[0] = new AdManager(cb, 0, 0);
        // Offers.provider is static, so it is cleared to keep a provider from an earlier test from
        // carrying over.
        Offers.provider = null;
    }

    @After
    public void tearDown() {
        if (backend != null) {
            backend.stop();
        }
        hosts.stop();
    }

    private OfferProvider init(String gridProvider) throws Exception {
        // The grid names the wall and sets a minimum of 5 points. It is stored before Offers.init,
        // which reads it to choose Offers.provider.
        Util.storeData(app, "jsonResponse", "{\"offersProvider\":\"" + gridProvider + "\",\"offersProviderMinPoints\":5}");
        Offers.init(app);
        return Offers.provider;
    }

    /** The offers the current provider lists for the slot, as the offer list loads them. */
    private static List<OfferProvider.Offer> load() throws Exception {
        final List<List<OfferProvider.Offer>> loaded = new ArrayList<List<OfferProvider.Offer>>();
        Offers.loadOffers("feature_unlock", new OfferProvider.OfferListener() {
            public void startOffersLoading() {
            }

            public void offersLoaded(List<OfferProvider.Offer> offers) {
                loaded.add(offers);
            }
        });
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });
        // Only the first list delivered for the feature_unlock slot is returned.
        return loaded.get(0);
    }

    @Test
    public void aarkiOffersAreAskedForTheUserAndReadWithTheirRewards() throws Exception {
        hosts.on("/offers", 200, "[{\"name\":\"Puzzle\",\"url\":\"http://go.example/1\",\"image_url\":\"http://img.example/1.png\","
                + "\"reward\":\"40\",\"ad_copy\":\"Install and open\"},{\"name\":\"Broken\",\"reward\":\"many\"}]");
        assertEquals("aarki", init("aarki").getProviderID());

        List<OfferProvider.Offer> offers = load();
        assertEquals(1, offers.size());
        assertEquals("Puzzle", offers.get(0).title);
        assertEquals("Install and open", offers.get(0).requiredAction);
        assertEquals("http://go.example/1", offers.get(0).link);
        assertEquals(40, offers.get(0).points);
        String uri = hosts.requestsTo("/offers").get(0).uri;
        // The wall is asked for offers for this device's UDID, with currency_in_reward=n.
        assertTrue(uri, uri.startsWith("/offers?currency_in_reward=n&phone_id=" + FunNetworks.getUdid() + "&src="));

        // a second load comes from the cache
        assertEquals("Puzzle", load().get(0).title);
        // The server still saw one request, so the second load was served from the provider's
        // cache.
        assertEquals(1, hosts.requestsTo("/offers").size());
    }

    @Test
    public void tokenAdsOffersAreReadFromTheirXml() throws Exception {
        hosts.on("/show", 200, "<?xml version=\"1.0\"?><offers><offer><title>Quiz</title><url>http://go.example/2</url>"
                + "<sub2>Reach level 3</sub2><bin>http://img.example/2.png</bin><tokens>25</tokens></offer></offers>");
        // commit() writes synchronously, so the manual choice is stored before init reads it.
        adPrefs.edit().putString("offerProvidersManualList", "tokenads").commit();
        // the manual choice wins over the grid
        assertEquals("tokenads", init("aarki").getProviderID());

        // XML tags map to offer fields: title to title, sub2 to requiredAction, tokens to points.
        List<OfferProvider.Offer> offers = load();
        assertEquals(1, offers.size());
        assertEquals("Quiz", offers.get(0).title);
        assertEquals("Reach level 3", offers.get(0).requiredAction);
        assertEquals(25, offers.get(0).points);
        String uri = hosts.requestsTo("/show").get(0).uri;
        assertTrue(uri, uri.startsWith("/show?style=xml&client_xml&UA=2&app_id="));
        assertTrue(uri, uri.contains("&client_id=" + FunNetworks.getUdid() + "&focus_cat=4&os=10&"));
    }

    @Test
    public void tnkOffersAreSignedAndKeepOnlyAndroidAppsNotInstalled() throws Exception {
        String offer = "{\"app_id\":\"%s\",\"os_type\":\"%s\",\"app_pkg\":\"%s\",\"app_rate\":%d,\"pnt_amt\":%d,"
                + "\"corp_desc\":\"Title %1$s\",\"actn_desc\":\"Install\"}";
        hosts.on("/rest/talkingFriends/v2/offers/tnkfactory/offers", 200, "{\"list\":["
                + String.format(offer, "1", "A", "com.example.one", 12, 100) + ","
                + String.format(offer, "2", "I", "com.example.two", 3, 100) + ","
                + String.format(offer, "3", "A", "com.example.three", 15, 100) + ","
                + String.format(offer, "4", "A", app.getPackageName(), 3, 100) + ","
                + String.format(offer, "5", "A", "com.example.five", 3, 0) + "]}");
        init("tnkfactory");

        List<OfferProvider.Offer> offers = load();
        // Of the five, only offer 1 is kept. The others carry os_type I, app_rate 15, the app's
        // own package, or zero points.
        assertEquals(1, offers.size());
        assertEquals("Title 1", offers.get(0).title);
        assertEquals("http://api2.tnkfactory.com/tnk/ad.icon.main?app_id=1", offers.get(0).thumb);
        String query = "appId=" + app.getPackageName() + "&lc=en&uid=" + FunNetworks.getUdid();
        // The signature s is the hex SHA-1 of the query string, with a fixed value appended after
        // an ampersand.
        assertEquals("/rest/talkingFriends/v2/offers/tnkfactory/offers?" + query + "&s="
                + Util.toHexString(java.security.MessageDigest.getInstance("SHA1").digest((query + "&YOUR_SIGNING_SECRET").getBytes())),
                hosts.requestsTo("/rest/").get(0).uri);
    }

    /** Sets the reward state after a click and resumes the offers; true when the backend was polled. */
    private boolean pollAfterClick(OfferProvider provider, long clickAgo, int interval, long checkAgo) throws Exception {
        // The click time and the windows already passed are stored as if the click was clickAgo ms
        // ago. lastOfferCheck is removed unless checkAgo is 0 or more, in which case it is set
        // that long ago.
        SharedPreferences.Editor editor = provider.getRewardPreferences().edit().putLong("lastOfferClick",
                System.currentTimeMillis() - clickAgo).putInt("lastIntervalPassed", interval).remove("lastOfferCheck");
        if (checkAgo >= 0) {
            editor.putLong("lastOfferCheck", System.currentTimeMillis() - checkAgo);
        }
        editor.commit();
        int before = hosts.requestsTo(POINTS).size();
        // Reset before every resume, so one call's in-memory check time does not carry into the
        // next call.
        provider.lastRewardCheck = 0;
        Offers.onResume();
        // Polling runs off this thread, and the result is judged by whether a points request
        // arrived within this fixed 500 ms.
        Thread.sleep(500);
        return hosts.requestsTo(POINTS).size() > before;
    }

    @Test
    public void rewardsArePolledOnlyInTheWindowsAfterAClick() throws Exception {
        hosts.on(POINTS, 200, "{\"points\":30}");
        OfferProvider provider = init("aarki");
        long minute = 60000L, hour = 60 * minute;
        SharedPreferences rewards = provider.getRewardPreferences();

        // the second window opens 2 hours after the click
        assertFalse(pollAfterClick(provider, hour, 1, -1));
        // With interval 1 passed, a click 1 hour ago is too early for the second window, but a
        // click 3 hours ago falls inside it.
        assertTrue(pollAfterClick(provider, 3 * hour, 1, -1));
        assertEquals(POINTS + "?uid=" + FunNetworks.getUdid() + "&appId=" + app.getPackageName(),
                hosts.requestsTo(POINTS).get(0).uri);
        assertEquals(30, (int) credited.get(credited.size() - 1));
        assertTrue(rewards.contains("lastOfferCheck"));
        // it stays open 15 minutes, then the next one is waited for
        assertTrue(pollAfterClick(provider, 3 * hour, 1, 10 * minute));
        // A check 16 minutes ago is past the window's 15 minutes: no poll is made,
        // lastIntervalPassed moves on to 2, and lastOfferCheck is cleared.
        assertFalse(pollAfterClick(provider, 3 * hour, 1, 16 * minute));
        assertEquals(2, rewards.getInt("lastIntervalPassed", 0));
        assertFalse(rewards.contains("lastOfferCheck"));
        // the first window stays open an hour
        assertTrue(pollAfterClick(provider, 0, 0, 50 * minute));
        // after the last window the click is forgotten
        assertFalse(pollAfterClick(provider, 100 * hour, OfferProvider.REWARD_CHECK_INTERVALS.length, -1));
        assertFalse(rewards.contains("lastOfferClick"));
    }

    @Test
    public void pointsNotSpentWhileOfflineAreSpentBeforeTheNextPoll() throws Exception {
        OfferProvider provider = init("aarki");
        hosts.stop();
        // The spend runs while the points server is down. The server is then restarted on the same
        // address and port.
        provider.spendPoints(30);
        hosts = new LoopbackBackend("127.0.0.18", 80);
        hosts.on(POINTS, 200, "{\"points\":0}");
        checkRewards(provider);
        // The pending spend goes out first as the body spend=30, and only then the GET poll for
        // points.
        assertEquals("spend=30", hosts.requestsTo(POINTS).get(0).body);
        assertEquals("GET", hosts.requestsTo(POINTS).get(1).method);
    }

    @Test
    public void tnkAndTokenAdsSpendOnlyTheAppsOwnPoints() throws Exception {
        for (String wall : new String[] {"tnkfactory", "tokenads"}) {
            String points = "/rest/talkingFriends/v2/offers/" + wall + "/points";
            hosts.on(points, 200, "");
            init(wall).spendPoints(30);
            // Spending 30 makes exactly one request to this wall's points path, and its URI ends
            // with the app's package as appId.
            assertEquals(1, hosts.requestsTo(points).size());
            assertTrue(hosts.requestsTo(points).get(0).uri.endsWith("&appId=" + app.getPackageName()));
        }
    }

    /** The provider's reward check, run off the main thread as the polling runs it, and its answers. */
    private void checkRewards(final OfferProvider provider) throws Exception {
        Thread check = new Thread() {
            public void run() {
                provider.checkRewards();
            }
        };
        check.start();
        // The main looper is run every 20 ms while the worker is alive, so main-thread work the
        // check posts can run. It is run once more after the worker ends, for anything posted
        // last.
        while (check.isAlive()) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void sponsorPayCoinsAreCreditedOnlyOnceAnOfferWasStarted() throws Exception {
        adPrefs.edit().putString("offerProvidersManualList", "sponsorpay").commit();
        OfferProvider provider = init("aarki");
        checkRewards(provider);
        // No offer was started yet, so the first check credits nothing.
        assertTrue(credited.isEmpty());

        provider.startOffer(new OfferProvider.Offer().setLink("http://go.example/3"));
        assertEquals("http://go.example/3", shadowOf(app).getNextStartedActivity().getDataString());
        checkRewards(provider);
        // After startOffer opened the offer's link, the next check credits exactly once.
        assertEquals(1, credited.size());
    }

    @Test
    public void adwaysOpensItsOwnOfferPageForTheUserWithItsDigest() throws Exception {
        init("adways");
        Thread start = new Thread() {
            public void run() {
                Offers.startUI();
            }
        };
        start.start();
        // startUI runs on its own thread, and join waits for it before the started activity is
        // read.
        start.join();

        android.net.Uri page = shadowOf(app).getNextStartedActivity().getData();
        assertEquals("http://appdriver.jp/3.1.1000i", page.toString().substring(0, page.toString().indexOf('?')));
        String identifier = page.getQueryParameter("identifier");
        // The identifier is URL-safe Base64 of a JSON object holding the UDID, a null aaid and the
        // package name.
        assertEquals("{\"udid\":\"" + FunNetworks.getUdid() + "\",\"aaid\":null,\"appid\":\"" + app.getPackageName() + "\"}",
                new String(android.util.Base64.decode(identifier, android.util.Base64.URL_SAFE), "UTF-8"));
        // The digest is the hex SHA-256 of the identifier and two fixed values, joined by
        // semicolons.
        assertEquals(Util.toHexString(java.security.MessageDigest.getInstance("SHA-256").digest(
                (identifier + ";test-adways-media;test-adways-site-key").getBytes())), page.getQueryParameter("digest"));
    }

    /** The list of the game's offer call: the wall's offers show, Back closes it, and a tap starts an offer. */
    @Test
    public void theGamesOfferListShowsTheOffersAndATapStartsOne() throws Exception {
        hosts.on("/offers", 200, "[{\"name\":\"Puzzle\",\"url\":\"http://go.example/1\",\"image_url\":\"http://a.archyads.net/none.png\","
                + "\"reward\":\"40\",\"ad_copy\":\"Install and open\"}]");
        init("aarki");
        View placeholder = app.findViewById(com.ixtenix.funnetworks.R.id.softViewPlaceholder);
        app.getAdManager().showOffers();
        awaitOfferList();
        app.onBackPressed();
        // Back must hide the soft-view placeholder and remove the offer list view.
        assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(null, app.findViewById(R.id.wardrobeOffersListView));

        app.getAdManager().showOffers();
        ListView list = awaitOfferList();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Puzzle", ((TextView) row.findViewById(R.id.wardrobeOffersItemTitle)).getText().toString());
        assertEquals("40", ((TextView) row.findViewById(R.id.wardrobeOffersItemPoints)).getText().toString());
        // The row gets an exact 480 px width and its measured height, so the tap at (10, 10) lands
        // inside its bounds.
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, 480, row.getMeasuredHeight());
        LoopbackBackend.tap(row, 10, 10);

        assertEquals("http://go.example/1", shadowOf(app).getNextStartedActivity().getDataString());
        // The tap must open the offer link, record the click for reward polling, and leave the
        // placeholder hidden.
        assertTrue(Offers.provider.getRewardPreferences().contains("lastOfferClick"));
        assertTrue(Offers.wasLastActionGC());
        assertEquals(View.GONE, placeholder.getVisibility());
    }

    private ListView awaitOfferList() throws Exception {
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) app.findViewById(R.id.wardrobeOffersListView);
                // The list counts as loaded only when it exists and holds exactly the one offer
                // served. It is then looked up again to be returned.
                return list != null && list.getAdapter().getCount() == 1;
            }
        });
        return (ListView) app.findViewById(R.id.wardrobeOffersListView);
    }
}
