/*
 * Restyles a game wall header after the base class has built it. The constructor finds the header,
 * close button, text block and title views, then rewrites their sizes, margins and title text
 * size, and gives the close button its own click handler. Every size goes through scaleDimension,
 * which turns a design value into pixels based on the current display, so the layout keeps its
 * proportions on different screens.
 */
package com.ixtenix.mytalkinghank.gamewall;

import android.content.Context;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface;
import com.cybeto.gamewall.views.AutoResizeSingleLineTextView;
import com.cybeto.gamewall.views.Bee7ImageView;
import com.cybeto.gamewall.views.CustomGameWallHeader;
import com.ixtenix.mytalkinghank.R;

public class GameWallHeaderMTH extends CustomGameWallHeader {

	private static final String TAG = GameWallHeaderMTH.class.getName();

	/**
	 * The view lookups run after super returns, so they depend on the base constructor having
	 * already created views with these ids.
	 */
	public GameWallHeaderMTH(Context context,
			GamewallHeaderCallbackInterface callback) {

		super(context, callback);
		// Resize gamewall header
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((RelativeLayout) a
				.findViewById(R.id.gamewall_header)).getLayoutParams();
		// The params read from the header layout are changed and then set on this view, so this
		// view ends up with the scaled height of 135 design units.
		params.height = scaleDimension(135);
		this.setLayoutParams(params);

		// Resize back button
		Bee7ImageView backButton = (Bee7ImageView) a
				.findViewById(R.id.gamewallHeaderButtonClose);
		RelativeLayout.LayoutParams paramsBackButton = (RelativeLayout.LayoutParams) backButton
				.getLayoutParams();
		paramsBackButton.height = scaleDimension(83);
		paramsBackButton.width = scaleDimension(80);
		paramsBackButton.rightMargin = scaleDimension(20);
		paramsBackButton.topMargin = scaleDimension(20);
		backButton.setLayoutParams(paramsBackButton);
		// Set OnClickListeners for custom back button
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GameWallHeaderMTH.this.b.onClose();
			}
		});

		LinearLayout textLayout = (LinearLayout) a.findViewById(R.id.layout1);
		RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textLayout
				.getLayoutParams();
		textLayoutParams.leftMargin = scaleDimension(25);
		textLayoutParams.topMargin = scaleDimension(20);
		textLayout.setLayoutParams(textLayoutParams);

		// Resize title view
		AutoResizeSingleLineTextView titleView = (AutoResizeSingleLineTextView) a
				.findViewById(R.id.gamewallHeaderTitleView);
		// COMPLEX_UNIT_PX makes the scaled number count as raw pixels, so density or font scaling
		// is not applied a second time.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleDimension(64));
	}

	/**
	 * Design units assume a reference screen 1440 pixels tall or 960 pixels wide. Example: a
	 * 1080x1920 portrait display has a ratio of 0.5625, which is not above 2/3, so 135 becomes
	 * 135*1080/960 = 151.875. A 1920x1080 landscape display has a ratio of 1.78, so 135 becomes
	 * 135*1080/1440 = 101.25.
	 */
	private int scaleDimension(double size) {

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// scale by height on wide displays, by width otherwise
		float aspectRatio = (float) d.getWidth() / (float) d.getHeight();
		if (aspectRatio > (float) 2 / (float) 3) {
			size = (size * d.getHeight()) / (1440);
		} else {
			size = (size * d.getWidth()) / (960);
		}
		// The cast truncates toward zero, so 151.875 becomes 151 and 101.25 becomes 101.
		return (int) size;
	}
}
