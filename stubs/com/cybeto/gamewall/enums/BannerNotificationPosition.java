/* Stand-in for the Bee7 SDK's com.cybeto.gamewall.enums.BannerNotificationPosition: where a banner notification shows. */
package com.cybeto.gamewall.enums;

public enum BannerNotificationPosition {
    TOP_DOWN
}
