package com.calteren.cyrino.bridge;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import standin.server.AgreementEndpoints;
import standin.server.StandInServer;

/**
 * Base of the tests that play the game: the stand-in servers run, the app and the bridge activity start as
 * the host starts them (JMApplication from the manifest, then the activity), and the test calls what Unity calls.
 * Conscrypt is off so that the in-JVM HTTPS stand-in works.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class GameTest {
    protected Host host;

    @Before
    public void startGame() {
        StandInServer.start();
        // Tests of other jobs start in a region without the agreement; the agreement's own tests turn it on.
        AgreementEndpoints.required = false;
        host = new Host();
    }

    protected JMUnityPlayerActivity game() {
        return host.activity();
    }

    /** CYRINOInit as Unity calls it (once a process; later calls are ignored by the SDK). */
    protected void init() {
        game().CYRINOInit("Game", "OnCYRINOCallback");
        host.idle(50);
    }

    /** Waits up to 10 s for callback module/func after message index {@code from}. */
    protected JSONObject awaitCallback(int from, String module, String func) {
        return host.awaitCallback(from, module, func, 10_000);
    }
}
