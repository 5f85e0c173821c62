package com.ixtenix.talkingfriends.offers;

/**
 * What the offers need from the activity: the number of offer points that make one point of the
 * game's currency.
 */
public interface OffersCallback {
	int offersPointsDivisor();
}
