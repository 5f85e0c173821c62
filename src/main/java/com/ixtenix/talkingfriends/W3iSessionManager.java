package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

/**
 * The offer network's app session: one runs from each resume to the next pause while the game's
 * ad bridge runs clips and offers. The network's own SDK is not part of this build, so nothing
 * tracks the session here.
 */
public class W3iSessionManager {

    /** For the game's ad bridge; the session needs nothing of it here. */
    public W3iSessionManager(AdInterfaces.UnityAdManagerCallback callback) {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
