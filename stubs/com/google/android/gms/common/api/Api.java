/*
 * Stand-in for Google Play services' API token (the library is not served as a jar): names one
 * service that a GoogleApiClient is built for.
 */
package com.google.android.gms.common.api;

public final class Api {
}
