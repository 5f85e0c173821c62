/*
 * Builds the settings screen from an XML resource and trims it to what this build, device and push
 * state allow. Clicks on some checkboxes then act at once. If the launching intent carries an
 * "error" extra, only an installation error dialog is shown. The devBackend checkbox mirrors
 * whether the file from FunNetworks.getDevelFile() exists, and toggling it creates or deletes that
 * file. When refreshOffers is true, the next onPause clears it and re-runs Offers.init.
 */
package com.ixtenix.unity.activity;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.gui.AdsDebugUiUtils;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.unity.AppVersion;
import com.ixtenix.unity.R;
import com.ixtenix.unity.UnityApplication;

public class Preferences extends PreferenceActivity {

    private static final String TAG = "Preferences";
    private boolean refreshOffers = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips addPreferencesFromResource, so none of the lookups below run
        // against an empty screen.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("error")) {
            Util.showDialog(this, -1, R.string.installation_error, true);
            return;
        }
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the key is not in the XML, hence the null check.
        CheckBoxPreference devPref = (CheckBoxPreference) findPreference("devBackend");
        if (devPref != null) {
        	devPref.setChecked(FunNetworks.getDevelFile().exists());
        }
        
        // && binds tighter than ||, so this reads: (native activity present and it disallows push)
        // or SDK below 8 or no "pnp" key in "prefs". With a null native activity only the last two
        // tests decide.
        if (UnityApplication.nativeActivity != null && !UnityApplication.nativeActivity.getSettings().allowPush(this)
                || Build.VERSION.SDK_INT < 8
                || !getSharedPreferences("prefs", MODE_PRIVATE).contains("pnp")) {
            // Remove pushes from Preference screen.
            CheckBoxPreference notificationsPref = (CheckBoxPreference) findPreference("notifications");
            // Both casts assume the XML defines these keys. The checkbox leaves its category
            // before the category leaves the screen.
            PreferenceCategory notificationsCategory = (PreferenceCategory) findPreference("notifications_category");
            notificationsCategory.removePreference(notificationsPref);
            getPreferenceScreen().removePreference(notificationsCategory);
        }
        
        // Release-candidate builds drop the whole development category; other builds fill it with
        // ad provider lists.
        if (AppVersion.RC) {
            PreferenceCategory developmentCategory = (PreferenceCategory) findPreference("development");
            getPreferenceScreen().removePreference(developmentCategory);
        } else {
            AdsDebugUiUtils.setupProviderPreferenceList(
                    this,
                    "development",
                    AdsDebugUiUtils.ProvidersList.BANNERS,
                    AdsDebugUiUtils.ProvidersList.INTERSTITIALS,
                    AdsDebugUiUtils.ProvidersList.REWARDED_INTERSTITIALS,
                    AdsDebugUiUtils.ProvidersList.VAST,
                    AdsDebugUiUtils.ProvidersList.OFFERS
            );
        }

        Preference debugInfoPref = findPreference("debugInfo");
        if (debugInfoPref != null) {
            // The XML summary is kept but placed after the ad and FunNetworks debug lines, and the
            // purchase state goes last.
            debugInfoPref.setSummary(
                    "Is AdManager being used: "
                            + Boolean.toString(true)
                            + "\n"
                            + FunNetworks.getDebugInfo(this)
                            + "\n"
                            + debugInfoPref.getSummary()
                            + "\nis purchased: " + FunNetworks.isIapu());
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

    @Override
	protected void onPause() {
		super.onPause();
		
		if (refreshOffers) {
			// The flag is cleared before init, so one request causes one Offers.init.
			refreshOffers = false;
	        Offers.init(getApplicationContext());
		}
	}
	
	/**
	 * The checkbox has already toggled when this runs, so isChecked() gives the newly chosen
	 * state.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		String prefName = preference.getKey();
		if (prefName.equals("clearData")) {
		} else if (prefName.equals("notifications")) {
			if (((CheckBoxPreference)preference).isChecked()) {
				PushHandler.register(this);
			} else {
				PushHandler.unregister(this);
			}
		} else if (prefName.equals("devBackend")) {
			if (((CheckBoxPreference) preference).isChecked()) {
				// Any exception is ignored; the checkbox state is read again from the file's
				// existence the next time the screen is created.
				try {
					FunNetworks.getDevelFile().createNewFile();
				} catch (Exception e) {
				}
			} else {
				FunNetworks.getDevelFile().delete();
			}
		} else if (prefName.equals("consume")) {
		    if (UnityApplication.nativeActivity != null) {
			    UnityApplication.nativeActivity.getPurchaseManagerWrapper().consumeDebug();
		    } else {
		        // The debug consume action needs the native activity; without it, this throws.
		        throw new IllegalStateException("UnityApplication.nativeActivity is null / ok because it's just used for debug");
		    }
		}
		// Every click is reported as handled, whatever its key.
		return true;
	}
}
