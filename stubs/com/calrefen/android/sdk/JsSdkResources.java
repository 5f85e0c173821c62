/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the JS SDK files to fetch (names under
 * the SDK's JS base URL), their versions and the fetch timeout in seconds.
 */
package com.calrefen.android.sdk;

import java.util.List;

public class JsSdkResources {
    public String mainPageVersion;
    public String sdkVersion;
    public List<String> jsSdkLibUrls;
    public List<String> jsSdkPages;
    public List<String> jsSdkUtils;
    public int timeoutPeriod;
}
