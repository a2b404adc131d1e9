// Stand-in for the push token endpoints of the SDK's common server: /sdk/push/token/register and /unregister.
package standin.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Records which device token belongs to which account, by the OU session in the Token header. */
public final class PushEndpoints {

    /** Registered device tokens: device_token -> account id. */
    public static final Map<String, String> DEVICES = new ConcurrentHashMap<>();

    private PushEndpoints() {
    }

    static void register() {
        StandInServer.route("/sdk/push/token/register", r -> {
            String account = OuEndpoints.accountIdOfToken(r.header("Token"));
            String device = r.param("device_token");
            if (account == null || device == null || device.isEmpty()) {
                StandInServer.log("push register refused: " + (account == null ? "invalid token" : "no device_token"));
                return account == null ? StandInServer.fail(401, "invalid token") : StandInServer.fail(400, "device_token is required");
            }
            DEVICES.put(device, account);
            StandInServer.log("push token registered: " + r.param("provider") + "/" + r.param("platform")
                    + " " + device + " for account " + account);
            return StandInServer.ok(null);
        });
        StandInServer.route("/sdk/push/token/unregister", r -> {
            String account = OuEndpoints.accountIdOfToken(r.header("Token"));
            String device = r.param("device_token");
            if (account == null) return StandInServer.fail(401, "invalid token");
            if (device == null || !DEVICES.remove(device, account)) {
                return StandInServer.fail(404, "device_token not registered for this account");
            }
            StandInServer.log("push token unregistered: " + device + " of account " + account);
            return StandInServer.ok(null);
        });
    }
}
