/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer). The engine itself is not
 * rebuilt: this is a plain view that keeps every message sent to the game, so that what the Java side
 * sends can be seen (the README's start command prints them) and checked.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> messages = new ArrayList<String[]>();
    private final TextView label;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(40, 90, 160));
        label = new TextView(context);
        label.setText("Unity engine (stand-in)");
        label.setTextColor(Color.WHITE);
        label.setTextSize(24);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Sends {@code message} to {@code method} of the game object {@code object}: kept in arrival order. */
    public static void UnitySendMessage(String object, String method, String message) {
        synchronized (messages) {
            messages.add(new String[] {object, method, message});
        }
    }

    /** The messages received so far, each as {object, method, message}. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<String[]>(messages);
        }
    }

    /** The stand-in runs no engine loop: its label shows whether the engine is paused. */
    public void pause() {
        label.setText("Unity engine (stand-in), paused");
    }

    public void resume() {
        label.setText("Unity engine (stand-in)");
    }

    /** Shuts the engine down with its activity: the stand-in has no engine loop, so its label says so. */
    public void quit() {
        label.setText("Unity engine (stand-in), quit");
    }
}
