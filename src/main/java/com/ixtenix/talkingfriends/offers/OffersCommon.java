package com.ixtenix.talkingfriends.offers;

/**
 * The offer wall's entry points ({@link Offers}, all static).
 */
public interface OffersCommon {
}
