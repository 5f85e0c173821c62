/*
 * Stand-in for the InMobi SDK's internal native video ad unit (com.inmobi.ads.am): its video controller
 * plays the video while its view is on screen and pauses it otherwise.
 */
package com.inmobi.ads;

class am extends ag {
    static class a {
        void a(NativeStrandVideoView videoView, boolean visible) {
            if (visible) {
                videoView.getMediaPlayer().start();
            } else {
                videoView.getMediaPlayer().pause();
            }
        }
    }

    private final a controller = new a();

    am(int width, int height) {
        super(width, height);
    }

    a v() {
        return controller;
    }
}
