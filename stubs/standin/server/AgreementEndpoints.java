// Stand-in for the common server's region agreement endpoints (/sdk/region-agreement/check and /save).
package standin.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class AgreementEndpoints {
    /** Whether the callers' region needs an agreement at all (false: every check answers need_agree false). */
    public static volatile boolean required = true;
    /** When set, every save is refused with this message (code 403). */
    public static volatile String refuseSave;
    /** Devices that agreed: device_id -> the saved selection. */
    public static final Map<String, String> AGREED = new ConcurrentHashMap<>();

    private static final int AGREEMENT_ID = 3;
    private static final List<String> REQUIRED = Arrays.asList("data_processing", "terms");

    private AgreementEndpoints() {
    }

    public static void register() {
        StandInServer.route("/sdk/region-agreement/check", AgreementEndpoints::check);
        StandInServer.route("/sdk/region-agreement/save", AgreementEndpoints::save);
    }

    /** The agreement of the caller's Region header; need_agree false once the device agreed. */
    private static Object check(StandInServer.Request r) {
        String regionCode = r.header("Region") == null ? "" : r.header("Region");
        boolean needAgree = required && !AGREED.containsKey(String.valueOf(r.param("device_id")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("agreement_id", AGREEMENT_ID);
        data.put("title", "Before you play");
        data.put("region", regionCode.toUpperCase());
        data.put("region_code", regionCode);
        data.put("need_agree", needAgree);
        data.put("content", "Agree to all");
        data.put("confirm_button_text", "Confirm");
        data.put("region_prefix", "Region");
        data.put("region_prefix_color", "#666666");
        data.put("sections", Arrays.asList(
                section("consents", "multiple_selection", "Data consents", null, Arrays.asList(
                        item("data_processing", "Processing of my game data (required)", true),
                        item("marketing", "News and offers by e-mail (optional)", false))),
                section("terms", "single_selection_with_link", "Terms of Service",
                        "https://localhost:" + StandInServer.PORT + "/terms", null)));
        StandInServer.log("region agreement check: region " + regionCode + ", need_agree " + needAgree);
        return StandInServer.ok(data);
    }

    /** Form agreement_id, region_code, area_code, selected_ids (comma list), device_id; required ids must be in it. */
    private static Object save(StandInServer.Request r) {
        String selected = String.valueOf(r.param("selected_ids"));
        StandInServer.log("region agreement save: agreement_id=" + r.param("agreement_id") + " region_code="
                + r.param("region_code") + " area_code=" + r.param("area_code") + " selected_ids=" + selected
                + " device_id=" + r.param("device_id"));
        if (refuseSave != null) {
            return StandInServer.fail(403, refuseSave);
        }
        Set<String> ids = new HashSet<>(Arrays.asList(selected.split(",")));
        if (!String.valueOf(AGREEMENT_ID).equals(r.param("agreement_id")) || !ids.containsAll(REQUIRED)
                || r.param("device_id") == null || r.param("device_id").isEmpty()) {
            return StandInServer.fail(400, "agreement id, device and every required item are needed");
        }
        AGREED.put(r.param("device_id"), selected);
        return StandInServer.ok(null);
    }

    private static Map<String, Object> section(String id, String type, String content, String link, List<?> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("type", type);
        m.put("content", content);
        m.put("content_prefix", link == null ? null : "I have read the ");
        m.put("content_suffix", link == null ? null : ".");
        m.put("link", link);
        m.put("link_color", link == null ? null : "#0099FF");
        m.put("required", link != null);
        m.put("items", items);
        return m;
    }

    private static Map<String, Object> item(String id, String content, boolean required) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("content", content);
        m.put("required", required);
        return m;
    }
}
