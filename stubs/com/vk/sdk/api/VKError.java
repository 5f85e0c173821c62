/* Stand-in for the VK SDK's com.vk.sdk.api.VKError: d is the error code (5: the session is not valid), e the message, f the reason. */
package com.vk.sdk.api;

public class VKError {
    public static final int CANCELED = -1;
    public static final int AUTHORIZATION_FAILED = 5;
    public static final int PARAM_MISSING = 100;

    public final int d;
    public final String e;
    public final String f;

    public VKError(int code, String message, String reason) {
        d = code;
        e = message;
        f = reason;
    }

    @Override
    public String toString() {
        return "VKError(" + d + ", " + e + ", " + f + ")";
    }
}
