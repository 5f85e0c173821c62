/*
 * Builds the table of interstitial providers, keyed by the name used to choose them, and passes
 * activity lifecycle events on to the Chartboost and Leadbolt managers. setupProviders runs the
 * base setup first and then registers each provider under its key. When fake is set, many keys are
 * registered with null while the rest are still built. Lifecycle events are forwarded only when
 * haveInterstitials is true.
 */
package com.ixtenix.talkingfriends.ad;

import android.app.Activity;

import com.ixtenix.talkingfriends.ad.interstitials.AdmobInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.AdmobInterstitial.AdMobType;
import com.ixtenix.talkingfriends.ad.interstitials.ApplifierInterstitials;
import com.ixtenix.talkingfriends.ad.interstitials.ApplovinInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.BaseInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.ChartboostInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.FacebookInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.InmobiInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.WelrenexInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.LeadboltInterstitialManager;
import com.ixtenix.talkingfriends.ad.interstitials.MillennialmediaInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MillennialmediaInterstitial.MMType;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial;
import com.ixtenix.talkingfriends.ad.interstitials.MopubInterstitial.MopubType;
import com.ixtenix.talkingfriends.ad.interstitials.SupersonicInterstitial;

public class Interstitial extends BaseInterstitial {

	/**
	 * Both managers are created in the constructor with this interstitial as owner, so they exist
	 * before any lifecycle call reaches them.
	 */
	public ChartboostInterstitialManager cbManager;
	public LeadboltInterstitialManager lbManager;

	public Interstitial(BaseAdManager.AdManagerCallback adManagerCallback) {

		super(adManagerCallback);

		cbManager = new ChartboostInterstitialManager(this);
		lbManager = new LeadboltInterstitialManager(this);
	}

	@Override
	public void onStart(Activity activity) {

		// In each lifecycle method the base handler runs before the Chartboost manager.
		super.onStart(activity);

		if (haveInterstitials) {

			cbManager.onStart();
		}
	}

	@Override
	public void onStop(Activity activity) {

		super.onStop(activity);

		if (haveInterstitials) {

			cbManager.onStop();
		}
	}

	@Override
	public void onDestroy(Activity activity) {

		super.onDestroy(activity);

		if (haveInterstitials) {

			cbManager.onDestroy();
		}
	}

	@Override
	public void onNewIntent() {

		super.onNewIntent();
			
		if (haveInterstitials) {

			cbManager.onNewIntent();
			// Leadbolt receives only this event; the start, stop and destroy handlers call
			// Chartboost alone.
			lbManager.onNewIntent();
		}
	}

	public void setupProviders() {

		super.setupProviders();

		// With fake set, this key and the others using the same ternary map to null rather than
		// being left out.
		adProviders.put("admob", fake ? null : new AdmobInterstitial(this, AdMobType.ADMOB));
		adProviders.put("adx", fake ? null : new AdmobInterstitial(this, AdMobType.ADX));
		adProviders.put("adx-2nd", fake ? null : new AdmobInterstitial(this, AdMobType.ADX_2ND));
		adProviders.put("adx-13plus", fake ? null : new AdmobInterstitial(this, AdMobType.ADX_13PLUS));
		adProviders.put("chartboost", fake ? null : new ChartboostInterstitial(this));
		adProviders.put("mopub", fake ? null : new MopubInterstitial(this, MopubType.NORMAL));
		adProviders.put("mopub-video", fake ? null : new MopubInterstitial(this, MopubType.VIDEO));
		adProviders.put("mopub-first", fake ? null : new MopubInterstitial(this, MopubType.FIRST));
		adProviders.put("mopub-twitter", fake ? null : new MopubInterstitial(this, MopubType.TWITTER));
		adProviders.put("mopub-twitter-video", fake ? null : new MopubInterstitial(this, MopubType.TWITTER_VIDEO));
		// InMobi, Facebook, Leadbolt, nexage, WelreNex and Supersonic are built even when fake is
		// set.
		adProviders.put("inmobi", new InmobiInterstitial(this, false));
		adProviders.put("inmobi-13plus", new InmobiInterstitial(this, true));
		adProviders.put("facebook", new FacebookInterstitial(this));
		adProviders.put("leadbolt", new LeadboltInterstitial(this));

		// The Millennial Media keys are registered only when it is supported, and both spellings
		// of the name map to the same two types.
		if (MMAdProvider.isMillennialMediaSupported()) {
			adProviders.put("millenialmedia", fake ? null : new MillennialmediaInterstitial(this, MMType.MMEDIA));
			adProviders.put("millenialmedia-premium", fake ? null : new MillennialmediaInterstitial(this, MMType.MMEDIA_PREMIUM));
			adProviders.put("millennialmedia", fake ? null : new MillennialmediaInterstitial(this, MMType.MMEDIA));
			adProviders.put("millennialmedia-premium", fake ? null : new MillennialmediaInterstitial(this, MMType.MMEDIA_PREMIUM));
			// nexage and nexage-rtb are built even when fake is set, but only inside this support
			// check.
			adProviders.put("nexage", new MillennialmediaInterstitial(this, MMType.NEXAGE));
			adProviders.put("nexage-rtb", new MillennialmediaInterstitial(this, MMType.NEXAGE_RTB));
		}
		// Applovin and Applifier follow the fake rule and map to null when it is set, while
		// welrenex and supersonic below are always built.
		adProviders.put("applovin", fake ? null : new ApplovinInterstitial(this, false));
		adProviders.put("applovin-13plus", fake ? null : new ApplovinInterstitial(this, true));
		adProviders.put("applifier", fake ? null : new ApplifierInterstitials(this));
		adProviders.put("welrenex", new WelrenexInterstitial(this));
		adProviders.put("supersonic", new SupersonicInterstitial(this));
	}
}
