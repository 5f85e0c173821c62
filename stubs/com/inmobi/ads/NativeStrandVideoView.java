/*
 * Stand-in for the InMobi SDK's native video view (com.inmobi.ads.NativeStrandVideoView). Video decoding is
 * not rebuilt: the view's player only keeps its state, 3 while playing and 4 while paused.
 */
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

class NativeStrandVideoView extends View {
    static class a {
        private int state;

        int b() {
            return state;
        }

        void start() {
            state = 3;
        }

        void pause() {
            state = 4;
        }
    }

    private final a player = new a();

    NativeStrandVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    a getMediaPlayer() {
        return player;
    }
}
