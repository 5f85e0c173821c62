/*
 * Collects each ad network's identifiers as compile-time constants, one nested class per network.
 * Classes nested in an interface are implicitly public and static, so callers read them as, for
 * example, AdParams.MoPub.interstitialUnitID without any instance. The interstitial classes bind
 * these values into their enums and constructors: AdmobInterstitial maps the AdMob ids,
 * MillennialmediaInterstitial the Millennial Media and Nexage ids, and MopubInterstitial the MoPub
 * units. Test-mode variants sit beside the live ids, and each consumer chooses between them
 * itself.
 */
package com.ixtenix.talkingfriends.ad;

import com.ixtenix.ads.R;

/**
 * The app's ids with each ad network. These are plain test ids: the networks here are stand-ins.
 * A null id means the app has no placement of that kind.
 */
public interface AdParams {

    /**
     * The four interstitial ids back AdmobInterstitial's four AdMobType constants in the same
     * order. ADMOB takes interstitialID, ADX takes adXInterstitialID, ADX_2ND takes
     * adX_2nd_InterstitialID and ADX_13PLUS takes adXInterstitialId13Plus.
     */
    class AdMob {
        public static final String licenceKey = "test-admob-banner";
        public static final String adXBannerID = "test-adx-banner";
        public static final String adX_2nd_BannerID = "test-adx-2nd-banner";
        public static final String adXBannerId13Plus = "test-adx-13plus-banner";
        public static final String interstitialID = "test-admob-interstitial";
        public static final String adXInterstitialID = "test-adx-interstitial";
        public static final String adX_2nd_InterstitialID = "test-adx-2nd-interstitial";
        public static final String adXInterstitialId13Plus = "test-adx-13plus-interstitial";
    }

    /**
     * FacebookInterstitial passes interstitialID straight to the SDK's InterstitialAd on every
     * fetch. Test mode only adds a test device and does not switch ids.
     */
    class FBAds {
        public static final String bannerID = "test-fb-banner";
        public static final String banner728x90ID = "test-fb-banner-728x90";
        public static final String interstitialID = "test-fb-interstitial";
    }

    /**
     * The placements are boxed Longs, so they may be null. InmobiInterstitial turns a null
     * placement into 0 rather than unboxing it, which would throw a NullPointerException.
     */
    class InMobi {
        public static final String accountID = "test-inmobi-account";
        public static final Long bannerPlacement = 1000000001L;
        public static final Long bannerPlacement13Plus = 1000000002L;
        public static final Long interstitialPlacement = 1000000003L;
        public static final Long interstitialPlacement13Plus = 1000000004L;
    }

    /**
     * Each premium id is null here. MillennialmediaInterstitial's MMEDIA_PREMIUM type carries
     * interstitialIDPremium as its id, and in test mode every non-Nexage type uses
     * testInterstitialID instead.
     */
    class MillennialMedia {
        public static final String licenceKey = "test-mm-banner";
        public static final String licenceKeyPremium = null;
        public static final String testBannerID = "test-mm-test-banner";
        public static final String interstitialID = "test-mm-interstitial";
        public static final String interstitialIDPremium = null;
        public static final String testInterstitialID = "test-mm-test-interstitial";
    }

    /**
     * DCN is passed as the site id whenever a Nexage type initialises the Millennial Media SDK. In
     * test mode the positions are used with a "test_" prefix rather than swapped for separate test
     * ids. The tablet header positions belong to the 728-wide banners.
     */
    class Nexage {
        public static final String DCN = "test-nexage-dcn";
        public static final String headerPosition = "test-nexage-header";
        public static final String headerRTBPosition = "test-nexage-header-rtb";
        public static final String headerTabletPosition = "test-nexage-header-tablet";
        public static final String headerTabletRTBPosition = "test-nexage-header-tablet-rtb";
        public static final String interstitialPosition = "test-nexage-interstitial";
        public static final String interstitialRTBPosition = "test-nexage-interstitial-rtb";
    }

    /**
     * In test mode MopubInterstitial uses testInterstitialUnitID for every type, including the
     * video and Twitter units. The 728x90 ids are the wide-banner counterparts of the 320-wide
     * ones.
     */
    class MoPub {
        public static final String bannerUnitID = "test-mopub-banner";
        public static final String bannerUnit728x90ID = "test-mopub-banner-728x90";
        public static final String testBannerUnitID = "test-mopub-test-banner";
        public static final String testBannerUnit728x90ID = "test-mopub-test-banner-728x90";
        public static final String twitterBannerUnitID = "test-mopub-twitter-banner";
        public static final String twitterBannerUnit728x90ID = "test-mopub-twitter-banner-728x90";
        public static final String interstitialUnitID = "test-mopub-interstitial";
        public static final String videoInterstitialUnitID = "test-mopub-video-interstitial";
        public static final String firstInterstitialUnitID = "test-mopub-first-interstitial";
        public static final String twitterInterstitialUnitID = "test-mopub-twitter-interstitial";
        public static final String twitterVideoInterstitialUnitID = "test-mopub-twitter-video-interstitial";
        public static final String testInterstitialUnitID = "test-mopub-test-interstitial";
    }

    class WelreNex {
        public static final String bannerID = "test-welrenex-banner";
        public static final String testBannerID = "test-welrenex-test-banner";
        public static final String interstitialID = "test-welrenex-interstitial";
        public static final String testInterstitialID = "test-welrenex-test-interstitial";
    }

    class Applifier {
        public static final String appID = "test-unityads-game";
    }

    class ChartBoost {
        public static final String appID = "test-chartboost-app";
        public static final String appSignature = "test-chartboost-signature";
        public static final String testAppID = "test-chartboost-test-app";
        public static final String testAppSignature = "test-chartboost-test-signature";
    }

    class LeadBolt {
        public static final String appID = "test-leadbolt-app";
        public static final String testAppID = "test-leadbolt-test-app";
        public static final String videoPosition = "video";
    }

    /**
     * ApplovinInterstitial passes sdkKey to AppLovinSdk.initialize on each fetch.
     */
    class AppLovin {
        public static final String sdkKey = "test-applovin-sdk-key";
    }

    class Supersonic {
        public static final String appKey = "test-supersonic-app";
    }

    class O7Offline {
        /** The bundled offline banners (320x50), shown in turn. */
        public static final int[] bgndRes = {R.drawable.o7offline_banner_1, R.drawable.o7offline_banner_2};
    }

    class SponsorPay {
        public static final String appID = "test-sponsorpay-app";
        public static final String testAppID = "test-sponsorpay-test-app";
        public static final String apiKey = "test-sponsorpay-api-key";
        public static final String testApiKey = "test-sponsorpay-test-api-key";
        public static final String secret = "test-sponsorpay-secret";
        public static final String testSecret = "test-sponsorpay-test-secret";
    }

    class Aarki {
        public static final String placement = "test-aarki-placement";
        public static final String testPlacement = "test-aarki-test-placement";
        public static final String testAppPackage = "com.example.aarki.test";
    }

    class IGAWorks {
        public static final String mediaKey = "test-igaworks-media";
        public static final String country = "US";
        public static final String language = "en";
    }

    class TNKFactory {
        public static final String pid = "test-tnk-pid";
        public static final String testPid = "test-tnk-test-pid";
        public static final String testAppPackage = "com.example.tnk.test";
    }

    class TokenAds {
        public static final String appID = "test-tokenads-app";
        public static final String testAppID = "test-tokenads-test-app";
        public static final String testAppPackage = "com.example.tokenads.test";
    }

    class Adways {
        public static final String mediaID = "test-adways-media";
        public static final String siteKey = "test-adways-site-key";
        /**
         * The site id is kept as a String even though it holds only digits.
         */
        public static final String siteID = "1000";
    }
}
