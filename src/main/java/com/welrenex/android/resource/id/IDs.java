/*
 * Hands out distinct int view IDs from one counter that starts at zero and rises by one per call.
 * The constants below each take an ID during class initialization, in declaration order, and later
 * providerNewID calls continue after them.
 */
package com.welrenex.android.resource.id;

import llc.ufwa.data.exception.ResourceException;
import llc.ufwa.data.resource.provider.ResourceProvider;

public class IDs {

	/**
	 * Must stay above the constants: static fields initialize in textual order, so they would
	 * otherwise call provide on a null provider.
	 */
	private static final ResourceProvider<Integer> idProvider = new ResourceProvider<Integer>() {

		private int id;

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public synchronized Integer provide() {
			// Returns the current value, then increments; synchronized keeps concurrent callers
			// from sharing an ID.
			return id++;
		}

	};

	public static int providerNewID() {
		try {
			return idProvider.provide();
		} catch (ResourceException e) {
			throw new RuntimeException("<IDs><1>, This should never happend");
		}
	}

	/**
	 * Gets 0, holder 1, and so on through volume at 18.
	 */
	public static final int top = providerNewID();
	public static final int holder = providerNewID();
	public static final int close = providerNewID();
	public static final int video = providerNewID();
	public static final int mute_button = providerNewID();
	public static final int info_button = providerNewID();
	public static final int buttons_bottom = providerNewID();
	public static final int video_progress = providerNewID();
	public static final int buttons_holder = providerNewID();
	public static final int restart_button = providerNewID();
	public static final int pause_button = providerNewID();
	public static final int skip_button = providerNewID();
	public static final int progress_time = providerNewID();
	public static final int progressBar1 = providerNewID();
	public static final int adfonic_view = providerNewID();
	public static final int image = providerNewID();
	public static final int waiting = providerNewID();
	public static final int web = providerNewID();
	public static final int volume = providerNewID();

	private IDs() {

	}

}
