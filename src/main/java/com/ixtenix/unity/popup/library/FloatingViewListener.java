package com.ixtenix.unity.popup.library;

/** Told when the user has dropped the floating view on the trash. */
public interface FloatingViewListener {
    void onFinishFloatingView();
}
