/*
 * Provides the header bar for the offers screens, showing either a title or a currency balance
 * with an optional get-more button, plus back and close buttons. onFinishInflate binds the child
 * views. init must come after it, because init records the balance box's padding and wires the
 * buttons to fire actions on the given UiStateManager. Button releases fire only while the view is
 * enabled, and onActivate and onDeactivate switch that. The close button fires BACK while the
 * balance is shown and CLOSE after it has been hidden.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.text.NumberFormat;

public class WardrobeHeaderView extends RelativeLayout implements ActivateListener {

	private TextView headerText;
	private View currencyLayout;
	private View currencyStatus;
	private TextView currentAmountText;
	private TextView getMoreButton;
	private ImageView closeButton;
	/**
	 * Base padding of the balance box, captured once in init so that later padding changes start
	 * from this base instead of piling up.
	 */
	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;
	private ImageView backButton;
	private View spacer;
	/**
	 * Action fired by the close button, switched by showCurrentGoldCoinsBalance and
	 * hideCurrentGoldCoinsBalance.
	 */
	private WardrobeAction action = WardrobeAction.BACK;

	public WardrobeHeaderView(Context context) {
		super(context);
	}

	public WardrobeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WardrobeHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		headerText = (TextView) findViewById(R.id.wardrobeHeaderText);
		currencyLayout = findViewById(R.id.wardrobeHeaderCurrencyLayout);
		currencyStatus = findViewById(R.id.wardrobeHeaderCurrencyStatus);
		currentAmountText = (TextView) findViewById(R.id.wardrobeHeaderCurrencyTextCurrentAmount);
		getMoreButton = (TextView) findViewById(R.id.wardrobeHeaderButtonGetMore);
		closeButton = (ImageView) findViewById(R.id.wardrobeHeaderCloseButton);
		backButton = (ImageView) findViewById(R.id.wardrobeHeaderBackButton);
		spacer = findViewById(R.id.wardrobeSpacer);

		// In the layout editor preview, shows the balance with the get-more button and a sample
		// amount.
		if (isInEditMode()) {
			showCurrentGoldCoinsBalance(true);
			currentAmountText.setText("150.000.000");
		}
	}

	public void init(final UiStateManager stateManager) {
		paddingBottom = currencyStatus.getPaddingBottom();
		paddingLeft = currencyStatus.getPaddingLeft();
		paddingRight = currencyStatus.getPaddingRight();
		paddingTop = currencyStatus.getPaddingTop();

		// Consuming every touch on the top bar stops taps from reaching views behind it.
		findViewById(R.id.wardrobeHeaderTopBar).setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// The enabled check gates the action, so a deactivated header fires nothing even
				// though the touch listener still runs.
				if (WardrobeHeaderView.this.isEnabled()) {
					stateManager.fireAction(WardrobeHeaderView.this.action);
				}
			}
		});

		backButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (WardrobeHeaderView.this.isEnabled()) {
					stateManager.fireAction(WardrobeAction.BACK);
				}
			}
		});

		getMoreButton.setOnTouchListener(new ButtonOnActionTouchListener() {

			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				if (WardrobeHeaderView.this.isEnabled()) {
					stateManager.fireAction(WardrobeAction.OPEN_BUY_GC);
				}
			}
		});
	}

	@Override
	public void onActivate() {
		setEnabled(true);
	}

	@Override
	public void onDeactivate() {
		setEnabled(false);
	}

	public void setHeaderText(String text) {
		headerText.setText(text);
	}

	public void setCurrentGoldCoinsBalance(int amount) {
		// Formatted with the default locale's digit grouping, so 1500000 becomes 1,500,000 in an
		// English locale.
		currentAmountText.setText(NumberFormat.getInstance().format(amount));
	}

	public void showCloseButton() {
		closeButton.setVisibility(View.VISIBLE);
	}

	public void hideCloseButton() {
		closeButton.setVisibility(View.GONE);
	}

	public void hideCurrencyLayout() {
		currencyLayout.setVisibility(View.GONE);
	}

	public void showHeaderText() {
		spacer.setVisibility(View.GONE);
		headerText.setVisibility(View.VISIBLE);
		// INVISIBLE hides the back button but keeps its space in the layout.
		backButton.setVisibility(View.INVISIBLE);
	}

	public void showCurrentGoldCoinsBalance(boolean canBuy) {
		action = WardrobeAction.BACK;

		backButton.setVisibility(View.GONE);
		headerText.setVisibility(View.GONE);
		currencyLayout.setVisibility(View.VISIBLE);

		if (canBuy) {
			getMoreButton.setVisibility(View.VISIBLE);
			// The get-more button is pulled left by half its background width so it overlaps the
			// balance box, and the box's right padding grows by the same amount. For example, a
			// 40px background gives a -20 margin and 20px of extra right padding.
			int arrowPadding = getMoreButton.getBackground().getIntrinsicWidth() / 2;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getMoreButton.getLayoutParams();
			params.leftMargin = -arrowPadding;
			currencyStatus.setPadding(paddingLeft, paddingTop, paddingRight + arrowPadding, paddingBottom);
		} else {
			getMoreButton.setVisibility(View.GONE);
			// Restores the padding captured in init, removing any extra room added for the button.
			currencyStatus.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
		}
	}

	public void hideCurrentGoldCoinsBalance() {
		action = WardrobeAction.CLOSE;
		currencyLayout.setVisibility(View.GONE);
		headerText.setVisibility(View.VISIBLE);
	}

	public void setPriceLineClickable(boolean value) {
		currencyLayout.setClickable(value);
	}

}
