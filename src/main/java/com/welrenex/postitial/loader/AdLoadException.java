/*
 * Checked failure for ad loading, carrying a message and optionally the underlying cause.
 */
package com.welrenex.postitial.loader;

public class AdLoadException extends Exception {
	public AdLoadException(String str) {
		super(str);
	}

	public AdLoadException(String str, Throwable throwable) {
		super(str, throwable);
	}
}
