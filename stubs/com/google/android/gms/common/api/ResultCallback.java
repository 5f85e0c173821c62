/*
 * Stand-in for Google Play services' result callback (the library is not served as a jar).
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
