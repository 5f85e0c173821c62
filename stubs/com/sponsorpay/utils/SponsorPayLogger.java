/*
 * Stand-in for the SponsorPay SDK's logger switch.
 */
package com.sponsorpay.utils;

public class SponsorPayLogger {
    public static void enableLogging(boolean enable) {
    }
}
