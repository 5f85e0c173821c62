package com.ixtenix.talkingfriends.clips;

/** A rewarded video clip network: loads a clip, shows it, and names itself in the points it gives. */
public abstract class ClipProvider {

    /** The name the game's points are reported under. */
    public abstract String getProviderID();

    /** Loads a clip; blocks (off the main thread) at most that long; true when one is ready. */
    abstract boolean load(long maxWaitMillis);

    /** Shows the ready clip; false when none shows. */
    abstract boolean show();
}
