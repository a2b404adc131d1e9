// Stand-in for the sign-in providers' token checks (Google/Apple id token, LINE access token) made by the account server.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class ProviderTokens {
    private ProviderTokens() {
    }

    /** {subject, display name} of a provider token for this driver, or null when it is not one. */
    static String[] check(String driver, String token) {
        if (driver == null || token == null || !driver.matches("google|apple|line")) {
            return null;
        }
        try {
            String[] parts = token.split("\\.");
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String subject = payload.has("sub") ? payload.get("sub").getAsString() : "";
            if (parts.length != 3 || subject.isEmpty()) {
                return null;
            }
            String name = payload.has("email") ? payload.get("email").getAsString()
                    : payload.has("name") ? payload.get("name").getAsString() : driver + "-" + subject;
            return new String[] {subject, name};
        } catch (RuntimeException e) {
            return null;
        }
    }
}
