/*
 * Stand-in for the SponsorPay SDK's failed currency answer.
 */
package com.sponsorpay.publisher.currency;

public class SPCurrencyServerErrorResponse {
}
