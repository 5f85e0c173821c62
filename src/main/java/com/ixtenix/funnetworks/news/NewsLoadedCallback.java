/*
 * Listener told when news loading starts and when a creative finishes preloading.
 */
package com.ixtenix.funnetworks.news;

public interface NewsLoadedCallback {
    public abstract void loadingStarted();

    public abstract void onNewsLoaded();
}
