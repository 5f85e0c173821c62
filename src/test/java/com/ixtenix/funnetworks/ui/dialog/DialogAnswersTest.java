/*
 * Checks what each in-app dialog reports back. The parental gate calls its positive listener only
 * after the three shown numbers are entered in order. The OK and yes/no dialogs call their
 * callbacks for each button and for cancel. The rate prompt reports a reason for each button and
 * stores preferences that keep it from showing again. Dialogs run on a bare activity, and answers
 * collects callback results in order, so one list comparison checks both content and sequence.
 */
package com.ixtenix.funnetworks.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.LoopbackBackend;
import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.dialog.OkDialogCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogAnswersTest {
    private Activity activity;
    private final List<String> answers = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The digits of the numbers the gate shows as words. */
    private static int[] shownDigits(O7ParentalGateDialogView gate) {
        // Each shown word's index in the numbers array is its digit; a word not in the array gives
        // -1.
        List<String> words = Arrays.asList(gate.getResources().getStringArray(R.array.dialog_parental_numbers));
        int[] ids = {R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond, R.id.o7DialogParentNumberShowThird};
        int[] digits = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            digits[i] = words.indexOf(((TextView) gate.findViewById(ids[i])).getText().toString());
        }
        return digits;
    }

    private static View digitButton(O7ParentalGateDialogView gate, int digit) {
        // Only digits 0 to 5 have buttons, so the gate's numbers are expected in that range.
        int[] ids = {R.id.O7DialogParentalButton0, R.id.O7DialogParentalButton1, R.id.O7DialogParentalButton2,
                R.id.O7DialogParentalButton3, R.id.O7DialogParentalButton4, R.id.O7DialogParentalButton5};
        return gate.findViewById(ids[digit]);
    }

    @Test
    public void parentalGateLetsThroughOnlyTheShownNumbers() {
        O7ParentalGateDialog dialog = new O7ParentalGateDialog(activity);
        O7ParentalGateDialogView gate = (O7ParentalGateDialogView) dialog.view.getDialogView();
        // The positive button stays hidden, so this listener is how the test sees a correct entry.
        gate.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
            @Override
            public void onPositiveButton(Dialog d) {
                answers.add("through");
            }
        });
        dialog.show();
        assertEquals(View.GONE, gate.getButtonPositive().getVisibility());

        int[] digits = shownDigits(gate);
        digitButton(gate, digits[0]).performClick();
        // (d + 1) % 6 differs from d for every digit 0 to 5 (for example, 5 gives 0), so the
        // second entry is always wrong.
        digitButton(gate, (digits[1] + 1) % 6).performClick();
        assertTrue(answers.isEmpty());
        // A wrong digit clears the input, including the correct first digit.
        assertEquals("", ((TextView) gate.findViewById(R.id.o7DialogParentNumberInputFirst)).getText().toString());

        // The shown digits are read again instead of reusing the earlier array.
        for (int digit : shownDigits(gate)) {
            digitButton(gate, digit).performClick();
        }
        assertEquals(Arrays.asList("through"), answers);
    }

    @Test
    public void okDialogReportsOkAndCancel() {
        OkDialogCallback callback = new OkDialogCallback() {
            public void onOk() {
                answers.add("ok");
            }

            public void onCancel() {
                answers.add("cancel");
            }
        };
        O7CommonOkAlertDialog ok = new O7CommonOkAlertDialog(activity, callback, false);
        ok.show();
        LoopbackBackend.tap(ok.dialogView.getButtonNeutral(), 1, 1);
        // OK dismisses the dialog and calls onOk.
        assertFalse(ok.isShowing());

        O7CommonOkAlertDialog closed = new O7CommonOkAlertDialog(activity, callback, false);
        closed.show();
        // The close button counts as cancel.
        LoopbackBackend.tap(closed.dialogView.getButtonClose(), 1, 1);
        // The main looper is idled before checking, so answers posted as messages have been
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ok", "cancel"), answers);
    }

    @Test
    public void yesNoDialogReportsYesNoAndCancel() {
        YesNoDialogCallback callback = new YesNoDialogCallback() {
            public void onYes() {
                answers.add("yes");
            }

            public void onNo() {
                answers.add("no");
            }

            public void onCancel() {
                answers.add("cancel");
            }
        };
        O7CommonYesNoAlertDialog yes = new O7CommonYesNoAlertDialog(activity, callback);
        yes.show();
        LoopbackBackend.tap(yes.dialogView.getButtonPositive(), 1, 1);
        O7CommonYesNoAlertDialog no = new O7CommonYesNoAlertDialog(activity, callback);
        no.show();
        LoopbackBackend.tap(no.dialogView.getButtonNegative(), 1, 1);
        O7CommonYesNoAlertDialog cancelled = new O7CommonYesNoAlertDialog(activity, callback);
        cancelled.show();
        // Cancelling the dialog, rather than pressing a button, reports onCancel.
        cancelled.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("yes", "no", "cancel"), answers);
        assertFalse(yes.isShowing() || no.isShowing());
    }

    @Test
    public void rateNowPromptReportsEachAnswerAndRemembersIt() {
        SharedPreferences prefs = Util.getPreferences(activity);
        // The stored rateAppUrl becomes the data of the store intent that Rate it opens.
        prefs.edit().putString("rateAppUrl", "market://details?id=com.example.game").commit();
        RateThisAppNowDialog.OnDismissReasonListener listener = new RateThisAppNowDialog.OnDismissReasonListener() {
            public void onDismissReason(String reason) {
                answers.add(reason);
            }
        };

        RateThisAppNowDialog notNow = new RateThisAppNowDialog(activity);
        notNow.setOnDismissReasonListener(listener);
        notNow.show();
        LoopbackBackend.tap(notNow.findViewById(R.id.notNowButton), 1, 1);
        assertFalse(notNow.isShowing());
        // Not now stamps the display time, which blocks the prompt within its interval.
        assertTrue(prefs.getLong("rateDialogLastDisplayedTimestamp", 0) > 0);
        // not again within the interval
        RateThisAppNowDialog tooSoon = new RateThisAppNowDialog(activity);
        tooSoon.show();
        // show returns without displaying the dialog while the stamp is recent.
        assertFalse(tooSoon.isShowing());

        // Removing the stamp makes the prompt eligible again.
        prefs.edit().remove("rateDialogLastDisplayedTimestamp").commit();
        RateThisAppNowDialog rate = new RateThisAppNowDialog(activity);
        rate.setOnDismissReasonListener(listener);
        rate.show();
        LoopbackBackend.tap(rate.findViewById(R.id.rateItNowButton), 1, 1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        // Rating sets rateDialogCanShowAgain to false.
        assertFalse(prefs.getBoolean("rateDialogCanShowAgain", true));

        prefs.edit().putBoolean("rateDialogCanShowAgain", true).commit();
        RateThisAppNowDialog dontLike = new RateThisAppNowDialog(activity);
        dontLike.setOnDismissReasonListener(listener);
        dontLike.show();
        LoopbackBackend.tap(dontLike.findViewById(R.id.notLikeButton), 1, 1);
        // Don't like also sets it to false, and a new prompt then does not show.
        assertFalse(prefs.getBoolean("rateDialogCanShowAgain", true));
        RateThisAppNowDialog never = new RateThisAppNowDialog(activity);
        never.show();
        assertFalse(never.isShowing());
        // tooSoon and never had no listener set, so only the three answered dialogs report.
        assertEquals(Arrays.asList("not-now", "rate-it", "dont-like"), answers);
    }
}
