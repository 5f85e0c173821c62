/*
 * Drives a MoPub banner as an ad provider, with a plain variant and a Twitter variant. setup
 * builds the MoPubView on the UI thread with auto-refresh off. requestFreshAd picks the ad unit,
 * builds the keyword string, starts a load on the UI thread and blocks until a banner listener
 * callback signals or a timeout expires. Expand and collapse callbacks pause the manager, disable
 * the menu and take over back presses while the banner is expanded. Last load times are kept per
 * ad unit ID in a static map that every instance shares.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MoPubAdProvider extends AdProviderBase implements MoPubView.BannerAdListener {

    private MoPubView adView;
    private String installedApps;
    /**
     * Always returns true; it is installed while the banner is expanded and removed again on
     * collapse.
     */
    private BaseAdManager.OnBackPressedListener bpl = new BaseAdManager.OnBackPressedListener() {
        @Override
        public boolean onBackPressed() {
            return true;
        }
    };
    /**
     * Set only by onBannerExpanded, so a collapse without a matching expand does not undo counters
     * it never raised.
     */
    private boolean isExpanded;
    /**
     * Not volatile; requestFreshAd reads it only while it holds adReceivedLock, which the writer
     * also holds.
     */
    private long lastAdReceived;
    private long lastAdDelivered;
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private boolean isTwitter;

    public MoPubAdProvider(AdManager adManager, int i) {
        this(adManager, i, false);
    }

    public MoPubAdProvider(AdManager adManager, int i, boolean isTwitter) {
        super(adManager, i);

        this.name = "mopub";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();

        this.adManager = adManager;
        this.isTwitter = isTwitter;

        // Failing reads are swallowed; installedApps then stays null, and getKeywords omits the
        // app entries.
        try {
            Util.readData(adManager.getActivity(), "gridData");
            installedApps = Util.getInstalledApps(adManager.getActivity());
        } catch (IOException e) {
        }
    }

    @Override
    public void setup() {
        // The view is built once; later calls only repeat the base setup.
        if (adView != null) {
            super.setup();
            return;
        }
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView = new MoPubView(adManager.getActivity());
                    adView.setBannerAdListener(MoPubAdProvider.this);
                    adView.setTesting(adManager.runAdsInTestMode());
                    // With auto-refresh off, ads load only when requestFreshAd calls loadAd.
                    adView.setAutorefreshEnabled(false);

                    RelativeLayout topLevel = createTopLevel(adView);
                    topLevel.addView(adView);
                    setupLayout(topLevel);
                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            // The caller holds the lock from before posting the runnable until this await releases
            // it, so the runnable's signal cannot be missed.
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * Every installed app becomes an entry with the value 1, followed by the fixed o7 entries. All
     * entries are joined as key:value pairs separated by commas, so apps "a,b" give entries like
     * "a:1,b:1,o7lc:en,...", in HashMap order.
     */
    private String getKeywords() {
        Map<String, String> map = new HashMap<String, String>();

        if (installedApps != null) {
            String[] apps = installedApps.split(",");
            for (String app : apps) {
                map.put(app, "1");
            }
        }

        // The value is "1" only for the provider at index 1.
        map.put("o7mopubfirst", 1 == index ? "1" : "0");
        map.put("o7seqcount", "" + adManager.getNCycle());
        map.put("o7w", "" + adManager.getAdWidthLP());
        map.put("o7h", "" + adManager.getAdHeightLP());
        map.put("o7v", FunNetworks.getVersion());
        map.put("o7lc", Locale.getDefault().getLanguage());

        Activity activity = adManager.getActivity();

        map.put("o7wifi", "" + Util.isOnWifi(activity));
        map.put("o7appid", "" + activity.getPackageName());

        // The user entry is added only when the ad info may be used; it falls back to getUserID
        // when no ad ID is present.
        O7AdInfo adInfo = AdManager.getAdInfo(activity);
        if (adInfo.canUse) {
            if (adInfo.ID != null) {
                map.put("o7uid", "" + adInfo.ID);
            } else {
                map.put("o7uid", "" + getUserID());
            }
        }

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> mapEntry : map.entrySet()) {
            sb.append(mapEntry.getKey()).append(":").append(mapEntry.getValue()).append(",");
        }

        // Drops the trailing comma left by the loop; an empty map would leave nothing to trim.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * && binds tighter than ||, so a missing general Twitter unit always blocks Twitter, while a
     * missing 728x90 unit blocks it only when the width is 728.
     */
    private boolean canUseTwitter() {
        if (width == 728 && AdParams.MoPub.twitterBannerUnit728x90ID == null
                || AdParams.MoPub.twitterBannerUnitID == null) {
            return false;
        }
        return adManager.canUseTwitter();
    }

    /**
     * Chooses one of six unit IDs from three inputs: width exactly 728 or not, test mode, and the
     * Twitter variant. It always returns true.
     */
    private boolean setupAdUnitId() {
        if (width == 728) {
            if (adManager.runAdsInTestMode()) {
                adView.setAdUnitId(AdParams.MoPub.testBannerUnit728x90ID);
            } else {
                if (isTwitter) {
                    adView.setAdUnitId(AdParams.MoPub.twitterBannerUnit728x90ID);
                } else {
                    adView.setAdUnitId(AdParams.MoPub.bannerUnit728x90ID);
                }
            }
        } else {
            if (adManager.runAdsInTestMode()) {
                adView.setAdUnitId(AdParams.MoPub.testBannerUnitID);
            } else {
                if (isTwitter) {
                    adView.setAdUnitId(AdParams.MoPub.twitterBannerUnitID);
                } else {
                    adView.setAdUnitId(AdParams.MoPub.bannerUnitID);
                }
            }
        }

        return true;
    }

    @Override
    public boolean requestFreshAd() {
        adReceivedLock.lock();
        try {
            // A completed load that an earlier timed-out call did not report is handed out here
            // without a new request.
            if (lastAdDelivered != lastAdReceived) {
                lastAdDelivered = lastAdReceived;
                return true;
            }
        } finally {
            adReceivedLock.unlock();
        }

        if (!setupAdUnitId())
            return false;

        // The Twitter variant is skipped when it is unavailable or when limit-ad-tracking is on;
        // no failReason is set in that case.
        O7AdInfo adInfo = AdManager.getAdInfo(AdManager.getAdManagerCallback().getActivity());

        // check if twitter can be used
        if (isTwitter) {
            if (!canUseTwitter() || adInfo.isLAT) {
                return false;
            }
        }

        // The unit ID and keywords are applied on the calling thread, before the load is posted to
        // the UI thread.
        adView.setKeywords(getKeywords());

        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView.loadAd();
                }
            });

            // The lock is taken before loadAd is posted, so a callback that fires quickly blocks
            // until this await releases the lock.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (lastAdDelivered != lastAdReceived) {
                    // The recursive call re-acquires the lock it already holds, which
                    // ReentrantLock allows, and returns true through the first branch.
                    return requestFreshAd();
                }
            } else {
            	failReason = "fail-timeout";
                return false;
            }
        } catch (InterruptedException e) {
            return false;
        } catch (Exception e) {
        	failReason = "fail-other";
            return false;
        } finally {
            adReceivedLock.unlock();
        }
        return false;
    }

    @Override
    protected synchronized View getAdView() {
        // Returns the top-level layout that setup created around the MoPubView.
        return (View) adView.getParent();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        new StringBuilder("OnBannerFailed = ").append(errorCode);

        // The reason is recorded before the signal, so the woken requestFreshAd returns false with
        // it.
        if (errorCode == MoPubErrorCode.NO_FILL) {
            failReason = "fail-nofill";
        } else {
            failReason = "fail-other";
        }

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        adClicked();
    }

    /**
     * incMenuDisabled and softPause here are undone by decMenuDisabled and softResume in
     * onBannerCollapsed.
     */
    @Override
    public void onBannerExpanded(MoPubView banner) {
        adManager.incMenuDisabled();
        adManager.softPause();
        adManager.bannerExpanded();

        // While the banner is expanded, the back handler delegates to bpl, which consumes the
        // press.
        AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                return bpl.onBackPressed();
            }
        });

        AdManager.getAdManagerCallback().addOnBackPressedListener(bpl);
        isExpanded = true;
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        // Only an expand recorded by onBannerExpanded is undone, so repeated collapse events leave
        // the counters balanced.
        if (isExpanded) {
            AdManager.getAdManagerCallback().setOnBackPressedListener(new BaseAdManager.OnBackPressedListener() {
                @Override
                public boolean onBackPressed() {
                    return false;
                }
            });
            AdManager.getAdManagerCallback().removeOnBackPressedListener(bpl);
            adManager.bannerCollapsed();
            isExpanded = false;
            adManager.decMenuDisabled();
            adManager.softResume();
        }
    }

    @Override
    public String getName() {
        return getName(index);
    }

    @Override
    public String getName(int ind) {
        // The Twitter variant appends "-twitter" at any index. Otherwise index 1 appends "-rtb"
        // and any other index appends nothing.
        return super.getName() + (isTwitter ? "-twitter" : (ind == 1 ? "-rtb" : ""));
    }

    /**
     * Static and keyed by ad unit ID, so every instance that uses the same unit reads and writes
     * one shared time; access is synchronized on the map.
     */
    private static Map<String, Long> lastLoadTimes = new HashMap<String, Long>();

    @Override
    protected void setLastLoadTime() {
        String adUnitId = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            lastLoadTimes.put(adUnitId, System.currentTimeMillis());
        }
    }

    @Override
    protected void resetLastLoadTime() {
        String adUnitId = adView.getAdUnitId();
        synchronized (lastLoadTimes) {
            // Stores 0 rather than removing the entry; getLastLoadTime returns 0 either way.
            lastLoadTimes.put(adUnitId, new Long(0));
        }
    }

    @Override
    public long getLastLoadTime() {
        // Stays 0 when there is no view yet, no unit ID, or no entry for that unit.
        long prev = 0;
        if (adView != null) {
            String adUnitId = adView.getAdUnitId();
            if (adUnitId != null) {
                synchronized (lastLoadTimes) {
                    if (lastLoadTimes.get(adUnitId) != null) {
                        prev = lastLoadTimes.get(adUnitId).longValue();
                    }
                }
            }
        }
        return prev;
    }

    @Override
    public int getFingerPrint() {
        // The Twitter variant reports the fixed value 29; others use the base value.
        return isTwitter ? 29 : super.getFingerPrint();
    }
}
