/*
 * Immutable pair of an ad priority list and an AdLaunchType.
 */
package com.welrenex.data.pojos;

import com.welrenex.configuration.AdLaunchType;

import java.util.List;

public class SuitablePackage {
    private final AdLaunchType launchType;
    private final List<Integer> adPriority;

    public SuitablePackage(final List<Integer> ap, final AdLaunchType lt) {
        // The list reference is stored, not copied, so later changes made by the caller or through
        // getAdPriority show up here.
        adPriority = ap;
        launchType = lt;
    }

    public AdLaunchType getLaunchType() {
        return launchType;
    }

    public List<Integer> getAdPriority() {
        return adPriority;
    }
}
