package com.ixtenix.talkingfriends.gui.view.wardrobe.offers;

import com.ixtenix.talkingfriends.ui.state.NewsState;

/**
 * The actions of the offers screen.
 */
public enum WardrobeAction implements NewsState {
	OFFER_CLICK, FORWARD, BACK, CLOSE, OPEN_BUY_GC
}
