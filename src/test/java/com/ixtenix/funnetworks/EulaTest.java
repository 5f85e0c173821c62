/*
 * Starts the app against a local backend and works through the EULA dialog shown at start.
 * Accepting stores a flag in the "eula" preferences so a second start asks nothing, refusing
 * finishes the activity, and the link in the question opens the full text in a web view. The text
 * file is chosen by the default locale, an error page makes the view load English instead, and a
 * network error shows a message whose neutral button brings the question back. The default locale
 * is saved before each test and restored after it, since one test changes it.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtenix.unity.UnityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    /**
     * Prefix of the EULA text URLs; the language code and ".txt" are appended to it.
     */
    private static final String EULA = "http://cdn.publisher.example/legal/android/eula-";

    private LoopbackBackend backend;
    private Locale locale;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        backend = new LoopbackBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
        Locale.setDefault(locale);
    }

    private static boolean accepted() {
        // Reads the stored acceptance flag straight from the preferences, giving false when none
        // was stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("eula", Context.MODE_PRIVATE).getBoolean("accept", false);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A click queues work on the main looper, so that work is run before the test checks the
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eulaAtStartIsStoredWhenAcceptedAndNotAskedAgain() throws Exception {
        backend.startApp();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(gate.isShowing());
        press(gate, DialogInterface.BUTTON_POSITIVE);
        assertTrue(accepted());

        // Clearing the latest dialog means that a null result below proves the second start showed
        // no dialog.
        ShadowAlertDialog.reset();
        backend.stop();
        backend = new LoopbackBackend();
        backend.startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refusingTheEulaFinishesTheActivity() throws Exception {
        UnityHelper app = backend.startApp();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(accepted());
        assertTrue(app.isFinishing());
    }

    @Test
    public void eulaLinkLoadsTheTextInTheDeviceLanguageFallsBackToEnglishAndAsksAgainOnAnError() throws Exception {
        Locale.setDefault(Locale.GERMAN);
        UnityHelper app = backend.startApp();
        AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
        TextView question = (TextView) gate.findViewById(android.R.id.message);
        Spanned text = (Spanned) question.getText();
        // The first clickable span in the question is the link to the full text, and clicking it
        // replaces the question dialog.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(question);
        assertFalse(gate.isShowing());

        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = (WebView) full.findViewById(R.id.eulaWebView);
        // With the default locale set to German, the "de" file is requested.
        assertEquals(EULA + "de.txt", shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // a page with a title is an error page, not the plain text: the English text is loaded
        WebView titled = new WebView(app) {
            @Override
            public String getTitle() {
                return "Not Found";
            }
        };
        client.onPageFinished(titled, EULA + "de.txt");
        assertEquals(EULA + "en.txt", shadowOf(titled).getLastLoadedUrl());
        // Finishing the English page hides the progress bar.
        client.onPageFinished(page, EULA + "en.txt");
        assertEquals(View.GONE, full.findViewById(R.id.eulaProgressBar).getVisibility());

        // A host lookup error closes the full text and shows the no-internet message.
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "offline", EULA + "en.txt");
        assertFalse(full.isShowing());
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eula_no_internet), shadowOf(offline).getMessage().toString());
        // The neutral button shows a new question dialog rather than reusing the earlier one.
        press(offline, DialogInterface.BUTTON_NEUTRAL);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(offline, again);
        assertTrue(again.isShowing());
    }
}
