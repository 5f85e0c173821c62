/*
 * Picks video ad providers and fetches a VAST ad from them on a single background thread. The
 * provider list comes from stored response data, filtered by a user preference. setup turns "s2s"
 * entries into S2SVideo prototypes. fetchAd010 tries a fresh copy of each in priority order, each
 * with the same per-provider time budget, and returns the first ready player through a Future.
 * getTemplateContent is the blocking helper S2SVideo uses to load its setup template with a
 * timeout.
 */
package com.ixtenix.talkingfriends.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.util.NonObfuscatable;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

public class S2SVideoManager {

    private static final String TAG = S2SVideoManager.class.getName();

    /**
     * Shape of the stored "jsonResponse" data read by Util.readData; only vastAdProviders is used,
     * as an ordered priority list of provider names.
     */
    public static class JSONResponse implements NonObfuscatable {
        public List<String> vastAdProviders = new ArrayList<String>();
    }

    /**
     * Supplied by the host; ad size, duration limit, debug flag and preferences are all read
     * through it each time they are needed.
     */
    public interface Callback {

        Context getContext();

        int getAdWidth();

        int getAdHeight();

        int getMaxDuration();

        boolean isInDebugMode();

        SharedPreferences getPreferences();

    }

    /**
     * Built-in provider names; kept mutable because debug mode passes this list to
     * AdManager.addOrReplaceProviders along with the stored list.
     */
    private static final List<String> PROVIDERS = new ArrayList<String>(
            Arrays.asList("adx", "facebook"));
    private static String[] fingerPrints = {};

    /**
     * Builds the choices for the manual provider preference: names that AdManager.parseS2SName
     * splits into at least two parts show as "first:second", others as they are, sorted ignoring
     * case. Each add at index 0 pushes earlier entries right, so the result starts "Grid defined",
     * "All available".
     */
    public static String[] getAvailableProviders() {
        List<String> allProviders = new LinkedList<String>();
        for (String fullProviderName : PROVIDERS) {
            String[] s2sName = AdManager.parseS2SName(fullProviderName);
            if (s2sName != null && s2sName.length >= 2) {
                allProviders.add(s2sName[0] + ":" + s2sName[1]);
            } else {
                allProviders.add(fullProviderName);
            }
        }
        Collections.sort(allProviders, new Comparator<String>() {

            @Override
            public final int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }

        });
        allProviders.add(0, "All available");
        allProviders.add(0, "Grid defined");
        return allProviders.toArray(new String[0]);
    }

    private Callback callback;
    /**
     * Filled by setup under keys "s2s:<name>"; never cleared, so a later setup replaces entries
     * with the same key and keeps the rest.
     */
    private final Map<String, S2SVideo> adProviders = new HashMap<String, S2SVideo>();
    private int maxWaitTimePerProviderSeconds = 5;
    /**
     * One worker thread, so fetches run one at a time in submission order.
     */
    private ExecutorService tpool = Executors.newFixedThreadPool(1);

    public S2SVideoManager(Callback callback) {
        this.callback = callback;
    }

    /**
     * Uses the "vastProvidersManualList" preference, defaulting to "Grid defined", which keeps the
     * stored list. "All available" returns a copy of PROVIDERS, and any other value becomes a
     * one-element list holding it. Returns null if the stored data cannot be read.
     */
    public List<String> getAdProvidersList() {
        String s = callback.getPreferences().getString("vastProvidersManualList", "Grid defined");
        try {
            JSONResponse jsonResponse = Util.readData(callback.getContext(),
                    "jsonResponse", JSONResponse.class);
            if (callback.isInDebugMode()) {
                AdManager.addOrReplaceProviders(PROVIDERS,
                        jsonResponse.vastAdProviders);
            }
            new StringBuilder().append("+ vastAdProviders = ").append(jsonResponse.vastAdProviders);
            if ("Grid defined".equalsIgnoreCase(s)) {
            } else if ("All available".equalsIgnoreCase(s)) {
                jsonResponse.vastAdProviders 
                    = new ArrayList<String>(PROVIDERS);
            } else {
                jsonResponse.vastAdProviders = new ArrayList<String>();
                jsonResponse.vastAdProviders.add(s);
            }
            new StringBuilder().append("- vastAdProviders = ").append(jsonResponse.vastAdProviders);
            return jsonResponse.vastAdProviders;
        } catch (IOException e) {
        }
        return null;

    }

    /**
     * Same selection as getAdProvidersList, but it also fills adProviders, and "All available"
     * means the keys of adProviders instead of PROVIDERS. Only parsed names whose first part is
     * "s2s" become S2SVideo objects, taking provider, version and params from parts two to four,
     * so such names must split into at least four parts.
     */
    private List<String> setup() {
        String s = callback.getPreferences().getString("vastProvidersManualList", "Grid defined");
        try {
            JSONResponse jsonResponse = Util.readData(callback.getContext(),
                    "jsonResponse", JSONResponse.class);
            if (callback.isInDebugMode()) {
                AdManager.addOrReplaceProviders(PROVIDERS,
                        jsonResponse.vastAdProviders);
            }
            new StringBuilder().append("+ vastAdProviders = ").append(jsonResponse.vastAdProviders);
            for (String provider : jsonResponse.vastAdProviders) {
                new StringBuilder().append("Setting up ").append(provider);
                String[] s2sName = AdManager.parseS2SName(provider);
                if (s2sName != null) {
                    if (s2sName[0].equals("s2s")) {
                        adProviders.put(s2sName[0] + ":" + s2sName[1],
                                new S2SVideo(this, s2sName[1], s2sName[2],
                                        s2sName[3]));
                    }
                }
            }
            if ("Grid defined".equalsIgnoreCase(s)) {
            } else if ("All available".equalsIgnoreCase(s)) {
                jsonResponse.vastAdProviders 
                    = new ArrayList<String>(adProviders.keySet());
            } else {
                jsonResponse.vastAdProviders = new ArrayList<String>();
                jsonResponse.vastAdProviders.add(s);
            }
            new StringBuilder().append("- vastAdProviders = ").append(jsonResponse.vastAdProviders);
            return jsonResponse.vastAdProviders;
        } catch (IOException e) {
        }
        return null;
    }

    Context getContext() {
        return callback.getContext();
    }

    int getAdWidth() {
        return callback.getAdWidth();
    }

    int getAdHeight() {
        return callback.getAdHeight();
    }

    int getMaxDuration() {
        return callback.getMaxDuration();
    }

    public void setMaxWaitTimePerProviderSeconds(
            int maxWaitTimePerProviderSeconds) {
        this.maxWaitTimePerProviderSeconds = maxWaitTimePerProviderSeconds;
    }

    /**
     * Lets the task see its own Future for cancel checks; the field is set only after submit
     * returns, so the task may briefly see null.
     */
    private static class FetchHolder {
        Future<VASTPlayer> future;
    }

    public Future<VASTPlayer> fetchAd() {
        final FetchHolder holder = new FetchHolder();
        holder.future = tpool.submit(new Callable<VASTPlayer>() {

            @Override
            public VASTPlayer call() {
                try {
                    return fetchAd010(holder);
                } catch (Throwable t) {
                    new StringBuilder().append(t);
                    throw new RuntimeException(t);
                }
            }

        });
        return holder.future;
    }

    /**
     * Walks the priority list in order and returns the player of the first provider that reports
     * ready; names not found in adProviders after normalising are skipped. Cancellation is checked
     * only between providers, so an attempt already running goes on until its own timeout. Returns
     * null for a missing or empty list, or when no provider succeeds.
     */
    private VASTPlayer fetchAd010(FetchHolder holder) {
        List<String> adServerVastPriorities = setup();
        if (adServerVastPriorities == null || adServerVastPriorities.size() == 0) {
            return null;
        }
        for (String provider : adServerVastPriorities) {
            if (holder.future != null && holder.future.isCancelled()) {
                return null;
            }
            provider = AdManager.normaliseProvider(provider);
            S2SVideo s2sVideo = adProviders.get(provider);
            if (s2sVideo == null) {
                new StringBuilder().append("bad provider = ").append(provider);
                continue;
            }
            // A fresh copy per attempt, so state from an earlier attempt with the same provider
            // cannot carry into this one.
            s2sVideo = s2sVideo.newInstance();
            new StringBuilder().append("trying = ").append(provider);
            boolean haveAd = s2sVideo.fetchAd(maxWaitTimePerProviderSeconds);
            new StringBuilder().append("haveAd = ").append(haveAd);
            if (haveAd) {
                return s2sVideo.getVastPlayer();
            }
        }
        return null;
    }

    /**
     * fingerPrints is an empty array here; the result comes from AdManager.getFingerPrint.
     */
    int getFingerPrint(String providerType) {
        return AdManager.getFingerPrint(providerType, fingerPrints);
    }

    /**
     * Runs template.loadContent on a new thread and waits at most timeout ms for its loaded or
     * failed callback. Returns the text, or null when loading failed or timed out; an interrupt
     * returns whatever text was already stored, possibly null.
     */
    public static String getTemplateContent(long timeout, S2STemplate template) {
        class TemplateHolder {
            String setup;
        }

        final TemplateHolder holder = new TemplateHolder();

        final Lock tmplLock = new ReentrantLock();
        final Condition tmplCond = tmplLock.newCondition();

        final S2STemplate.Content content = new S2STemplate.Content() {

            @Override
            protected final void loaded(String setup) {
                holder.setup = setup;
                tmplLock.lock();
                try {
                    tmplCond.signal();
                } finally {
                    tmplLock.unlock();
                }
            }

            @Override
            protected final void failed() {
                tmplLock.lock();
                try {
                    tmplCond.signal();
                } finally {
                    tmplLock.unlock();
                }
            }

        };
        // The lock is held before the thread starts, so a callback cannot signal before await is
        // waiting.
        tmplLock.lock();
        try {
            new Thread() {

                @Override
                public final void run() {
                    template.loadContent(content);
                }

            }.start();
            // On timeout the loader thread keeps running and may still call loaded later; that
            // text is never returned.
            if (tmplCond.await(timeout, TimeUnit.MILLISECONDS)) {
                return holder.setup;
            }
        } catch (InterruptedException ex) {
            return holder.setup;
        } finally {
            tmplLock.unlock();
        }
        return null;
    }

}
