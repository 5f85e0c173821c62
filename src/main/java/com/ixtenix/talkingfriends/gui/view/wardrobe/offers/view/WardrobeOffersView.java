/*
 * Builds the offers screen body: a header and a list of offer rows fed by an ArrayAdapter, with an
 * empty view showing either a spinner or a message. init must run after inflation and before
 * updateView. It sets the header to a balance without the buy button and creates the adapter that
 * inflates rows and wires them to the same UiStateManager. updateView replaces the adapter's
 * contents, or shows a message when offline or when given no offers. Activation is passed on to
 * the header and to the rows currently in the list.
 */
package com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class WardrobeOffersView extends RelativeLayout implements ActivateListener {

	private WardrobeHeaderView headerView;
	private ListView offersList;
	private View emptyViewDownloading;
	private TextView emptyViewText;
	private ArrayAdapter<OfferProvider.Offer> adapter;
	private LinearLayout topBar;
	/**
	 * Read each time a row is bound, so a change affects only rows bound afterwards.
	 */
	boolean shouldHideEarnTextView;

	public WardrobeOffersView(Context context) {
		super(context);
	}

	public WardrobeOffersView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WardrobeOffersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		headerView = (WardrobeHeaderView) findViewById(R.id.wardrobeOffersHeaderInclude);
		offersList = (ListView) findViewById(R.id.wardrobeOffersListView);
		emptyViewDownloading = findViewById(R.id.wardrobeOffersListViewEmptyViewDownloading);
		emptyViewText = (TextView) findViewById(R.id.wardrobeOffersListViewEmptyViewText);
		// The top bar belongs to the included header and is found here through the view tree.
		topBar = (LinearLayout) findViewById(R.id.wardrobeHeaderTopBar);
	}

	public void init(final UiStateManager stateManager) {
		headerView.init(stateManager);
		headerView.showCurrentGoldCoinsBalance(false);
		headerView.setPriceLineClickable(false);

		// Resource 0 removes the top bar's background.
		topBar.setBackgroundResource(0);

		// With resource id 0 the adapter's own inflation is never used, and getView builds every
		// row itself.
		adapter = new ArrayAdapter<OfferProvider.Offer>(getContext(), 0) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view;
				// Only newly inflated rows get init, while reused rows keep the listener already
				// wired to stateManager.
				if (convertView == null) {
					view = View.inflate(WardrobeOffersView.this.getContext(), R.layout.wardrobe_offer_item, null);
					WardrobeOfferItemView uiView = ((WardrobeOfferItemView) view);
					uiView.init(stateManager);
				} else {
					view = convertView;
				}

				WardrobeOfferItemView uiView = (WardrobeOfferItemView) view;
				uiView.updateView(getItem(position));

				if (shouldHideEarnTextView) {
					uiView.hideEarnTextView();
				}

				return view;
			}
		};

		offersList.setAdapter(adapter);
	}

	public void showOffersLoading() {
		if (!Util.isOnline(getContext())) {
			showNoInternetMessage();
		} else {
			emptyViewText.setVisibility(View.GONE);
			emptyViewDownloading.setVisibility(View.VISIBLE);
			offersList.setEmptyView(emptyViewDownloading);
		}
	}
	
	public void updateView(List<OfferProvider.Offer> offers) {
		// The list is cleared first, even when offline, so old offers never stay on screen behind
		// a message.
		adapter.clear();
		
		if(!Util.isOnline(getContext())) {
			showNoInternetMessage();
			return;
		}
		
		if (offers == null || offers.isEmpty()) {
			showEmptyMessage(getContext().getString(R.string.offers_no_offers_available));
		} else {
			// Change notifications are turned off while adding, so the list refreshes once at the
			// end instead of once per item.
			adapter.setNotifyOnChange(false);
			for (OfferProvider.Offer c : offers) {
				adapter.add(c);
			}
			adapter.notifyDataSetChanged();
		}
	}

	public void updateGoldCoinBalance(int goldCoins) {
		headerView.setCurrentGoldCoinsBalance(goldCoins);
	}

	@Override
	public void onActivate() {
		headerView.onActivate();

		// Reaches only the rows currently attached as ListView children.
		for (int i = 0; i < offersList.getChildCount(); i++) {

			View child = offersList.getChildAt(i);

			if (child instanceof WardrobeOfferItemView) {
				((WardrobeOfferItemView) child).onActivate();

			}
		}
	}

	@Override
	public void onDeactivate() {
		headerView.onDeactivate();

		for (int i = 0; i < offersList.getChildCount(); i++) {

			View child = offersList.getChildAt(i);

			if (child instanceof WardrobeOfferItemView) {
				((WardrobeOfferItemView) child).onDeactivate();

			}
		}
	}

	private void showNoInternetMessage() {
		showEmptyMessage(getContext().getString(R.string.no_internet_connection));
	}

	private void showEmptyMessage(String message) {
		emptyViewDownloading.setVisibility(View.GONE);
		emptyViewText.setText(message);
		emptyViewText.setVisibility(View.VISIBLE);
		// Swapping the list's empty view decides whether the spinner or the text shows while the
		// adapter is empty.
		offersList.setEmptyView(emptyViewText);
	}

	public void hideCurrencyLayout() {
		headerView.hideCurrencyLayout();
	}

	public void showHeaderText() {
		headerView.showHeaderText();
	}

	public void setShouldHideEarnTextView(boolean shouldHideEarnTextView) {
		this.shouldHideEarnTextView = shouldHideEarnTextView;
	}

}
