// Stand-in for the common server's STS token endpoint and for the log service store that checks those tokens.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CommonEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Issued STS tokens: access key id -> {access key secret, security token}. */
    private static final Map<String, String[]> TOKENS = new ConcurrentHashMap<>();
    /** Log bodies the log store accepted, for tests. */
    public static final List<String> LOGS = Collections.synchronizedList(new ArrayList<>());

    private CommonEndpoints() {
    }

    /** Setting: forgets every issued token, so logs signed with them are refused. */
    public static void revokeTokens() {
        TOKENS.clear();
    }

    public static void register() {
        StandInServer.route("/sdk/sts/token", CommonEndpoints::stsToken);
        StandInServer.route("/sls/logs", CommonEndpoints::storeLog);
    }

    /** A fresh key id, secret and security token, valid for an hour. */
    private static Object stsToken(StandInServer.Request request) {
        String id = "STS." + hex(8);
        String[] token = {hex(16), hex(24)};
        TOKENS.put(id, token);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_key_id", id);
        data.put("access_key_secret", token[0]);
        data.put("security_token", token[1]);
        data.put("expiration", System.currentTimeMillis() / 1000 + 3600);
        StandInServer.log("STS token issued: " + id);
        return StandInServer.ok(data);
    }

    /**
     * Accepts a log only when "Authorization: SLS id:signature" names an issued key, the security
     * token matches it, and the signature is the HMAC-SHA1 of the body under its secret.
     */
    private static Object storeLog(StandInServer.Request request) throws Exception {
        String auth = String.valueOf(request.header("Authorization"));
        int colon = auth.indexOf(':');
        String[] token = auth.startsWith("SLS ") && colon > 4 ? TOKENS.get(auth.substring(4, colon)) : null;
        if (token == null || !token[1].equals(request.header("x-acs-security-token"))) {
            return new StandInServer.Reply(401, "application/json", "{\"errorCode\":\"Unauthorized\"}");
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(token[0].getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signature = Base64.getEncoder().encodeToString(mac.doFinal(request.body.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(auth.substring(colon + 1))) {
            return new StandInServer.Reply(403, "application/json", "{\"errorCode\":\"SignatureNotMatch\"}");
        }
        LOGS.add(request.body);
        StandInServer.log("log stored for project " + request.param("project") + " (" + request.param("feature") + ")");
        return "{}";
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
