// Stand-in helper of the sign-in stand-ins (Google, Apple/Firebase, LINE): the tokens they hand out.
package standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A provider token as the stand-in account servers read it (standin.server.ProviderTokens): a JWT whose payload
 * names the issuer, the subject and the account's email or name; the signature part is not checked.
 */
public final class SignInTokens {
    private SignInTokens() {
    }

    public static String jwt(String issuer, String subject, String email, String name) {
        JsonObject payload = new JsonObject();
        payload.addProperty("iss", issuer);
        payload.addProperty("sub", subject);
        if (email != null) {
            payload.addProperty("email", email);
        }
        payload.addProperty("name", name);
        payload.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".standin";
    }
}
