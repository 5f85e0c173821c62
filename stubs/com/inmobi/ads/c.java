/*
 * Stand-in for the InMobi SDK's internal ad configuration (com.inmobi.ads.c): only its options h, which say
 * whether Moat viewability tracking is allowed.
 */
package com.inmobi.ads;

class c {
    static class h {
        private final boolean moatEnabled;

        h(boolean moatEnabled) {
            this.moatEnabled = moatEnabled;
        }

        boolean g() {
            return moatEnabled;
        }
    }
}
