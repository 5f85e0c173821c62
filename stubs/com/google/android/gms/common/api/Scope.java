/*
 * Stand-in for Google Play services' OAuth scope (the library is not served as a jar): the
 * permission that a GoogleApiClient asks the player for.
 */
package com.google.android.gms.common.api;

public final class Scope {
}
