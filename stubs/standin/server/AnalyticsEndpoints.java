// Stands in for the SDK's analytics server (servers.analytics): POST /v3/report.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The analytics report endpoint: decodes the Base64 batch and keeps every event it received. */
public final class AnalyticsEndpoints {

    /** Every event received, in arrival order (tests read it). */
    public static final List<JsonObject> EVENTS = new CopyOnWriteArrayList<>();

    private AnalyticsEndpoints() {
    }

    static void register() {
        StandInServer.route("/v3/report", request -> {
            String data = request.param("data");
            if (data == null || data.isEmpty()) return StandInServer.fail(400, "data missing");
            JsonArray batch;
            try {
                batch = JsonParser.parseString(new String(Base64.getDecoder().decode(data),
                        StandardCharsets.UTF_8)).getAsJsonArray();
            } catch (RuntimeException e) {
                return StandInServer.fail(400, "data is not a Base64 JSON array: " + e.getMessage());
            }
            for (JsonElement element : batch) {
                JsonObject event = element.getAsJsonObject();
                EVENTS.add(event);
                JsonObject ids = event.getAsJsonObject("ids");
                JsonObject envs = event.getAsJsonObject("envs");
                StandInServer.log("analytics event " + text(event, "event_name")
                        + " value=" + event.get("event_value")
                        + " ids{device_id=" + text(ids, "device_id")
                        + ", event_life_id=" + text(ids, "event_life_id")
                        + ", account_life_id=" + text(ids, "account_life_id")
                        + ", calteren_id=" + text(ids, "calteren_id")
                        + ", role_id=" + text(ids, "role_id")
                        + "} envs{bundle=" + text(envs, "package_bundle_id")
                        + ", version=" + text(envs, "package_game_version_name")
                        + ", brand=" + text(envs, "device_brand")
                        + ", os=" + text(envs, "device_os")
                        + ", net=" + text(envs, "net")
                        + ", lang=" + text(envs, "device_lang_code") + "}");
            }
            return StandInServer.ok("received " + batch.size());
        });
    }

    private static String text(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) return "";
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
