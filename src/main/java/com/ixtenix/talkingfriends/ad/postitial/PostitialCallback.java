package com.ixtenix.talkingfriends.ad.postitial;

/**
 * The app's side of the postitial: whether one may show now, and what became of it.
 */
public interface PostitialCallback {

    boolean canShowPostitial();

    void postitialShown();

    /** A postitial is loaded and ready; may come on any thread. */
    void postitialRetrieved();
}
