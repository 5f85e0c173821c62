package com.welrenex.android.context;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.VideoView;

import com.welrenex.android.resource.id.IDs;
import com.welrenex.highlander.engine.render.RenderEngineListener;
import com.welrenex.highlander.exception.HighlanderException;

import java.util.Map;

/**
 * Plays the video at VIDEO_URL once it is on screen, and reports its start and end; a tap is a click through to
 * CLICK_THROUGH_URL.
 */
class VideoRenderEngine extends ViewRenderEngine {

	private final String url;
	private VideoView video;
	private boolean completed;

	VideoRenderEngine(Context context, Map<String, String> properties, RenderEngineListener listener)
			throws HighlanderException {
		super(context, properties, listener);
		url = required(properties, "VIDEO_URL");
	}

	@Override
	View makeView() {
		video = new VideoView(context);
		video.setId(IDs.video);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				callback.onVideoStarted();
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				completed = true;
				callback.onVideoComplete(false);
			}
		});
		video.setOnClickListener(clickThrough());
		video.setVideoURI(Uri.parse(url));
		return video;
	}

	@Override
	public void adViewShown() {
		super.adViewShown();
		video.start();
	}

	@Override
	public void onDismissed() {
		// a video that already ended has reported so; this reports one cut short as skipped
		if (!completed) {
			callback.onVideoComplete(true);
		}
		video.stopPlayback();
		super.onDismissed();
	}
}
