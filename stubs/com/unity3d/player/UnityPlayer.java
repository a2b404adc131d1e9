package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Stand-in for Unity's UnityPlayer: hands each message for the game to the host (the start command, or a test). */
public final class UnityPlayer {
    /** Every message sent, as "gameObject.method(message)". */
    public static final List<String> sent = new ArrayList<>();
    /** Set by the host to see each message as it arrives. */
    public static volatile Consumer<String> listener;

    private UnityPlayer() {
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        synchronized (sent) {
            sent.add(line);
        }
        Consumer<String> l = listener;
        if (l != null) {
            l.accept(line);
        }
    }
}
