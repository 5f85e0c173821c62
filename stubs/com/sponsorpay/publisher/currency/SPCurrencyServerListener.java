/*
 * Stand-in for the SponsorPay SDK's currency request listener.
 */
package com.sponsorpay.publisher.currency;

public interface SPCurrencyServerListener {
    void onSPCurrencyDeltaReceived(SPCurrencyServerSuccesfulResponse response);

    void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
