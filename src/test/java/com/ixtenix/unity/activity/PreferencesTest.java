/*
 * Opens the settings screen the way the running app does, builds it from the captured intent, and
 * taps rows in its list as a user would. Each test first tells a local backend how to answer grid,
 * report or push paths, then starts the app against it. The checks cover effects outside the
 * screen: the devel file, requests reaching the backend, started services, stored preferences and
 * the offer provider the next grid check picks. tearDown stops the backend and deletes the devel
 * file, so a switch left on can't redirect a later test's grid request.
 */
package com.ixtenix.unity.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.push.AdmMessageHandler;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** The settings screen, opened from the running app as the game's ad code opens it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private LoopbackBackend backend;
    private Application app;
    private UnityHelper main;

    @Before
    public void setUp() throws Exception {
        backend = new LoopbackBackend();
        // Started activities and services are recorded on the application, which openSettings and
        // the notification test read.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
        FunNetworks.getDevelFile().delete();
    }

    private Preferences openSettings() {
        main.showSettingsActivity();
        // The screen is only recorded as started, not created, so it is built here from that
        // intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Preferences.class, next).setup().get();
    }

    /** Taps the preference's row in the screen's list. */
    private static void tap(Preferences screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by key, not position; items that aren't preferences are skipped, and a
        // missing key fails the test.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A null view still reaches the list's item-click listener, which is where the
                // preference screen handles a tap.
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        fail("no row " + key);
    }

    @Test
    public void backendSwitchTogglesTheDevelFileAndTheNextGridRequestGoesToItsHost() throws Exception {
        // An answer for the report path lets the app's reports about its grid fetch be recorded
        // and waited on.
        backend.on("/report", 200, "");
        backend.on("/grid/", 200, new JSONObject().put("reportingId", "rep-1")
                .put("reportingUrl", backend.url("/report?r=1")).put("grid", new JSONObject().put("timestamp", 5))
                .toString());
        main = backend.startApp();
        // An empty text matches any report under that prefix, so this just waits until the start's
        // grid reply has been acted on.
        waitForRequest("/report?r=1&event=", "");
        // the app's own grid URL again, as the start set it
        FunNetworks.setGridURLPrefix(main.getString(com.ixtenix.unity.R.string.funnetworks_grid_url_prefix));
        // The switch creates the devel file, so its folder must exist before the tap.
        FunNetworks.getDevelFile().getParentFile().mkdirs();
        Preferences screen = openSettings();
        CheckBoxPreference devBackend = (CheckBoxPreference) screen.findPreference("devBackend");
        assertFalse(devBackend.isChecked());

        tap(screen, "devBackend");
        assertTrue(FunNetworks.getDevelFile().exists());
        // With the switch on, the grid check goes to the development host; its name fails to
        // resolve, and the failure report names that host.
        main.getGridManager().gridCheck(true);
        // no name but this machine's resolves here: the grid's report tells which host the request went to
        waitForRequest("/report?r=1&event=fetch-new-grid-regular-failed&desc=java.net.UnknownHostException",
                "be.funnetworks.example");

        tap(screen, "devBackend");
        assertFalse(devBackend.isChecked());
        assertFalse(FunNetworks.getDevelFile().exists());
    }

    /** Waits for a request under the path whose URI holds the text. */
    private void waitForRequest(final String start, final String text) throws Exception {
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Among the backend's requests to the given start, the first whose URI contains
                // the text ends the wait.
                for (LoopbackBackend.Request r : backend.requestsTo(start)) {
                    if (r.uri.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void notificationsOnRegistersForPushAndOffUnregisters() throws Exception {
        backend.on("/pnp", 200, "OK");
        // the grid's push URL, as a grid download stores it, and a market app: push is allowed
        Util.getPreferences(app).edit().putString("pnp", backend.url("/pnp")).commit();
        LoopbackBackend.addMarketApp(app);
        main = backend.startApp();
        Preferences screen = openSettings();
        assertFalse(((CheckBoxPreference) screen.findPreference("notifications")).isChecked());

        tap(screen, "notifications");
        // Turning notifications on only starts the registration service; the test runs it itself
        // and then reads the registration id from the intent.
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(AdmMessageHandler.class.getName(), registration.getComponent().getClassName());
        LoopbackBackend.runStartedService(registration);
        String id = registration.getStringExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID);
        // %7C is the URL-encoded "|" between the push type ADM and the id in the registration
        // request.
        waitForRequest("/pnp?appname=" + app.getPackageName() + "&pt=ADM%7C" + id + "&", "");

        tap(screen, "notifications");
        Intent unregistration = shadowOf(app).getNextStartedService();
        // Turning them off starts an unregistration that carries the same id that was registered.
        assertEquals(id, unregistration.getStringExtra(ADMMessageHandlerBase.EXTRA_UNREGISTERED));
    }

    @Test
    public void debugInfoLineShowsTheBackendsDebugInfo() throws Exception {
        // the video gallery the app extracted last
        Util.getPreferences(app).edit()
                .putString("videoGalleryLastExtractedZip", "0123456789abcdef.zip").commit();
        main = backend.startApp();
        Preferences screen = openSettings();
        // no market app here, so push isn't allowed: the screen has no notification settings
        assertNull(screen.findPreference("notifications_category"));
        String summary = screen.findPreference("debugInfo").getSummary().toString();
        // The summary puts one fact on each line, so the check matches the whole line, newlines
        // included.
        assertTrue(summary, summary.contains("\nnc = none, vg = 01234567\n"));
        assertTrue(summary, summary.endsWith("\nis purchased: false"));
    }

    @Test
    public void debugConsumeReachesThePurchaseManagerWhichGrantsNothingWithoutBilling() throws Exception {
        main = backend.startApp();
        Preferences screen = openSettings();
        try {
            // The tap itself throws: the consume runs inside the click handling, and the billing
            // helper's refusal comes back up through performItemClick.
            tap(screen, "consume");
            fail("consumed without billing");
        } catch (IllegalStateException e) {
            // the billing helper refuses the inventory query that the consume starts with
            assertTrue(e.getMessage(), e.getMessage().endsWith("queryInventory"));
        }
        // The toast is read only after idling the main looper, once the work still pending on it
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void developmentListsOfferTheAdProvidersAndAChoiceReachesTheNextProviderPick() throws Exception {
        // A grid with only a timestamp names no providers, which leaves the offer wall at its
        // no-offers choice.
        backend.on("/grid/", 200, new JSONObject().put("grid", new JSONObject().put("timestamp", 5)).toString());
        main = backend.startApp();
        // the start's pick: the grid names no offer wall
        assertEquals("No offers", Offers.provider.getProviderID());
        Preferences screen = openSettings();
        assertTrue(Arrays.asList(((ListPreference) screen.findPreference("bannerProvidersManualList"))
                .getEntryValues()).contains("NoBanner"));
        assertTrue(Arrays.asList(((ListPreference) screen.findPreference("interstitialProvidersManualList"))
                .getEntryValues()).contains("s2s:mytarget"));
        assertTrue(Arrays.asList(((ListPreference) screen.findPreference("vastProvidersManualList"))
                .getEntryValues()).contains("facebook"));
        ListPreference offers = (ListPreference) screen.findPreference("offerProvidersManualList");
        // The manual list starts on its grid-defined entry, so the grid decides until the user
        // picks another.
        assertEquals("Grid defined", offers.getValue());

        tap(screen, "offerProvidersManualList");
        AlertDialog choices = (AlertDialog) offers.getDialog();
        // The clicked position is tokenads' index among the entry values, the same order the
        // dialog lists them in.
        choices.getListView().performItemClick(null, Arrays.asList(offers.getEntryValues()).indexOf("tokenads"), 0);
        // the list posts its own dismissal to the dialog's view, which Robolectric leaves pending
        choices.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is saved under the list's key and read back from the main activity's
        // preferences.
        assertEquals("tokenads", main.getPreferences().getString("offerProvidersManualList", null));

        // the next grid check sets the ad providers up again, the offer wall first
        main.getGridManager().gridCheck(true);
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "tokenads".equals(Offers.provider.getProviderID());
            }
        });
    }
}
