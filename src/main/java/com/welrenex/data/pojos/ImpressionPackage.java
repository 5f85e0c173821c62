/*
 * Immutable holder of a TerminationType, an ad type, an AdLaunchType, a packageId and a
 * creativeVersion; each getter returns the constructor argument unchanged, with no copying or
 * checks.
 */
package com.welrenex.data.pojos;

import com.welrenex.configuration.AdLaunchType;

public class ImpressionPackage {
    private final String creativeVersion;
    private final AdLaunchType launchType;
    private final int packageId;
    private final TerminationType terminationType;
    private final int adType;

    /**
     * The order is termination type, ad type, launch type, packageId, creativeVersion; ad type and
     * packageId are both ints, so swapping them still compiles.
     */
    public ImpressionPackage(final TerminationType t, final int at, final AdLaunchType lt, final int p, final String cv) {
        packageId = p;
        creativeVersion = cv;
        launchType = lt;
        terminationType = t;
        adType = at;
    }

    public int getPI() {
        return packageId;
    }

    public String getCV() {
        return creativeVersion;
    }

    public AdLaunchType getLaunchType() {
        return launchType;
    }

    public TerminationType getTerminationType() {
        return terminationType;
    }

    public int getAdType() {
        return adType;
    }

}
