// Stand-in for the OU login server (ou_service /sdk/login, /sdk/sms-code): channel logins and auto-login with the saved Token.
package standin.server;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class OuEndpoints {
    /** compliance_mode answered with every login ("" passes; "birthday_only"/"vn_full" start the real-name step). */
    public static volatile String complianceMode = "";
    /** id_card_check answered with every login (true skips the real-name step). */
    public static volatile boolean idCardCheck = false;

    /**
     * One login channel: names the OU account the request proves (e.g. "32:880001"), or throws
     * IllegalArgumentException with the reason it is refused.
     */
    public interface Channel {
        String identify(StandInServer.Request request);
    }

    /** An OU account and the session token last issued for it. */
    static final class OuAccount {
        final String accountId;
        final String key;
        final int channelId;
        volatile String name;

        OuAccount(String accountId, String key, int channelId, String name) {
            this.accountId = accountId;
            this.key = key;
            this.channelId = channelId;
            this.name = name;
        }
    }

    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, OuAccount> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, OuAccount> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(70000001);
    private static final Map<String, String> SMS_CODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private OuEndpoints() {
    }

    static void register() {
        // 32: a CalteRen account, proved by its account token (identity must be its UserId).
        channel(32, r -> {
            AccountEndpoints.Account account = AccountEndpoints.accountOfToken(r.param("channel_token"));
            if (account == null || !String.valueOf(account.userId).equals(r.param("identity"))) {
                throw new IllegalArgumentException("invalid calteren token");
            }
            return "32:" + account.userId;
        });
        // 11: a phone, proved by the code /sdk/sms-code sent to it (used once).
        channel(11, r -> {
            String code = SMS_CODES.get(String.valueOf(r.param("identity")));
            if (code == null || !code.equals(r.param("channel_token"))) {
                throw new IllegalArgumentException("wrong verification code");
            }
            SMS_CODES.remove(r.param("identity"));
            return "11:" + r.param("identity");
        });
        // 3: a guest, known by its device id.
        channel(3, r -> {
            if (r.param("identity") == null || r.param("identity").isEmpty()) {
                throw new IllegalArgumentException("device id is required");
            }
            return "3:" + r.param("identity");
        });
        // 2 and 6: a Google or Apple (Firebase) ID token whose subject is the identity sent.
        channel(2, r -> provider(r, "google", 2));
        channel(6, r -> provider(r, "apple", 6));
        StandInServer.route("/sdk/login", OuEndpoints::login);
        StandInServer.route("/sdk/sms-code", OuEndpoints::smsCode);
    }

    private static String provider(StandInServer.Request r, String driver, int channelId) {
        String[] subject = ProviderTokens.check(driver, r.param("channel_token"));
        if (subject == null || !subject[0].equals(r.param("identity"))) {
            throw new IllegalArgumentException("invalid " + driver + " token");
        }
        return channelId + ":" + subject[0];
    }

    /** Sends (prints) a fresh 6-digit code for the phone; the last code sent is the valid one. */
    private static Object smsCode(StandInServer.Request r) {
        String phone = r.param("phone");
        if (phone == null || phone.isEmpty()) {
            return StandInServer.fail(400, "phone is required");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        SMS_CODES.put(phone, code);
        StandInServer.log("SMS code for " + phone + ": " + code);
        return StandInServer.ok(java.util.Collections.singletonMap("phone", phone));
    }

    /** The OU account id a session token (issued here) names, or null. */
    public static String accountOfToken(String token) {
        OuAccount account = token == null ? null : SESSIONS.get(token);
        return account == null ? null : account.accountId;
    }

    /** The code last sent to a phone, for tests. */
    /** The account id of an OU session token, or null when the token was never issued. */
    public static String accountIdOfToken(String token) {
        OuAccount account = token == null ? null : SESSIONS.get(token);
        return account == null ? null : account.accountId;
    }

    public static String smsCodeOf(String phone) {
        return SMS_CODES.get(phone);
    }

    /** Adds (or replaces) the login of one channel_id. */
    public static void channel(int channelId, Channel channel) {
        CHANNELS.put(channelId, channel);
    }

    private static Object login(StandInServer.Request r) {
        String saved = r.header("Token");
        if (saved != null && !saved.isEmpty()) {
            OuAccount account = SESSIONS.get(saved);
            if (account == null) {
                StandInServer.log("ou_service refused auto-login: unknown token");
                return refuse(401, "token expired, please log in again");
            }
            return answer(account, saved, false);
        }
        int channelId;
        try {
            channelId = Integer.parseInt(String.valueOf(r.param("channel_id")));
        } catch (NumberFormatException e) {
            return refuse(400, "channel_id is required");
        }
        Channel channel = CHANNELS.get(channelId);
        if (channel == null) {
            return refuse(400, "unsupported channel " + channelId);
        }
        String key;
        try {
            key = channel.identify(r);
        } catch (IllegalArgumentException e) {
            StandInServer.log("ou_service refused channel " + channelId + ": " + e.getMessage());
            return refuse(401, e.getMessage());
        }
        boolean register = !ACCOUNTS.containsKey(key);
        OuAccount account = ACCOUNTS.computeIfAbsent(key, k -> new OuAccount(String.valueOf(NEXT_ID.getAndIncrement()), k, channelId, ""));
        String name = r.param("account_name");
        if (name != null && !name.isEmpty()) {
            account.name = name;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(token, account);
        return answer(account, token, register);
    }

    /** A refusal as the OU server sends it: the envelope with an empty data object and the reason. */
    private static String refuse(int code, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        reply.put("current_time", System.currentTimeMillis());
        reply.put("data", new LinkedHashMap<>());
        return new com.google.gson.Gson().toJson(reply);
    }

    private static String answer(OuAccount account, String token, boolean register) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("token", token);
        data.put("channel_id", account.channelId);
        data.put("account_id", account.accountId);
        data.put("account_name", account.name);
        data.put("logoff_at", "");
        data.put("login_data", "");
        data.put("is_register", register);
        data.put("region_server", "sea");
        data.put("openid", account.key);
        data.put("session_key", "");
        data.put("identity", account.key.substring(account.key.indexOf(':') + 1));
        data.put("id_card_check", idCardCheck);
        data.put("is_adult", false);
        data.put("need_activate", false);
        data.put("area_code", AreaCodeEndpoints.areaCode);
        data.put("compliance_mode", complianceMode);
        StandInServer.log("ou_service login: account " + account.accountId + " (" + account.key + ")");
        return StandInServer.ok(data);
    }
}
