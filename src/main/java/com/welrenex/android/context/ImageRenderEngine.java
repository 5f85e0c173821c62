/*
 * Downloads and decodes the image while the engine is being constructed, so construction blocks on
 * the network and any failure surfaces as HighlanderException before a view exists. makeView then
 * only wraps the decoded bitmap.
 */
package com.welrenex.android.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.welrenex.android.resource.id.IDs;
import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import llc.ufwa.util.WebUtil;

/**
 * Shows the image at IMAGE_URL, fetched when the engine is made (off the main thread); a tap is a click through to
 * CLICK_THROUGH_URL.
 */
class ImageRenderEngine extends ViewRenderEngine {

	private final Bitmap image;

	ImageRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener)
			throws HighlanderException {
		super(context, properties, listener);
		String url = required(properties, "IMAGE_URL");
		// try-with-resources closes the stream. Any exception, including a malformed URL, is
		// turned into HighlanderException.
		try (InputStream in = WebUtil.doGetInputStream(new URL(url), new HashMap<String, String>())) {
			image = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			throw new HighlanderException("can't fetch the image " + url, e);
		}
		// decodeStream returns null when the bytes are not an image it can decode.
		if (image == null) {
			throw new HighlanderException("not an image: " + url);
		}
	}

	@Override
	View makeView() {
		ImageView view = new ImageView(context);
		view.setId(IDs.image);
		view.setImageBitmap(image);
		// FIT_CENTER keeps the aspect ratio, so any space left around the image shows the black
		// background.
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setBackgroundColor(Color.BLACK);
		view.setOnClickListener(clickThrough());
		return view;
	}
}
