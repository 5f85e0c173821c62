/*
 * A parental gate that shows one to three random numbers as words, and takes them back as taps on
 * six digit buttons (0 to 5). Each tap writes its digit into the next input slot and is checked
 * against the matching number. A wrong digit draws new numbers and clears the input. When every
 * digit is right, the positive listener taken before init runs, or the dialog is dismissed when
 * there was none. entered is the only state shared between the taps.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;

import java.util.Random;

/**
 * The parental gate: numbers shown as words are to be tapped in as digits. The right digits let
 * through to the positive button's listener; a wrong one clears the input and shows new numbers.
 */
public class O7ParentalGateDialogView extends O7AlertDialogView {

    private static final int[] SHOWN = {R.id.o7DialogParentNumberShowFirst, R.id.o7DialogParentNumberShowSecond,
            R.id.o7DialogParentNumberShowThird};
    private static final int[] INPUT = {R.id.o7DialogParentNumberInputFirst, R.id.o7DialogParentNumberInputSecond,
            R.id.o7DialogParentNumberInputThird};
    private static final int[] BUTTONS = {R.id.O7DialogParentalButton0, R.id.O7DialogParentalButton1,
            R.id.O7DialogParentalButton2, R.id.O7DialogParentalButton3, R.id.O7DialogParentalButton4,
            R.id.O7DialogParentalButton5};

    private final Random random = new Random();
    private int[] numbers;
    private int entered;

    public O7ParentalGateDialogView(Context context) {
        super(context);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public O7ParentalGateDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows as many numbers as asked, one to three. */
    public void init(final Dialog dialog, int numberOfShownNumbers) {
        // Saved before it is cleared, so the last right digit can still call it.
        final OnPositiveButtonListener passed = getOnPositiveButtonListener();
        // the gate's only way through is the numbers, so the base shows no positive button
        setOnPositiveButtonListener(null);
        init(dialog);
        setTitle(R.string.dialog_parental_title);
        ((TextView) findViewById(R.id.O7DialogParentalMessageTextView)).setText(R.string.dialog_parental_message);

        // Clamps the count to the number of slots; for example 5 gives 3 and 0 gives 1.
        numbers = new int[Math.max(1, Math.min(numberOfShownNumbers, SHOWN.length))];
        // Slots beyond the count are GONE, so a two-number gate shows exactly two words and two
        // inputs.
        for (int i = 0; i < SHOWN.length; i++) {
            int visibility = i < numbers.length ? VISIBLE : GONE;
            findViewById(SHOWN[i]).setVisibility(visibility);
            findViewById(INPUT[i]).setVisibility(visibility);
        }
        newNumbers();

        for (int b = 0; b < BUTTONS.length; b++) {
            final int digit = b;
            TextView button = (TextView) findViewById(BUTTONS[b]);
            button.setText(String.valueOf(digit));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TextView) findViewById(INPUT[entered])).setText(String.valueOf(digit));
                    // entered advances on every tap. A wrong digit at any position restarts the
                    // gate with fresh numbers instead of keeping the right digits already typed.
                    if (numbers[entered++] != digit) {
                        newNumbers();
                    } else if (entered == numbers.length) {
                        clearInput();
                        if (passed != null) {
                            passed.onPositiveButton(dialog);
                        } else {
                            dialog.dismiss();
                        }
                    }
                }
            });
        }
        findViewById(R.id.o7DialogParentNumberInputClear).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInput();
            }
        });
    }

    private void newNumbers() {
        String[] words = getResources().getStringArray(R.array.dialog_parental_numbers);
        for (int i = 0; i < numbers.length; i++) {
            // The range is capped by both the word list and the buttons, so every number has a
            // word and a button; with ten words, the values run from 0 to 5.
            numbers[i] = random.nextInt(Math.min(words.length, BUTTONS.length));
            ((TextView) findViewById(SHOWN[i])).setText(words[numbers[i]]);
        }
        clearInput();
    }

    private void clearInput() {
        // Resets where the next tap writes, which also restarts the comparison from the first
        // number.
        entered = 0;
        for (int id : INPUT) {
            ((TextView) findViewById(id)).setText("");
        }
    }
}
