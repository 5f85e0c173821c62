/*
 * Wraps the Millennial Media inline banner SDK as an ad provider that serves either Millennial
 * Media or Nexage placements, chosen by an MMType. setup builds the ad view once on the UI thread
 * and blocks the caller until that work ends. requestFreshAd then blocks the caller again until
 * the SDK listener callbacks report success or failure, or a timeout expires. One ReentrantLock
 * and its condition carry these handoffs. A pair of timestamps records whether a received ad has
 * already been reported to the caller.
 */
package com.ixtenix.talkingfriends.ad;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.millennialmedia.AppInfo;
import com.millennialmedia.InlineAd;
import com.millennialmedia.MMLog;
import com.millennialmedia.MMSDK;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MMAdProvider extends AdProviderBase implements InlineAd.InlineListener {
    private static final String TAG = MMAdProvider.class.getSimpleName();
    private final MMType type;
    private InlineAd adView;
    private ViewGroup container;
    /**
     * Set on the SDK callback thread in onRequestSucceeded, and read without the lock at the top
     * of requestFreshAd, so volatile makes the new value visible there.
     */
    private volatile long lastAdReceived;
    /**
     * Holds the lastAdReceived value that was last reported as fresh; when the two differ, an ad
     * is waiting that has not yet been handed to the caller.
     */
    private long lastAdDelivered;
    /**
     * A thread that waits on adReceivedCond always takes this lock before it posts work, so a
     * signal from the UI thread or a callback cannot arrive before the wait begins.
     */
    private ReentrantLock adReceivedLock;
    private Condition adReceivedCond;
    private Condition adShownCond;	// not used

    /**
     * The SDK is offered only on API level 16 and above.
     */
    public static boolean isMillennialMediaSupported() {
    	return Build.VERSION.SDK_INT >= 16;
    }
    
    /**
     * The premium variant is available only when a premium licence key is configured.
     */
    public static boolean havePremium() {
    	return AdParams.MillennialMedia.licenceKeyPremium != null;
    }

    /**
     * Constructor arguments are in the order id, Nexage DCN, grid name, analytics name; the
     * Millennial Media entries pass a null DCN. NEXAGE and NEXAGE_TABLET share both names, and so
     * do the two RTB entries.
     */
    enum MMType {
        MMEDIA(AdParams.MillennialMedia.licenceKey, null, "MillenialMedia", "MMAdProvider"),
        MMEDIA_PREMIUM(AdParams.MillennialMedia.licenceKeyPremium, null, "MillenialMedia-premium", "MMAdProvider-premium"),

        NEXAGE(AdParams.Nexage.headerPosition, AdParams.Nexage.DCN, "nexage", "NexageAdProvider"),
        NEXAGE_RTB(AdParams.Nexage.headerRTBPosition, AdParams.Nexage.DCN, "nexage-rtb", "NexageAdProvider-RTB"),
        NEXAGE_TABLET(AdParams.Nexage.headerTabletPosition, AdParams.Nexage.DCN, "nexage", "NexageAdProvider"),
        NEXAGE_TABLET_RTB(AdParams.Nexage.headerTabletRTBPosition, AdParams.Nexage.DCN, "nexage-rtb", "NexageAdProvider-RTB"),
        ;

        final String id;
        final String gridName;
        final String analyticsName;
        final String nexageDCN;

        MMType(String i, String dcn, String gn, String an) {
            id = i;
            nexageDCN = dcn;
            gridName = gn;
            analyticsName = an;
        }

        /**
         * The constructor copies this grid name into the provider's name, whereas getName reports
         * analyticsName.
         */
        @Override
        public final String toString() {
            return gridName;
        }
    }

    public MMAdProvider(AdManager adManager, int index, MMType type) {
        super(adManager, index);
        this.type = type;
        this.name = type.toString();

        adReceivedLock = new ReentrantLock();
        adReceivedCond = adReceivedLock.newCondition();
        adShownCond = adReceivedLock.newCondition();
    }

    @Override
    public void setup() {
        // After the first call the view already exists, so only the base setup runs again.
        if (adView != null) {
            super.setup();
            return;
        }
        adReceivedLock.lock();
        try {
            adManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (adManager.isInDebugMode()) {
                            MMLog.setLogLevel(2);
                        } else {
                            MMLog.setLogLevel(5);
                        }

                        MMSDK.initialize(adManager.getActivity());

                        String mmLicenseKey = getId();

                        container = new FrameLayout(adManager.getActivity());

                        // The FrameLayout that the SDK renders into is wrapped in the top-level
                        // layout; getAdView later returns that wrapper through
                        // container.getParent().
                        RelativeLayout topLevel = createTopLevel(container);
                        topLevel.addView(container);
                        setupLayout(topLevel);

                        adView = InlineAd.createInstance(mmLicenseKey, container);
                        adView.setListener(MMAdProvider.this);

                    } catch (Exception e) {
                        // view creation failed; still release the waiting thread
                    }
                    // This signal is sent even when view creation threw, so setup never waits on a
                    // failed build; adView then stays null.
                    adReceivedLock.lock();
                    try {
                        adReceivedCond.signal();
                    } finally {
                        adReceivedLock.unlock();
                    }
                }
            });
            // await releases the lock, which lets the UI runnable acquire it and signal; an
            // interrupt simply ends the wait.
            adReceivedCond.await();
        } catch (InterruptedException e) {
        } finally {
            adReceivedLock.unlock();
        }
    }

    /**
     * Millennial Media types swap in a shared test banner ID in test mode. Nexage types keep their
     * own position and add a prefix, so an id "pos" becomes "test_pos".
     */
    private String getId() {
        if ((MMType.MMEDIA == type) || (MMType.MMEDIA_PREMIUM == type)) {
            if (isTestMode()) {
                return AdParams.MillennialMedia.testBannerID;
            }
            return type.id;
        }

        if (isTestMode()) {
            return "test_" + type.id;
        }
        return type.id;
    }

    @Override
    protected View getAdView() {
        // Returns the top-level layout built in setup, so setup must have run first.
        return (View) container.getParent();
    }

    @Override
    public boolean requestFreshAd() {
        // A previous wait may have ended before its ad arrived; that ad is reported now without a
        // new network request.
        if (lastAdDelivered != lastAdReceived) {
            lastAdDelivered = lastAdReceived;
            return true;
        }

        adReceivedLock.lock();
        try {
	        adManager.getActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {

	                adReceivedLock.lock();
	                try {
	                    try {
	                        // For Millennial Media types the site ID is null, because their DCN is
	                        // null; the COPPA flag follows the manager's useCMAds setting.
	                        MMSDK.setAppInfo(new AppInfo()
	                                .setSiteId(type.nexageDCN)
	                                .setCoppa(AdManager.getAdManagerCallback().getAdManager().useCMAds()));

	                        // Size is picked from the provider width: 320 stays BANNER, while 728
	                        // or wider, such as 1024, becomes LEADERBOARD.
	                        InlineAd.AdSize sizeValue = InlineAd.AdSize.BANNER;

	                        // 728x90 = Leaderboard
	                        if (width >= 728) {
	                            sizeValue = InlineAd.AdSize.LEADERBOARD;
	                        }

	                        InlineAd.InlineAdMetadata inlineAdMetadata = new InlineAd.InlineAdMetadata().setAdSize(sizeValue);

	                        adView.request(inlineAdMetadata);
	                    } catch (Exception e) {
	                        // A request that throws will produce no listener callback, so the
	                        // waiter is woken here; it then finds no new timestamp and returns
	                        // false.
	                        adReceivedCond.signal();
	                    }
	                } finally {
	                    adReceivedLock.unlock();
	                }
	            }
	        });

            // true means a callback signalled within AD_REFRESH_TIMEOUT milliseconds; false means
            // the timeout elapsed.
            if (adReceivedCond.await(AdManager.AD_REFRESH_TIMEOUT, TimeUnit.MILLISECONDS)) {
                if (lastAdDelivered != lastAdReceived) {
                    // The recursive call takes the first branch, marks the ad as delivered and
                    // returns true.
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

        // Reached when the wait was signalled by a failure callback or a synchronous error, with
        // no new ad.
        return false;
    }

    @Override
    public String getName() {
        // This is the analytics name, which the tablet entries share with their phone
        // counterparts.
        return type.analyticsName;
    }

    @Override
    public void onRequestSucceeded(InlineAd inlineAd) {
        adReceivedLock.lock();
        try {
            // The timestamp is written before the signal, so the woken requestFreshAd sees it
            // differ from lastAdDelivered.
            lastAdReceived = System.currentTimeMillis();

            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onRequestFailed(InlineAd inlineAd, InlineAd.InlineErrorStatus adStatus) {
        // failReason is set before the waiter is woken, so requestFreshAd returns false with the
        // matching reason.
        switch (adStatus.getErrorCode()) {
        case 5:
        	//  No ads are available at this time.
        	failReason = "fail-nofill";
            break;
        case 6:
        	//  Network connectivity timed out.
        	failReason = "fail-timeout";
            break;
        default:
        	failReason = "fail-other";
            break;
        }

        adReceivedLock.lock();
        try {
            adReceivedCond.signal();
        } finally {
            adReceivedLock.unlock();
        }
    }

    @Override
    public void onClicked(InlineAd inlineAd) {
        // Clicks go to the shared base handling; the other listener events are ignored.
        adClicked();
    }


    // We are not interested in the following events

    @Override
    public void onResize(InlineAd adView, int width, int height) {

    }

    @Override
    public void onResized(InlineAd adView, int width, int height, boolean toOriginalSize) {

    }

    @Override
    public void onExpanded(InlineAd adView) {

    }

    @Override
    public void onCollapsed(InlineAd adView) {

    }

    @Override
    public void onAdLeftApplication(InlineAd adView) {

    }
}
