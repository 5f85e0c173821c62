package com.ixtenix.unity;

import android.app.Activity;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.o7interstitial.O7InterstitialData;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialLoadedCallback;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialManager;
import com.ixtenix.funnetworks.o7interstitial.O7InterstitialViewHelper;
import com.ixtenix.funnetworks.ui.SoftVideoSharingGalleryView;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.unity.ads.UnityAdManager;

/**
 * The soft views the game opens over itself in the main layout's soft-view placeholder: the house
 * interstitial, which the game preloads and opens by id -7, and the video gallery.
 */
public class SoftViewHandler {
    /** The id the game opens the house interstitial with. */
    public static final int O7_INTERSTITIAL = -7;

    private final ViewGroup placeholder;
    private final O7InterstitialViewHelper interstitialViewHelper;
    private final O7InterstitialManager interstitialManager;
    private final SoftVideoSharingGalleryView videoGallery;
    /** The last interstitial whose page loaded. */
    private O7InterstitialData interstitialData;

    public SoftViewHandler(Activity activity, int placeholderId) {
        placeholder = (ViewGroup) activity.findViewById(placeholderId);
        interstitialViewHelper = new O7InterstitialViewHelper(activity, placeholderId) {
            @Override
            public void hideImpl() {
                hide();
            }
        };
        interstitialManager = new O7InterstitialManager(activity, interstitialViewHelper);
        interstitialManager.setCallback(new O7InterstitialLoadedCallback() {
            @Override
            public void onInterstitialLoaded(O7InterstitialData data) {
                interstitialData = data;
                UnityAdManager.setO7InterstitialAdReady(data.contextKey, data.appId, true);
            }
        });
        videoGallery = new SoftVideoSharingGalleryView(activity, placeholder, EventBus.getInstance()) {
            @Override
            public void hideImpl() {
                hide();
            }
        };
    }

    public O7InterstitialManager getInterstitialManager() {
        return interstitialManager;
    }

    public SoftVideoSharingGalleryView getVideoGallery() {
        return videoGallery;
    }

    /** Opens the soft view with that id; null when none opens. */
    public SoftViewHelper checkAndOpenSoftView(int id) {
        if (id == O7_INTERSTITIAL && interstitialManager.canShow(interstitialData) && placeholder.getChildCount() == 0) {
            interstitialViewHelper.show();
            return interstitialViewHelper;
        }
        return null;
    }

    /** True when a shown soft view took the back press. */
    public boolean onBackPressed() {
        return interstitialViewHelper.onBackPressed() || videoGallery.onBackPressed();
    }
}
