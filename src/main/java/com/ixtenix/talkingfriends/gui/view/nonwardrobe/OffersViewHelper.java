/*
 * Shows and hides the offers panel inside a container found by id, using the dialog when
 * getDialog() returns one and the callback's activity otherwise. Showing inflates the layout and
 * creates a fresh OffersState and UiStateManager for the offers view. It then applies the two hide
 * flags and starts loading offers on a background thread. The provider's listener callbacks are
 * moved back to the UI thread. Closing, whether from the state or the back key, is handed to the
 * callback. offersView is null while the panel is hidden, and both listener callbacks check it, so
 * results that arrive late are dropped.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class OffersViewHelper extends AbstractSoftViewHelper implements OfferProvider.OfferListener {

	private static final String TAG = OffersViewHelper.class.getName();
	private UiStateManager stateManager;
	private final NonWardrobeOffersCallback callback;
	private WardrobeOffersView offersView;
	private boolean shouldHideEarnTextView = true;
	private UiState state;
	private final int containerId;
	private boolean hideYouHaveCurrency = true;

	public OffersViewHelper(NonWardrobeOffersCallback callback, int containerId) {
		this.callback = callback;
		this.containerId = containerId;
	}

	@Override
	protected void showInternal() {

		// The container id is looked up in whichever host is current, so the id must exist there.
		// hideInternal repeats the same choice, so it clears the same container that was filled
		// here.
		ViewGroup container = getDialog() == null ? (ViewGroup) callback.getActivity().findViewById(containerId) : (ViewGroup) getDialog().findViewById(containerId);

		if (getDialog() == null) {
			callback.getActivity().getLayoutInflater().inflate(R.layout.non_wardrobe_offers, container);
		} else {
			getDialog().getLayoutInflater().inflate(R.layout.non_wardrobe_offers, container);
		}
		offersView = (WardrobeOffersView) container.findViewById(R.id.offersViewInclude);

		state = new OffersState(this);
		stateManager = new UiStateManager();
		offersView.setShouldHideEarnTextView(shouldHideEarnTextView);
		offersView.init(stateManager);

		// The flags are applied here because setHideYouHaveCurrency only stores its value, so a
		// change takes effect on the next show.
		if (hideYouHaveCurrency) {
			offersView.hideCurrencyLayout();
		}

		offersView.showHeaderText();
		stateManager.fireAction(state, WardrobeAction.FORWARD);

		container.setVisibility(View.VISIBLE);

		// Offers load off the UI thread, and results come back through startOffersLoading and
		// offersLoaded.
		new Thread("OfferCheck") {

			@Override
			public void run() {

				Offers.loadOffers("feature_unlock", OffersViewHelper.this);
			}
		}.start();
	}

	@Override
	protected void hideInternal() {
		ViewGroup container = getDialog() == null ? (ViewGroup) callback.getActivity().findViewById(containerId) : (ViewGroup) getDialog().findViewById(containerId);

		// Removing the inflated layout means the next show inflates into an empty container
		// instead of adding a second copy.
		if (container.getChildCount() > 0) {
			container.removeAllViews();
		}

		container.setVisibility(View.GONE);
		offersView = null;
	}

	@Override
	protected boolean canShowInternal() {
		return true;
	}

	@Override
	protected void cancelInternal() {

	}

	public void close() {
		onBackPressedInternal();
	}

	@Override
	protected boolean onBackPressedInternal() {

		// Returns true, reporting the back press as handled, whatever the callback then does.
		callback.checkAndCloseOffersView();

		return true;
	}

	public interface NonWardrobeOffersCallback {

		Activity getActivity();

		void checkAndCloseOffersView();
	}

	@Override
	public void startOffersLoading() {

		callback.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (offersView != null) {
					offersView.showOffersLoading();
				}
			}
		});
	}

	@Override
	public void offersLoaded(final List<OfferProvider.Offer> offers) {

		callback.getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (offersView != null) {
					offersView.updateView(offers);
				}
			}
		});
	}

	/**
	 * Unlike the currency flag, this one also reaches a view that is already shown.
	 */
	public void setHideEarnTextView(boolean shouldHideEarnTextView) {
		this.shouldHideEarnTextView = shouldHideEarnTextView;
		if (offersView != null) {
			offersView.setShouldHideEarnTextView(shouldHideEarnTextView);
		}
	}

	/**
	 * Only stored, so a panel that is already shown keeps its currency layout until it is shown
	 * again.
	 */
	public void setHideYouHaveCurrency(boolean hideYouHaveCurrency) {
		this.hideYouHaveCurrency = hideYouHaveCurrency;
	}

	public void startUI() {

		new Thread() {

			@Override
			public void run() {
				Offers.startUI();
			}
		}.start();
	}
}
