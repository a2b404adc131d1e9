/*
 * Checks that the area code SG and region code sea from /sdk/init come back both through the async
 * calls' callbacks and from the direct string calls.
 */
package com.calteren.platform.cyrino.joymakerglobal;

import static org.junit.Assert.assertEquals;

import com.calteren.cyrino.bridge.Host;

import org.junit.Test;

/** Job 14: the area and region codes of /sdk/init, read at once and asked for asynchronously. */
public class AreaCodeTest extends LoginGame {

    @Test
    public void codesFromSdkInit() throws Exception {
        init();
        // call returns the mark from which the callback is looked for.
        int from = call("getAreaCodeAsync");
        assertCode(0, awaitCallback(from, "platform", "getAreaCodeAsync"));
        // Uses the same mark, so this reads the same callback again, now for its data.
        assertEquals("SG", awaitCallback(from, "platform", "getAreaCodeAsync").getString("data"));
        from = Host.mark();
        game().call("platform", "getRegionCodeAsync", "{}");
        assertEquals("sea", awaitCallback(from, "platform", "getRegionCodeAsync").getString("data"));
        // The direct getters return the same values once init has run.
        assertEquals("SG", game().callString("platform", "getAreaCode", "{}"));
        assertEquals("sea", game().callString("platform", "getRegionCode", "{}"));
    }
}
