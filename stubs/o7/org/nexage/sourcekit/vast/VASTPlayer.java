/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) VAST player as far as it is called: it
 * parses the VAST XML it is given on a thread of its own and reports to its listener on the main thread,
 * vastReady() when the ad has a media file that Android plays, else vastError with the VAST error code
 * (100: no XML, 403: no playable media file).
 */
package o7.org.nexage.sourcekit.vast;

import android.content.Context;
import android.os.Handler;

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

    private final Handler handler;
    private final VASTPlayerListener listener;
    private boolean closeUponCompletion = true;

    public VASTPlayer(Context context, VASTPlayerListener listener) {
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
                try {
                    error = new VASTModel(xml).getMediaFileUrl() == null ? 403 : 0;
                } catch (IOException e) {
                    error = 100;
                }
                final int result = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            listener.vastReady();
                        } else {
                            listener.vastError(result);
                        }
                    }
                });
            }
        }.start();
    }
}
