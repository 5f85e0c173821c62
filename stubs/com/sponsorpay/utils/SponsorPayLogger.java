/*
 * Stand-in for the SponsorPay SDK's logger switch.
 */
package com.sponsorpay.utils;

public class SponsorPayLogger {
    private static boolean logging;

    public static void enableLogging(boolean enable) {
        logging = enable;
    }
}
