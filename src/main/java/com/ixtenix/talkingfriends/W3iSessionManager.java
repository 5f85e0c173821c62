package com.ixtenix.talkingfriends;

import com.ixtenix.talkingfriends.ad.AdInterfaces;

/**
 * The offer network's app session: one runs from each resume to the next pause while the game's
 * ad bridge runs clips and offers. The network's own SDK is not part of this build, so the session
 * is only kept here.
 */
public class W3iSessionManager {
    private long sessionStart;

    /** For the game's ad bridge; the session needs nothing of it here. */
    public W3iSessionManager(AdInterfaces.UnityAdManagerCallback callback) {
    }

    public synchronized void onResume() {
        if (sessionStart == 0) {
            sessionStart = System.currentTimeMillis();
        }
    }

    public synchronized void onPause() {
        sessionStart = 0;
    }
}
