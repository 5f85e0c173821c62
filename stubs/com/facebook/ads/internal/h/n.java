/*
 * Stand-in for Facebook Audience Network's internal video player view (com.facebook.ads.internal.h.n).
 * The network's player is not rebuilt: this view plays through Android's MediaPlayer and posts on its
 * event bus a c event when playback starts, a d event every 250 ms while playing, an a_2 event on pause
 * and a b event on completion.
 */
package com.facebook.ads.internal.h;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.internal.e.d;
import com.facebook.ads.internal.h.c.c.g;

import java.io.IOException;

public class n extends View {
    private static final int TICK_MS = 250;

    private final d eventBus = new d();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private g state = g.IDLE;
    private boolean autoplay;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (state == g.STARTED) {
                eventBus.a(new com.facebook.ads.internal.h.c.a.d());
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public n(Context context) {
        super(context);
    }

    /** Creates the player. */
    public void g() {
        setBackgroundColor(Color.DKGRAY);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = g.PREPARED;
                if (autoplay) {
                    e();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = g.PLAYBACK_COMPLETED;
                eventBus.a(new com.facebook.ads.internal.h.c.a.b());
            }
        });
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setIsFullScreen(boolean fullScreen) {
    }

    public void setVideoURI(Uri uri) {
        try {
            player.reset();
            player.setDataSource(getContext(), uri);
            state = g.PREPARING;
            player.prepareAsync();
        } catch (IOException e) {
            state = g.ERROR;
        }
    }

    public d getEventBus() {
        return eventBus;
    }

    public g getState() {
        return state;
    }

    public int getCurrentPosition() {
        return hasMedia() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasMedia() ? player.getDuration() : 0;
    }

    /** Whether the player has a prepared video: not idle, preparing or failed. */
    private boolean hasMedia() {
        return state != g.IDLE && state != g.PREPARING && state != g.ERROR;
    }

    /** Seeks to the position in milliseconds. */
    public void a(int position) {
        if (hasMedia()) {
            player.seekTo(position);
        }
    }

    /** Pauses. */
    public void d() {
        if (state == g.STARTED) {
            player.pause();
            state = g.PAUSED;
            handler.removeCallbacks(tick);
            eventBus.a(new com.facebook.ads.internal.h.c.a.a_2());
        }
    }

    /** Starts or resumes. */
    public void e() {
        if (state == g.PREPARED || state == g.PAUSED || state == g.PLAYBACK_COMPLETED) {
            player.start();
            state = g.STARTED;
            eventBus.a(new com.facebook.ads.internal.h.c.a.c());
            handler.postDelayed(tick, TICK_MS);
        }
    }

    /** Stops and releases the player. */
    public void f() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
        state = g.IDLE;
    }
}
