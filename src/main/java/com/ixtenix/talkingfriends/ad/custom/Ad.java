package com.ixtenix.talkingfriends.ad.custom;

/** A house ad: where a tap on it leads. */
public interface Ad {

    String getActionUrl();
}
