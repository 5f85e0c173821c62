/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) interstitial listener: what an
 * MRAIDInterstitial reports to the code that shows it.
 */
package o7.org.nexage.sourcekit.mraid;

public interface MRAIDInterstitialListener {
    void mraidInterstitialLoaded(MRAIDInterstitial mraidInterstitial, String url);

    void mraidInterstitialShow(MRAIDInterstitial mraidInterstitial);

    void mraidInterstitialHide(MRAIDInterstitial mraidInterstitial);

    /** The load was given up (cancelLoad) before the ad was shown. */
    void loadCancelled();
}
