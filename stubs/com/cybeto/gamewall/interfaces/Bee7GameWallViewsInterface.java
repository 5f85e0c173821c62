/*
 * Stand-in for the Bee7 SDK's com.cybeto.gamewall.interfaces.Bee7GameWallViewsInterface: the app's own views
 * for the game wall (its header).
 */
package com.cybeto.gamewall.interfaces;

import android.content.Context;

import com.cybeto.gamewall.views.CustomGameWallHeader;

public interface Bee7GameWallViewsInterface {
    CustomGameWallHeader getGameWallHeader(Context context, GamewallHeaderCallbackInterface callback);
}
