package com.welrenex.android.configuration;

/**
 * One ad source as configured: what loads its ads, and the package id and creative version its events carry.
 */
public interface AdModule {

	Refreshable getRefreshable();

	int getPI();

	String getCV();
}
