/*
 * Stand-in for the Leadbolt (AppTracker) SDK's module listener: the ad events for a placement.
 */
package com.apptracker.android.listener;

public interface AppModuleListener {

    void onModuleCached(String placement);

    void onModuleLoaded(String placement);

    void onModuleClicked(String placement);

    void onModuleClosed(String placement);

    void onModuleFailed(String placement, String error, boolean cached);

    void onMediaFinished(boolean viewClicked);
}
