package com.calteren.cyrino.bridge.cli;

import com.calteren.cyrino.core.Base.JMBaseConfig;
import com.calteren.jm.accountou.OuAccount;
import com.calteren.jm.accountou.inf.JMLoginCallback;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.googlelogin.GoogleLogin;
import com.calteren.jm.ou.api.OuApi;
import com.google.gson.Gson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The OU account library as its caller uses it: the OU host from jm_config.json (servers.ou_service), the local
 * and third-party methods, an event listener, then OuAccount.login. The start command's "oulogin" prints the result.
 */
public final class OuLibraryCaller {
    private OuLibraryCaller() {
    }

    public static void login(JMLoginCallback callback) throws Exception {
        // Google sign-in needs the game's Web Client ID, as its login plug-in is configured.
        try (InputStream in = JMBase.getAppContext().getAssets().open("jm_module_config.json")) {
            JSONObject platform = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("platform");
            GoogleLogin.getInstance().setServerClientId(platform.getJSONArray("sdk_list").getJSONObject(0)
                    .getJSONObject("extr").optString("google_client_id"));
        }
        String host = JMBaseConfig.getInstance().getServerConfig("ou_service").domain;
        OuAccount.setLoginHost(host);
        // The library logs in through the OU auth client, whose host is its caller's to set as well.
        OuApi.setHost(host);
        OuAccount.setLoginMethod("phone,email");
        OuAccount.setThirdLoginMethod("google,apple,guest");
        OuAccount.setEventListener((event, params) -> System.out.println("ou event: " + event + " " + params));
        OuAccount.login(new HashMap<>(), callback);
    }

    static String login() throws Exception {
        login((code, msg, data, extra) -> System.out.println("OuAccount.login onResult(" + code + ", " + msg + ", "
                + new Gson().toJson(data) + ", " + extra + ")"));
        return "ou login started";
    }
}
