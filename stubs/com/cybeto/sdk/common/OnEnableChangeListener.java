/* Stand-in for the Bee7 SDK's com.cybeto.sdk.common.OnEnableChangeListener: told when the advertiser turns on or off. */
package com.cybeto.sdk.common;

public interface OnEnableChangeListener {
    void onEnableChange(boolean enabled);
}
