/*
 * Wraps one concrete render engine, chosen at construction from marker keys in the properties, and
 * forwards the ad view calls to it. The constructor reads the five SELECT_ENGINE_TYPE_* entries,
 * picks the first one present in a fixed order, and asks the context to build that engine with the
 * same properties and listener.
 */
package com.welrenex.highlander.engine.render;

import com.welrenex.context.WelreNexContext;
import com.welrenex.highlander.engine.CreateAdCallback;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypeDetectionRenderEngine extends DefaultRenderEngine {
	private static final Logger logger = LoggerFactory.getLogger(TypeDetectionRenderEngine.class);
	private final WelreNexContext context;
	private final RenderEngine internalEngine;
	private final RenderEngineListener listener;
	
	/**
	 * Keys whose presence in the properties selects an engine. Only a non-null, non-empty value
	 * counts, and the value itself is only logged.
	 */
	public static final String SELECT_ENGINE_TYPE_URL_WEBVIEW = "SELECT_ENGINE_TYPE_URL_WEBVIEW";
	public static final String SELECT_ENGINE_TYPE_MRAID = "SELECT_ENGINE_TYPE_MRAID";
	public static final String SELECT_ENGINE_TYPE_VAST = "SELECT_ENGINE_TYPE_VAST";
	public static final String SELECT_ENGINE_TYPE_IMAGE = "SELECT_ENGINE_TYPE_IMAGE";
	public static final String SELECT_ENGINE_TYPE_CUSTOM_VIDEO = "SELECT_ENGINE_TYPE_CUSTOM_VIDEO";

	

	
	
	
	
	public TypeDetectionRenderEngine(WelreNexContext context,Map<String, String> properties, RenderEngineListener listener) throws HighlanderException{
		super(properties);		
		this.context = context;
		this.listener = listener;
		
		
		String selectWebView = getProperties().get(SELECT_ENGINE_TYPE_URL_WEBVIEW);
		String selectMraid = getProperties().get(SELECT_ENGINE_TYPE_MRAID);
		String selectVAST = getProperties().get(SELECT_ENGINE_TYPE_VAST);
		String selectImage = getProperties().get(SELECT_ENGINE_TYPE_IMAGE);
		String selectCustomVid = getProperties().get(SELECT_ENGINE_TYPE_CUSTOM_VIDEO);

		
		// Checked in the order webview, MRAID, VAST, image, custom video, so if several keys are
		// set the earliest wins. For example, with both VAST and image set, the VAST engine is
		// built.
		if (selectWebView != null && !selectWebView.isEmpty()) {
			logger.info("selected webview render engine " + selectWebView);
			internalEngine = context.createURLWebRenderEngine(context, getProperties(), listener);
		} else if (selectMraid != null && !selectMraid.isEmpty()) {
			logger.info("selected mraid render engine " + selectMraid);
			internalEngine = context.createMraidRenderEngine(context, getProperties(), listener);
		} else if (selectVAST != null && !selectVAST.isEmpty()) {
			logger.info("selected vast render engine " + selectVAST);
			internalEngine = context.createVastRenderEngine(context, getProperties(), listener);
		} else if (selectImage != null && !selectImage.isEmpty()) {
			logger.info("selected image render engine " + selectImage);
			internalEngine = context.createImageViewRenderEngine(context, getProperties(), listener);
		} else if (selectCustomVid != null && !selectCustomVid.isEmpty()) {
			logger.info("selected custom video engine " + selectCustomVid);
			internalEngine = context.createCustomVideoRenderEngine(context, getProperties(), listener);
		}else{
			logger.info("couldn't detect ad type");
			throw new HighlanderException("Could not render ad unit");
		}
		
	}

	/**
	 * Delegates straight to the chosen engine; the callback and any HighlanderException come from
	 * it.
	 */
	@Override
	public void createAdView(CreateAdCallback onComplete) throws HighlanderException {
		
		internalEngine.createAdView(onComplete);
	}

	/**
	 * Logs the wrapped engine, then forwards the shown notification to it.
	 */
	@Override
	public void adViewShown() {
		logger.debug("ad view shown " + internalEngine);
		if (internalEngine != null) {
			internalEngine.adViewShown();
		}
	}
}
