package com.ixtenix.unity.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PopupServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PopupService> service;
    private ActivityController<UnityHelper> next;

    @Before
    public void setUp() {
        // a device with a launcher (the app may draw over other apps once the service has started, see startPopup)
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.launcher";
        launcher.activityInfo.name = "com.example.launcher.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        // the grid's settings: shown over every app, the text for 2 s
        Util.getPreferences(app).edit().putString("aFN", "true")
                .putString("dFN", "2").commit();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        if (next != null) {
            next.pause().stop().destroy();
        }
    }

    private View startPopup(Intent intent) throws Exception {
        // on a device the start's extras (text, altId) are read before the service's ticking thread first shows the
        // popup; here the main looper runs between create and start, so the overlay permission comes only after the start
        ShadowSettings.setCanDrawOverlays(false);
        service = Robolectric.buildService(PopupService.class, intent).create().startCommand(0, 1);
        ShadowSettings.setCanDrawOverlays(true);
        // the window manager hands out a copy of its views: asked again until the popup is there
        final ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !windows.getViews().isEmpty();
            }
        });
        return windows.getViews().get(0);
    }

    private static void waitUntilGone(final View view) throws Exception {
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void popupShowsItsTextForTheSetTimeOpensTheAppOnClickAndItsEventsReachTheNextStart() throws Exception {
        Intent intent = new Intent(app, PopupService.class).putExtra("long", "Come and play!")
                .putExtra("altId", "alt-7");
        // timed from the start: the popup is added on the service's first tick and its text shown on
        // the next, for the grid's 2 s, so it can't be gone sooner, however late the test sees it
        long started = System.currentTimeMillis();
        View popup = startPopup(intent);
        TextView text = (TextView) popup.findViewById(R.id.text_view_right_textview);
        assertEquals("Come and play!", text.getText().toString());
        assertTrue(text.isShown());
        waitUntilGone(text);
        assertTrue(System.currentTimeMillis() - started >= 2000);

        popup.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityHelper.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(PopupService.OPENED_FROM_POPUP, false));
        assertEquals("true", opened.getStringExtra("reminder"));
        assertEquals("alt-7", opened.getStringExtra("altId"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;

        // the next start hands the queued events to the tracker, which keeps the notification group
        Util.storeData(app, "jsonResponse", "{}");
        Util.getPreferences(app).edit().putString("activeEventGroups", "[\"notification\"]").commit();
        next = Robolectric.buildActivity(UnityHelper.class).setup();
        assertTrue(app.getSharedPreferences("bqEventQueue", Context.MODE_PRIVATE).getAll().isEmpty());
        final List<String> events = new ArrayList<String>();
        LoopbackBackend.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                events.clear();
                for (BigQueryEvent event : LoopbackBackend.storedEvents(app, 100)) {
                    if (event.data.contains("\"notification\"") && event.data.contains("\"p2\":\"alt-7\"")) {
                        events.add(event.data.contains("\"show\"") ? "show" : "click");
                    }
                }
                return events.size() == 2;
            }
        });
        assertTrue(events.contains("show") && events.contains("click"));
    }

    @Test
    public void aServiceStoppedBeforeItsFirstShowRunsLeavesNoPopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(PopupService.class, new Intent(app, PopupService.class)).create();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        // the ticking thread has posted a show that the main looper has not run yet
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        service.destroy();
        service = null;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows.getViews().isEmpty());
    }

    @Test
    public void turnedOnTheQuestionShowsAndNoTurnsTheFeatureOff() throws Exception {
        Util.getPreferences(app).edit().putString("yFN", "true").commit();
        UnityHelper.togglePopupInternal(app, true);
        View popup = startPopup(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.popup_text_group_e),
                ((TextView) popup.findViewById(R.id.text_view_right_textview)).getText().toString());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.text_view_buttons).getVisibility());

        popup.findViewById(R.id.text_view_right_no).performClick();

        assertFalse(Util.getPreferences(app)
                .getBoolean(PopupService.PREFS_IS_POPUP_SETTING_CHECKED, true));
        assertEquals(PopupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
