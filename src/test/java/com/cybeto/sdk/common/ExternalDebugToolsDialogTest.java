/*
 * Robolectric tests open the debug tools dialog, check its status line, connected-backend line and
 * backend spinner, and check what a choice in the spinner stores. The app's debuggable flag
 * decides whether the dev backend is on, and Utils holds the stored backend choice. tearDown
 * resets both so that one test's choice cannot reach the next.
 */
package com.cybeto.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalDebugToolsDialogTest {
    private Activity activity;
    private LinearLayout content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        activity.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Utils.clearBackendUrl(activity);
    }

    /**
     * A true devBackend marks the app debuggable before the dialog is built. The view tree is then
     * the dialog content, a ScrollView and the LinearLayout whose children the helpers index.
     */
    private void open(boolean devBackend, DefaultPublisher publisher) {
        if (devBackend) {
            activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        ExternalDebugToolsDialog dialog = new ExternalDebugToolsDialog(activity, publisher);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        ScrollView scroll = (ScrollView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        content = (LinearLayout) scroll.getChildAt(0);
    }

    private String text(int child) {
        return ((TextView) content.getChildAt(child)).getText().toString();
    }

    /**
     * Child 2 is the spinner; a touched pick sends an ACTION_DOWN first, since the second test
     * shows an untouched pick(2, false) changes nothing.
     */
    private void pick(int position, boolean touched) {
        Spinner spinner = (Spinner) content.getChildAt(2);
        if (touched) {
            long now = SystemClock.uptimeMillis();
            spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheBackendListAndStoresTheTouchedChoice() {
        open(true, new DefaultPublisher(activity));
        assertEquals("Dev backend enabled", text(0));
        assertEquals("Connected to: https://dev-backend.example", text(1));
        Spinner spinner = (Spinner) content.getChildAt(2);
        // There are 20 entries, with tester1 at position 1; choosing it stores its URL, which
        // getBackendUrl then returns over both the dev and prod defaults.
        assertEquals(20, spinner.getAdapter().getCount());
        assertEquals("tester1", spinner.getAdapter().getItem(1));

        pick(1, true);

        assertEquals("https://tester1.example", Utils.getBackendUrl(activity, "https://dev-backend.example", "https://prod-backend.example", 0));
        assertEquals("Connected to: https://tester1.example", text(1));
        assertEquals("Finish fetching new config, result: true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearRemovesTheChoiceAndOnlyTouchedPicksCount() {
        open(true, null);
        pick(1, true);
        // With a null publisher the dialog asks for a restart instead of reporting a config fetch.
        assertEquals("In order for the changes to take effect, please restart the app", ShadowToast.getTextOfLatestToast());

        pick(2, false);
        assertEquals("Connected to: https://tester1.example", text(1));

        // Position 19, the last entry, clears the stored choice, so the line falls back to the dev
        // backend.
        pick(19, true);
        assertEquals("Connected to: https://dev-backend.example", text(1));
    }

    @Test
    public void withoutTheDevBackendTheListIsDisabled() {
        open(false, null);
        assertEquals("Dev backend not enabled", text(0));
        assertEquals("Connected to: https://prod-backend.example", text(1));
        assertFalse(content.getChildAt(2).isEnabled());
    }
}
