package com.ixtenix.talkingfriends.gui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

/**
 * The ads' debug aids: buttons over the game that show an interstitial, open the settings and show
 * a clip.
 */
public class AdsDebugUiUtils {
    private static final String DEBUG_BUTTONS = "adsDebugButtons";

    /** Adds the three buttons over the activity's content, once. */
    public static void showDebugBtns(final View.OnClickListener showAd, final View.OnClickListener editSettings,
            final View.OnClickListener showClip, AdInterfaces.AdManagerCallback callback) {
        final Activity activity = callback.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                if (content.findViewWithTag(DEBUG_BUTTONS) != null) {
                    return;
                }
                LinearLayout buttons = new LinearLayout(activity);
                buttons.setTag(DEBUG_BUTTONS);
                buttons.addView(button(activity, "Show ad", showAd));
                buttons.addView(button(activity, "Settings", editSettings));
                buttons.addView(button(activity, "Show clip", showClip));
                content.addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            }
        });
    }

    private static Button button(Activity activity, String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
