package com.calteren.cyrino.bridge.cli;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (not a test): runs {@link ConsoleSession} under Robolectric, which stands in for the device,
 * so that the game's calls can be typed one a line.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = new JUnitCore().run(ConsoleSession.class);
        for (Failure f : r.getFailures()) {
            System.err.println("[console] FAILED: " + f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
