/*
 * Runs one server-to-server video ad attempt for one provider. fetchAd first gets the setup script
 * text for the video template through S2SVideoManager.getTemplateContent. It then runs the script
 * with S2SProtocol.execJS and a JavaScript interface that serves params and receives calls from
 * the script. When the script calls setupVast, a VASTPlayer is created, and its ready or error
 * callback signals the condition fetchAd waits on; fail and cancel signal it too. The caller then
 * reads haveAd, and the manager takes the player from getVastPlayer.
 */
package com.ixtenix.talkingfriends.ad;

import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

class S2SVideo implements S2SProtocol.JSCallback {

    private static final String TAG = S2SVideo.class.getName();

    private S2SVideoManager manager;
    private String adProvider;
    private String version;
    /**
     * Shared cached template for this provider and version; stays null if the templates folder
     * could not be created, and fetchAd then returns false without trying.
     */
    private S2STemplate template;
    private int fingerPrint;
    private String params;

    /**
     * Lock and condition shared by the thread waiting in fetchAd and the threads delivering script
     * and player callbacks; done counts finishing events and haveAd holds the result.
     */
    private Lock lock = new ReentrantLock();
    private Condition cond = lock.newCondition();
    private int done;
    private boolean haveAd;

    private VASTPlayer player;

    S2SVideo(S2SVideoManager manager, String adProvider, String version,
            String params) {
        this.manager = manager;
        this.adProvider = adProvider;
        this.params = params;
        this.version = version;
        try {
            this.template = S2STemplate
                    .makeS2STemplate("video", adProvider, version);
        } catch (IOException ex) {
            new StringBuilder().append(ex);
        }
    }

    /**
     * Copies only the constructor arguments, giving each attempt a fresh lock, counter,
     * fingerprint and player, while the template comes from the same cache.
     */
    S2SVideo newInstance() {
        return new S2SVideo(this.manager, this.adProvider, this.version,
                this.params);
    }

    @Override
    public int getAdWidth() {
        return manager.getAdWidth();
    }

    @Override
    public int getAdHeight() {
        return manager.getAdHeight();
    }

    /**
     * Screen size and density calls made through this callback throw for videos.
     */
    @Override
    public int getScreenWidth() {
        throw new RuntimeException("Not applicable to videos.");
    }

    @Override
    public int getScreenHeight() {
        throw new RuntimeException("Not applicable to videos.");
    }

    @Override
    public float getDPI() {
        throw new RuntimeException("Not applicable to videos.");
    }

    private void adFailed(int errCode) {
        lock.lock();
        try {
            ++done;
            cond.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * If a failure or cancel has already been counted, a later ready leaves haveAd false, so the
     * first finishing event decides the result.
     */
    private void adReady() {
        lock.lock();
        try {
            if (done == 0) {
                haveAd = true;
            }
            ++done;
            cond.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Counts as a finishing event and wakes fetchAd early; haveAd stays false unless a ready was
     * counted first.
     */
    void cancel() {
        lock.lock();
        try {
            ++done;
            cond.signal();
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Returns true only if the player reported ready within the time budget. The budget covers
     * template loading and ad loading together: with 5 seconds and a template that took 1200 ms,
     * the ad wait gets 3800 ms, and if the template used all of it, no script runs.
     */
    public boolean fetchAd(int maxWaitTimePerProviderSeconds) {
        boolean haveAd = false;
        long t0 = System.currentTimeMillis();
        String setup = template == null ? null : S2SVideoManager.getTemplateContent(maxWaitTimePerProviderSeconds
                * 1000, template);
        if (setup != null) {
            long t = maxWaitTimePerProviderSeconds * 1000
                    - (System.currentTimeMillis() - t0);
            if (t > 0) {
                // The lock is taken before the script starts, so a callback that fires at once
                // blocks until await releases the lock, and its signal is not lost.
                lock.lock();
                try {
                    S2SProtocol.execJS(manager.getContext(), setup,
                            new S2SProtocol.JSInterface(this) {

                                // Read when setupVast builds the player, so the script must call
                                // setCloseUponCompletion before setupVast for a change to take
                                // effect.
                                private boolean closeUponCompletion = true;

                                {
                                    // Pinned when created and unpinned in destroy, bracketing the
                                    // interface's lifetime with S2SProtocol.
                                    S2SProtocol.pinJSInterface(this);
                                }

                                @Override
                                @JavascriptInterface
                                public void fail() {
                                    adFailed(3);
                                }

                                @Override
                                @JavascriptInterface
                                public String getParams() {
                                    return params;
                                }

                                @Override
                                protected void destroy() {
                                    super.destroy();
                                    S2SProtocol.unpinJSInterface(this);
                                }

                                @Override
                                @JavascriptInterface
                                public void setFingerPrint(int fingerPrint) {
                                    new StringBuilder().append(
                                            "setFingerPrint = ").append(
                                            fingerPrint);
                                    // Stored for getFingerPrint, which falls back to the manager's
                                    // value while this stays 0.
                                    S2SVideo.this.fingerPrint = fingerPrint;
                                }

                                @JavascriptInterface
                                public int getMaxDuration() {
                                    return manager.getMaxDuration();
                                }

                                @JavascriptInterface
                                public void setupVast(String data) {
                                    new StringBuilder().append(
                                            "setupVast, content = ").append(
                                            data);

                                    // Only the player's ready and error callbacks end fetchAd's
                                    // wait; dismiss, complete and click do nothing here.
                                    player = new VASTPlayer(manager
                                            .getContext(),
                                            new VASTPlayer.VASTPlayerListener() {

                                                @Override
                                                public void vastReady() {
                                                    adReady();
                                                }

                                                @Override
                                                public void vastError(int err) {
                                                    new StringBuilder()
                                                            .append(
                                                                    "vastError = ")
                                                            .append(err);
                                                    adFailed(3);
                                                }

                                                @Override
                                                public void vastDismiss() {
                                                }

                                                @Override
                                                public void vastComplete() {
                                                }

                                                @Override
                                                public void vastClick() {
                                                }
                                            });
                                    player
                                            .setCloseUponCompletion(closeUponCompletion);
                                    player.loadVideoWithData(data);
                                }

                                @JavascriptInterface
                                public void setCloseUponCompletion(
                                        boolean closeUponCompletion) {
                                    this.closeUponCompletion = closeUponCompletion;
                                }
                            });

                    // The boolean result is not used: after a timeout haveAd is read as it stands,
                    // and an interrupt leaves the local haveAd false.
                    cond.await(t, TimeUnit.MILLISECONDS);
                    haveAd = this.haveAd;
                } catch (InterruptedException e) {
                } finally {
                    lock.unlock();
                }
            }
        }
        return haveAd;
    }

    VASTPlayer getVastPlayer() {
        return player;
    }

    private int getFingerPrint() {
        return fingerPrint != 0 ? fingerPrint : manager.getFingerPrint("s2s:"
                + adProvider);
    }

}
