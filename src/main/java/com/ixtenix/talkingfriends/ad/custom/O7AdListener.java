package com.ixtenix.talkingfriends.ad.custom;

/** What an O7AdView reports: an ad loaded, a load failed (with a cause when known), a click. */
public interface O7AdListener {

    void onOk(O7AdView adView);

    void onFailed(O7AdView adView, String cause, Exception exception);

    void onClick();
}
