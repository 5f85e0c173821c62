/* Stand-in for the Bee7 SDK's com.cybeto.sdk.common.ClaimRewardException: a reward that can't be claimed. */
package com.cybeto.sdk.common;

public class ClaimRewardException extends Exception {
    public ClaimRewardException(String message) {
        super(message);
    }
}
