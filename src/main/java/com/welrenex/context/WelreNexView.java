package com.welrenex.context;

import android.view.View;

/**
 * The view a render engine made for an ad.
 */
public class WelreNexView {

	private final View view;

	public WelreNexView(View view) {
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
