/*
 * Shared by the ad-network stand-ins in stubs/ (it stands in for no SDK of its own): the plain
 * placeholder that their banners and full-screen ads show in place of an ad, and the main-thread
 * posting through which they report to the listeners the code gave them.
 */
package adplaceholder;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Placeholder {

    private Placeholder() {
    }

    /** Runs the report later on the main thread, as the networks call their listeners. */
    public static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** Shows the text (the network's name and what was asked for) in white on the colour. */
    public static void fill(TextView view, String text, int colour, View.OnClickListener onTap) {
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setText(text);
        view.setOnClickListener(onTap);
    }

    /** Fills a banner at the given height in dp. */
    public static void fill(TextView view, String text, int colour, int heightDp, View.OnClickListener onTap) {
        view.setMinHeight(Math.round(heightDp * view.getResources().getDisplayMetrics().density));
        fill(view, text, colour, onTap);
    }

    /**
     * Opens the full-screen placeholder over the activity with a Close button; closing it (the button
     * or Back) dismisses it, which runs onClose. Once it is open, onShown (when given) is posted as the
     * network's shown report.
     */
    public static Dialog show(Activity activity, String text, int colour, View.OnClickListener onTap,
            DialogInterface.OnDismissListener onClose, Runnable onShown) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView content = new TextView(activity);
        fill(content, text, colour, onTap);
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(close);
        layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(onClose);
        dialog.show();
        if (onShown != null) {
            post(onShown);
        }
        return dialog;
    }
}
