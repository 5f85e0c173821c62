/* Stand-in for the Bee7 SDK's com.cybeto.sdk.publisher.appoffer.AppOffer: one app that a game wall offers. */
package com.cybeto.sdk.publisher.appoffer;

import android.graphics.drawable.Drawable;

public interface AppOffer {
    String getName();

    Drawable getIcon();

    /** Opens the offered app. */
    void open();
}
