/*
 * Stand-in for the YuMe video ad SDK (com.calrefen.android.sdk, the native side around the SDK's own
 * YuMeJSSDKHandlerInterfaceImpl): the app's ad parameters.
 */
package com.calrefen.android.sdk;

import java.util.ArrayList;
import java.util.List;

public class YuMeAdParams {
    public YuMeSdkUsageMode eSdkUsageMode = YuMeSdkUsageMode.STREAMING_MODE;
    public YuMeAdBlockType eAdBlockType = YuMeAdBlockType.PREROLL;
    public int videoTimeout;
    public int adTimeout;
    public int storageSize;
    public boolean bSupportHighBitRate;
    public boolean bSupportAutoNetworkDetect;
    public boolean bEnableCBToggle;
    public boolean bOverrideOrientation;
    public boolean bEnableLocationSupport;
    public boolean bEnableFileLogging;
    public boolean bEnableConsoleLogging;
    public boolean bAutoPlayStreamingAds;
    public boolean bEnableCaching;
    public boolean bEnableAutoPrefetch;
    public boolean bUseHttps;
    public List<YuMeVideoAdFormat> videoAdFormatsPriorityList = new ArrayList<YuMeVideoAdFormat>();
    public String adServerUrl;
    public String domainId;
    public String qsParams;
    public String cdnUrl;
    public YuMePlayType ePlayType = YuMePlayType.NONE;
    public YuMeStorageMode eStorageMode = YuMeStorageMode.NONE;
}
