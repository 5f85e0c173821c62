package com.ixtenix.talkingfriends.ad.video;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import o7.org.nexage.sourcekit.vast.model.VASTModel;

/**
 * Joins a video ad (the clip whose script runs in a web view) and the video ad screen that plays it,
 * both registered under the ad's hash, which the screen gets as its "adInstance" extra: the screen
 * reads the ad's VAST and tells the script what happens; the script drives the screen's buttons.
 */
public class Comm {

    /** The video ad screen, as the clip's script drives it. */
    public interface O7VideoAdActivityInterface {
        void enableMuteButton();

        void disableMuteButton();

        void enableCloseButton();

        void enableReplayButton();

        void disableReplayButton();

        void enableClick();

        void close();

        Context getContext();

        void makeBlank();
    }

    /** The clip's side. */
    public interface CommIF {
        VASTModel getVastModel();

        boolean closeUponCompletion();

        int getFingerprint();

        /** Runs the JavaScript in the clip's script. */
        void execJS(String js);
    }

    public interface CommRunnable {
        void run(CommIF clip);
    }

    private static final Map<String, CommIF> sources = new HashMap<String, CommIF>();
    private static final Map<String, O7VideoAdActivityInterface> targets = new HashMap<String, O7VideoAdActivityInterface>();
    private static final ExecutorService calls = Executors.newSingleThreadExecutor();

    public static synchronized void registerSource(String hash, CommIF clip) {
        sources.put(hash, clip);
    }

    public static synchronized void registerTarget(String hash, O7VideoAdActivityInterface screen) {
        targets.put(hash, screen);
    }

    /** The screen showing the ad, null while none does. */
    public static synchronized O7VideoAdActivityInterface getTarget(String hash) {
        return targets.get(hash);
    }

    public static synchronized void unregister(String hash) {
        sources.remove(hash);
        targets.remove(hash);
    }

    private static synchronized CommIF source(String hash) {
        return sources.get(hash);
    }

    public static void execJS(String hash, String js) {
        CommIF clip = source(hash);
        if (clip != null) {
            clip.execJS(js);
        }
    }

    /** Runs the call with the ad's side on a thread of its own, in the order submitted. */
    public static void submitCallAsync(String hash, final CommRunnable call) {
        final CommIF clip = source(hash);
        if (clip != null) {
            calls.execute(new Runnable() {
                @Override
                public void run() {
                    call.run(clip);
                }
            });
        }
    }

    public static VASTModel getVastModel(String hash) {
        return source(hash).getVastModel();
    }

    public static String getMediaUrl(String hash) {
        return getVastModel(hash).getMediaFileUrl();
    }

    public static boolean closeUponCompletion(String hash) {
        return source(hash).closeUponCompletion();
    }

    public static String getClickUrl(String hash) {
        return getVastModel(hash).d().a;
    }

    public static int getFingerprint(String hash) {
        return source(hash).getFingerprint();
    }
}
