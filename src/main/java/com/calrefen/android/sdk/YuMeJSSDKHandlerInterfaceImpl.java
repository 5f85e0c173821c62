/*
 * Connects the native SDK host to a JavaScript SDK that runs inside a WebView.
 * YuMeJSSDKHandler_GetJSSDKResources compares the requested JS SDK versions with those saved in
 * shared preferences. It then either loads the page already stored on disk or downloads every
 * resource under a timeout timer. When downloads finish, the versions are saved, index.html is
 * rewritten into modified.html with script tags, and loadJsSdkInInternalBrowser creates the
 * WebView and the bridge. After that, the YuMeJSSDKHandler_* methods forward native requests to
 * the bridge, and the YuMeJSToNL_* methods take calls from the JavaScript side and pass them to
 * the SDK host or the asset handler. State shared between the two directions includes
 * bridgeHandler, assetHandler, adAvailable and the pending context data for request framing.
 */
package com.calrefen.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView, web player, bridge and optional asset handler for one SDK host, and creates
 * them lazily. Most forwarding methods dereference bridgeHandler, which only
 * loadJsSdkInInternalBrowser assigns and YuMeJSSDK_ForceStop clears. Those methods therefore need
 * the JS SDK page to have been loaded and not force-stopped since. The download bookkeeping
 * (resourceInfos, assetTimeoutTimer) exists only while a JS SDK resource fetch is in flight.
 */
public class YuMeJSSDKHandlerInterfaceImpl implements YuMeJSSDKHandlerInterface
{
    // SDK Logger External Handle 
    SdkLogger logger = SdkLogger.getInstance();
    // SDK External Handle 
    SdkHost sdk = null;
    // JS SDK Asset Handler 
    private YuMeJSSDKAssetHandlerInterfaceImpl assetHandler = null;
    // JS SDK Resources
    private JsSdkResources jsSdkResources = null;
    // JS SDK Resource Download List
    private List<ResourceInfo> resourceInfos = null;
    // JS SDK Asset Timeout Timer
    private Timer assetTimeoutTimer = null;
    // Ad Availability Status
    private boolean adAvailable = false;   
    // JS SDK WebView Handler  
    YuMeWebViewHandler webViewHandler = null;
    // JS SDK Web Player
    private YuMeWebPlayer webPlayer = null;
    // JS SDK Bridge Handler 
    YuMeJSSDKBridgeHandler bridgeHandler = null;
    // JS SDK Updated Request Context Data 
    private  String updatedReqCntxtData = "";
    
    /** 
     * @brief: Constructor
     */
    public YuMeJSSDKHandlerInterfaceImpl(final SdkHost sdk)
    {
        // Setting Member Variable
        this.sdk = sdk;
    }
    
    /** 
     * @brief: Asset Handler Accessor
     */
    public YuMeJSSDKAssetHandlerInterfaceImpl getAssetHandler()
    {
        // Null until YuMeJSToNL_NotifyAdParams sees prefetch mode, and null again after
        // YuMeJSSDK_ForceStop, so callers must check for null.
        return assetHandler;
    }
    
    /**
     * Sends the JSON built by buildSdkParamsJson (ad params plus native custom params) to the JS
     * side. That string is null if building failed, and it is still passed on. Returns true
     * whenever the bridge call returns without a bridge exception. A bridge exception is only
     * printed and yields false, so true means the request was handed over, not that init
     * succeeded; that outcome comes back later through YuMeJSToNL_NotifyOperationStatus with
     * operation "init".
     */
    @Override
    public boolean YuMeJSSDKHandler_InitSDK(final YuMeAdParams adParams) throws YuMeJSSDKHandlerException
    {
        boolean bInitiated = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_Init(buildSdkParamsJson(adParams));
            bInitiated = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bInitiated;
    }
    
    /**
     * Sends the full parameter set, in the same JSON shape as init, rather than only the changed
     * fields. True only means the bridge accepted the call; the "modify_params" status reported
     * back from JS carries the real result.
     */
    @Override
    public boolean YuMeJSSDKHandler_ModifyAdParams(final YuMeAdParams adParams) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_ModifyAdParams(buildSdkParamsJson(adParams));
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Asks the JS side to de-initialise. A bridge exception is printed and turns into false; the
     * real outcome arrives as the "deinit" operation status.
     */
    @Override
    public boolean YuMeJSSDKHandler_DeInitSDK() throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_DeInit();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Does not touch the bridge directly. It asks the BSP to refresh advertising-id info, tagged
     * RequestCaller.SHOW_AD, which is the tag YuMeJSSDK_FrameRequestCallback switches on to send
     * the show-ad request with framed request data. True means only that the refresh request
     * raised no YuMeBSPException.
     */
    @Override
    public boolean YuMeJSSDKHandler_ShowAd(final String adSlot, final YuMeAdParams adParams) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
                
        try
        {
            sdk.bsp.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.SHOW_AD);
            bOperationCompleted = true;
        }
        catch(YuMeBSPException eBspException)
        {
            final String exeptionMsg = eBspException.getMessage();
            logger.debug("YuMeSDK_ShowAd(): Getting Advertising Id Error: " + exeptionMsg);
        }
        
        return bOperationCompleted;
    }

    /**
     * Forwards a stop request to JS. The return value reflects only whether the bridge call threw.
     */
    @Override
    public boolean YuMeJSSDKHandler_StopAd() throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_StopAd();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }

    /**
     * The bridge takes string arguments, so the flag is mapped to the literal "true" or "false"
     * before forwarding.
     */
    @Override
    public boolean YuMeJSSDKHandler_SetControlBarToggle(final boolean bToggle) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            final String toggleStr = (bToggle) ? "true" : "false";
            bridgeHandler.YuMeJSSDK_SetControlBarToggle(toggleStr);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }

        return bOperationCompleted;
    }

    /**
     * The event is sent to JS as the enum constant's toString text, so the JS side must recognise
     * those names.
     */
    @Override
    public boolean YuMeJSSDKHandler_HandleEvent(final YuMeEventType eEventType) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_HandleEvent(eEventType.toString());
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Called once per resource download result. On success, the matching entry is marked
     * downloaded, and once every entry is done the timer is stopped, the versions are persisted,
     * the list is dropped and the page is loaded. On any single failure, every pending download is
     * aborted and init is reported as failed. Either way the resource list ends up null.
     */
    @Override
    public void YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse(final String url, final boolean bOperation) 
    {
        // Downloaded Successfully
        if(bOperation)
        {
            // Updating List
            for(int count = 0; count < resourceInfos.size(); count++)
            {
                final ResourceInfo resourceInfo = resourceInfos.get(count);
                // URLs are compared ignoring case, and only the first matching entry is marked. A
                // URL that matches no entry changes nothing, yet the completion check below still
                // runs.
                if(url.equalsIgnoreCase(resourceInfo.url))
                {
                    logger.info("JS SDK Resource Fetched: " + StringChecks.trimForLog(url));
                    resourceInfo.downloaded = true;
                    break;
                }
            }

            // All Downloads Completed?
            if(allResourcesFetched())
            {
                // Stopping Timeout Timer
                stopAssetTimeoutTimer();
                
                // Updating JS SDK Version in SharedPrefs
                logger.info("Setting JS SDK Version In Preferences..");
                // Versions are written only after every resource has arrived. A later version
                // match in YuMeJSSDKHandler_GetJSSDKResources therefore implies a complete set of
                // files on disk.
                final String mainPageVersion = jsSdkResources.mainPageVersion;
                final String sdkVersion = jsSdkResources.sdkVersion;
                
                if(sdk != null)
                {
                    final Context context = sdk.getAppContext();
                    
                    if(context != null)
                    {
                        // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so the
                        // versions are stored before the page load starts.
                        final SharedPreferences.Editor editor = context.getSharedPreferences("YuMeJSSDKPreferences", 0).edit();
                        editor.putString("mainPageVersion", mainPageVersion);
                        editor.putString("sdkVersion", sdkVersion);
                        editor.commit();
                    }
                }
                
                // Cleanup
                clearResourceUrls();
                
                // Loading Page in Browser
                loadJsSdkInInternalBrowser();
                // Logged after the load call returns, so this line appears even if
                // loadJsSdkInInternalBrowser reported a failure.
                logger.info("All JS SDK Resources Fetched, Attempting to load JS SDK in Internal Browser...");
            }
        }
        else
        {
            // Stopping Timer
            stopAssetTimeoutTimer();
            
            // Aborting Asset Download
            sdk.getAssetDownloader().abortDownloads();
            
            // Cleanup
            clearResourceUrls();
            // No versions are written on this path. The preferences keep the earlier values, which
            // differ from the ones just attempted, so the next call with the same versions
            // downloads again.
            sdk.onInitCompleted(false, "JS SDK Resources Fetching Failed, Abort Downloads...");
        }
    }
    
    /**
     * Decides between reusing stored JS SDK files and fetching them again. Returns true when
     * downloads were started or the cached page load was triggered. Returns false for null
     * resources, a failed file clear or a failed download request; the last two also report init
     * failure to the host.
     */
    @Override
    public boolean YuMeJSSDKHandler_GetJSSDKResources(final JsSdkResources resources) throws YuMeJSSDKHandlerException
    {
        boolean bOperationComplete = false;
        
        // Initializing Version Information
        if(null != resources)
        {
            // Kept in a field because buildCustomParamsJson, prepareModifiedPageUrl and
            // startJSSdkAssetTimeoutTimer all read it later.
            jsSdkResources = resources;
            final String newMainPageVersion = jsSdkResources.mainPageVersion;
            final String newSdkVersion = jsSdkResources.sdkVersion;
            
            SharedPreferences sharedPrefs = null;
            String currentMainPageVersion = "";
            String currentSdkVersion = "";
            boolean bJSSDKDownloaded = false;
            
            // Reading JS SDK Version Preferences
            if(sdk != null)
            {
                final Context context = sdk.getAppContext();
                
                if(context != null)
                {
                    final SharedPreferences prefs = context.getSharedPreferences("YuMeJSSDKPreferences", 0);
                    
                    // Both keys must exist, otherwise the stored copy is treated as absent and a
                    // fresh download follows.
                    if(prefs.contains("mainPageVersion") && prefs.contains("sdkVersion"))
                    {
                        sharedPrefs = prefs;
                    }
                }
            }
            
            // Comparing JS SDK Versions
            if(sharedPrefs !=null)
            {
                currentMainPageVersion = sharedPrefs.getString("mainPageVersion", "");
                currentSdkVersion = sharedPrefs.getString("sdkVersion", "");
                
                // Both versions must match, ignoring case. For example, stored "2.1"/"5.0" against
                // new "2.1"/"5.0" loads from disk, while new "2.2"/"5.0" forces a download.
                if(currentMainPageVersion.equalsIgnoreCase(newMainPageVersion) && currentSdkVersion.equalsIgnoreCase(newSdkVersion))
                {
                    logger.info("JS SDK Version In Preferences Match..");
                    // Downloading might not be required, moving to load the page directly from storage
                    bJSSDKDownloaded = true;
                }
            }
            
            if(!bJSSDKDownloaded)
            {
                // Attempting Downloads
                try
                {
                    // Old files are removed before fetching, so files from a different version are
                    // not mixed with the new ones. If clearing fails, init is reported as failed
                    // and nothing is downloaded.
                    sdk.getBsp().YuMeBSP_ClearJSSdkFiles();
                }
                catch (YuMeBSPException e)
                {
                    e.printStackTrace();
                    sdk.onInitCompleted(false, "JS SDK Resources Clear Failed...");
                    return bOperationComplete;
                }
                
                // Creating Asset Info Collection
                if(resources.jsSdkLibUrls != null)
                {
                    // Entries are collected in the order library URLs, then pages, then utilities.
                    // Each name is resolved against jsSdkBaseUrl by addResourceUrl.
                    for(int count = 0; count < resources.jsSdkLibUrls.size(); count++)
                    {
                        addResourceUrl(resources.jsSdkLibUrls.get(count));
                    }
                }
                
                if(resources.jsSdkPages != null)
                {
                    for(int count = 0; count < resources.jsSdkPages.size(); count++)
                    {
                        addResourceUrl(resources.jsSdkPages.get(count));
                    }
                }
                
                if(resources.jsSdkUtils != null)
                {
                    for(int count = 0; count < resources.jsSdkUtils.size(); count++)
                    {
                        addResourceUrl(resources.jsSdkUtils.get(count));
                    }
                }
                
                // Starting Downloads
                for(int count = 0; count < resourceInfos.size(); count++)
                {
                    try
                    {
                        final ResourceInfo resourceInfo = resourceInfos.get(count);
                        // This url string is what
                        // YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse later compares,
                        // ignoring case, to mark the entry as downloaded.
                        sdk.getAssetDownloader().downloadAsset(resourceInfo.url);
                    }
                    catch (YuMeBSPException e)
                    {
                        e.printStackTrace();
                        
                        // Aborting Asset Download
                        sdk.getAssetDownloader().abortDownloads();
                        
                        // Cleanup
                        clearResourceUrls();
                        // A request that fails to start aborts any downloads already queued in
                        // this loop, so a partial set is never left running.
                        sdk.onInitCompleted(false, "JS SDK Resources Fetching Failed, Abort Downloads...");
                        return bOperationComplete;
                    }
                }
                // The timer starts only after every request has been issued. True here means the
                // downloads are in flight, not finished.
                bOperationComplete = true;
                
                // Starting Timeout Timer
                startJSSdkAssetTimeoutTimer();
            }
            else
            {
                // Go ahead and load the page in browser
                loadJsSdkInInternalBrowser();
                // Cached path: no download and no timer; the stored files are rewritten into
                // modified.html and loaded straight away.
                bOperationComplete = true;
            }
        }
        // Still false when resources is null, in which case no state is changed.
        return bOperationComplete;
    }
    
    /**
     * Forwards an operation status to JS. There is no return value, so a bridge failure is only
     * printed.
     */
    @Override
    public void YuMeJSSDKHandler_NotifyOperationStatus(final String operation, final String status, final String msg) throws YuMeJSSDKHandlerException
    {
        try
        {
            bridgeHandler.YuMeJSSDK_NotifyOperationStatus(operation, status, msg);
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The bridge call is fire-and-forget here. The value returned is whatever adAvailable holds
     * when the call ends, and that field changes only in YuMeJSToNL_SetAdAvailabilityStatus.
     */
    @Override
    public boolean YuMeJSSDKHandler_IsAdAvailable() throws YuMeJSSDKHandlerException
    {
        // Sending Request to JS
        try
        {
            bridgeHandler.YuMeJSSDK_IsAdAvailable();
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        // Returning Ad Availability Status
        return adAvailable;
    }
    
    /**
     * Like show-ad, this only requests an advertising-id refresh, tagged INIT_AD. The INIT_AD
     * branch of YuMeJSSDK_FrameRequestCallback sends the init-ad request together with the
     * storage-path status.
     */
    @Override
    public boolean YuMeJSSDKHandler_InitAd(final String adSlot, final YuMeAdParams adParams) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            sdk.bsp.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.INIT_AD);
            bOperationCompleted = true;
        }
        catch(YuMeBSPException eBspException)
        {
            final String exeptionMsg = eBspException.getMessage();
            logger.debug("YuMeSDK_InitAd(): Getting Advertising Id Error: " + exeptionMsg);
        }
        
        return bOperationCompleted;
    }
        
    /**
     * The flag is mapped to "true" or "false" text because the bridge takes strings. The outcome
     * returns as the "set_auto_prefetch" status.
     */
    @Override
    public boolean YuMeJSSDKHandler_SetAutoPrefetchEnabled(final boolean bAutoPrefetch) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            final String enabledStr = (bAutoPrefetch) ? "true" : "false";
            bridgeHandler.YuMeJSSDK_SetAutoPrefetchEnabled(enabledStr);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }

        return bOperationCompleted;
    }
    
    /**
     * Same string mapping as auto prefetch. The JS side answers with the "set_cache_enabled"
     * operation status.
     */
    @Override
    public boolean YuMeJSSDKHandler_SetCacheEnabled(final boolean bAutoCache) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            final String enabledStr = (bAutoCache) ? "true" : "false";
            bridgeHandler.YuMeJSSDK_SetCacheEnabled(enabledStr);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }

        return bOperationCompleted;
    }
    
    /**
     * Forwards the request to JS; the native cache is cleared only when JS calls
     * YuMeJSToNL_ClearCache.
     */
    @Override
    public boolean YuMeJSSDKHandler_ClearCache() throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_ClearCache();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Forwards the pause to JS. Native pausing happens only through YuMeJSToNL_PauseDownload, and
     * only when an asset handler exists.
     */
    @Override
    public boolean YuMeJSSDKHandler_PauseDownload() throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_PauseDownload();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Forwards the resume to JS; the native resume runs through YuMeJSToNL_ResumeDownload.
     */
    @Override
    public boolean YuMeJSSDKHandler_ResumeDownload() throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;

        try
        {
            bridgeHandler.YuMeJSSDK_ResumeDownload();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Forwards the abort to JS; the native abort runs through YuMeJSToNL_AbortDownload.
     */
    @Override
    public boolean YuMeJSSDKHandler_AbortDownload()throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;

        try
        {
            bridgeHandler.YuMeJSSDK_AbortDownload();
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }

    /**
     * Returns the status last set by YuMeJSToNL_SetDownloadStatus. Without an asset handler
     * (streaming mode, or after a force stop) it reports NONE.
     */
    @Override
    public YuMeDownloadStatus YuMeJSSDKHandler_GetDownloadStatus() throws YuMeJSSDKHandlerException
    {
        if(assetHandler != null)
        {
            return assetHandler.downloadStatus;
        }
        return YuMeDownloadStatus.NONE;
    }
       
    /**
     * Reports 0 when there is no asset handler, so a caller cannot tell "nothing started" from "0%
     * done".
     */
    @Override
    public float YuMeJSSDKHandler_GetDownloadPercentage() throws YuMeJSSDKHandlerException
    {
        if(assetHandler != null)
        {
            return assetHandler.getDownloadedPercentage();
        }
        return 0;
    }
    
    /**
     * Passes a native asset-fetch result, as JSON, back to the JS side.
     */
    @Override
    public boolean YuMeJSSDKHandler_GetAssetsComplete(final String responseJSON) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_GetAssetsComplete(responseJSON);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
       
    /**
     * Passes a completed asset-size query, as JSON, back to JS.
     */
    @Override
    public boolean YuMeJSSDKHandler_GetAssetsSizeComplete(final String responseJSON) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_GetAssetsSizeComplete(responseJSON);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Sends both the original request JSON and the response JSON so the JS side can match the
     * failure to its request.
     */
    @Override
    public boolean YuMeJSSDKHandler_GetAssetFailed(final String requestJSON, final String responseJSON) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_GetAssetFailed(requestJSON, responseJSON);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Like GetAssetFailed, but for asset-size queries; both JSON strings are forwarded unchanged.
     */
    @Override
    public boolean YuMeJSSDKHandler_GetAssetSizeFailed(final String requestJSON, final String responseJSON) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_GetAssetSizeFailed(requestJSON, responseJSON);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /**
     * Returns the result of a space check, started by YuMeJSToNL_CheckSpaceAvailability, to JS as
     * JSON.
     */
    @Override
    public boolean YuMeJSSDKHandler_CheckSpaceAvailabilityComplete(final String responseJSON) throws YuMeJSSDKHandlerException
    {
        boolean bOperationCompleted = false;
        
        try
        {
            bridgeHandler.YuMeJSSDK_CheckSpaceAvailabilityComplete(responseJSON);
            bOperationCompleted = true;
        }
        catch (YuMeJSSDKBridgeHandlerException e)
        {
            e.printStackTrace();
        }
        
        return bOperationCompleted;
    }
    
    /** 
     * @brief: SDK Request Completion Handler
     */  
    public void YuMeJSSDK_FrameRequestCallback(final RequestCaller requestCaller, final String context, final YuMeAdParams adParams)
    {
        // Completes a request started by an advertising-id refresh. It frames the request JSON for
        // the current ad block type and usage mode, then sends it through the bridge call that
        // matches the RequestCaller tag. Only bridge exceptions are caught; other runtime
        // exceptions propagate.
        try
        {        
            final JSONFramer jsonFramer = new JSONFramer(sdk);
            // Prefetch mode alone sets the flag; streaming and NONE both frame a non-prefetch
            // request.
            final boolean isPrefetch = (adParams.eSdkUsageMode == YuMeSdkUsageMode.PREFETCH_MODE) ? true : false;
            final JSONObject trustedAuthenticationObject = jsonFramer.buildRequestJson(adParams.eAdBlockType, isPrefetch);
            
            String trustedauth = null;
            // If the framer returns null, null is passed to the bridge as the authentication data
            // instead of aborting the request.
            if(trustedAuthenticationObject != null)
            {
                trustedauth = trustedAuthenticationObject.toString();
            }            
            // Show-ad and init-ad get "" in place of a null context. The JS_SDK branch below
            // passes the raw context, which may be null.
            final String cntxtData = (context != null) ? context : "";
            
            switch(requestCaller)
            {
               case SHOW_AD:
                  bridgeHandler.YuMeJSSDK_ShowAd(cntxtData, trustedauth);
                  break;
               case INIT_AD:
                  {
                      // "true" only when both the temporary and the persistent storage paths
                      // resolve to non-null values.
                      String storageStatus = "false";
                      boolean bStoragePathsAvailable = hasStoragePaths();
                      if(bStoragePathsAvailable)
                      {
                          storageStatus = "true";
                      }
                      
                      bridgeHandler.YuMeJSSDK_InitAd(cntxtData, trustedauth, storageStatus);
                  }
                  break;
               case JS_SDK:
                  // updatedReqCntxtData was stored by YuMeJSToNL_GetUpdatedReqInfoWithCntxtData
                  // before it requested this refresh. It is cleared right after use so a later
                  // JS_SDK request cannot resend stale data.
                  bridgeHandler.YuMeJSSDK_SetUpdatedReqInfoWithCntxtData(context, trustedauth, updatedReqCntxtData);
                  updatedReqCntxtData = "";
                  break;
               // Any other RequestCaller value sends nothing.
               default:
                   break;
            }
        }
        catch (YuMeJSSDKBridgeHandlerException yumeJSBridgeException)
        {
            yumeJSBridgeException.printStackTrace();
        }

    }
    
    /** 
     * @brief: JS SDK Clean-up
     */
    public void YuMeJSSDK_ForceStop()
    {
        // Cleanup JS SDK Resources
        jsSdkResources = null;
        
        // Stopping all JSSDK Operations
        if(sdk != null)
        {
            // The WebView is only touched when one was ever created. Clearing runs on the UI
            // thread through ClearWebViewTask because WebView calls must happen there.
            if(webViewHandler != null)
            {
                logger.debug("Clearing WebView");
                final Context context = sdk.getActivityContext();
                
                if(context != null)
                {
                    final Runnable webViewClearTimer = new ClearWebViewTask(this);
                    // The cast assumes the activity context really is an Activity; any other
                    // Context type would throw ClassCastException.
                    final Activity activity = (Activity)context;
                    activity.runOnUiThread(webViewClearTimer);
                }
            }
        }
        
        // Others
        webPlayer = null;
        // With the bridge gone, the forwarding methods need a fresh loadJsSdkInInternalBrowser.
        // The asset handler is rebuilt only by a later prefetch-mode YuMeJSToNL_NotifyAdParams.
        bridgeHandler = null;
        assetHandler = null;
    }
    
    // ------------------------------------------------ JS -> NL Methods -------------------------------------------------- //
    
    /** 
     * @brief: Will be invoked by the JS SDK once the main page is loaded in WebView
     */
    public void YuMeJSToNL_JSSDKPageLoaded()
    {
        // Called from JS. It only relays readiness to the host, which is told the page is usable.
        logger.debug("YuMeJSToNL_JSSDKPageLoaded Invoked");
        
        if(sdk == null)
        {
            logger.error("Nimbus SDK Not Initialized");
        }
        else
        {
            // JS SDK Ready
            sdk.onJsSdkPageLoaded();
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer once the operation is complete.
     */
    public void YuMeJSToNL_NotifyOperationStatus(final String operationType, final String resultType, final String resultMsg)
    {
        // Turns one JS completion report into the matching host callback.
        logger.debug("YuMeJSToNL_NotifyOperationStatus invoked: " + operationType + ", " + resultType + ", " + resultMsg);
        
        if(sdk == null)
        {
            logger.error("Nimbus SDK Not Initialized");
        }
        else
        {
            boolean result = false;
            // Only "success", ignoring case, counts as success; any other result text, including
            // "failed" or an empty string, is reported as false.
            if(resultType.equalsIgnoreCase("success"))
            {
                result = true;
            }
            
            // Ad Init Completed
            if(operationType.equalsIgnoreCase("init"))
            {
                // Operation names are compared ignoring case. A name that matches none of these
                // branches is dropped without any host callback.
                sdk.onInitCompleted(result, resultMsg);
            }
            // Ad DeInit Completed
            else if(operationType.equalsIgnoreCase("deinit"))
            {
                sdk.onDeInitCompleted(result, resultMsg);
            }
            // Modify Params Completed
            else if(operationType.equalsIgnoreCase("modify_params"))
            {
                sdk.onModifyParamsCompleted(result, resultMsg);
            }
            // Control Bar Toggle Completed
            else if(operationType.equalsIgnoreCase("set_cb_toggle"))
            {
                sdk.onSetControlBarToggleCompleted(result, resultMsg);
            }
            // Show Ad Operation Completed
            else if(operationType.equalsIgnoreCase("show_ad"))
            {
                sdk.onShowAdCompleted(result, resultMsg);
            }
            // Stop Ad Operation Completed
            else if(operationType.equalsIgnoreCase("stop_ad"))
            {
                sdk.onStopAdCompleted(result, resultMsg);
            }
            // Handle Event Operation Completed
            else if(operationType.equalsIgnoreCase("handle_event"))
            {
                sdk.onHandleEventCompleted(result, resultMsg);
            }
            // Ad Availability Check Completed
            else if(operationType.equalsIgnoreCase("is_ad_available"))
            {
                sdk.onIsAdAvailableCompleted(result, resultMsg);
            }
            
            // Init Ad Completed
            else if(operationType.equalsIgnoreCase("init_ad"))
	        {
	            sdk.onInitAdCompleted(result, resultMsg);
	        }
	        
	        // Set Cache Enabled Completed
	        else if(operationType.equalsIgnoreCase("set_cache_enabled"))
	        {
	            sdk.onSetCacheEnabledCompleted(result, resultMsg);
	        }
            
	        // Set Auto Prefetch Completed
            else if(operationType.equalsIgnoreCase("set_auto_prefetch"))
            {
                sdk.onSetAutoPrefetchCompleted(result, resultMsg);
            }
            
            // Clear Cache Completed
            else if(operationType.equalsIgnoreCase("clear_cache"))
            {
                sdk.onClearCacheCompleted(result, resultMsg);
            }
            
            // PauseDownload Completed
            else if(operationType.equalsIgnoreCase("pause_downloads"))
            {
                sdk.onPauseDownloadsCompleted(result, resultMsg);
            }
            
            // ResumeDownload Completed
            else if(operationType.equalsIgnoreCase("resume_downloads"))
            {
                sdk.onResumeDownloadsCompleted(result, resultMsg);
            }
            
            // AbortDownload Completed
            else if(operationType.equalsIgnoreCase("abort_downloads"))
            {
                sdk.onAbortDownloadsCompleted(result, resultMsg);
            }
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer whenever any event has occurred.
     */
    public void YuMeJSToNL_NotifyEvent(final String adSlot, final String event, final String status)
    {
        // Builds typed values from JS strings and forwards one ad event to the host.
        logger.debug("YuMeJSToNL_NotifyEvent invoked: " + adSlot + ", " + event + ", " + status);
        
        if(sdk == null)
        {
            logger.error("Nimbus SDK Not Initialized");
        }
        else
        {
            // An unknown or invalid slot name becomes YuMeAdBlockType.NONE.
            final YuMeAdBlockType eAdBlockType = parseAdBlockType(adSlot);
            YuMeAdEvent eAdEvent = YuMeAdEvent.NONE;
            
            // Parsing Ad Event
            if(StringChecks.isValid(event)) 
            {
                // Event names are matched ignoring case. An unrecognised or invalid name leaves
                // the event as NONE.
                if(event.equalsIgnoreCase("init_success"))
                {
                    eAdEvent = YuMeAdEvent.INIT_SUCCESS;
                }
                else if(event.equalsIgnoreCase("init_failed"))
                {
                    eAdEvent = YuMeAdEvent.INIT_FAILED;
                }
                else if(event.equalsIgnoreCase("ad_ready_to_play"))
                {
                    eAdEvent = YuMeAdEvent.AD_READY_TO_PLAY;
                }
                else if(event.equalsIgnoreCase("ad_not_ready"))
                {
                    eAdEvent = YuMeAdEvent.AD_NOT_READY;
                }
                else if(event.equalsIgnoreCase("ad_playing"))
                {
                    eAdEvent = YuMeAdEvent.AD_PLAYING;
                }
                else if(event.equalsIgnoreCase("ad_completed"))
                {
                    eAdEvent = YuMeAdEvent.AD_COMPLETED;
                }
                else if(event.equalsIgnoreCase("ad_clicked"))
                {
                    eAdEvent = YuMeAdEvent.AD_CLICKED;
                }
                else if (event.equalsIgnoreCase("ad_stopped")) 
                {
                    eAdEvent = YuMeAdEvent.AD_STOPPED;
                }
            }
            
            // Parsing Ad Status
            YuMeAdStatus eAdStatus = YuMeAdStatus.NONE;
            if(StringChecks.isValid(status)) 
            {
                // Statuses follow the same rule: unknown or invalid text leaves NONE, for example
                // "ad_completed" with an empty status gives AD_COMPLETED with NONE.
                if(status.equalsIgnoreCase("request_failed"))  
                {
                    eAdStatus = YuMeAdStatus.REQUEST_FAILED;
                }
                else if(status.equalsIgnoreCase("request_timed_out"))
                {
                    eAdStatus = YuMeAdStatus.REQUEST_TIMED_OUT;
                }
                else if(status.equalsIgnoreCase("playback_success"))
                {
                    eAdStatus = YuMeAdStatus.PLAYBACK_SUCCESS;
                }
                else if(status.equalsIgnoreCase("playback_timed_out"))
                {
                    eAdStatus = YuMeAdStatus.PLAYBACK_TIMED_OUT;
                }
                else if (status.equalsIgnoreCase("playback_failed")) 
                {
                    eAdStatus = YuMeAdStatus.PLAYBACK_FAILED;
                }
                else if (status.equalsIgnoreCase("playback_interrupted")) 
                {
                    eAdStatus = YuMeAdStatus.PLAYBACK_INTERRUPTED;
                }
                else if (status.equalsIgnoreCase("cached_ad_expired")) 
                {
                    eAdStatus = YuMeAdStatus.CACHED_AD_EXPIRED;
                }
                else if (status.equalsIgnoreCase("empty_ad_in_cache")) 
                {
                    eAdStatus = YuMeAdStatus.EMPTY_AD_IN_CACHE;
                }
                else if (status.equalsIgnoreCase("caching_in_progress")) 
                {
                    eAdStatus = YuMeAdStatus.CACHING_IN_PROGRESS;
                }
                else if (status.equalsIgnoreCase("caching_failed")) 
                {
                    eAdStatus = YuMeAdStatus.CACHING_FAILED;
                }
            }
            
            // Forwarded even when both event and status are NONE, so the host sees every
            // notification from JS.
            sdk.onAdEvent(eAdBlockType, eAdEvent, eAdStatus);
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer when it receives ad params from user.
     */
    public void YuMeJSToNL_NotifyAdParams(final String jsonAdParams)
    {
        // Applies JS-supplied ad params to the host's own params object.
        logger.debug("YuMeJSToNL_NotifyAdParams Invoked: " + jsonAdParams);
        
        if(sdk == null)
        {
            logger.error("Nimbus SDK Not Initialized");
        }
        else
        {
            // parseAdParams updates and returns the host's current params object, so this is null
            // only when the host itself had none.
            YuMeAdParams adParams = parseAdParams(jsonAdParams);
            if(adParams != null)
            {
                // Storing Ad Params
                sdk.setAdParams(adParams);
                
                // Initializing Asset Handler
                if((adParams.eSdkUsageMode.equals(YuMeSdkUsageMode.PREFETCH_MODE)) && (assetHandler == null))
                {
                    // The asset handler is created once, and only in prefetch mode. A later switch
                    // to streaming keeps the existing handler.
                    assetHandler = new YuMeJSSDKAssetHandlerInterfaceImpl(sdk, this);
                }
            }
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to initiate prefetch operation
     */
    public void YuMeJSToNL_InitiatePrefetch()
    {
        // Host prefetch errors are only printed; JS gets no failure status from here.
        logger.debug("YuMeJSToNL_InitiatePrefetch Invoked");
        
        if(sdk != null)
        {
            try
            {
                sdk.initiatePrefetch();
            }
            catch (YuMeException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to initiate clear cache operation
     */
    public void YuMeJSToNL_ClearCache()
    {
        logger.debug("YuMeJSToNL_ClearCache Invoked");
        
        // Ignored when no asset handler exists, which is the case outside prefetch mode.
        if(assetHandler != null)
        {
            assetHandler.clearCache();
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to initiate pause download operation
     */
    public void YuMeJSToNL_PauseDownload()
    {
        logger.debug("YuMeJSToNL_PauseDownload Invoked");
        
        if(assetHandler != null)
        {
            // Like clear-cache, this is silently skipped without an asset handler.
            assetHandler.pauseDownloads();
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to initiate resume download operation
     */
    public void YuMeJSToNL_ResumeDownload()
    {
        logger.debug("YuMeJSToNL_ResumeDownload Invoked");
        
        if(assetHandler != null)
        {
            // Skipped without an asset handler; no status is sent back to JS from here.
            assetHandler.resumeDownloads();
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to initiate abort download operation
     */
    public void YuMeJSToNL_AbortDownload()
    {
        logger.debug("YuMeJSToNL_AbortDownload Invoked");
        
        if(assetHandler != null)
        {
            // Skipped without an asset handler.
            assetHandler.abortDownloads();
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer about AdAvailability Status
     */
    public void YuMeJSToNL_SetAdAvailabilityStatus(final String statusStr)
    {
        logger.debug("YuMeJSToNL_SetAdAvailabilityStatus Invoked: " + statusStr);
        
        // Only "true" or "false", ignoring case, change the flag. Any other valid text keeps the
        // previous value but is still logged.
        if(StringChecks.isValid(statusStr)) 
        {
            if(statusStr.equalsIgnoreCase("true"))
            {
                adAvailable = true;
            }
            else if(statusStr.equalsIgnoreCase("false"))
            {
                adAvailable = false;
            }
            logger.info("Setting AdAvailability Status : " + Boolean.toString(adAvailable));
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer about Download Status
     */
    public void YuMeJSToNL_SetDownloadStatus(final String userInfo)
    {
        logger.debug("YuMeJSToNL_SetDownloadStatus Invoked: " + userInfo);
        
        if(assetHandler != null)
        {
            // Reset first, so text that matches none of the branches below leaves the status at
            // NONE rather than at the previous value.
            assetHandler.downloadStatus = YuMeDownloadStatus.NONE;
            
            if(StringChecks.isValid(userInfo))
            {
                if(userInfo.equalsIgnoreCase("downloads_in_progress"))
                {
                    assetHandler.downloadStatus = YuMeDownloadStatus.DOWNLOADS_IN_PROGRESS;
                }
                else if(userInfo.equalsIgnoreCase("downloads_paused"))
                {
                    assetHandler.downloadStatus = YuMeDownloadStatus.DOWNLOADS_PAUSED;
                }
                else if (userInfo.equalsIgnoreCase("downloads_not_in_progress")) 
                {
                    assetHandler.downloadStatus = YuMeDownloadStatus.DOWNLOADS_NOT_IN_PROGRESS;
                }
            }
            logger.info("Setting Download Status to: " + assetHandler.downloadStatus.toString().toUpperCase());
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to set Ad Orientation
     */
    public void YuMeJSToNL_SetAdOrientation(final String orientation)
    {
        logger.debug("YuMeJSToNL_SetAdOrientation Invoked: " + orientation);
        
        if(sdk != null)
        {
            final Context context = sdk.getActivityContext();
            if(context != null)
            {
                final Activity activity = (Activity) context;
                if(activity != null)
                {
                    // Text other than "portrait" or "landscape" keeps -1, which is
                    // ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED and hands orientation back to
                    // the system.
                    int eAdOrientation = -1;
                    
                    // A null orientation string would throw here; it is not checked like the other
                    // JS inputs.
                    if(orientation.equalsIgnoreCase("portrait"))
                    {
                        eAdOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    else if (orientation.equalsIgnoreCase("landscape")) 
                    {
                        eAdOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    
                    activity.setRequestedOrientation(eAdOrientation);
                }
            }
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to notify native layer about All Downloads Completed Status
     */
    public void YuMeJSToNL_SetAllDownloadsCompleted(final String statusStr)
    {
        logger.debug("YuMeJSToNL_SetAllDownloadsCompleted Invoked: " + statusStr);
        
        if(assetHandler != null)
        {
            // Boolean.parseBoolean gives true only for "true", ignoring case. Null or any other
            // text gives false.
            final boolean allDownloadsCompletedStatus = Boolean.parseBoolean(statusStr);
            assetHandler.allDownloadsCompleted = allDownloadsCompletedStatus;
            logger.info("***** Setting All Downloads Completed to: " + Boolean.toString(assetHandler.allDownloadsCompleted) + " *****");
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to get Assets
     */
    public void YuMeJSToNL_GetAssets(final String assetsJson)
    {
        logger.debug("YuMeJSToNL_GetAssets Invoked");
        
        if(assetHandler != null)
        {
            // The asset JSON goes unchanged to the asset handler, whose results come back to JS
            // through YuMeJSSDKHandler_GetAssetsComplete or YuMeJSSDKHandler_GetAssetFailed.
            assetHandler.getAssets(assetsJson);
        }
    }
       
    /** 
     * @brief: Will be invoked by the JS SDK to get Assets Size
     */
    public void YuMeJSToNL_GetAssetsSize(final String assetsJson)
    {
        logger.debug("YuMeJSToNL_GetAssetsSize Invoked");
        
        if(assetHandler != null)
        {
            // The reply is expected through YuMeJSSDKHandler_GetAssetsSizeComplete or
            // YuMeJSSDKHandler_GetAssetSizeFailed.
            assetHandler.getAssetsSize(assetsJson);
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to check for space availability
     */
    public void YuMeJSToNL_CheckSpaceAvailability(final String assetsJson)
    {
        logger.debug("YuMeJSToNL_CheckSpaceAvailability Invoked: " + assetsJson);
        
        if(assetHandler != null)
        {
            // Both exception types are only printed, so a failed check does not reach JS from this
            // method.
            try
            {
                assetHandler.checkSpaceAvailability(assetsJson);
            }
            catch (YuMeJSSDKAssetHandlerException e)
            {
                e.printStackTrace();
            }
            catch (YuMeJSSDKHandlerException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /** 
     * @brief: Will be invoked by the JS SDK to get Updated Request Info with Context Data
     */
    public void YuMeJSToNL_GetUpdatedReqInfoWithCntxtData(String cntxtData)
    {
        logger.debug("YuMeJSToNL_GetUpdatedReqInfoWithCntxtData Invoked: " + cntxtData);
        
        // Stored before the refresh is requested, so the JS_SDK branch of
        // YuMeJSSDK_FrameRequestCallback can send it along with the framed request.
        updatedReqCntxtData = cntxtData;
        try
        {
            sdk.bsp.YuMeBSP_UpdateAdvertisingIdInfo(0, RequestCaller.JS_SDK);
        }
        catch(YuMeBSPException eBspException)
        {
            final String exeptionMsg = eBspException.getMessage();
            logger.debug("YuMeJSToNL_GetUpdatedReqInfoWithCntxtData(): Getting Advertising Id Error: " + exeptionMsg);
        }
    }
    
    // ----------------------------------- Internal Methods --------------------------------- //
    
    private boolean hasStoragePaths()
    {
        // Returns true only when the BSP exists and both storage paths come back non-null. A BSP
        // exception counts as unavailable.
        boolean bStoragePathsAvailable = false;
        
        if((sdk != null) && (sdk.bsp != null))
        {
            try
            {
                final String tempStoragePath = sdk.bsp.YuMeBSP_GetTempStoragePath();
                final String persistentStoragePath = sdk.bsp.YuMeBSP_GetPersistentStoragePath();
                
                if((tempStoragePath != null) && (persistentStoragePath != null))
                {
                    bStoragePathsAvailable = true;
                }
            }
            catch (YuMeBSPException e)
            {
                e.printStackTrace();
            }
        }
        return bStoragePathsAvailable;
    }
    
    /** 
     * @brief: Resource List Management
     */
    
    private void addResourceUrl(final String resource)
    {
        // Constructing Resource API
        if(resourceInfos == null)
        {
            // Created on first use, so the list only exists during a resource fetch;
            // clearResourceUrls sets it back to null.
            resourceInfos = new ArrayList<ResourceInfo>();
        }
        
        // The entry's downloaded flag starts out false until
        // YuMeJSSDKHandler_HandleJSSdkAssetDownloadResponse marks it.
        final ResourceInfo resourceInfo = new ResourceInfo(this);
        // Generating Resource URL
        String resourceFullUrl = null;
        if(sdk != null)
        {
            // appendPath adds the resource name as one encoded path segment to the base URL. For
            // example, base B with resource main.js gives B/main.js, while a slash inside the name
            // is percent-encoded rather than creating a new level.
            final Uri fetchedUri = Uri.parse(sdk.jsSdkBaseUrl);
            final Uri.Builder builder = fetchedUri.buildUpon();
            builder.appendPath(resource); 
            final Uri webUri = builder.build();
            resourceFullUrl = webUri.toString();
        }
        resourceInfo.url = resourceFullUrl;
        logger.debug("JS SDK Resource URL: " + resourceInfo.url);
        
        // Adding to List
        if(resourceInfo.url != null)
        {
            // Entries without a URL (no SDK host) are never added, so they can never block
            // allResourcesFetched.
            resourceInfos.add(resourceInfo);
        }
    }
    
    final void clearResourceUrls()
    {
        if(resourceInfos != null)
        {
            // Whatever removal order the loop leaves, the field is set to null afterwards, so the
            // next addResourceUrl starts a new list.
            for(int count = 0; count < resourceInfos.size(); count++)
            {
                resourceInfos.remove(count);
            }
            resourceInfos = null;
        }
    }
    
    private boolean allResourcesFetched()
    {
        // Starts true, so a list with no entries counts as fully fetched. The loop stops at the
        // first entry not yet downloaded.
        boolean bAllResourcesFetched = true;
        
        for(int count = 0; count < resourceInfos.size(); count++)
        {
            final ResourceInfo resourceInfo = resourceInfos.get(count);
            if(!resourceInfo.downloaded)
            {
                bAllResourcesFetched = false;
                break;
            }
            else
            {
                bAllResourcesFetched = true;
            }
        }
        
        return bAllResourcesFetched;
    }
    
    /** 
     * @brief:create a JS SDK page with references to the downloaded library file to the end of the html file
     */
    private String prepareModifiedPageUrl()
    {
        String modifiedPageUrl = null;
        
        try
        {   
            if(sdk != null)
            {                
                final String persistentStoragePath = sdk.getBsp().YuMeBSP_GetPersistentJSSdkStoragePath();
                // Both files live in the persistent JS SDK storage directory that the downloads
                // filled.
                final String mainPagePath = persistentStoragePath + "/index.html";
                final String modifiedPagePath = persistentStoragePath + "/modified.html";
                    
                logger.debug("JSSDK Resource Modified Page: " + modifiedPagePath);
                final BufferedReader reader = new BufferedReader(new FileReader(mainPagePath));
                // PrintWriter creates modified.html or truncates an existing one, so every load
                // rewrites it from index.html.
                final PrintWriter writer = new PrintWriter(new File(modifiedPagePath));
                
                String line = "";
                while((line = reader.readLine()) != null)
                {   
                    //Inserting Scripts at the end
                    if("</body>".equals(line))
                    {
                        // The match is exact: only a line consisting of "</body>" alone, with no
                        // indentation or other text, triggers the insertion.
                        if(jsSdkResources.jsSdkUtils != null)
                        {
                            for(int count = 0; count < jsSdkResources.jsSdkUtils.size(); count++)
                            {
                                final Uri.Builder scriptPathBuilder = Uri.parse("file://" + persistentStoragePath).buildUpon();
                                scriptPathBuilder.appendPath(jsSdkResources.jsSdkUtils.get(count));
                                final String scriptPath = scriptPathBuilder.build().toString();
                                // Each utility line carries its own "</body>" because the original
                                // closing line is not copied.
                                writer.println("<script type=\"text/javascript\" src=" + scriptPath + "></script> </body>");
                            }
                        }
                    }
                    // Writing Next Line
                    else
                    {
                        writer.println(line);
                    }
                }

                // Reached only without an exception; on failure the catch below returns null, so
                // the page URL is never built.
                reader.close();
                writer.flush();
                writer.close();
            }
            else
            {
                logger.error("Nimbus SDK Not Initialized");
            }
        }
        catch(Exception e)
        {
            // Any exception here, such as a missing index.html, makes the method return null,
            // which loadJsSdkInInternalBrowser treats as a page load failure.
            e.printStackTrace();
            return null;
        }
        
        try
        {   
            if(sdk == null)
            {
                logger.error("Nimbus SDK Not Initialized");
            }
            else
            {
                // The path is fetched again instead of reusing the one from the block above, which
                // is out of scope here.
                final String persistentStoragePath = sdk.getBsp().YuMeBSP_GetPersistentJSSdkStoragePath();
                final Uri.Builder pageUrlBuilder = Uri.parse("file://" + persistentStoragePath).buildUpon();
                pageUrlBuilder.appendPath("modified.html"); 
                final Uri webUri = pageUrlBuilder.build();
                modifiedPageUrl = webUri.toString();
            }
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            modifiedPageUrl = null;
        }
            
        return modifiedPageUrl;
    }
    
    private void loadJsSdkInInternalBrowser()
    {
        // Retrieving Activity Context
        final Context context = sdk.getActivityContext();
        // Needs an activity context because the WebView is built from it. Without one, it logs and
        // returns without telling the host.
        if(context == null)
        {
            logger.error("loadJSSDKInInternalBrowser(): Invalid Activity Context.");            
        }
        else
        {
            // The host is told loading is starting before the WebView exists, even if the page
            // preparation below fails.
            sdk.onJsSdkPageLoadStarting();
            
            // WebView Creation
            if(webViewHandler == null)
            {
                // Creating WebView and Player
                webViewHandler = new YuMeWebViewHandler(context);
                // WebView and player are created together and reused on later loads, so a reload
                // keeps the same view.
                webPlayer = new YuMeWebPlayer();
                
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                webViewHandler.setLayoutParams(layoutParams);
                // The player's handler is wired into the WebView here, which ties player messages
                // to this view.
                webViewHandler.setHandler(webPlayer.handler);
            }
            
            // Bridge Handler Creation
            if(bridgeHandler == null)
            {
                // Must run after WebView creation, because the bridge is bound to that WebView.
                bridgeHandler = new YuMeJSSDKBridgeHandler(webViewHandler, this, sdk);
            }
            
            // Loading Modified Main Page
            final String modifiedPageUrl = prepareModifiedPageUrl();
            if(modifiedPageUrl != null)
            {
                // The bridge is passed along so the page can call back into native code once
                // loaded.
                webViewHandler.loadMainPage(modifiedPageUrl, bridgeHandler);
            }
            // Unable to Construct Modified Main Page
            else
            {
                // Cleaning Up
                webViewHandler = null;
                // All three are dropped together so the next load builds a fresh WebView, player
                // and bridge. Downloads are aborted and init is reported as failed.
                webPlayer = null;
                bridgeHandler = null;
                
                // Aborting Asset Download
                sdk.getAssetDownloader().abortDownloads();
                sdk.onInitCompleted(false, "JS SDK Page Load Failed...");
            }
        }
    }
    
    /** 
     * @brief: JSON Parsing and Framing
     */
    
    private YuMeAdParams parseAdParams(final String jsonAdParams)
    {
        // Overwrites fields of the host's current params object in place and returns that same
        // object. Each getString, getInt, getBoolean or getJSONArray throws JSONException when its
        // key is missing or has the wrong type. Parsing then stops at that key, so fields read
        // before it keep their new values and later fields keep their old ones.
        final YuMeAdParams defaultAdParams = sdk.getAdParams();
        
        try
        {
            final JSONObject jsonParamsObject = new JSONObject(jsonAdParams);
            // getJSONObject throws rather than returning null, so a missing "ad_params" leaves
            // every field unchanged.
            final JSONObject jsonOuterContainer = jsonParamsObject.getJSONObject("ad_params");
                
            // Outer Container 
            if (jsonOuterContainer != null) 
            {
                // Parsing JSON and overriding default ad params
                YuMeSdkUsageMode eSdkUsageMode;
                
                // SDK Usage Mode
                final String playMode = jsonOuterContainer.getString("sdk_usage_mode");
                // Mode text is matched ignoring case. Anything other than "streaming" or
                // "prefetch", or an invalid string, becomes NONE.
                if (StringChecks.isValid(playMode)) 
                {
                    if (playMode.equalsIgnoreCase("streaming")) 
                    {
                        eSdkUsageMode = YuMeSdkUsageMode.STREAMING_MODE;
                    } 
                    else if (playMode.equalsIgnoreCase("prefetch")) 
                    {
                        eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;
                    } 
                    else 
                    {
                        eSdkUsageMode = YuMeSdkUsageMode.NONE;
                    }
                } 
                else 
                {
                    eSdkUsageMode = YuMeSdkUsageMode.NONE;
                }
                // NONE is assigned even when the text is unknown, replacing whatever mode the
                // params held before.
                defaultAdParams.eSdkUsageMode = eSdkUsageMode;
                
                // Slot Type
                final String slotType = jsonOuterContainer.getString("ad_slot");
                final YuMeAdBlockType eAdBlockType = parseAdBlockType(slotType);
                defaultAdParams.eAdBlockType = eAdBlockType;
                
                // Timeouts
                defaultAdParams.videoTimeout = jsonOuterContainer.getInt("streaming_timeout_seconds");    
                
                //High Bit Rate
                boolean bHighBitRate = jsonOuterContainer.getBoolean("support_high_bitrate");
                // getBoolean also accepts the strings "true" or "false" in place of JSON booleans;
                // other text throws and stops parsing here.
                defaultAdParams.bSupportHighBitRate = bHighBitRate; 
                
                // Auto Network Detection
                boolean bAutoNetworkSupport = jsonOuterContainer.getBoolean("auto_detect_network");
                defaultAdParams.bSupportAutoNetworkDetect = bAutoNetworkSupport; 
                
                // Fetching Supported Formats
                final JSONArray supportedFormats = jsonOuterContainer.getJSONArray("supported_video_formats");
                // The array comes from getJSONArray, which throws when the key is missing, so this
                // block either runs or parsing has already stopped.
                if (supportedFormats != null) 
                {
                    final List<YuMeVideoAdFormat> adFormats = new ArrayList<YuMeVideoAdFormat>();
                    
                    // Each entry is checked against "hls", "mp4" and "3gpp", ignoring case, and
                    // keeps its order; unknown names are dropped. For example,
                    // ["mp4","webm","HLS"] gives [VIDEO_MP4, VIDEO_HLS].
                    for (int count = 0; count < supportedFormats.length(); count++) 
                    {
                        if (supportedFormats.getString(count).equalsIgnoreCase("hls")) 
                        {
                            adFormats.add(YuMeVideoAdFormat.VIDEO_HLS);
                        }

                        if (supportedFormats.getString(count).equalsIgnoreCase("mp4")) 
                        {
                            adFormats.add(YuMeVideoAdFormat.VIDEO_MP4);
                        }

                        if (supportedFormats.getString(count).equalsIgnoreCase("3gpp")) 
                        {
                            adFormats.add(YuMeVideoAdFormat.VIDEO_3GPP);
                        }
                    }
                    
                    // The old priority list is replaced outright, even by an empty list when no
                    // entry was recognised.
                    defaultAdParams.videoAdFormatsPriorityList = adFormats;
                }
                
                // Fetching User Defined Parameters
                
                // Ad Server
                final String adServerUrl = jsonOuterContainer.getString("ad_server_url");
                // Taken exactly as given; an empty string overwrites any earlier server URL.
                defaultAdParams.adServerUrl = adServerUrl;
                
                // Domain
                final String domainId = jsonOuterContainer.getString("ad_domain");
                defaultAdParams.domainId = domainId;
                
                // QS Params
                final String qsParams = jsonOuterContainer.getString("additional_params");
                defaultAdParams.qsParams = qsParams;
                
                // Ad Timeout
                defaultAdParams.adTimeout = jsonOuterContainer.getInt("request_timeout_seconds"); 
                
                // ControlBarToggle
                final boolean bEnableCBToggle = jsonOuterContainer.getBoolean("enable_controlbar_toggle"); 
                // Only valid JSON booleans, or the text "true"/"false", get this far.
                defaultAdParams.bEnableCBToggle = bEnableCBToggle;
                
                // Play Type
                YuMePlayType ePlayType;
                final String playType = jsonOuterContainer.getString("play_type");
                // "click_to_play" and "auto_play" are recognised, ignoring case; anything else,
                // including invalid text, becomes NONE.
                if(StringChecks.isValid(playType))
                {
                    if(playType.equalsIgnoreCase("click_to_play"))
                    {
                        ePlayType = YuMePlayType.CLICK_TO_PLAY;
                    }
                    else if(playType.equalsIgnoreCase("auto_play"))
                    {
                        ePlayType = YuMePlayType.AUTO_PLAY;
                    }
                    else
                    {
                        ePlayType = YuMePlayType.NONE;
                    }
                }
                else
                {
                    ePlayType = YuMePlayType.NONE;
                }
                defaultAdParams.ePlayType = ePlayType;
                
                // Orientation Support
                final boolean bOverrideOrientation = jsonOuterContainer.getBoolean("override_orientation"); 
                defaultAdParams.bOverrideOrientation = bOverrideOrientation;
                
                // Location Support
                final boolean bEnableLocation = jsonOuterContainer.getBoolean("enable_location_support");
                defaultAdParams.bEnableLocationSupport = bEnableLocation;
                
                // File Logging
                final boolean bEnableFileLogging = jsonOuterContainer.getBoolean("enable_file_logging");
                defaultAdParams.bEnableFileLogging = bEnableFileLogging;
                
                // Console Logging
                final boolean bEnableConsoleLogging = jsonOuterContainer.getBoolean("enable_console_logging");
                defaultAdParams.bEnableConsoleLogging = bEnableConsoleLogging;
                
                // Auto Play
                final boolean bAutoPlay = jsonOuterContainer.getBoolean("auto_play_streaming_ads");
                defaultAdParams.bAutoPlayStreamingAds = bAutoPlay;
                
                // Caching Enabled
                final boolean bEnableCaching = jsonOuterContainer.getBoolean("enable_caching");
                defaultAdParams.bEnableCaching = bEnableCaching;
                
                // Enable AutoPrefetch
                final boolean bEnableAutoPrefetch = jsonOuterContainer.getBoolean("enable_auto_prefetch");
                defaultAdParams.bEnableAutoPrefetch = bEnableAutoPrefetch;
                
                // Storage Size
                final int storageSize = jsonOuterContainer.getInt("storage_size_mb");
                // getInt also converts numeric strings and truncates doubles, so 50.9 becomes 50
                // MB.
                defaultAdParams.storageSize = storageSize;
                
                // Storage Mode
                final String storageMode = jsonOuterContainer.getString("storage_mode");
                YuMeStorageMode eStorageMode;
                // Same pattern as the other enums: "internal" or "external", ignoring case,
                // otherwise NONE.
                if(StringChecks.isValid(storageMode))
                {
                    if(storageMode.equalsIgnoreCase("internal"))
                    {
                        eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;
                    }
                    else if(storageMode.equalsIgnoreCase("external"))
                    {
                        eStorageMode = YuMeStorageMode.EXTERNAL_STORAGE;
                    }
                    else
                    {
                        eStorageMode = YuMeStorageMode.NONE;
                    }
                }
                else
                {
                    eStorageMode = YuMeStorageMode.NONE;
                }
                defaultAdParams.eStorageMode = eStorageMode;
                
                // Auto Play Streaming Ads
                final boolean bAutoPlayStreamingAds = jsonOuterContainer.getBoolean("auto_play_streaming_ads");
                // This key is read a second time, so its value is assigned twice; both reads give
                // the same result.
                defaultAdParams.bAutoPlayStreamingAds = bAutoPlayStreamingAds;
            }
        }
        catch (JSONException e)
        {
            // A parse failure is only logged. The partly updated params object is still returned
            // and stored by the caller.
            e.printStackTrace();
            logger.error("JSON Exception Retrieve Nimbus Ad Params JSON Object.");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("JSON Exception Retrieve Nimbus Ad Params JSON Object.");
        }
        
        // Always the host's params object, whether or not parsing finished.
        return defaultAdParams;
    }
    
    private String buildSdkParamsJson(final YuMeAdParams adParams)
    {
        // Wraps the ad params and native custom params under two keys. Returns the JSON text, or
        // null when building the outer object throws.
        String jsonParamsStr = null;
        JSONObject jsonParams = null;
        
        // JSON Construction
        try
        {
            jsonParams = new JSONObject();
            
            // Ad Params
            final JSONObject jsonAdParams = buildAdParamsJson(adParams);
            // buildAdParamsJson returns null on its own failure. That does not throw here, so a
            // partly built message can still be produced.
            jsonParams.put("ad_params", jsonAdParams);
            
            // Custom Params
            final JSONObject jsonCustomParams = buildCustomParamsJson();
            // The custom params need jsSdkResources set by YuMeJSSDKHandler_GetJSSDKResources,
            // because they include the JS SDK version.
            jsonParams.put("native2js_custom_params", jsonCustomParams);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            logger.error("JSON Exception creating JS SDK Params JSON Object.");
            jsonParams = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("JSON Exception creating JS SDK Params JSON Object.");
            jsonParams = null;
        }
        
        logger.debug("Final JS SDK Params JSON body created :" + jsonParams);
        
        if (jsonParams != null) 
        {
            // The JS side receives the serialized text, not the JSONObject.
            jsonParamsStr = jsonParams.toString();
        }
        
        return jsonParamsStr;
    }
    
    private JSONObject buildAdParamsJson(final YuMeAdParams adParams)
    {
        JSONObject jsonAdParams = null;
        
        try
        {
            // Mirrors parseAdParams in reverse, using the same key names so JS and native agree.
            // Returns null if any put or field access throws.
            jsonAdParams = new JSONObject();
            
            // SDK Usage Mode
            String playMode = "none";
            // Mapped to the same lowercase words parseAdParams accepts. NONE and any other mode go
            // out as "none".
            if(adParams.eSdkUsageMode == YuMeSdkUsageMode.STREAMING_MODE)
            {
                playMode = "streaming";
            }
            else if(adParams.eSdkUsageMode == YuMeSdkUsageMode.PREFETCH_MODE)
            {
                playMode = "prefetch";
            }
            jsonAdParams.put("sdk_usage_mode", playMode);
            
            // Slot Type
            final YuMeAdBlockType eSlotType = adParams.eAdBlockType;
            // The enum value itself is stored here, unlike sdk_usage_mode which is mapped to
            // lowercase text.
            jsonAdParams.put("ad_slot", eSlotType);
            
            // Log Level
            String logLevel = "none";
            // Always "none"; the params object has no log level that feeds into this.
            jsonAdParams.put("log_level", logLevel);
            
            // Video Timeout
            jsonAdParams.put("streaming_timeout_seconds", adParams.videoTimeout);
            
            // High Bit Rate
            jsonAdParams.put("support_high_bitrate", adParams.bSupportHighBitRate);
            
            // Auto Network Detection support
            jsonAdParams.put("auto_detect_network", adParams.bSupportAutoNetworkDetect);
            
            // Supported Video Formats
            final JSONArray jsonSupportedFormats = new JSONArray();
            // A null priority list produces an empty JSON array rather than omitting the key.
            if(adParams.videoAdFormatsPriorityList != null)
            {
                for(int index = 0; index < adParams.videoAdFormatsPriorityList.size(); index++)
                {
                    jsonSupportedFormats.put(adParams.videoAdFormatsPriorityList.get(index));
                }
            }
            jsonAdParams.put("supported_video_formats", jsonSupportedFormats);
            
            // Ad Server Url
            jsonAdParams.put("ad_server_url", adParams.adServerUrl);
            
            // Ad Domain Id
            jsonAdParams.put("ad_domain", adParams.domainId);
            
            // QS Params
            if (adParams.qsParams == null)
            {
                // A null query string is sent as "" so the key is always present.
                jsonAdParams.put("additional_params", "");
            } 
            else 
            {
                jsonAdParams.put("additional_params", adParams.qsParams);
            }
            
            // Ad Timeout
            jsonAdParams.put("request_timeout_seconds", adParams.adTimeout);
            
            // Control Bar Toggle
            jsonAdParams.put("enable_controlbar_toggle", adParams.bEnableCBToggle);
            
            // Play Type
            jsonAdParams.put("play_type", adParams.ePlayType);
            
            // Orientation Support
            jsonAdParams.put("override_orientation", adParams.bOverrideOrientation);
            
            // Tap To Calendar
            jsonAdParams.put("enable_tap_to_calendar", false);
            
            // Location Support
            jsonAdParams.put("enable_location_support", adParams.bEnableLocationSupport);
            
            // File Logging
            jsonAdParams.put("enable_file_logging", adParams.bEnableFileLogging);
            
            // Console Logging
            jsonAdParams.put("enable_console_logging", adParams.bEnableConsoleLogging);
            
            // Auto Play
            jsonAdParams.put("auto_play_streaming_ads", adParams.bAutoPlayStreamingAds);
            
            // Caching Enabled
            jsonAdParams.put("enable_caching", adParams.bEnableCaching);
           
            // Enable AutoPrefetch
            jsonAdParams.put("enable_auto_prefetch", adParams.bEnableAutoPrefetch);
            
            // Storage Size
            jsonAdParams.put("storage_size_mb", adParams.storageSize);
            
            // Storage Mode
            String storageMode = "none";
            // Mapped the same way as the usage mode, with NONE and unknown values sent as "none".
            if(adParams.eStorageMode == YuMeStorageMode.INTERNAL_STORAGE)
            {
                storageMode = "internal";
            }
            else if (adParams.eStorageMode == YuMeStorageMode.EXTERNAL_STORAGE) 
            {
                storageMode = "external";
            }
            jsonAdParams.put("storage_mode", storageMode);
            
            // Auto Play Streaming Ads
            jsonAdParams.put("auto_play_streaming_ads", adParams.bAutoPlayStreamingAds);
            
            // Populate CDN Params
            jsonAdParams.put("cdn_url", adParams.cdnUrl);
            
            // Should Use HTTPS Params
            jsonAdParams.put("use_https", adParams.bUseHttps);          
        }
        catch (JSONException e)
        {
            // Returning null here leaves the caller's message without ad params rather than
            // failing the whole init.
            e.printStackTrace();
            logger.error("JSON Exception creating AD Params JSON Object.");
            jsonAdParams = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("JSON Exception creating Ad Params JSON Object.");
            jsonAdParams = null;
        }
        
        logger.debug("Final Ad Params JSON body created :" + jsonAdParams);
        
        return jsonAdParams;
    }
    
    private JSONObject buildCustomParamsJson()
    {
        JSONObject jsonCustomParams = null;
        
        try
        {
            // Describes the native environment to the JS side: SDK versions, device type,
            // connection type, user agent and feature support. Returns null if any step except the
            // TTC check throws.
            jsonCustomParams = new JSONObject();
            
            // TTC Support
            boolean hasTTCSupport = false;
            try
            {
                // A TTC lookup failure is printed and leaves hasTTCSupport false, so the rest of
                // the object is still built.
                hasTTCSupport = sdk.getBsp().YuMeBSP_IsTTCSupported();
            }
            catch (YuMeBSPException e)
            {
                e.printStackTrace();
            }
            
            // Native SDK Version
            final String nativeVerStr = NativeSdkVersion.getVersion();
            jsonCustomParams.put("native_sdk_version", nativeVerStr);
            
            // JS SDK Version
            final String jsSdkVerStr = jsSdkResources.sdkVersion;
            // Throws NullPointerException when no resources have been stored yet; the generic
            // catch below turns that into a null result.
            jsonCustomParams.put("js_sdk_version", jsSdkVerStr);
            
            // Device Type
            YuMeDeviceType eDeviceType = null;
            // "phone" is the fallback: only TABLET and TELEVISION change it, to "tablet" and
            // "conn_tv".
            String deviceType = "phone";
            eDeviceType = sdk.getBsp().YuMeBSP_GetDeviceType();
            if(eDeviceType == YuMeDeviceType.TABLET)
            {
                deviceType = "tablet";
            }
            else if(eDeviceType == YuMeDeviceType.TELEVISION)
            {
                deviceType = "conn_tv";
            }
            jsonCustomParams.put("device_type", deviceType);
            
            // Device DPI
            final String dpiInfo = "";
            // Always an empty string; no DPI value is computed.
            jsonCustomParams.put("device_dpi", dpiInfo);
            
            // Connection Status
            final String connType = sdk.getBsp().YuMeBSP_GetConnectionType().toString();
            jsonCustomParams.put("active_connection_type", connType);
            
            // User Agent
            String userAgent = sdk.getBsp().YuMeBSP_GetYuMeUserAgent();
            jsonCustomParams.put("yume_user_agent", userAgent);
            
            // Call Operation Support
            boolean hasCallSupport = sdk.getBsp().YuMeBSP_IsCallOperationSupported();
            jsonCustomParams.put("call_support", hasCallSupport);
            
            // Calendar support is the TTC result gathered at the top of the method.
            jsonCustomParams.put("calendar_support", hasTTCSupport);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            logger.error("JSON Exception creating Custom Params JSON Object.");
            jsonCustomParams = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            logger.error("JSON Exception creating Custom Params JSON Object.");
            jsonCustomParams = null;
        }
        
        logger.debug("Final Custom Params JSON body created :" + jsonCustomParams);
        
        return jsonCustomParams;
    }
    
    // ------------------------------------- Utility Methods ---------------------------------- //
    
    private static YuMeAdBlockType parseAdBlockType(final String adBlockStr) 
    {
        // Static helper for both slot parsing paths. Names are matched ignoring case, and invalid
        // or unknown text gives NONE, for example "Midroll" gives MIDROLL and "pre-roll" gives
        // NONE.
        YuMeAdBlockType adBlockType = YuMeAdBlockType.NONE;
        
        if(StringChecks.isValid(adBlockStr)) 
        {
            if (adBlockStr.equalsIgnoreCase("preroll")) 
            {
                adBlockType = YuMeAdBlockType.PREROLL;
            } 
            else if (adBlockStr.equalsIgnoreCase("midroll")) 
            {
                adBlockType = YuMeAdBlockType.MIDROLL;
            } 
            else if (adBlockStr.equalsIgnoreCase("postroll")) 
            {
                adBlockType = YuMeAdBlockType.POSTROLL;
            }
        }
        
        return adBlockType;
    }
    
    /** 
     * @brief: Starting timeout timer for JS SDK Asset Downloads
     */
    public void startJSSdkAssetTimeoutTimer()
    {
        // Starting Timer
        if(assetTimeoutTimer == null)
        {
            // Default 60 seconds, replaced by the resources' own period only when it is positive;
            // for example 0 or -5 keeps 60, while 30 gives 30000 ms.
            int timeoutPeriod = 60;
            if(jsSdkResources.timeoutPeriod > 0)
            {
                timeoutPeriod = jsSdkResources.timeoutPeriod;
            }
            
            // Timer Configuration
            final int autoCloseDuration = 1000 * timeoutPeriod;
            logger.debug("Starting JS SDK Resources Fetching Timeout Timer (Seconds): " + autoCloseDuration);
            assetTimeoutTimer = new Timer();
            final TimerTask adTimeoutTimerTask = new AssetTimeoutTask(this);
            // One-shot schedule: the task runs once after the delay unless stopAssetTimeoutTimer
            // cancels it first. A second start while a timer exists does nothing.
            assetTimeoutTimer.schedule(adTimeoutTimerTask, autoCloseDuration);
        }
    }
    
    final void stopAssetTimeoutTimer()
    {
        // Stopping JS SDK Resources Fetching Timer
        logger.debug("Stopping JS SDK Resources Fetching Timeout Timer.");
        // Does nothing when no timer is running. Setting the field back to null lets
        // startJSSdkAssetTimeoutTimer create a new timer later.
        if(assetTimeoutTimer != null)
        {
            assetTimeoutTimer.cancel();
            assetTimeoutTimer = null;
        }
    }
    
    /** 
     * @brief: Aborts the JS SDK resource downloads once the timeout timer has expired
     */
    final void handleAssetTimeout()
    {
        // The timer is stopped first so it cannot fire again, then pending downloads are aborted
        // and the list dropped before failure is reported. A late download response then finds no
        // list to update.
        stopAssetTimeoutTimer();
        sdk.getAssetDownloader().abortDownloads();
        clearResourceUrls();
        sdk.onInitCompleted(false, "JS SDK Resources Fetching Timeout Timer Expired.");
    }
}
