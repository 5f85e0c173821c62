/*
 * Shows a one-time licence acceptance dialog, and returns at once when the boolean "accept" in the
 * private "eula" preferences is already true. The dialog's message holds two tappable links. Both
 * close it and then either open a second dialog that loads the licence text into a WebView for the
 * device language (when online) or show an offline notice whose OK button restarts the flow
 * through showEulaMain. Accepting in either dialog stores the flag, and declining finishes the
 * activity. configureDialog gives every dialog here the same non-cancelable, search-key-swallowing
 * behaviour. O7WebViewClient falls back to the English text or to the offline notice.
 */
package com.ixtenix.funnetworks.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ixtenix.funnetworks.R;
import com.ixtenix.funnetworks.util.Util;

import java.util.Locale;

public class EulaDialog {

    /**
     * Template with one %s that is filled with a language code; onPageFinished compares the loaded
     * URL against the "en" form of it.
     */
    private static final String EULA_URL = "http://cdn.publisher.example/legal/android/eula-%s.txt";

    /**
     * Can be called again from both offline notices, so each retry re-reads the flag and shows the
     * first dialog only while it is still false.
     */
    public static void showEulaMain(final Activity main) {
        final SharedPreferences prefs = main.getSharedPreferences("eula", Context.MODE_PRIVATE);
        boolean accept = prefs.getBoolean("accept", false);
        if (accept) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(main);
        configureDialog(builder);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // commit() writes synchronously, so the flag is stored before the dialog closes
                // and the next showEulaMain returns early.
                prefs.edit().putBoolean("accept", true).commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog cannot be cancelled, so declining is the only way out without
                // accepting, and it closes the calling activity.
                main.finish();
            }
        });

        final String eula = main.getString(R.string.eula_eula);
        final String readMore = main.getString(R.string.eula_read_more);
        // The message is the question with the EULA name substituted, then a blank line, then the
        // read-more text; the spans below find both parts with indexOf.
        String message = String.format(main.getString(R.string.eula_do_you_accept), eula) + "\n\n" + readMore;
        final SpannableString ss = new SpannableString(message);
        // The span is built before the dialog exists, so this local holder gives its click handler
        // a slot that is filled right after create().
        final class DialogHolder {AlertDialog dialog;}
        final DialogHolder holder = new DialogHolder();
        final ClickableSpan span = new ClickableSpan() {
            @Override
            public final void onClick(View widget) {
                // The first dialog is closed before the next one opens, so the two never stack.
                holder.dialog.dismiss();

                if (Util.isOnline(main)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(main);
                    configureDialog(builder);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Writes the same "eula"/"accept" flag that showEulaMain checks.
                            main.getSharedPreferences("eula", Context.MODE_PRIVATE).edit().putBoolean("accept", true).commit();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            main.finish();
                        }
                    });
                    builder.setView(main.getLayoutInflater().inflate(R.layout.eula_dialog, null));
                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // In portrait the window is set to 500 dp tall, converted to pixels by
                    // Util.dpToPx, with wrapped width; landscape keeps the default size.
                    if (main.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        dialog.getWindow().setLayout(
                                WindowManager.LayoutParams.WRAP_CONTENT, Util.dpToPx(main, 500)
                        );
                    }

                    // These lookups work only after show(), because the dialog's content views are
                    // created then.
                    TextView eulaText = (TextView) dialog.findViewById(R.id.eulaTextView);
                    eulaText.setText(String.format(main.getString(R.string.eula_do_you_accept), main.getString(R.string.eula_eula)));
                    WebView eulaWeb = (WebView) dialog.findViewById(R.id.eulaWebView);
                    eulaWeb.setScrollbarFadingEnabled(false);
                    eulaWeb.getSettings().setDefaultTextEncodingName("utf-8");
                    // The client keeps this dialog so it can dismiss it on a load error or hide
                    // its progress bar once the page finishes.
                    eulaWeb.setWebViewClient(new O7WebViewClient(dialog));
                    // For example, a device whose language is "de" loads the eula-de text.
                    eulaWeb.loadUrl(String.format(EULA_URL, Locale.getDefault().getLanguage()));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(main);
                    configureDialog(builder);
                    builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Reopens the first dialog, because the flag is still unset after the
                            // offline path.
                            showEulaMain(main);
                        }
                    });
                    builder.setMessage(R.string.eula_no_internet);
                    builder.show();
                }
            }
        };
        // a span object can only be attached once, so the second link gets its own span
        ClickableSpan readMoreSpan = new ClickableSpan() {
            @Override
            public final void onClick(View widget) {
                span.onClick(widget);
            }
        };
        // Both lookups use the first occurrence; for example, a 4-character EULA name first found
        // at index 16 is linked from 16 to 20.
        int start = message.indexOf(eula);
        ss.setSpan(span, start, message.indexOf(eula) + eula.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = message.indexOf(readMore);
        ss.setSpan(readMoreSpan, start, start + readMore.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The read-more text gets the second link and opposite-side alignment over the same range.
        ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), start, start + readMore.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(ss);

        AlertDialog dialog = builder.create();
        // The holder must be filled before the dialog is shown, because a tap on the link
        // dismisses holder.dialog.
        holder.dialog = dialog;
        dialog.show();

        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        // Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
        // taps; the message view exists only after show().
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Non-cancelable means back and outside taps cannot close the dialog, so the user must choose
     * a button.
     */
    private static void configureDialog(AlertDialog.Builder builder) {
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // consume the search key so it does not reach the dialog
            public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first press of the search key (repeat count 0) is reported as handled;
                // repeats and all other keys return false and keep their default handling.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
    }

    private static class O7WebViewClient extends WebViewClient {

        private AlertDialog dialog;

        public O7WebViewClient(AlertDialog dialog) {
            super();
            this.dialog = dialog;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // The licence dialog is closed first, and the offline notice replaces it.
            dialog.dismiss();

            // The cast holds because the WebView was inflated with the activity's layout inflater.
            final Activity main = (Activity) view.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(main);
            configureDialog(builder);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showEulaMain(main);
                }
            });
            builder.setMessage(R.string.eula_no_internet);
            builder.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // a page with a title is not the plain text EULA, so fall back to the English one
            if ((view.getTitle() != null && !view.getTitle().equals("")) &&
                    ! url.equals(String.format(EULA_URL, "en"))) {
                // The URL check stops a reload loop: once the English page is loaded, a title no
                // longer triggers a reload, so the else branch hides the progress bar.
                view.loadUrl(String.format(EULA_URL, "en"));
            } else {
                View progressWheel = dialog.findViewById(R.id.eulaProgressBar);
                progressWheel.setVisibility(View.GONE);
            }
        }
    }
}
