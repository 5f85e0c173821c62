package com.ixtenix.talkingfriends.ad;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's banner and interstitial ad manager: the base manager with the ad networks' banner
 * providers registered under their grid names.
 */
public class AdManager extends BaseAdManager {

    public AdManager(AdManagerCallback adManagerCallback, int defaultMarginLP, int defaultMarginPX) {
        super(adManagerCallback, defaultMarginLP, defaultMarginPX);
    }

    /**
     * Adds the SDK banner providers to the house, offline and no-banner ones. As for house ads, a
     * screen at least 728 wide gets a 728 provider ahead of the 320 one under the same name.
     */
    @Override
    void registerProviders() {
        super.registerProviders();
        int[] widths = getAdWidthLP() >= 728 ? new int[]{728, 320} : new int[]{320};
        for (int w : widths) {
            register(AD_PROVIDER_ADMOB, new AmAdProvider(this, w, AmAdProvider.ADTYPE_ORDINARY));
            register(AD_PROVIDER_ADX, new AmAdProvider(this, w, AmAdProvider.ADTYPE_ADX));
            register(AD_PROVIDER_ADX_2ND, new AmAdProvider(this, w, AmAdProvider.ADTYPE_ADX_2ND));
            register(AD_PROVIDER_ADX_13PLUS, new AmAdProvider(this, w, AmAdProvider.ADTYPE_ADX_13PLUS));
            register(AD_PROVIDER_FB, new FBAdProvider(this, w, FBAdProvider.ADTYPE_ORDINARY));
            register(AD_PROVIDER_INMOBI, new InMobiAdProvider(this, w, false));
            register(AD_PROVIDER_INMOBI_13PLUS, new InMobiAdProvider(this, w, true));
            if (MMAdProvider.isMillennialMediaSupported()) {
                register(AD_PROVIDER_MILLENNIAL_MEDIA, new MMAdProvider(this, w, MMAdProvider.MMType.MMEDIA));
                if (MMAdProvider.havePremium()) {
                    register(AD_PROVIDER_MILLENNIAL_MEDIA_PREMIUM,
                            new MMAdProvider(this, w, MMAdProvider.MMType.MMEDIA_PREMIUM));
                }
                register(AD_PROVIDER_NEXAGE, new MMAdProvider(this, w,
                        w == 728 ? MMAdProvider.MMType.NEXAGE_TABLET : MMAdProvider.MMType.NEXAGE));
                register(AD_PROVIDER_NEXAGE_RTB, new MMAdProvider(this, w,
                        w == 728 ? MMAdProvider.MMType.NEXAGE_TABLET_RTB : MMAdProvider.MMType.NEXAGE_RTB));
            }
            register(AD_PROVIDER_MOPUB, new MoPubAdProvider(this, w));
            register(AD_PROVIDER_MOPUB_TWITTER, new MoPubAdProvider(this, w, true));
            register(AD_PROVIDER_WELRENEX, new WelreNexAdProvider(this, w));
        }
    }

    private void register(String gridName, AdProvider provider) {
        String key = gridName.toLowerCase(Locale.US);
        List<AdProvider> providers = registeredProviders.get(key);
        if (providers == null) {
            providers = new ArrayList<AdProvider>();
        }
        addAvailableProvider(gridName);
        providers.add(provider);
        // put stamps the grid name on every provider of the list
        registeredProviders.put(key, providers);
    }
}
