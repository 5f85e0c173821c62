package com.ixtenix.talkingfriends.ad;

/**
 * The advertising id as read from Play Services: the id, whether the user limits ad tracking, and
 * whether the id may be used at all (false after a repairable Play Services error).
 */
public class O7AdInfo {
    public String ID;
    public boolean isLAT;
    public boolean canUse = true;

    @Override
    public String toString() {
        return "O7AdInfo [ID=" + ID + ", isLAT=" + isLAT + ", canUse=" + canUse + "]";
    }
}
