/*
 * Defines named tracker event types as constant two-element string arrays, each pairing an event
 * name with a category such as "session", "gc", "purchase", "bee7", "source" or "game-features".
 */
package com.ixtenix.funnetworks.tracker;

/**
 * In every array, index 0 holds the event name and index 1 its category; the fields are implicitly
 * public, static and final, but the arrays themselves can still be modified.
 */
public interface TrackerTypes {
    public final static String[] firstRun = new String[] { "first-run", "session" };
    public final static String[] newSession = new String[] { "new-session", "session" };
    public final static String[] iap = new String[] { "iap", "gc" };
    public final static String[] receipt = new String[] { "receipt", "purchase" };
    public final static String[] verification = new String[] { "verification", "purchase" };
    public final static String[] clips = new String[] { "clips", "gc" };
    public final static String[] offersInt = new String[] { "offers-int", "gc" };
    public final static String[] offersExt = new String[] { "offers-ext", "gc" };
    public final static String[] addonP = new String[] { "addon-p", "gc" };
    public final static String[] addonD = new String[] { "addon-d", "gc" };
    public final static String[] addonEu = new String[] { "addon-eu", "gc" };
    public final static String[] addonR = new String[] { "addon-r", "gc" };
    public final static String[] addonRf = new String[] { "addon-rf", "gc" };
    public final static String[] addonL = new String[] { "addon-l", "gc" };
    public final static String[] addonLf = new String[] { "addon-lf", "gc" };

    public final static String[] adjust = new String[] { "adjust", "gc" };

    public final static String[] exchangeRate = new String[] { "exchange-rate", "bee7" };

    /**
     * This name uses an underscore rather than the hyphens used elsewhere, and it is the only
     * entry in the "source" category.
     */
    public final static String[] userSource = new String[] { "user_source", "source" };

    public final static String[] sharingEnabled = new String[] { "sharing-enabled", "game-features" };
    public final static String[] sharingQuestion = new String[] { "sharing-question", "game-features" };

}
