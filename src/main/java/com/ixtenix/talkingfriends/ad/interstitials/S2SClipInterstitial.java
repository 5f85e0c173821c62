/*
 * Loads and shows a full-screen video interstitial from a server-to-server network. fetchAd runs
 * the network's video template script on a background thread through the S2S bridge. The script
 * reads the params and hands back VAST, which prepare feeds to a VASTPlayer on the UI thread. The
 * player's vastReady sets ready and reports the load. showAd uses up ready and plays the clip, and
 * the dismissal gives the app back its menu and game.
 */
package com.ixtenix.talkingfriends.ad.interstitials;

import android.webkit.JavascriptInterface;

import com.ixtenix.talkingfriends.ad.AdManager;
import com.ixtenix.talkingfriends.ad.Interstitial;
import com.ixtenix.talkingfriends.ad.S2SProtocol;
import com.ixtenix.talkingfriends.ad.S2STemplate;
import com.ixtenix.talkingfriends.ad.S2SVideoManager;

import java.io.IOException;

import o7.org.nexage.sourcekit.vast.VASTPlayer;

/**
 * A server-to-server video interstitial ("s2s:<net>_clip:..."): the network's video template runs
 * through the S2S bridge as for video ads and hands over VAST, which the VAST player prepares and
 * plays full screen when the interstitial is shown.
 */
public class S2SClipInterstitial extends NetworkInterstitial implements S2SProtocol.JSCallback {

    /**
     * Kept so newInstance can build a fresh entry with the same network, version and params.
     */
    private final String adProvider;
    private final String version;
    private final String params;
    private S2STemplate template;
    private VASTPlayer player;
    /**
     * Set by the player's vastReady and cleared by showAd; volatile so callers on other threads
     * see the latest value.
     */
    private volatile boolean ready;

    public S2SClipInterstitial(Interstitial i, String adProvider, String version, String params) {
        super(i);
        this.adProvider = adProvider;
        this.version = version;
        this.params = params;
        try {
            // When the template can't be read, the entry is disabled at construction.
            template = S2STemplate.makeS2STemplate("video", adProvider, version);
        } catch (IOException e) {
            disable();
        }
    }

    @Override
    public void fetchAd() {
        // Getting the template content may wait up to the interstitial refresh timeout, so it runs
        // off the caller's thread.
        new Thread() {
            @Override
            public void run() {
                String js = S2SVideoManager.getTemplateContent(AdManager.INTERSTITIAL_AD_REFRESH_TIMEOUT, template);
                // No script means no ad: fail type 3, the type that is not no-fill.
                if (js == null) {
                    adFailed(3);
                    return;
                }
                S2SProtocol.execJS(getActivity(), js, new S2SProtocol.JSInterface(S2SClipInterstitial.this) {
                    {
                        // Pinned here and unpinned in destroy; the two calls stay paired for the
                        // life of the script session.
                        S2SProtocol.pinJSInterface(this);
                    }

                    @Override
                    @JavascriptInterface
                    public String getParams() {
                        return params;
                    }

                    @Override
                    @JavascriptInterface
                    public void setFingerPrint(int fingerPrint) {
                        // the video player shows no fingerprint
                    }

                    @Override
                    @JavascriptInterface
                    public void fail() {
                        // A failure from the script is reported as type 3 before the interface is
                        // finished.
                        adFailed(3);
                        finish();
                    }

                    @JavascriptInterface
                    public void setupVast(final String data) {
                        // JavaScript interface calls arrive on a WebView background thread, so the
                        // player is built on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prepare(data);
                            }
                        });
                    }

                    @Override
                    protected void destroy() {
                        super.destroy();
                        S2SProtocol.unpinJSInterface(this);
                    }
                });
            }
        }.start();
    }

    private void prepare(String vast) {
        player = new VASTPlayer(getActivity(), new VASTPlayer.VASTPlayerListener() {
            @Override
            public void vastReady() {
                // ready is set before adLoaded, so a haveAd or showAd prompted by the load already
                // sees the ad.
                ready = true;
                adLoaded();
            }

            @Override
            public void vastError(int error) {
                adFailed(3);
            }

            @Override
            public void vastClick() {
                logClickedEvent();
            }

            @Override
            public void vastComplete() {
            }

            @Override
            public void vastDismiss() {
                // Ends the covered state that showNetworkAd's pauseForAd began, and logs the
                // close.
                resumeAfterAd();
            }
        });
        // The player closes when the clip ends rather than waiting for the user.
        player.setCloseUponCompletion(true);
        player.loadVideoWithData(vast);
    }

    @Override
    public boolean haveAd() {
        return ready;
    }

    @Override
    public boolean showAd() {
        if (!ready) {
            return false;
        }
        // Clearing ready before the UI-thread show makes a second showAd return false until the
        // player reports ready again. The inherited showAd would keep saying yes while haveAd
        // stays true.
        ready = false;
        showOnUiThread();
        return true;
    }

    @Override
    void showNetworkAd() {
        // Pausing first blocks the menu and stops the game before the video starts.
        pauseForAd();
        player.play();
    }

    @Override
    public BaseInterstitial.Ads newInstance() {
        // A fresh entry with the same settings; this one's player and ready flag are not carried
        // over.
        return new S2SClipInterstitial(interstitial, adProvider, version, params);
    }

    @Override
    public String getName() {
        return super.getName() + "-" + adProvider;
    }

    @Override
    public int getAdWidth() {
        // The ad fills the screen, so its size is the screen size the ad manager reports.
        return getScreenWidth();
    }

    @Override
    public int getAdHeight() {
        return getScreenHeight();
    }

    @Override
    public int getScreenWidth() {
        return getAdManager().getScreenWidthLP();
    }

    @Override
    public int getScreenHeight() {
        return getAdManager().getScreenHeightLP();
    }

    @Override
    public float getDPI() {
        return getAdManager().getDPI();
    }
}
