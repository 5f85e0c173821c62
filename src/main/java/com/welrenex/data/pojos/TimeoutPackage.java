/*
 * Immutable holder of a TerminationType, an ad type, a packageId and a creativeVersion; each
 * getter returns the constructor argument unchanged.
 */
package com.welrenex.data.pojos;

public class TimeoutPackage {
    private final String creativeVersion;
    private final int packageId;
    private final TerminationType terminationType;
    private final int adType;

    /**
     * Arguments come as termination type, ad type, packageId and creativeVersion; the two ints can
     * be swapped without a compile error.
     */
    public TimeoutPackage(final TerminationType t, final int at, final int p, final String cv) {
        packageId = p;
        creativeVersion = cv;
        terminationType = t;
        adType = at;
    }

    public int getPI() {
        return packageId;
    }

    public String getCV() {
        return creativeVersion;
    }

    public TerminationType getTerminationType() {
        return terminationType;
    }

    public int getAdType() {
        return adType;
    }

}
