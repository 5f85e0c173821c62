/* Stand-in for the Bee7 SDK's com.cybeto.gamewall.interfaces.GamewallHeaderCallbackInterface: the game wall header's close. */
package com.cybeto.gamewall.interfaces;

public interface GamewallHeaderCallbackInterface {
    void onClose();
}
