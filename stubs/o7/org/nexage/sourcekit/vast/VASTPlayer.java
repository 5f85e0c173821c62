/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) VAST player as far as it is called: it
 * parses the VAST XML it is given on a thread of its own and reports to its listener on the main thread,
 * vastReady() when the ad has a media file that Android plays, else vastError with the VAST error code
 * (100: no XML, 403: no playable media file). play() shows the prepared video full screen.
 */
package o7.org.nexage.sourcekit.vast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import java.io.IOException;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

public class VASTPlayer {
    public interface VASTPlayerListener {
        void vastReady();

        void vastError(int error);

        void vastDismiss();

        void vastComplete();

        void vastClick();
    }

    private final Context context;
    private final Handler handler;
    private final VASTPlayerListener listener;
    private boolean closeUponCompletion = true;
    private VASTModel model;

    public VASTPlayer(Context context, VASTPlayerListener listener) {
        this.context = context;
        handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    /** Whether the video screen is to close when the video ends. */
    public void setCloseUponCompletion(boolean closeUponCompletion) {
        this.closeUponCompletion = closeUponCompletion;
    }

    public void loadVideoWithData(final String xml) {
        new Thread() {
            @Override
            public void run() {
                int error;
                VASTModel parsed = null;
                try {
                    parsed = new VASTModel(xml);
                    error = parsed.getMediaFileUrl() == null ? 403 : 0;
                } catch (IOException e) {
                    error = 100;
                }
                final int result = error;
                final VASTModel ready = parsed;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            model = ready;
                            listener.vastReady();
                        } else {
                            listener.vastError(result);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Plays the prepared video full screen over the activity (the context given): a tap reports
     * vastClick, the end vastComplete (and closes when so set), Back or the end's close vastDismiss.
     */
    public void play() {
        if (model == null || !(context instanceof Activity)) {
            return;
        }
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        VideoView video = new VideoView(context);
        video.setVideoURI(Uri.parse(model.getMediaFileUrl()));
        video.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.vastClick();
                }
                return true;
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.vastComplete();
                if (closeUponCompletion) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(video);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.vastDismiss();
            }
        });
        dialog.show();
        video.start();
    }
}
