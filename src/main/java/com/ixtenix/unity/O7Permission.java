package com.ixtenix.unity;

import android.Manifest;

/**
 * The permissions the game asks for by name (UnityHelper.checkPermission), each with the Android
 * permission behind it.
 */
public enum O7Permission {
    Microphone("Microphone", Manifest.permission.RECORD_AUDIO);

    private final String unityPermission;
    private final String androidPermission;

    O7Permission(String unityPermission, String androidPermission) {
        this.unityPermission = unityPermission;
        this.androidPermission = androidPermission;
    }

    /** The name the game uses. */
    public String getUnityPermission() {
        return unityPermission;
    }

    public String getAndroidPermission() {
        return androidPermission;
    }
}
