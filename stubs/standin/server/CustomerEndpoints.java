// Stand-in for the customer server's web pages (help center, account log-off, questionnaire) and the configured legal pages.
package standin.server;

import java.util.Map;

public final class CustomerEndpoints {
    /** Legal page path -> its title; the config's *_url entries point here. */
    private static final Map<String, String> LEGAL = Map.of(
            "/legal/privacy", "Privacy policy", "/legal/terms", "Terms of service",
            "/legal/game-privacy", "Game privacy policy", "/legal/game-terms", "Game terms of service");

    private CustomerEndpoints() {
    }

    public static void register() {
        StandInServer.route("/customer-service", CustomerEndpoints::customerService);
        StandInServer.route("/log-off", CustomerEndpoints::logOff);
        StandInServer.route("/questionnaire", request -> page("Questionnaire", query(request)));
        for (String path : LEGAL.keySet()) {
            StandInServer.route(path, request -> page(LEGAL.get(path), query(request)));
        }
    }

    /** The help center, showing what the SDK sent in its query. */
    private static Object customerService(StandInServer.Request request) {
        StandInServer.log("customer-service page for open_id=" + request.param("open_id") + " language="
                + request.param("language") + " region=" + request.param("region"));
        return page("Customer service", query(request));
    }

    /** The log-off page; its confirm link carries logoff_success=1, which the SDK watches for. */
    private static Object logOff(StandInServer.Request request) {
        String openId = String.valueOf(request.param("open_id"));
        if ("1".equals(request.param("logoff_success"))) {
            StandInServer.log("log-off confirmed for open_id=" + openId);
            return page("Account logged off", "<p>The account " + escape(openId)
                    + " is logged off. Close this page to leave the game.</p>");
        }
        StandInServer.log("log-off page for open_id=" + openId);
        return page("Log off account", query(request) + "<p><a href=\"/log-off?logoff_success=1&amp;"
                + rawQuery(request) + "\">Confirm log-off</a></p>");
    }

    private static String query(StandInServer.Request request) {
        StringBuilder b = new StringBuilder("<ul>");
        request.query.forEach((k, v) -> b.append("<li>").append(escape(k)).append(": ").append(escape(v)).append("</li>"));
        return b.append("</ul>").toString();
    }

    private static String rawQuery(StandInServer.Request request) {
        StringBuilder b = new StringBuilder();
        request.query.forEach((k, v) -> b.append(b.length() == 0 ? "" : "&amp;").append(escape(k)).append('=')
                .append(escape(java.net.URLEncoder.encode(v, java.nio.charset.StandardCharsets.UTF_8))));
        return b.toString();
    }

    private static StandInServer.Reply page(String title, String body) {
        return StandInServer.Reply.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
