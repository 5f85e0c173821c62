/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) native feature listener: the ad's
 * requests for the device's features (phone, calendar, video, browser, pictures, SMS), each with the
 * ad's argument.
 */
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDNativeFeatureListener {
    void mraidNativeFeatureCallTel(String url);

    void mraidNativeFeatureCreateCalendarEvent(String eventJSON);

    void mraidNativeFeaturePlayVideo(String url);

    void mraidNativeFeatureOpenBrowser(String url);

    void mraidNativeFeatureStorePicture(String url);

    void mraidNativeFeatureSendSms(String url);
}
