/*
 * Drives the NetAnalytics module through the game activity's call bridge and checks the reports
 * that come back. Each probe marks the message index, calls, waits for the matching callback and
 * parses the data string inside it as JSON. CommonEndpoints.LOGS and StandInServer.LOG are static
 * and outlive a single test, so every log check compares against a count taken just before, never
 * an absolute size.
 */
package com.calteren.common.cyrino.ali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.cyrino.bridge.Host;
import com.calteren.jm.ali.netanalytics.NetWorkReporter;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;

import standin.server.CommonEndpoints;
import standin.server.StandInServer;

/** Network diagnosis through module common by its sdk_type "NetAnalytics", credentials from the STS token (job 28). */
public class NetAnalyticsTest extends GameTest {

    /**
     * Asserts code 0 and msg "success", then parses data a second time because it arrives as a
     * JSON string; if no callback comes within 10 s, result is null and the test fails here.
     */
    private JSONObject probe(String func, String params) throws Exception {
        // Taken before the call so that a callback sent during the call still sits at an index of
        // at least from.
        int from = Host.mark();
        game().call("NetAnalytics", func, params);
        JSONObject result = awaitCallback(from, "NetAnalytics", func);
        assertEquals(0, result.getInt("code"));
        assertEquals("success", result.getString("msg"));
        return new JSONObject(result.getString("data"));
    }

    /**
     * Polls up to 50 times with 100 ms of looper time each, about 5 s, and checks once more at the
     * end, so a condition met during the last idle still passes.
     */
    private boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            host.idle(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Counts server log lines that start with "STS token issued"; callers use it only as a
     * before/after difference.
     */
    private static long issued() {
        return StandInServer.LOG.stream().filter(l -> l.startsWith("STS token issued")).count();
    }

    @Test
    public void probesAnswerAndTheirLogsAreSentWithTheStsToken() throws Exception {
        init();
        // Baseline, because LOGS keeps entries from earlier tests.
        int logs = CommonEndpoints.LOGS.size();
        JSONObject tcp = probe("tcpPing", "{\"url\":\"localhost\",\"port\":8443}");
        assertEquals("127.0.0.1", tcp.getString("host_ip"));
        // Four answered attempts and a loss of 0.0 mean no attempt was lost.
        assertEquals(4, tcp.getInt("responseNum"));
        assertEquals(0.0, tcp.getDouble("loss"), 0);
        JSONObject http = probe("http", "{\"url\":\"https://localhost:8443/x\"}");
        assertEquals(404, http.getInt("httpCode"));
        assertEquals("127.0.0.1", http.getString("remoteAddr"));
        JSONObject dns = probe("dns", "{\"url\":\"https://localhost/x\"}");
        assertEquals("localhost", dns.getString("domain"));
        assertTrue(dns.getInt("ANSWER") > 0);
        assertTrue(probe("ping", "{\"url\":\"localhost\"}").getInt("responseNum") > 0);
        // The first mtr path to localhost must end after a single hop.
        assertEquals(1, probe("mtr", "{\"url\":\"localhost\"}").getJSONArray("paths").getJSONObject(0).getInt("lastHop"));
        // The log store takes only logs signed with a token that /sdk/sts/token issued.
        assertTrue(waitFor(() -> CommonEndpoints.LOGS.size() > logs));

        // A refused token makes the plug-in fetch a new one, and later logs are stored again.
        CommonEndpoints.revokeTokens();
        // Counted after revoking, so only a token issued in answer to the refused upload raises
        // it.
        long tokens = issued();
        probe("dns", "{\"url\":\"localhost\"}");
        assertTrue(waitFor(() -> issued() > tokens));
        // Lets the new token settle before the baseline, so the next rise belongs to the second
        // probe.
        host.idle(500);
        int before = CommonEndpoints.LOGS.size();
        probe("dns", "{\"url\":\"localhost\"}");
        assertTrue(waitFor(() -> CommonEndpoints.LOGS.size() > before));
    }

    @Test
    public void unreachableTargetsGiveFailureReports() throws Exception {
        init();
        // Nothing listens on port 1: no response and a loss of 1.0, meaning every attempt was
        // lost.
        JSONObject closed = probe("tcpPing", "{\"url\":\"localhost\",\"port\":1}");
        assertEquals(0, closed.getInt("responseNum"));
        assertEquals(1.0, closed.getDouble("loss"), 0);
        // The .invalid top-level domain is reserved and never resolves.
        JSONObject unknown = probe("dns", "{\"url\":\"nohost.invalid\"}");
        assertEquals("NXDOMAIN", unknown.getString("status"));
        assertTrue(probe("ping", "{\"url\":\"nohost.invalid\"}").has("error"));
    }

    @Test
    public void autoReporterProbesPeriodicallyUntilStopped() throws Exception {
        init();
        // With no NetAnalytics callbacks expected, this index bounds the search further down.
        int from = Host.mark();
        int before = CommonEndpoints.LOGS.size();
        // config is itself a JSON string escaped inside the params; its entry "a" asks for a TCP
        // ping to localhost:8443 with a timeDelay of 1.
        game().call("NetAnalytics", "startAutoReporter",
                "{\"config\":\"{\\\"a\\\":{\\\"url\\\":\\\"localhost\\\",\\\"timeDelay\\\":1,\\\"useTcpPing\\\":true,\\\"port\\\":8443}}\"}");
        assertTrue(NetWorkReporter.isAutoReporterOpen());
        // Waits up to 80 × 100 ms for three new logs from the reporter.
        for (int i = 0; i < 80 && CommonEndpoints.LOGS.size() < before + 3; i++) {
            host.idle(100);
        }
        assertTrue(CommonEndpoints.LOGS.size() >= before + 3);
        // The third new log must come from the TCP ping the config asked for.
        assertTrue(CommonEndpoints.LOGS.get(before + 2).contains("TCPPING"));
        // Reporter probes give no callbacks to the game.
        assertEquals(null, host.awaitMessage(from, l -> l.contains("NetAnalytics"), 0));

        game().call("NetAnalytics", "stopAutoReporter", "{}");
        assertFalse(NetWorkReporter.isAutoReporterOpen());
        // Gives a probe that was already running 1.5 s to land its log, so the next count is
        // stable.
        host.idle(1500);
        int after = CommonEndpoints.LOGS.size();
        host.idle(2500);
        // No log may arrive during 2.5 s after stopping.
        assertEquals(after, CommonEndpoints.LOGS.size());
    }
}
