/*
 * Every platform fact and factory the ad code needs goes through this one interface, so shared
 * code such as AssetsRunnable and AdClientImpl reads storage and the ad id from it rather than
 * from Android's own context. Render engines come from one factory per ad format, each handed a
 * context, the reply properties and a listener.
 */
package com.welrenex.context;

import android.os.Handler;

import com.welrenex.highlander.engine.EngineListener;
import com.welrenex.highlander.engine.JavascriptRedirectSolicitEngine;
import com.welrenex.highlander.engine.render.RenderEngine;
import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.io.File;
import java.util.Map;

import llc.ufwa.concurrency.Callback;

/**
 * The device the ad engine runs on: its storage, facts for ad requests, and the render engines that show ads there.
 */
public interface WelreNexContext {

	/**
	 * AssetsRunnable writes its downloads into the folder returned for "assets" and tests files
	 * there with isFile to skip ones already fetched, so the folder must be writable.
	 */
	File getPrivateDir(String name);

	boolean isTablet();

	Handler getMainThreadHandler();

	String getUserAgent();

	String getBuild();

	boolean isNetworkConnected();

	/**
	 * AdClientImpl passes this id to the service DAO when it fetches the postitial configuration.
	 */
	String getAdID();

	/** Width and height in pixels, -1 where unknown. */
	int[] getScreenWidthAndHeight();

	/** GPS_FOUND, GPS_LAT and GPS_LONG. */
	Map<String, String> getLocation();

	String getNetworkType();

	String getCarrier();

	String getAppName();

	String getIMEI();

	String getDeviceMake();

	String getDeviceManufacturer();

	String getDeviceProduct();

	String getDeviceModel();

	String getDeviceOperatingSystem();

	String getDeviceOSVersion();

	String getDeviceOSVersionName();

	String getPackageName();

	String getIOSIDV();

	String getAndroidID();

	RenderEngine createURLWebRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	RenderEngine createURLVideoRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	RenderEngine createVastRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	RenderEngine createImageViewRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	RenderEngine createMraidRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	RenderEngine createCustomVideoRenderEngine(WelreNexContext context, Map<String, String> properties,
			RenderEngineListener listener) throws HighlanderException;

	/**
	 * Returns nothing; the loaded ad arrives only later, through onLoaded.
	 */
	void createRequestingWebView(WelreNexContext context, Map<String, String> properties, EngineListener listener,
			Callback<Void, JavascriptRedirectSolicitEngine.JavascriptLoadedAd> onLoaded) throws HighlanderException;
}
