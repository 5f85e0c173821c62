/*
 * Stand-in for Google Play services' API result (the library is not served as a jar).
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
