package com.ixtenix.talkingfriends.ad;

/**
 * A banner ad provider as the ad manager's roller uses it: set up, asked for a fresh ad, shown and
 * hidden, and ordered by its weighted show quota.
 */
public interface AdProvider extends Comparable<AdProvider> {

    void setRemoteGridName(String name);

    void setup();

    /** Loads a new ad, blocking the caller; true when one is ready to show. */
    boolean requestFreshAd();

    void onHide(AdProvider next);

    void onShow();

    int getFingerPrint();

    boolean useAdLabelMargin();

    int getWidth();

    void setWeight(float weight);

    void setWeightDelta(float delta);

    boolean isShowQuotaSpent();

    void resetShowQuota();

    void spendShowQuota();

    boolean isOffLine();

    String getName();

    String getName(int pannelState);

    boolean isEnabled();

    long getLastLoadTime();

    void setIndex(int index);

    void markStartLoading();

    void markLoadedOK();

    void markLoadFailed();

    void adFailed();

    boolean invalidateOnPause();
}
