package com.ixtenix.unity;

/**
 * The build's type and vendor. RC (release candidate) builds hide the debug screens (stored crash
 * traces, development settings, ads debug mode); this build is not one, so those jobs are reachable.
 */
public class AppVersion {
    public static final boolean RC = false;

    public static final String BUILD_TYPE = "debug";

    /** The store the build is made for: "google", "gplay" and "obb" report crashes as plain Android. */
    public static final String BUILD_VENDOR = "google";
}
