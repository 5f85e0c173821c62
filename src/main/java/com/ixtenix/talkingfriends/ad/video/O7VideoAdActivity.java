/*
 * Plays a video ad full screen on a SurfaceView, draws close, replay, mute and countdown overlays
 * over it, and reports playback events by firing tracking URLs and running script calls through
 * Comm under the hash passed in the intent. onCreate registers the activity with Comm, builds the
 * view tree and reports an impression. The player is created only when a counter reaches three:
 * onResume, window focus and surface creation each add one, and undoing any of them releases the
 * player. Once the player is prepared, a 250 ms repeating task samples its position on the main
 * thread to update the countdown, report quartiles in order and close the ad if playback stalls.
 * Other code drives the buttons, clicks and closing through the Comm interface methods, which post
 * their view changes to the main looper.
 */
package com.ixtenix.talkingfriends.ad.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.ads.R;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.clips.S2SClips;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import o7.org.nexage.sourcekit.util.HttpTools;
import o7.org.nexage.sourcekit.vast.model.TRACKING_EVENTS_TYPE;
import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class O7VideoAdActivity extends Activity implements SurfaceHolder.Callback, Comm.O7VideoAdActivityInterface {

    /**
     * Divisor for overlay sizes: each square overlay is min(parent width, parent height) / 10, so
     * a 1080x1920 parent gives 108 px squares.
     */
    private static final float BTN_RATIO = 10.0f;
    private static final int PLAY_STATE = 3;
    private O7MediaPlayer mediaPlayer;
    private RelativeLayout rootLayout;
    private SurfaceView surfaceView;
    private String hash;
    /**
     * Number of readiness conditions currently met (resumed, focused, surface created); the player
     * exists only while this equals 3.
     */
    private int resumed;
    private ImageButton closeButton;
    private ImageButton replayButton;
    private MuteButton muteButton;
    private CounterCircle counterCircle;
    /**
     * Orientation at creation; used to lock the sensor orientation and to pick the opposite lock
     * when the video shape disagrees with the screen.
     */
    int startupOrientation;
    /**
     * Last surface size applied by setupSurfaceViewGeom, so repeated layouts with the same fit are
     * skipped and the fullscreen report does not repeat for them.
     */
    private int prevSurfaceWidth;
    private int prevSurfaceHeight;
    /**
     * Written only on the main thread by enableClick; until then taps on the background are
     * ignored.
     */
    private boolean clickEnabled;
    private ProgressBar progressBar;
    /**
     * Lets interface calls and timer threads move view and player work onto the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledThreadPoolExecutor timer;
    private ScheduledFuture progressBarTimer;
    /**
     * Index of the next quartile report, 0 (start) to 4 (completion); checkQuartiles advances it
     * by at most one per call and it ends at 5.
     */
    private int quartile;
    /**
     * Last sampled playback position in ms; playVideo seeks here, so a player rebuilt after a
     * pause continues from it, and replay resets it to 0.
     */
    private int lastValidPos;
    /**
     * Current fingerprint strip, kept so a later strip can replace it instead of stacking.
     */
    private RelativeLayout fingerPrintView;

    // Debug logging hook; intentionally does nothing.
    private static void LOGThis(String message) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LOGThis("onCreate = " + savedInstanceState);

        // A recreated instance (saved state present) is closed at once instead of rebuilt; hash
        // stays null, which onDestroy uses to skip teardown.
        if (savedInstanceState != null) {
            finish();
        } else {
            startupOrientation = getResources().getConfiguration().orientation;
            // Locks to the sensor variant of the current orientation: the device may flip 180
            // degrees but cannot switch between portrait and landscape.
            setRequestedOrientation(startupOrientation == Configuration.ORIENTATION_PORTRAIT
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Get creating hash...
            hash = getIntent().getStringExtra("adInstance");
            LOGThis("hash = " + hash);

            // Register...
            Comm.registerTarget(hash, this);

            // Order matters: the timer pool must exist before playback schedules ticks, and
            // rootLayout must exist before the create* calls, which each add a child to it.
            // Children added later draw on top, so the progress spinner sits above the buttons and
            // the video.
            createTimers();

            createRootLayout();

            createSurface();
            createCloseButton();
            createReplayButton();
            createMuteButton();
            createCounterCircle();
            createProgressBar();

            // Fires once per fresh launch, before any playback.
            reportImpression();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LOGThis("hash = " + hash);

        // hash is null only when onCreate finished a restored instance; then no timers or Comm
        // registration exist, so teardown is skipped.
        if (hash != null) {
            destroyTimers();
            // Kill JS object...
            Comm.execJS(hash, "finish();");
            // Finish the current call...
            Comm.submitCallAsync(hash, new Comm.CommRunnable() {
                @Override
                public void run(Comm.CommIF clips) {
                    ((S2SClips.LocalCommIF) clips).runDelayedClosingRoutine();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // onResume is one of the three resume() sources; onPause below is its matching pause().
        super.onResume();
        Util.enableImmersiveMode(this);
        resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus gain and loss count as one readiness condition, so a dialog or notification shade
        // over the ad releases and later rebuilds the player.
        if (hasFocus) {
            resume();
        } else {
            pause();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed until the close button is shown; then it reports a close like the
        // button does.
        if (closeButton.isShown()) {
            reportClose();
            super.onBackPressed();
        }
    }

    /**
     * Fits the video inside rootLayout while keeping its aspect ratio, and flips the orientation
     * lock when video and screen disagree. Example: a 1280x720 video (ar 1.78) in a 1080x1920 root
     * (sar 0.56) gives w=1080, h=607, but (ar-1)*(sar-1) is negative, so landscape is requested
     * instead of resizing. After rotation the root is 1920x1080, the product is positive,
     * fullscreen is reported and the surface becomes 1920x1080. If either ratio is exactly 1 the
     * product is 0: the size is applied with no rotation and no report.
     */
    private void setupSurfaceViewGeom() {
        // Skipped after destroy(), because a released player must not be queried; called both from
        // layout changes and from the player's size callback.
        if (mediaPlayer != null && !mediaPlayer.destroyed) {
            int vw = mediaPlayer.getVideoWidth();
            // Width and height stay 0 until the player knows the video size, so early layouts
            // leave the surface at 1x1.
            if (vw != 0) {
                int vh = mediaPlayer.getVideoHeight();
                if (vh != 0) {
                    float ar = 1.0f * vw / vh;
                    int sw = rootLayout.getWidth();
                    int sh = rootLayout.getHeight();
                    float sar = 1.0f * sw / sh;
                    int w;
                    int h;

                    LOGThis("vw = " + vw);
                    LOGThis("vh = " + vh);
                    LOGThis("sw = " + sw);
                    LOGThis("sh = " + sh);

                    if (ar > sar) {
                        w = sw;
                        h = (int) (w / ar);
                    } else {
                        h = sh;
                        w = (int) (h * ar);
                    }
                    if (w != prevSurfaceWidth || h != prevSurfaceHeight) {
                        if ((ar - 1.0f) * (sar - 1.0f) < 0.0f) {
                            // Looks like orientation won't match aspect ratio...
                            setRequestedOrientation(startupOrientation == Configuration.ORIENTATION_PORTRAIT
                                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        } else {
                            prevSurfaceWidth = w;
                            prevSurfaceHeight = h;

                            // Entering full screen...
                            if ((ar - 1.0f) * (sar - 1.0f) > 0.0f) {
                                reportEnterFullScreen();
                            }

                            RelativeLayout.LayoutParams lpc = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                            lpc.width    = w;
                            lpc.height   = h;
                            lpc.addRule(RelativeLayout.CENTER_IN_PARENT);

                            surfaceView.setLayoutParams(lpc);

                            // Makes the surface buffer match the view size, so the frame is not
                            // scaled to a different buffer.
                            surfaceView.getHolder().setFixedSize(w, h);

                            LOGThis("w = " + w);
                            LOGThis("h = " + h);
                        }
                    }
                }
            }
        }
    }

    private void createRootLayout() {
        // Re-fits the surface whenever the root's bounds change, e.g. after the orientation flip
        // requested above.
        rootLayout = new RelativeLayout(this) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                if (changed) {
                    setupSurfaceViewGeom();
                }
            }
        };

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        rootLayout.setLayoutParams(lp);
        setContentView(rootLayout);

        // Background taps open the click-through only after enableClick; the child buttons take
        // their own taps first.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickEnabled) {
                    clicked();
                }
            }
        });
    }

    private void createSurface() {
        surfaceView = new SurfaceView(this);

        // Starts at 1x1; resized once the video size is known
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(1, 1);
        surfaceView.setLayoutParams(lps);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Push buffers are needed for MediaPlayer output on old platform versions; newer ones
        // ignore this setting.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        rootLayout.addView(surfaceView);
    }

    private void createCloseButton() {
        // Uses MATCH_PARENT params so the first measure spec carries the parent's size; that size
        // is turned once into a fixed square of min(w, h) / 10 and reused on every later measure.
        closeButton = new ImageButton(this) {

            private int size;

            {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                setLayoutParams(lp);
                setScaleType(ImageView.ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Recomputed only while size is 0, so a measure with a zero spec is retried but a
                // rotation does not resize the button.
                if (size == 0) {
                    int spw = MeasureSpec.getSize(widthMeasureSpec);
                    int sph = MeasureSpec.getSize(heightMeasureSpec);
                    size = (int) (Math.min(spw, sph) / BTN_RATIO);

                    LOGThis("parentWidth = " + spw);
                    LOGThis("parentHeight = " + sph);
                    LOGThis("size = " + size);
                }
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                );
            }
        };

        final PorterDuffColorFilter pdcf = new PorterDuffColorFilter(Color.GRAY,
                PorterDuff.Mode.MULTIPLY);
        // Gray-tints the button while pressed. Returning false lets the click listener run; events
        // whose first pointer is not id 0 are consumed, so they cannot click.
        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (event.getPointerId(0) != 0) {
                    return true;
                }
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setColorFilter(pdcf);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    // A second finger, a cancel or a release all remove the tint.
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                return false;
            }
        });

        Drawable drawable = getResources().getDrawable(R.drawable.o7clips_btn_close);
        closeButton.setImageDrawable(drawable);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportClose();
                finish();
            }
        });

        // The button starts hidden; the GONE is posted, so it applies on the main loop after
        // addView below. enableCloseButton reveals it later.
        disableCloseButton();

        rootLayout.addView(closeButton);
    }

    private void createReplayButton() {

        // Same square sizing and press tint as the close button, anchored to the top left; a click
        // restarts the video.
        replayButton = new ImageButton(this) {

            private int size;

            {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                setLayoutParams(lp);
                setScaleType(ImageView.ScaleType.FIT_XY);
                setPadding(0, 0, 0, 0);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (size == 0) {
                    int spw = MeasureSpec.getSize(widthMeasureSpec);
                    int sph = MeasureSpec.getSize(heightMeasureSpec);
                    size = (int) (Math.min(spw, sph) / BTN_RATIO);

                    LOGThis("parentWidth = " + spw);
                    LOGThis("parentHeight = " + sph);
                    LOGThis("size = " + size);
                }
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                );
            }
        };

        final PorterDuffColorFilter pdcf = new PorterDuffColorFilter(Color.GRAY,
                PorterDuff.Mode.MULTIPLY);
        replayButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                if (event.getPointerId(0) != 0) {
                    return true;
                }
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        ((ImageView) v).setColorFilter(pdcf);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_UP:
                        ((ImageView) v).setColorFilter(null);
                        break;
                }
                return false;
            }
        });

        Drawable drawable = getResources().getDrawable(R.drawable.o7clips_btn_reload);
        replayButton.setImageDrawable(drawable);
        replayButton.setBackgroundColor(Color.TRANSPARENT);
        replayButton.setVisibility(View.VISIBLE);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replay();
            }
        });

        disableReplayButton();

        rootLayout.addView(replayButton);
    }

    private void createMuteButton() {
        muteButton = new MuteButton();
        rootLayout.addView(muteButton);
    }

    /**
     * Visibility changes here and in the other enable/disable methods are posted to the main
     * looper, so callers on any thread can use them.
     */
    @Override
    public void enableMuteButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                muteButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void disableMuteButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                muteButton.setVisibility(View.GONE);
            }
        });
    }

    private void createCounterCircle() {
        counterCircle = new CounterCircle();
        rootLayout.addView(counterCircle);
    }

    /**
     * Only notifies the script side; the player itself is left alone.
     */
    private void stop() {
        Comm.execJS(hash, "playerStopped();");
    }

    /**
     * The script is told first. quartile is not reset, so a replay after completion fires no
     * quartile reports again.
     */
    private void replay() {
        Comm.execJS(hash, "replay();");

        lastValidPos = 0;
        // With lastValidPos at 0 the override of seekTo skips the seek, so a completed player
        // restarts from the beginning on start().
        playVideo();
    }

    @Override
    public void enableCloseButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Fades the close button in over one second; it becomes visible when the animation
                // starts.
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(1000);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        closeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                closeButton.startAnimation(animation);
            }
        });
    }

    public void disableCloseButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                closeButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void enableReplayButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replayButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void disableReplayButton() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                replayButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void enableClick() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                clickEnabled = true;
            }
        });
    }

    private void createTimers() {
        // Holds ten core threads, though only the progress task is scheduled on it.
        timer = new ScheduledThreadPoolExecutor(10);
    }

    private void destroyTimers() {
        // Default shutdown policy stops periodic tasks, so the progress tick ends with the
        // activity.
        timer.shutdown();
    }

    private void createProgressBar() {
        // Indeterminate spinner centered over the video; it is hidden by the first tick that sees
        // the player playing.
        progressBar = new ProgressBar(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(params);

        rootLayout.addView(progressBar);
    }

    /**
     * Replaces any running tick with a new one every 250 ms starting now. Each tick posts its work
     * to the main thread, so player and view access stays on the UI thread.
     */
    private void startProgressBarTimer() {
        stopProgressBarTimer();
        progressBarTimer = timer.scheduleAtFixedRate(
                new Runnable() {

                    // With samples every 250 ms, 20 points cover 19 intervals, about 4.75 s of
                    // playback.
                    private static final int MAX_VIDEO_TRACKING_POINTS = 20;

                    // Recent positions used to spot a stall; it is only filled while the player is
                    // playing, not buffering and not seeking.
                    private LinkedList<Integer> videoProgressTracker = new LinkedList<Integer>();
                    // Captures the player at scheduling time; destroyMediaPlayer cancels this task
                    // before the player is released.
                    O7MediaPlayer mp = mediaPlayer;

                    @Override
                    public void run() {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (mp != null) {
                                        // A seek completion or buffering end resets the history,
                                        // so time spent waiting is not counted as a stall.
                                        if (mp.clearVideoTrackingPoints()) {
                                            videoProgressTracker.clear();
                                        }

                                        if (mp.o7IsPlaying()) {
                                            int pos = mp.o7GetCurrentPosition();

                                            LOGThis("videoProgressTracker = " + videoProgressTracker);

                                            // When the history is full the oldest sample is
                                            // dropped and compared with the newest; equal values,
                                            // e.g. 20 samples all at 12000 ms, mean no progress
                                            // for about 4.75 s, so the ad reports a close and
                                            // ends.
                                            if (videoProgressTracker.size() == MAX_VIDEO_TRACKING_POINTS) {
                                                int first = videoProgressTracker.removeFirst();
                                                int last = videoProgressTracker.getLast();
                                                if (last == first) {
                                                    reportClose();
                                                    finish();
                                                    return;
                                                }
                                            }
                                            LOGThis("isBufferingOrSeeking = " + mp.isBufferingOrSeeking());
                                            if (mp.isBufferingOrSeeking()) {
                                                videoProgressTracker.clear();
                                            } else {
                                                videoProgressTracker.addLast(pos);
                                            }

                                            int duration = mp.o7GetDuration();
                                            // Example: duration 30000 ms and position 12400 ms
                                            // give 17600 ms, shown as "17".
                                            setCounter(duration - pos);

                                            if (progressBar.isShown()) {
                                                progressBar.setVisibility(View.GONE);
                                            }

                                            // Quartiles are checked on every playing tick, which
                                            // is how start and the first three quartiles get
                                            // reported.
                                            checkQuartiles(mp, pos);
                                            lastValidPos = pos;
                                        }
                                    }
                                } catch (IllegalStateException ex) {
                                    LOGThis("" + ex);
                                }
                            }
                        });
                    }
                },
                0,
                250,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Fires both the creativeView and start tracking lists, then tells the script; called when
     * quartile 0 is reached.
     */
    private void reportStart() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.creativeView));
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.start));
        Comm.execJS(hash, "start();");
    }

    private void reportFirstQuartile() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.firstQuartile));
        Comm.execJS(hash, "firstQuartile();");
    }

    /**
     * The VAST midpoint event maps to the script's secondQuartile call.
     */
    private void reportSecondQuartile() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.midpoint));
        Comm.execJS(hash, "secondQuartile();");
    }

    private void reportThirdQuartile() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.thirdQuartile));
        Comm.execJS(hash, "thirdQuartile();");
    }

    /**
     * Reached through checkQuartiles at 100%, which needs the position to reach the full duration.
     */
    private void reportCompletion() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.complete));
        Comm.execJS(hash, "completed();");
    }

    private void reportPause() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.pause));
        Comm.execJS(hash, "pause();");
    }

    private void reportResume() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.resume));
        Comm.execJS(hash, "resume();");
    }

    private void reportEnterFullScreen() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.fullscreen));
        Comm.execJS(hash, "fullScreen();");
    }

    /**
     * Every close path calls this first: the close button, back, a stall, completion when Comm
     * asks for it, and close().
     */
    private void reportClose() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.b().get(TRACKING_EVENTS_TYPE.close));
        Comm.execJS(hash, "close();");
    }

    /**
     * Fires the URL list the model returns and tells the script; called once from onCreate.
     */
    private void reportImpression() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.e());
        Comm.execJS(hash, "impression();");
    }

    private void reportError() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.f());
        Comm.execJS(hash, "error();");
    }

    private void reportClick() {
        VASTModel vastModel = Comm.getVastModel(hash);
        fireUrls(vastModel.d().a());
        Comm.execJS(hash, "click();");
    }

    /**
     * A null list is ignored; otherwise each URL is requested once through HttpTools.httpGetURL in
     * list order, and duplicates are requested again.
     */
    public static void fireUrls(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                LOGThis("firing url = " + url);
                HttpTools.httpGetURL(url);
            }
        }
    }

    /**
     * Reports the next pending event when progress reaches quartile * 25 percent. Example:
     * duration 20000, pos 5200 gives 26, which passes 25 with quartile 1, so the first quartile
     * fires. At most one report happens per call, so a jump past several thresholds spreads them
     * over the next ticks. A duration of 0 skips the check and avoids dividing by zero.
     */
    private void checkQuartiles(MediaPlayer mp, int pos) {
        int duration = ((O7MediaPlayer) mp).o7GetDuration();
        if (duration != 0 && pos * 100 / duration >= quartile * 25) {
            switch (quartile) {
                case 0:
                    reportStart();
                    break;
                case 1:
                    reportFirstQuartile();
                    break;
                case 2:
                    reportSecondQuartile();
                    break;
                case 3:
                    reportThirdQuartile();
                    break;
                case 4:
                    reportCompletion();
                    break;
            }

            LOGThis("quartile = " + quartile);

            quartile++;
        }
    }

    private void stopProgressBarTimer() {
        if (progressBarTimer != null) {
            // cancel(false) lets a tick that is already running finish, so a last post to the main
            // thread may still arrive.
            progressBarTimer.cancel(false);
        }
    }

    /*
     * Square of a size relative to its parent's size, showing
     * the remaining playback time over a circle background.
     */
    private class CounterCircle extends RelativeLayout {

        /**
         * Square side from the first measure, same rule as the buttons; setText also uses it to
         * size the font.
         */
        private int size;
        private TextView remaining;

        CounterCircle() {
            super(O7VideoAdActivity.this);
            RelativeLayout.LayoutParams lpc = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpc.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lpc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(lpc);
            setBackgroundColor(Color.TRANSPARENT);
            setVisibility(View.VISIBLE);

            setupBgnd();
            setupCounter();
        }

        private void setupBgnd() {
            ImageView bgnd = new ImageView(O7VideoAdActivity.this);
            bgnd.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            bgnd.setScaleType(ImageView.ScaleType.FIT_XY);
            bgnd.setImageDrawable(
                    getResources().getDrawable(R.drawable.o7clips_counter_circle)
            );
            addView(bgnd);
        }

        private void setupCounter() {
            remaining = new TextView(O7VideoAdActivity.this);
            RelativeLayout.LayoutParams lpc = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lpc.addRule(RelativeLayout.CENTER_IN_PARENT);
            remaining.setLayoutParams(lpc);
            remaining.setTextColor(Color.WHITE);
            remaining.setTypeface(Typeface.MONOSPACE);
            addView(remaining);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (size == 0) {
                int spw = MeasureSpec.getSize(widthMeasureSpec);
                int sph = MeasureSpec.getSize(heightMeasureSpec);
                size = (int) (Math.min(spw, sph) / BTN_RATIO);

                LOGThis("parentWidth = " + spw);
                LOGThis("parentHeight = " + sph);
                LOGThis("size = " + size);

                // Sets the initial "00" once the size is known, since the font size depends on
                // size.
                setText("00");
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            );
        }

        /**
         * Font size in px is size / (2.5 + 0.667 * (length - 2)). With size 108: "17" gives 43.2
         * px, "05:30" gives 24 px, "01:02:03" gives about 16.6 px, so longer text shrinks to stay
         * inside the circle.
         */
        void setText(String text) {
            remaining.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    size / (2.0f + 0.6666667f * (text.length() - 2) + 0.5f)
            );
            remaining.setText(text);
        }
    }

    private void setCounter(int remaining) {
        // Position can pass the reported duration, so negative remainders show as 0.
        if (remaining < 0) {
            remaining = 0;
        }
        counterCircle.setText("" + formatInterval(remaining));
    }

    /**
     * Rounds down to whole seconds and drops leading zero units. Example: 3725000 ms is 1 h 2 min
     * 5 s, giving "01:02:05"; 65000 gives "01:05"; 9999 gives "09".
     */
    private static String formatInterval(long l) {
        long hr = TimeUnit.MILLISECONDS.toHours(l);
        long min = TimeUnit.MILLISECONDS.toMinutes(l - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(l - TimeUnit.HOURS.toMillis(hr)
                - TimeUnit.MINUTES.toMillis(min));
        return hr > 0 ? String.format("%02d:%02d:%02d", hr, min, sec) : min > 0 ? String.format(
                "%02d:%02d", min, sec) : String.format("%02d", sec);
    }

    private class MuteButton extends ImageButton {

        /**
         * Starts unmuted. Because resume() calls setupMute on every new player, the choice carries
         * over when the player is rebuilt.
         */
        private boolean mute;
        private int size;

        MuteButton() {
            super(O7VideoAdActivity.this);
            RelativeLayout.LayoutParams lpc = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            lpc.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lpc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(lpc);
            setScaleType(ImageView.ScaleType.FIT_XY);
            setPadding(0, 0, 0, 0);

            drawButton();

            setBackgroundColor(Color.TRANSPARENT);
            setVisibility(View.VISIBLE);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles the state, applies it to the player, then swaps the icon to match.
                    mute = !mute;
                    setupMute();
                    drawButton();
                }
            });

            final PorterDuffColorFilter dimmer = new PorterDuffColorFilter(Color.GRAY,
                    PorterDuff.Mode.MULTIPLY);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    if (event.getPointerId(0) != 0) {
                        return true;
                    }
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            ((ImageView) v).setColorFilter(dimmer);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_POINTER_DOWN:
                        case MotionEvent.ACTION_UP:
                            ((ImageView) v).setColorFilter(null);
                            break;
                    }
                    return false;
                }
            });
        }

        private void drawButton() {
            setImageDrawable(getResources().getDrawable(mute
                            ? R.drawable.o7clips_btn_sound_off
                            : R.drawable.o7clips_btn_sound_on
            ));
        }

        /**
         * Works on the current mediaPlayer field, so it assumes a player has been created.
         */
        void setupMute() {
            if (mute) {
                mediaPlayer.setVolume(0.0f, 0.0f);
            } else {
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (size == 0) {
                int spw = MeasureSpec.getSize(widthMeasureSpec);
                int sph = MeasureSpec.getSize(heightMeasureSpec);
                size = (int) (Math.min(spw, sph) / BTN_RATIO);

                LOGThis("parentWidth = " + spw);
                LOGThis("parentHeight = " + sph);
                LOGThis("size = " + size);
            }
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
            );
        }
    }

    private void createMediaPlayer() {
        mediaPlayer = new O7MediaPlayer();
    }

    /**
     * Example: onResume makes 1, surfaceCreated makes 2, focus makes 3 and starts preparing; the
     * three can arrive in any order.
     */
    private void resume() {
        ++resumed;
        if (resumed == 3) {
            // Only start once resumed, focused and the surface exists
            progressBar.setVisibility(View.VISIBLE);
            createMediaPlayer();
            mediaPlayer.setDisplay(surfaceView.getHolder());
            prepareVideo();
            // Applies the current mute choice to the new player.
            muteButton.setupMute();
        }
    }

    private void pause() {
        // Post-decrement: the player is torn down only when leaving 3. Example: losing focus goes
        // 3 to 2 and releases the player; regaining focus goes back to 3 and builds a new one that
        // resumes at lastValidPos.
        if (resumed-- == 3) {
            destroyMediaPlayer();
            disableReplayButton();
        }
    }

    private void destroyMediaPlayer() {
        // The tick is cancelled before release so it stops sampling a player that is about to be
        // released.
        stopProgressBarTimer();
        if (mediaPlayer.o7IsPlaying()) {
            mediaPlayer.o7Stop();
        }
        mediaPlayer.destroy();
    }

    /**
     * Called from onPrepared and from replay. The tick starts before playback so the first sample
     * comes right away, and a seek to 0 is skipped by the override.
     */
    private void playVideo() {
        startProgressBarTimer();

        mediaPlayer.seekTo(lastValidPos);
        mediaPlayer.start();

        Comm.execJS(hash, "playerStarted();");
    }

    /**
     * Player that listens to its own events. Its o7* wrappers turn IllegalStateException from
     * calls in the wrong state into defaults (0 or false), and it tracks seeking and buffering for
     * the stall detector.
     */
    private class O7MediaPlayer extends MediaPlayer implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener {

        /**
         * Cached once a positive value is read; 0 means not yet known.
         */
        private int duration;
        /**
         * Count of seeks started but not yet completed; more than 0 means seeking.
         */
        private int seeking;
        private boolean buffering;
        /**
         * One-shot flag asking the tick to clear its position history; set when a seek completes
         * or buffering ends.
         */
        private boolean clearVideoTrackingPoints;
        boolean isPrepared;
        /**
         * Set by destroy(); setupSurfaceViewGeom checks it before touching the player.
         */
        boolean destroyed;

        void init() {
            setOnCompletionListener(this);
            setOnErrorListener(this);
            setOnPreparedListener(this);
            setOnVideoSizeChangedListener(this);
            setOnBufferingUpdateListener(this);
            setOnSeekCompleteListener(this);
            setOnInfoListener(this);

            // Routes audio to the media stream, so the media volume controls it.
            setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Runs during player construction, which happens in resume() after rootLayout exists.
            // Each new player replaces the 2 px strip when the fingerprint is non-zero.
            setFingerprintBarcode();
        }

        O7MediaPlayer() {
            init();
        }

        /**
         * Before preparation getDuration throws; that case returns 0 and is not cached, so a later
         * call tries again.
         */
        public int o7GetDuration() {
            if (duration > 0) {
                return duration;
            } else {
                try {
                    duration = super.getDuration();
                    return duration;
                } catch (IllegalStateException e) {
                    LOGThis("" + e);
                    return 0;
                }
            }
        }

        public boolean o7IsPlaying() {
            try {
                return super.isPlaying();
            } catch (IllegalStateException e) {
                LOGThis("" + e);
                return false;
            }
        }

        public void o7Stop() {
            try {
                super.stop();
            } catch (IllegalStateException e) {
                LOGThis("" + e);
            }
        }

        public int o7GetCurrentPosition() {
            try {
                return super.getCurrentPosition();
            } catch (IllegalStateException e) {
                LOGThis("" + e);
                return 0;
            }
        }

        /**
         * Listeners are removed before release, so the released player sends no further callbacks
         * to this activity.
         */
        void destroy() {
            setOnCompletionListener(null);
            setOnErrorListener(null);
            setOnPreparedListener(null);
            setOnVideoSizeChangedListener(null);
            setOnBufferingUpdateListener(null);
            setOnSeekCompleteListener(null);
            setOnInfoListener(null);

            release();

            destroyed = true;
        }

        boolean isPrepared() {
            return isPrepared;
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            // Posted to the main thread like the tick. Using the full duration as the position
            // lets the 100% threshold pass even if the last tick saw less, though only the next
            // pending report fires.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int duration = ((O7MediaPlayer) mp).o7GetDuration();
                    lastValidPos = duration;

                    checkQuartiles(mp, duration);
                    // Qualified because inside this MediaPlayer subclass a bare stop() would call
                    // MediaPlayer.stop.
                    O7VideoAdActivity.this.stop();

                    // Finish...
                    if (closeUponCompletion()) {
                        reportClose();
                        finish();
                    }
                }
            });
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            LOGThis("what = " + what);
            LOGThis("extra = " + extra);

            reportError();
            finish();
            // Returning false means the MediaPlayer contract also calls onCompletion after this
            // error.
            return false;
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // The first size report is what first lets the surface grow from 1x1.
            setupSurfaceViewGeom();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            isPrepared = true;
            // Playback starts as soon as preparation ends, since prepareAsync was called only
            // after all three conditions were met.
            playVideo();
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            LOGThis("onBufferingUpdate = " + percent);
        }

        private void incSeekCnt() {
            ++seeking;
        }

        private void decSeekCnt() {
            --seeking;

            // Every finished seek asks the tick to forget old positions, so the jump is not read
            // as progress or as a stall.
            clearVideoTrackingPoints = true;
        }

        private boolean isSeeking() {
            return seeking > 0;
        }

        private void setBuffering(boolean buffering) {
            this.buffering = buffering;
            // Only the end of buffering requests a reset; the start just marks the state.
            if (!buffering) {
                this.clearVideoTrackingPoints = true;
            }
        }

        private boolean isBuffering() {
            return buffering;
        }

        private boolean isBufferingOrSeeking() {
            return isSeeking() || isBuffering();
        }

        /**
         * Read-and-clear: returns true once per request, then false until the next seek or
         * buffering end.
         */
        private boolean clearVideoTrackingPoints() {
            if (clearVideoTrackingPoints) {
                clearVideoTrackingPoints = false;
                return true;
            }
            return false;
        }

        @Override
        public void seekTo(int msec) {
            LOGThis("seekTo = " + msec);

            // A seek to 0 is skipped and not counted, so a fresh start or a replay never enters
            // the seeking state.
            if (msec != 0) {
                incSeekCnt();
                super.seekTo(msec);
            }
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            decSeekCnt();
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Only buffering start and end are tracked; returning false leaves other info events
            // unhandled.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    setBuffering(true);
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    setBuffering(false);
                    break;
            }
            return false;
        }
    }

    /**
     * Only queues preparation; onPrepared continues the flow. An IOException from setDataSource is
     * rethrown unchecked out of resume().
     */
    private void prepareVideo() {
        try {
            // Prepare...
            String url = Comm.getMediaUrl(hash);
            LOGThis("media url = " + url);
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is one of the three readiness conditions, and surfaceDestroyed below removes
        // it.
        resume();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LOGThis("w = " + width);
        LOGThis("h = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        pause();
    }

    /**
     * Opens the click-through URL only if some activity can handle it; then it reports the click,
     * launches that activity and closes the ad. If no activity resolves, or any exception occurs,
     * nothing is reported and the ad keeps playing.
     */
    private void clicked() {
        VASTModel vastModel = Comm.getVastModel(hash);
        String url = vastModel.d().a;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (getPackageManager().resolveActivity(intent, PackageManager.GET_INTENT_FILTERS) !=
                    null) {
                reportClick();
                this.startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    private boolean closeUponCompletion() {
        return Comm.closeUponCompletion(hash);
    }

    private String getClickUrl() {
        return Comm.getClickUrl(hash);
    }

    /**
     * Interface entry that closes the ad the same way the close button does.
     */
    @Override
    public void close() {
        reportClose();
        finish();
    }

    /**
     * Asks Comm for an int fingerprint for this hash; a non-zero value gets a 2 px black strip
     * along the bottom that holds the view built by AdManager.setupBarCode. The new strip is added
     * last, so it draws above the views already present.
     */
    private void setFingerprintBarcode() {
        int fingerPrint = Comm.getFingerprint(hash);
        LOGThis("fingerPrint = " + fingerPrint);
        if (fingerPrint != 0) {
            RelativeLayout fingerPrinter = new RelativeLayout(this);
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fingerPrinter.setLayoutParams(params);
            fingerPrinter.setBackgroundColor(Color.BLACK);
            fingerPrinter.addView(AdManager.setupBarCode(this, fingerPrint));
            if (fingerPrintView != null) {
                rootLayout.removeView(fingerPrintView);
            }
            fingerPrintView = fingerPrinter;
            rootLayout.addView(fingerPrinter);
        }
    }

    @Override
    public Context getContext() {
        // Gives the Comm side this activity as its Context.
        return this;
    }

    @Override
    public void makeBlank() {
        // Hides the whole root, including the video and every control, without stopping playback
        // or finishing.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                rootLayout.setVisibility(View.GONE);
            }
        });
    }
}
