/*
 * Drives the module registered as "HttpDns" with JSON arguments. getIp and clearCache answer
 * directly as strings; getIpFromUrl and getIpListFromUrl answer through callbacks, found by
 * awaitCallback after Host.mark(). The first test resolves localhost, checks both answer shapes
 * and JMHttpDns's static resolve, then clears the cache. The second test checks the failure
 * answers for an unknown host and a missing url.
 */
package com.calteren.common.cyrino.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;
import com.calteren.jm.base.http.JMHttpDns;

import org.json.JSONObject;
import org.junit.Test;

/** HttpDNS through module common by its sdk_type "HttpDns" (job 27). */
public class HttpDnsTest extends GameTest {

    @Test
    public void resolvesHostsAndAnswersWithTheSessionId() throws Exception {
        init();
        game().call("HttpDns", "resolve", "{\"host\":\"localhost\"}");
        String ip = "";
        // resolve works in the background, so getIp is polled up to 50 times, 100 ms apart; an
        // empty string means not resolved yet.
        for (int i = 0; i < 50 && ip.isEmpty(); i++) {
            host.idle(100);
            ip = game().callString("HttpDns", "getIp", "{\"host\":\"localhost\"}");
        }
        assertEquals("127.0.0.1", ip);

        // Marks the host's callback position so the following awaitCallback only matches answers
        // from this call.
        int from = Host.mark();
        game().call("HttpDns", "getIpFromUrl", "{\"url\":\"https://localhost:8443/x\",\"session_id\":\"7\"}");
        JSONObject one = awaitCallback(from, "HttpDns", "getIpFromUrl");
        assertEquals(0, one.getInt("code"));
        // data is a JSON string that echoes the session_id given and adds the resolved ip.
        assertEquals("{\"session_id\":\"7\",\"ip\":\"127.0.0.1\"}", one.getString("data"));

        from = Host.mark();
        game().call("HttpDns", "getIpListFromUrl", "{\"url\":\"https://localhost:8443/x\",\"session_id\":8}");
        JSONObject list = new JSONObject(awaitCallback(from, "HttpDns", "getIpListFromUrl").getString("data"));
        // A numeric session_id of 8 comes back as the string "8".
        assertEquals("8", list.getString("session_id"));
        assertEquals("127.0.0.1", list.getJSONArray("ipv4").getString(0));

        // The retry of failed requests resolves through the plug-in once it is initialised.
        assertTrue(JMHttpDns.isEnabled());
        // JMHttpDns answers through the plug-in only after init, which isEnabled confirms.
        assertEquals("127.0.0.1", JMHttpDns.resolve("localhost"));

        game().call("HttpDns", "clearCache", "{\"host\":\"localhost\"}");
        // After clearCache, getIp returns an empty string again rather than resolving on the spot.
        assertEquals("", game().callString("HttpDns", "getIp", "{\"host\":\"localhost\"}"));
    }

    @Test
    public void unknownHostsAndMissingUrlsGiveTheFailureAnswers() throws Exception {
        init();
        int from = Host.mark();
        game().call("HttpDns", "getIpFromUrl", "{\"url\":\"https://nohost.invalid/x\",\"session_id\":\"1\"}");
        JSONObject unknown = awaitCallback(from, "HttpDns", "getIpFromUrl");
        assertEquals(-1, unknown.getInt("code"));
        // An unresolvable host still gives a data object, with code -1 and an empty ip.
        assertEquals("", new JSONObject(unknown.getString("data")).getString("ip"));

        from = Host.mark();
        game().call("HttpDns", "getIpFromUrl", "{\"session_id\":\"2\"}");
        JSONObject missing = awaitCallback(from, "HttpDns", "getIpFromUrl");
        assertEquals(-1, missing.getInt("code"));
        // Without a url the answer is code -1 with msg "fail".
        assertEquals("fail", missing.getString("msg"));

        from = Host.mark();
        game().call("HttpDns", "getIpListFromUrl", "{\"url\":\"https://nohost.invalid/x\",\"session_id\":\"3\"}");
        JSONObject listAnswer = awaitCallback(from, "HttpDns", "getIpListFromUrl");
        assertEquals(-1, listAnswer.getInt("code"));
        JSONObject list = new JSONObject(listAnswer.getString("data"));
        // The list answer keeps both ipv4 and ipv6 keys, each an empty array.
        assertEquals(0, list.getJSONArray("ipv4").length());
        assertEquals(0, list.getJSONArray("ipv6").length());
    }
}
