package com.ixtenix.unity;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/** Tests' view of the messages the game got (kept by the engine's stand-in). */
public final class GameMessages {
    private GameMessages() {
    }

    /** Each message the game object {@code object} got after the first {@code from} of all, as "method:message". */
    public static List<String> sentTo(String object, int from) {
        List<String> sent = new ArrayList<String>();
        List<String[]> all = UnityPlayer.getMessages();
        for (String[] message : all.subList(from, all.size())) {
            if (message[0].equals(object)) {
                sent.add(message[1] + ":" + message[2]);
            }
        }
        return sent;
    }

    /** The texts of those messages to {@code method}, in order. */
    public static List<String> allTo(String object, String method, int from) {
        List<String> texts = new ArrayList<String>();
        for (String message : sentTo(object, from)) {
            if (message.startsWith(method + ":")) {
                texts.add(message.substring(method.length() + 1));
            }
        }
        return texts;
    }

    /** The text of the last of those messages to {@code method}; null when there is none. */
    public static String lastTo(String object, String method, int from) {
        List<String> texts = allTo(object, method, from);
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }
}
