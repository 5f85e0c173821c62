/*
 * Checks the update banner inflated from the update_app layout. Its texts come from update keys in
 * the app preferences, or from the app's default strings when none are set. A pending privacy
 * update takes the banner's place until the banner is hidden. Each test writes preferences first
 * and inflates a new banner afterwards, because a banner shows what was stored when it was built.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.UpdateAppView;
import com.ixtenix.funnetworks.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpdateBannerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private UpdateAppView banner() {
        // Inflates with no parent and builds a fresh banner on every call; the tests call it again
        // after changing preferences to see the new values.
        return (UpdateAppView) LayoutInflater.from(app).inflate(R.layout.update_app, null);
    }

    @Test
    public void bannerShowsTheGridsUpdateOrTheDefaultTexts() {
        assertEquals(app.getString(R.string.app_update_dialog_title), banner().getTextNewUpdateAvailable().getText().toString());

        // commit writes synchronously, so the next inflate already reads the title, action and
        // icon.
        Util.getPreferences(app).edit().putString("updateTitle", "Version 2 is here").putString("updateAction", "Get it")
                .putString("updateIcon", "icon").commit();
        UpdateAppView banner = banner();
        assertEquals("Version 2 is here", banner.getTextNewUpdateAvailable().getText().toString());
        assertEquals("Get it", banner.getTextUpdateNow().getText().toString());
        assertEquals(View.VISIBLE, banner.getIcon().getVisibility());
    }

    @Test
    public void privacyUpdateBannerWaitsFiveSecondsAndCountsAsShownOnceHidden() {
        Util.getPreferences(app).edit().putString("updateTitle", "Version 2 is here").putString("updateIcon", "icon")
                .putString("privacyUpdateVersion", "3")
                .putString("privacyUpdateTitle", "Our privacy policy changed")
                .putString("privacyUpdateUrl", "http://privacy.example/3").commit();
        UpdateAppView banner = banner();
        // With privacy update keys stored, the privacy title replaces the ordinary update title,
        // and the action text is hidden.
        assertEquals("Our privacy policy changed", banner.getTextNewUpdateAvailable().getText().toString());
        assertEquals(View.GONE, banner.getTextUpdateNow().getVisibility());

        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
        final boolean[] ran = {false};
        // A task posted on the attached banner with no delay still runs only after five seconds of
        // main-looper time: not after 4 seconds, but after 4 + 1.
        banner.postDelayed(new Runnable() {
            public void run() {
                ran[0] = true;
            }
        }, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ran[0]);

        // Hiding the banner marks the privacy update as shown, so GridManager no longer reports it
        // pending and a new banner falls back to the ordinary update title.
        banner.setVisibility(View.GONE);
        assertFalse(GridManager.isPrivacyUpdatePending(app));
        assertEquals("Version 2 is here", banner().getTextNewUpdateAvailable().getText().toString());
    }
}
