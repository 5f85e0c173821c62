/*
 * Holds one interstitial's fetched fields: creative page, close-report URL, app and context.
 */
package com.ixtenix.funnetworks.o7interstitial;

public class O7InterstitialData {

    public String appId;

    public String closeUrl;

    public String contextKey;

    public String htmlUrl;

    public String newsContainerSha1;

}
