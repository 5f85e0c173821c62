/*
 * Robolectric tests with native graphics check the splash overlay UnityHelper shows while its
 * start-up steps run, and the tip text that overlay holds. setUp marks the popup setting as
 * already checked so the first step's popup decision is fixed before the activity reads
 * preferences. The first two tests resume through Instrumentation and drive the main looper
 * themselves, so they can see the steps mid-way, hold them while paused and check they are dropped
 * on destroy. draw lays the decor view out at 480x800 and renders it into a bitmap, and onScreen
 * maps a view's bounds into that bitmap so individual pixels can be checked.
 */
package com.ixtenix.unity.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityHelper;
import com.ixtenix.unity.popup.PopupService;
import com.ixtenix.unity.ui.O7TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<UnityHelper> controller;

    @Before
    public void setUp() {
        // commit() rather than apply() writes synchronously, so the value is in place before any
        // activity is built.
        Util.getPreferences(app).edit()
                .putBoolean(PopupService.PREFS_IS_POPUP_SETTING_CHECKED, true).commit();
    }

    @After
    public void tearDown() {
        // The pause test destroys its activities itself, so a second destroy is skipped.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private SplashView splash() {
        // The splash is found through its tip view, whose direct parent must be the SplashView or
        // the cast throws.
        return (SplashView) controller.get().findViewById(R.id.splashViewTip).getParent();
    }

    private boolean popupStarted() {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            // Matches by class name over every service started on the application, since the
            // intent's component is all that identifies it.
            if (started.getComponent().getClassName().equals(PopupService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private Bitmap draw() {
        View screen = controller.get().getWindow().getDecorView();
        // EXACTLY specs force a 480x800 layout, the same size as the bitmap, so view bounds and
        // pixel coordinates agree.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        return picture;
    }

    private Rect onScreen(View view) {
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        ((ViewGroup) controller.get().getWindow().getDecorView()).offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    @Test
    public void splashShowsTipAndProgressWhileItsStepsRunThenGoes() throws Exception {
        // resumed as the system does, without running the main looper: the steps run one task at a time
        controller = Robolectric.buildActivity(UnityHelper.class).create().start().postCreate(null);
        new Instrumentation().callActivityOnResume(controller.get());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        View bar = splash().findViewById(R.id.splashViewProgressBar);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Runs one task per pass until the bar shows; the 1000 bound stops the loop if it never
        // does, leaving the assertions below to catch it.
        for (int i = 0; i < 1000 && bar.getVisibility() != View.VISIBLE; i++) {
            looper.runOneTask();
        }
        // the first step has run: the popup as its setting says, the bar at half
        assertTrue(popupStarted());
        assertEquals(View.VISIBLE, splash().getVisibility());

        Bitmap picture = draw();
        // The picture is written as PNG under the buildDirectory property, or "target" without it,
        // and compress must report success.
        File file = new File(System.getProperty("buildDirectory", "target"), "splash-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        Rect at = onScreen(bar);
        int y = at.centerY();
        // A half-full bar means a point a quarter across has the fill colour and one three
        // quarters across does not; with a 400 px bar that is left+100 and left+300.
        assertEquals(Color.rgb(240, 140, 20), picture.getPixel(at.left + at.width() / 4, y));
        assertNotEquals(Color.rgb(240, 140, 20), picture.getPixel(at.left + at.width() * 3 / 4, y));
        at = onScreen(splash().findViewById(R.id.splashViewTip));
        // Counts pure white pixels inside the tip's bounds; more than 100 shows text was drawn
        // there.
        int white = 0;
        for (int x = at.left; x < at.right; x++) {
            for (int ty = at.top; ty < at.bottom; ty++) {
                white += picture.getPixel(x, ty) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 100);

        // Draining the looper lets the remaining steps run, after which the splash is gone.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, splash().getVisibility());
    }

    @Test
    public void stepsWaitWhileTheActivityIsPausedAndAreDroppedOnDestroy() {
        Instrumentation system = new Instrumentation();
        controller = Robolectric.buildActivity(UnityHelper.class).create().start().postCreate(null);
        system.callActivityOnResume(controller.get());
        // Paused before the looper ran, so idling must leave the steps waiting: no popup and the
        // splash still visible.
        system.callActivityOnPause(controller.get());
        ShadowLooper.idleMainLooper();
        assertFalse(popupStarted());
        assertEquals(View.VISIBLE, splash().getVisibility());

        // A second resume lets the waiting steps run to the end.
        system.callActivityOnResume(controller.get());
        ShadowLooper.idleMainLooper();
        assertTrue(popupStarted());
        assertEquals(View.GONE, splash().getVisibility());
        controller.pause().stop().destroy();

        // Cleared so the next check sees only services started by the second activity.
        shadowOf(app).clearStartedServices();
        controller = Robolectric.buildActivity(UnityHelper.class).create().start().postCreate(null);
        system.callActivityOnResume(controller.get());
        system.callActivityOnPause(controller.get());
        system.callActivityOnStop(controller.get());
        // Destroyed before any step ran, so idling afterwards must run none of them.
        system.callActivityOnDestroy(controller.get());
        ShadowLooper.idleMainLooper();
        assertFalse(popupStarted());
        assertEquals(View.VISIBLE, splash().getVisibility());
    }

    @Test
    public void tipTextIsFittedToTheTipHeight() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        // draw() lays the tree out so the tip has a real width and height.
        draw();
        O7TextView tip = (O7TextView) splash().findViewById(R.id.splashViewTip);
        // The text area is the view's size less padding on each side.
        int width = tip.getWidth() - tip.getPaddingLeft() - tip.getPaddingRight();
        int height = tip.getHeight() - tip.getPaddingTop() - tip.getPaddingBottom();

        // The fitted size is larger than 12 sp and is the largest that fits: text at that size is
        // no taller than the area, while 2 px more overflows it, as with a 200 px area where size
        // 30 gives 190 px and 32 gives 210 px.
        assertTrue(tip.getTextSize() > 12 * app.getResources().getDisplayMetrics().scaledDensity);
        assertTrue(textHeight(tip, tip.getTextSize(), width) <= height);
        assertTrue(textHeight(tip, tip.getTextSize() + 2, width) > height);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void tipTextKeepsToItsLimitWhenMeasuredAgainOnADenseScreen() {
        controller = Robolectric.buildActivity(UnityHelper.class).setup();
        O7TextView tip = (O7TextView) splash().findViewById(R.id.splashViewTip);
        // EXACTLY specs of the current size let the tip be measured again at the same size.
        int width = View.MeasureSpec.makeMeasureSpec(tip.getWidth(), View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(tip.getHeight(), View.MeasureSpec.EXACTLY);
        // a limit below the size that would fit
        tip.setMaxTextSize(40);
        tip.measure(width, height);
        // With a delta of zero the size must be exactly the 40 px limit.
        assertEquals(40, tip.getTextSize(), 0f);

        // Laying out again on the dense screen must keep to the limit rather than grow back to the
        // size that fits.
        tip.requestLayout();
        tip.measure(width, height);
        assertEquals(40, tip.getTextSize(), 0f);
    }

    /**
     * Builds a StaticLayout with the view's paint at the given size, line spacing 1 and no extra,
     * and padding included, to get the height the text would take when wrapped to that width.
     */
    private static int textHeight(O7TextView view, float size, int width) {
        TextPaint paint = new TextPaint(view.getPaint());
        paint.setTextSize(size);
        return new StaticLayout(view.getText(), paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true).getHeight();
    }
}
