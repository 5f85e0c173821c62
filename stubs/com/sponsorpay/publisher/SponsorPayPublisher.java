/*
 * Stand-in for the SponsorPay publisher SDK's virtual currency requests. The currency server is not
 * rebuilt: no offer is completed here, so nothing was credited, and a request after start answers,
 * on the main thread, with the coins credited since the last request: none. Before start it fails,
 * as the SDK does without credentials.
 */
package com.sponsorpay.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccesfulResponse;

public class SponsorPayPublisher {
    /** No coins are ever credited here, so there is no notification to show or hide. */
    public static void displayNotificationForSuccessfullCoinRequest(boolean show) {
    }

    public static void requestNewCoins(Context context, final SPCurrencyServerListener listener) {
        if (!SponsorPay.isStarted()) {
            throw new IllegalStateException("No valid credentials object was created yet");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccesfulResponse(0));
            }
        });
    }
}
