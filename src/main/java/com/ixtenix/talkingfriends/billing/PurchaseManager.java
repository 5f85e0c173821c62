/*
 * Defines a store-independent billing contract and static helpers that sort product ids into
 * consumable or subscription, report a purchase to a receipt service, and show or hide a spinner
 * dialog. verifyIap builds a signed query URL and a JSON body, posts it with retries, and for a
 * 200 or 400 reply fires an event on the UI thread. showProgressBar and hideProgressBar share one
 * static dialog reference, so hide only works after show. Once disableVerifyIap sets its static
 * flag, verifyIap returns 200 without any request or event.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.talkingfriends.event.EventBus;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public interface PurchaseManager {

    boolean verifyPurchase(String signed, String signature);

    String getPurchaseData(String productId);

    Pair<Float, String> getPrice(String productId);

    void checkBillingSupported(List<String> skus);

    String getStoreName();

    void consume(String purchaseToken);

    void consumeDebug();

    void updatePrices(List<String> skus);

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        ERROR;

        /**
         * Maps an ordinal back to a state; an index out of range, such as -1 or 3, gives CANCELED
         * instead of throwing.
         */
        public static PurchaseState fromIndex(int index) {
            PurchaseState[] states = PurchaseState.values();

            return (index >= 0 && index < states.length) ? states[index] : CANCELED;
        }
    }

    public static class Util {

        /**
         * Holds only the dialog made by the latest showProgressBar call, because each call
         * replaces it.
         */
        private static Dialog progressDialog = null;

        private static boolean verifyIapDisabled = false;

        /**
         * Checks are case-sensitive substring matches, and a null id throws. Example:
         * "gems_unlimited" holds "_", so that clause fails and it stays consumable, while
         * "unlimited" alone is not consumable.
         */
        public static boolean isConsumableProduct(String productId) {
            if (productId.contains("subscription") || productId.contains("infinite") ||
                    productId.contains("unlock") || productId.contains("upgrade") ||
                    productId.contains("character") || productId.contains("double") ||
                    productId.contains("puzzles") ||
                    (productId.contains("unlimited") && !productId.contains("_")) ||
                    productId.contains("build")) {
                return false;
            }

            return true;
        }

        /**
         * Any id that matches here also makes isConsumableProduct return false.
         */
        public static boolean isSubscription(String productId) {
            return productId.contains("subscription");
        }

        /**
         * Blocks while it posts and retries. Returns the last response code, or -1 if every
         * attempt threw.
         */
        public static int verifyIap(final Activity activity, final EventBus eventBus, final String purchaseToken, final String productId, final String requestId, final Pair<Float, String> price) {
            if (verifyIapDisabled) {
                return 200;
            }

            final String packageName = activity.getPackageName();

            long timestamp = System.currentTimeMillis();

            // The same timestamp is sent as ts, so the hashed input can be rebuilt from the query
            // values plus the salt.
            String signature = com.ixtenix.funnetworks.util.Util.computeHash(packageName + purchaseToken + timestamp
                    + "YOUR_RECEIPT_SIGNING_SALT");

            // When the devel file exists, the host is swapped and the path stays the same.
            String url = FunNetworks.getDevelFile().exists() ?
                    "https://apps.receipts.example/rest/receipts/v1/apps".replace("apps.receipts.example",
                            "backend.receipts.example") :
                    "https://apps.receipts.example/rest/receipts/v1/apps";

            url = FunNetworks.adjustUrlForContext(url, activity) + "/" + packageName + "/" + "users/?" +
                    "id=" + URLEncoder.encode(purchaseToken) +
                    "&s=" + signature +
                    "&ts=" + timestamp +
                    "&v=" + URLEncoder.encode(com.ixtenix.funnetworks.util.Util.getAppVersion(activity)) +
                    "&lv=10.7" +
                    "&p=" + FunNetworks.getGridUrlPrefix().substring(FunNetworks.getGridUrlPrefix().lastIndexOf("/") + 1);

            Map<String, String> headers = new TreeMap<String, String>();
            headers.put("Content-Type", "application/json");

            JSONObject data = new JSONObject();
            try {
                data.put("id", requestId);
                data.put("appId", packageName);
                data.put("productId", productId);
                // With a null price, the body has no currency or price fields.
                if (price != null) {
                    data.put("currency", price.second);
                    data.put("price", price.first.toString());
                }
            } catch (JSONException e) {
                // A JSON error is only logged, and whatever body was built is still sent.
                e.printStackTrace();
            }

            // retry while there is no response or the service is unavailable, at most three times
            int responseCode = -1;
            int retryCount = 0;
            // Trace: if the replies are 503, 503, 503, the loop stops after the third post and
            // returns 503. A 500 ends the loop after the first post.
            while ((responseCode == -1 || responseCode == 503) && retryCount < 3) {
                retryCount++;

                try {
                    JSONObject result = RESTClient.postJson(
                            url,
                            data.toString(),
                            false,
                            FunNetworks.getUserAgent(),
                            new StringBuilder(),
                            false,
                            headers);
                    responseCode = result.getInt("responseCode");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Codes other than 200 and 400, including -1, fire no event, so callers must act on
            // the returned code.
            if (responseCode == 200 || responseCode == 400) {
                // Copied into a final local so the anonymous Runnable can capture it.
                final int code = responseCode;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // tells listeners whether the receipt was accepted
                        eventBus.fireEvent(-203, Boolean.valueOf(code == 200));
                    }
                });
            }
            return responseCode;
        }

        /**
         * Nothing shown clears the flag, so it applies to every later call while the process runs.
         */
        public static void disableVerifyIap() {
            verifyIapDisabled = true;
        }

        public static void showProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog = new ImmersiveDialog(activity);
                    // A transparent window background leaves only the spinner visible.
                    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
                    // Must come before setContentView, because Android rejects window feature
                    // requests after content is added.
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(progressBar);
                    progressDialog.setOwnerActivity(activity);

                    try {
                        // Exceptions from show are ignored, for example when the activity's window
                        // is already gone.
                        progressDialog.show();
                    } catch (Exception e) {
                    }
                }
            });
        }

        public static void hideProgressBar(final Activity activity) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Null only before the first show. The reference is never cleared, so later
                    // calls dismiss the same dialog again.
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }
}
