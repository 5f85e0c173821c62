/*
 * Loads and shows a server-to-server rewarded video clip. load() fetches the network's template,
 * runs it as script with a fresh ClipScript bridge, and waits on cond until the script answers
 * through setupVast or fail, or until the time left runs out. The lock, cond, done and model are
 * shared between the loading thread and the bridge's callbacks, and done ensures that only the
 * first answer counts. show() works only after a successful load: it registers the bridge in Comm
 * under hash and starts the video screen with that key. The bridge then forwards the script's
 * requests to that screen, and once the screen closes it ends the script and reports completed to
 * the manager.
 */
package com.ixtenix.talkingfriends.clips;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;
import com.ixtenix.talkingfriends.ad.video.Comm;
import com.ixtenix.talkingfriends.ad.video.O7VideoAdActivity;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * A server-to-server rewarded clip ("s2s:<net>:<version>:<params>" in the grid's VAST list): the
 * network's video template runs through the S2S bridge and hands over VAST; shown, the clip plays
 * in the video ad screen, which the script drives through the bridge (buttons, click, close) and
 * tells what happens. The script reports a watched clip (clipCompleted), which earns the points
 * once the screen has closed.
 */
public class S2SClips extends ClipProvider implements S2SProtocol.JSCallback {

    /** What the video ad screen asks of the clip once it has gone. */
    public interface LocalCommIF extends Comm.CommIF {
        void runDelayedClosingRoutine();
    }

    private final ClipManager manager;
    private final String adProvider;
    private final String version;
    private final String params;
    /**
     * Null when the template can't be built, which makes every load fail at once.
     */
    private S2STemplate template;

    private final Lock lock = new ReentrantLock();
    private final Condition cond = lock.newCondition();
    private boolean done;
    /**
     * Set only while done is false, so an answer arriving after load has stopped waiting is
     * dropped.
     */
    private VASTModel model;
    /**
     * True unless the script changes it; the screen reads it through closeUponCompletion().
     */
    private boolean closeUponCompletion = true;
    private int fingerPrint;
    /**
     * Volatile because the script's bridge writes it and the closing routine reads it on another
     * thread.
     */
    private volatile boolean completed;
    private ClipScript script;
    /**
     * The identity hash code in hex, for example 255 becomes "ff". It is the key for the bridge in
     * Comm and is passed to the screen as "adInstance".
     */
    private final String hash = Integer.toHexString(System.identityHashCode(this));

    S2SClips(ClipManager manager, String adProvider, String version, String params) {
        this.manager = manager;
        this.adProvider = adProvider;
        this.version = version;
        this.params = params;
        try {
            template = S2STemplate.makeS2STemplate("video", adProvider, version);
        } catch (IOException e) {
            template = null;
        }
    }

    @Override
    public String getProviderID() {
        return "s2s:" + adProvider;
    }

    /**
     * Only the first answer, whether VAST or a failure (null), is kept, because it sets done. The
     * signal wakes load's await.
     */
    private void loaded(VASTModel vast) {
        lock.lock();
        try {
            if (!done) {
                model = vast;
            }
            done = true;
            cond.signal();
        } finally {
            lock.unlock();
        }
    }

    @Override
    boolean load(long maxWaitMillis) {
        if (template == null) {
            return false;
        }
        // The template fetch uses up part of the budget. For example, with maxWaitMillis 5000 and
        // a fetch that takes 1200 ms, the script gets 3800 ms.
        long t0 = System.currentTimeMillis();
        String setup = S2SVideoManager.getTemplateContent(maxWaitMillis, template);
        long left = maxWaitMillis - (System.currentTimeMillis() - t0);
        if (setup == null || left <= 0) {
            return false;
        }
        // The lock is taken before the script starts, so a quick answer blocks in loaded() until
        // await releases the lock and cannot be missed.
        lock.lock();
        try {
            script = new ClipScript();
            S2SProtocol.execJS(manager.getContext(), setup, script);
            cond.await(left, TimeUnit.MILLISECONDS);
            // Any answer that comes after this point no longer sets model.
            done = true;
            if (model == null) {
                // With no clip, the script is ended here because show() will never use it.
                script.finish();
            }
            return model != null;
        } catch (InterruptedException e) {
            script.finish();
            return false;
        } finally {
            lock.unlock();
        }
    }

    @Override
    boolean show() {
        // A clip is shown only after a load returned true.
        if (model == null) {
            return false;
        }
        // The bridge is registered before the screen starts, so the screen can find it by hash.
        Comm.registerSource(hash, script);
        Context context = manager.getContext();
        Intent intent = new Intent(context, O7VideoAdActivity.class).putExtra("adInstance", hash);
        if (!(context instanceof Activity)) {
            // Android requires this flag when an activity is started from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public int getAdWidth() {
        return manager.getAdWidth();
    }

    @Override
    public int getAdHeight() {
        return manager.getAdHeight();
    }

    @Override
    public int getScreenWidth() {
        return manager.getAdWidth();
    }

    @Override
    public int getScreenHeight() {
        return manager.getAdHeight();
    }

    @Override
    public float getDPI() {
        return manager.getContext().getResources().getDisplayMetrics().densityDpi;
    }

    /** The bridge ("o7s2s") of the clip's script; the screen's calls go to the screen showing this clip. */
    private class ClipScript extends S2SProtocol.JSInterface implements LocalCommIF {
        ClipScript() {
            super(S2SClips.this);
            // Pinned here and unpinned in destroy(), so this pin lasts as long as the bridge.
            S2SProtocol.pinJSInterface(this);
        }

        @Override
        protected void destroy() {
            super.destroy();
            S2SProtocol.unpinJSInterface(this);
        }

        @Override
        @JavascriptInterface
        public String getParams() {
            return params;
        }

        @Override
        @JavascriptInterface
        public void setFingerPrint(int fingerPrint) {
            S2SClips.this.fingerPrint = fingerPrint;
        }

        @Override
        @JavascriptInterface
        public void fail() {
            loaded(null);
        }

        @JavascriptInterface
        public int getMaxDuration() {
            return manager.getMaxDuration();
        }

        @JavascriptInterface
        public void setCloseUponCompletion(boolean closeUponCompletion) {
            S2SClips.this.closeUponCompletion = closeUponCompletion;
        }

        /** The VAST to play; a clip without a media file Android plays is no clip. */
        @JavascriptInterface
        public void setupVast(String data) {
            // A parse failure and a VAST without a playable media URL both report null, so load
            // returns false.
            VASTModel vast = null;
            try {
                vast = new VASTModel(data);
            } catch (IOException e) {
            }
            loaded(vast != null && vast.getMediaFileUrl() != null ? vast : null);
        }

        @JavascriptInterface
        public void clipCompleted() {
            // This only records that the clip was watched; the points are reported when the screen
            // closes.
            completed = true;
        }

        @JavascriptInterface
        public void enableMuteButton() {
            // The screen is looked up on every call. Before show() or after the closing routine it
            // is null, and the request is ignored. The same applies to the other screen calls
            // below.
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.enableMuteButton();
            }
        }

        @JavascriptInterface
        public void disableMuteButton() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.disableMuteButton();
            }
        }

        @JavascriptInterface
        public void enableCloseButton() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.enableCloseButton();
            }
        }

        @JavascriptInterface
        public void enableReplayButton() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.enableReplayButton();
            }
        }

        @JavascriptInterface
        public void disableReplayButton() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.disableReplayButton();
            }
        }

        @JavascriptInterface
        public void enableClick() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.enableClick();
            }
        }

        @JavascriptInterface
        public void close() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.close();
            }
        }

        @JavascriptInterface
        public void makeBlank() {
            Comm.O7VideoAdActivityInterface screen = Comm.getTarget(hash);
            if (screen != null) {
                screen.makeBlank();
            }
        }

        @Override
        public VASTModel getVastModel() {
            return model;
        }

        @Override
        public boolean closeUponCompletion() {
            return closeUponCompletion;
        }

        @Override
        public int getFingerprint() {
            return fingerPrint;
        }

        @Override
        public void execJS(String js) {
            // Lets the screen run script in the clip's page.
            exec(js);
        }

        /** The screen has gone: the clip's script ends, and a watched clip earns its points. */
        @Override
        public void runDelayedClosingRoutine() {
            // The bridge is unregistered first, so later script calls find no screen. Then the
            // script ends and the manager learns whether the clip was watched.
            Comm.unregister(hash);
            finish();
            manager.clipClosed(S2SClips.this, completed);
        }
    }
}
