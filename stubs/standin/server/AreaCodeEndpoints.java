// Stand-in for the common server's SDK init (/sdk/init): the caller's area code and the region of its package.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AreaCodeEndpoints {
    /** The area (country) the stand-in places every caller in: localhost has no location to look up. */
    public static volatile String areaCode = "SG";
    /** Answered when the request carries no Region header. */
    public static volatile String defaultRegionCode = "sea";

    private AreaCodeEndpoints() {
    }

    static void register() {
        StandInServer.route("/sdk/init", r -> {
            String packageName = r.param("package_name");
            if (packageName == null || packageName.isEmpty()) {
                return StandInServer.fail(400, "package_name is required");
            }
            String region = r.header("Region");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("area_code", areaCode);
            data.put("region_code", region == null || region.isEmpty() ? defaultRegionCode : region);
            StandInServer.log("sdk init of " + packageName + ": area " + areaCode);
            return StandInServer.ok(data);
        });
    }
}
