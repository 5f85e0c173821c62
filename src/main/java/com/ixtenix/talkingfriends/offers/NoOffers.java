package com.ixtenix.talkingfriends.offers;

import java.util.List;

/**
 * No offer wall: it lists nothing and earns nothing.
 */
public class NoOffers extends OfferProvider {

	public NoOffers() {
		providerID = "No offers";
		canPreload = false;
	}

	@Override
	protected void getOffers(String slot, List<Offer> offers) {
	}

	@Override
	void checkRewards() {
	}

	@Override
	public void spendPoints(int points) {
	}
}
