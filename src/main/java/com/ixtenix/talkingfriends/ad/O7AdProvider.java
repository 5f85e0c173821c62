/*
 * Shows banners from this app's own ad view, O7AdView, as an ad provider. setup builds the view on
 * the UI thread, using the server URL stored earlier by setURL. requestFreshAd asks the view for
 * its next ad and blocks until onOk or onFailed signals the shared condition, or a timeout
 * expires. Received ads are tracked by timestamp so that an ad arriving after a timed-out wait is
 * reported on the next call.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.ad.custom.O7AdListener;
import com.ixtenix.talkingfriends.ad.custom.O7AdView;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class O7AdProvider extends AdProviderBase implements O7AdListener {

    private static final String TAG = O7AdProvider.class.getName();

    private O7AdView adView;
    private String adServerUrl;
    /**
     * Written in onOk and read without the lock at the top of requestFreshAd, so volatile is
     * needed for visibility.
     */
    private volatile long lastAdReceived;
    private long lastAdDelivered;
    private boolean provideAdditionalParameters;
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;

    public O7AdProvider(BaseAdManager adManager, int i) {
        super(adManager, i);

        this.name = "outfit7";
        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        // This provider sets alwaysHide to true.
        this.alwaysHide = true;
    }

    @Override
    public void setup() {
        if (adView != null) {
            super.setup();
            return;
        }

        adReceivedLock.lock();

        try {
            final Activity activity = AdManager.getAdManagerCallback().getActivity();

            // On the UI thread, runOnUiThread runs this runnable at once, so its signal has
            // already been sent and a later await would never return.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adView = new O7AdView(activity, O7AdProvider.this, width);
                    adView.setURL(adServerUrl, provideAdditionalParameters);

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

            // no waiting when called from the UI thread
            if (!Util.isOnUiThread()) {
                adReceivedCond.await();
            }

        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onShow() {
        // The view switch runs through the banner handler, while the base onShow runs at once on
        // the calling thread.
        BaseAdManager.bannerHandler.post(new Runnable() {
            @Override
            public void run() {
                adView.switchViews();
            }
        });

        super.onShow();
    }

    public void setURL(String adServerUrl, boolean provideAdditionalParameters) {
        // Stored so that a setup called later uses it; a view that already exists is updated at
        // once.
        this.adServerUrl = adServerUrl;
        this.provideAdditionalParameters = provideAdditionalParameters;

        if (adView != null) {
            adView.setURL(adServerUrl, provideAdditionalParameters);
        }
    }

    @Override
    public synchronized View getAdView() {
        return (View) adView.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // An ad that arrived after an earlier timed-out wait is reported now without asking for
        // another.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        adReceivedLock.lock();
        try {
            // nextAd is called on the calling thread while the lock is held; onOk and onFailed
            // need the same lock, so they proceed once await releases it.
            adView.nextAd();

            // On a signal with no new timestamp, as after onFailed, control falls through to
            // return false with the reason already set.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (lastAdDelivered != lastAdReceived) {
                    return requestFreshAd();
                }
            } else {
                failReason = "fail-timeout";
                return false;
            }

        } catch (InterruptedException e) {
            return false;
        } finally {
            adReceivedLock.unlock();
        }

        return false;
    }

    @Override
    public void onOk(O7AdView adView) {
        // The timestamp is updated before the signal, so the woken requestFreshAd sees a new ad
        // and reports it through its recursive call.
        adReceivedLock.lock();
        try {
            lastAdReceived = System.currentTimeMillis();
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onFailed(O7AdView adView, String cause, Exception exception) {
        // Every failure cause is reported as the single reason fail-other.
        failReason = "fail-other";

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onClick() {
        adClicked();
    }
}
