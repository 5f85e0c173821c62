/*
 * Handles the offers panel's user actions and closes the panel through its helper. An offer click
 * starts that offer through the shared provider, and the panel closes only if the provider's
 * shouldCloseOffers() returns true. BACK and CLOSE always close the panel, FORWARD is accepted and
 * does nothing, and any other action goes to throwOnUnknownAction.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.NewsState;
import com.ixtenix.talkingfriends.ui.state.UiState;

public class OffersState extends UiState implements EventListener {

	private OffersViewHelper helper;
	
	public OffersState(OffersViewHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public void onAction(NewsState action, Object data, UiState source) {
		
		// An action that is not a WardrobeAction fails this cast with ClassCastException before
		// the default branch can handle it.
		switch ((WardrobeAction) action) {
		case OFFER_CLICK:
			Offers.setCurrActionIsGC();
			try {
				Offers.provider.startOffer((OfferProvider.Offer) data);
			} catch (Exception e) {
				// A failure to start the offer is only printed, so the close check below still
				// runs.
				e.printStackTrace();
			}
			
			if(Offers.provider.shouldCloseOffers()){
				helper.close();
			}
			
			break;
		case FORWARD:

			break;
		case BACK:
		case CLOSE:
			
			helper.close();
			break;
		default:
			throwOnUnknownAction(action, source);
		}
	}

	@Override
	public void onEvent(int event, Object data) {

		if (!active) {

		}
	}
}
