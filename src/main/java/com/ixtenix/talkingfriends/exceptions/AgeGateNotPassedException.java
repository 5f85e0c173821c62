package com.ixtenix.talkingfriends.exceptions;

import com.ixtenix.talkingfriends.ad.AdProvider;

/** Thrown by a provider's setup when its 13+ ad position may not be used (age gate not passed). */
public class AgeGateNotPassedException extends RuntimeException {

    public AgeGateNotPassedException(AdProvider adProvider) {
        super("Age gate not passed for " + adProvider.getName());
    }
}
