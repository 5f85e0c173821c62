/*
 * Stand-in for the MRAID/VAST library's (o7.org.nexage.sourcekit) native feature manager: it holds the
 * native features ("tel", "sms", "calendar", "storePicture", "inlineVideo") that the app allows its ads.
 */
package o7.org.nexage.sourcekit.mraid.internal;

import android.content.Context;

import java.util.ArrayList;

public class MRAIDNativeFeatureManager {
    private final ArrayList<String> supportedNativeFeatures;

    public MRAIDNativeFeatureManager(Context context, ArrayList<String> supportedNativeFeatures) {
        this.supportedNativeFeatures = supportedNativeFeatures;
    }

    public boolean isSupported(String feature) {
        return supportedNativeFeatures.contains(feature);
    }
}
