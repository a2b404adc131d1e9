/*
 * Runs JMHttpClient requests against StandInServer routes over HTTPS on localhost and turns each
 * callback into a string that the assertions compare. The @Before routes give a slow reply, an
 * empty body, a non-JSON body and an echo of the method, query and form. run enqueues one GET, can
 * act on its task after 200 ms, and waitFor idles the GameTest host until the callback arrives or
 * ten seconds pass. The account test goes through JMHTTP with the account config and token set
 * first, and checks both what the server received and what the callback reported.
 */
package com.calteren.jm.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calteren.cyrino.bridge.GameTest;
import com.calteren.jm.base.http.account.AccountSigner;
import com.calteren.jm.base.http.account.JMAccountCallback;
import com.calteren.jm.base.http.account.JMAccountResponse;
import com.calteren.jm.base.http.internal.JMHttpClient;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer;

/** The HTTP client's error paths (timeout, empty body, parse error, cancel, HTTPDNS retry) and the account calls. */
public class JMHttpClientTest extends GameTest {
    private static final String BASE = "https://localhost:" + StandInServer.PORT;

    @Before
    public void routes() {
        // Sleeps 1500 ms, so a 300 ms timeout fires first, while 5000 ms leaves time to cancel the
        // task.
        StandInServer.route("/test/slow", request -> {
            Thread.sleep(1500);
            return StandInServer.ok("late");
        });
        StandInServer.route("/test/empty", request -> "");
        StandInServer.route("/test/garbage", request -> "not json");
        // Echoes the method, query and form, so a request with neither prints as "GET {}{}".
        StandInServer.route("/test/echo", request -> StandInServer.ok(request.method + " " + request.query + request.form));
    }

    @Test
    public void failuresGetTheirCodes() {
        // Only the second number differs from the patient client below. At 300 ms the slow route
        // ends in -3; at 5000 ms it does not time out, and the cancel decides the result.
        JMHttpClient client = new JMHttpClient(2000, 300, null, null, null);
        assertEquals("-3", run(client, "/test/slow", null));
        assertEquals("-5", run(client, "/test/empty", null));
        // A non-JSON body for a String callback still fails with -4, and the message carries the
        // raw body.
        assertTrue(run(client, "/test/garbage", null).startsWith("-4 Parse error, raw: not json"));
        JMHttpClient patient = new JMHttpClient(2000, 5000, null, null, null);
        // run waits 200 ms before cancelling, while the server is still sleeping, so the callback
        // gets -6 and not a late success.
        assertEquals("-6", run(patient, "/test/slow", task -> task.cancel()));
    }

    @Test
    public void anUnreachableHostIsRetriedOnceWithTheResolvedAddress() {
        // A .invalid host never resolves through normal DNS, so with no HTTPDNS resolver the first
        // run fails with -2.
        String url = "https://standin-dns.invalid:" + StandInServer.PORT + "/test/echo";
        // The retry keeps the original host for SNI and the certificate check; this certificate is for localhost only.
        JMHttpClient client = new JMHttpClient(2000, 2000, null, null, (host, session) -> host.equals("standin-dns.invalid"));
        // Only the code is compared, because the message after it comes from the failed
        // connection.
        assertEquals("-2", run(client, url, null).substring(0, 2));
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // From here on the client can ask this resolver, which maps any host to localhost and logs
        // each name it is asked for.
        JMHttpDns.enable(host -> {
            asked.add(host);
            return "localhost";
        });
        assertEquals("200 GET {}{}", run(client, url, null));
        // The resolver was asked exactly once, and only for the original host.
        assertEquals(Collections.singletonList("standin-dns.invalid"), asked);
    }

    @Test
    public void accountCallsAreSignedOnceAndCarryTheAccountToken() {
        // Sets "client" as the account client id, which the server reads back from the query's
        // client_id.
        JMHTTP.setAccountConfig("client", "secret", "app", "test");
        AccountSigner.setAccountToken("tok");
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        StandInServer.route("/test/account", request -> {
            seen.add(request.query.get("client_id") + " " + request.query.get("k") + " " + request.form.get("f")
                    + " " + request.header(JMHTTP.ACCOUNT_TOKEN_HEADER));
            return StandInServer.account(true, null);
        });
        Map<String, String> query = new HashMap<>();
        query.put("k", "v w");
        JMHTTP.getAccount(BASE + "/test/account", query, accountCallback(seen), JsonObject.class);
        // Each account call adds two entries, first the server's view and then the callback's
        // success flag, hence the waits for 2 and then 4.
        waitFor(seen, 2);
        Map<String, String> form = new HashMap<>();
        form.put("f", "1");
        // With an empty token the header is absent, which shows as null in the second call's
        // entry.
        AccountSigner.setAccountToken("");
        JMHTTP.postFormAccount(BASE + "/test/account", form, accountCallback(seen), JsonObject.class);
        waitFor(seen, 4);
        // First call: the client id, the query value decoded back to "v w", no form, and the
        // bearer token. Second call: only the form field, with no k and no header.
        assertEquals("[client v w null Bearer tok, true, client null 1 null, true]", seen.toString());
    }

    /**
     * Hook that run calls on the live task after a short pause, used here to cancel it
     * mid-request.
     */
    private interface Action {
        void on(JMHttpTask task);
    }

    /** Runs one GET; gives "code message" on failure, "code data" on success. */
    private String run(JMHttpClient client, String path, Action action) {
        List<Object> result = Collections.synchronizedList(new ArrayList<>());
        // Paths starting with "/" are joined to BASE; full URLs, such as the .invalid one, are
        // used as given.
        JMRequest request = new JMRequest.Builder().url(path.startsWith("/") ? BASE + path : path).build();
        JMHttpTask task = client.enqueue(request, new JMCallback<String>() {
            @Override
            public void onSuccess(JMResponse<String> response) {
                result.add(response.code + " " + response.data);
            }

            @Override
            public void onFailure(int code, String message) {
                // Codes -3, -5 and -6 are reduced to the bare code because their messages are not
                // compared; other codes keep the message for the prefix checks.
                result.add(code == -3 || code == -5 || code == -6 ? String.valueOf(code) : code + " " + message);
            }
        }, String.class);
        if (action != null) {
            // Lets the request reach the server before the action runs.
            host.idle(200);
            action.on(task);
        }
        waitFor(result, 1);
        // Only the first callback is read, so a second one would go unnoticed.
        return String.valueOf(result.get(0));
    }

    private static JMAccountCallback<JsonObject> accountCallback(List<Object> seen) {
        return new JMAccountCallback<JsonObject>() {
            @Override
            public void onSuccess(JMAccountResponse<JsonObject> response) {
                seen.add(response.success);
            }

            @Override
            public void onFailure(int code, String error) {
                seen.add(code + " " + error);
            }
        };
    }

    private void waitFor(List<?> list, int size) {
        long end = System.currentTimeMillis() + 10_000;
        while (list.size() < size && System.currentTimeMillis() < end) {
            host.idle(20);
        }
        // Fails, with the list's contents as the message, when fewer than size entries arrived
        // within 10 s.
        assertNotNull(list.toString(), list.size() >= size ? list : null);
    }
}
