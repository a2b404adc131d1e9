// Stand-in for the CalteRen account server (calteren_account): captchas, email/phone/social/guest login, regions, binds.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountEndpoints {
    /** Secret the signed query is checked with; read from jm_config.json's calteren_account configs when null. */
    public static volatile String clientSecret;
    /** Seconds a sent code stays valid after it was sent (answered as valid_after). */
    public static volatile int validAfter = 30;

    /** A stored account: one id, the ways it can sign in, and whether it is still a guest. */
    public static final class Account {
        public final long userId;
        public volatile String name;
        public volatile String driver;
        public volatile String email;
        final List<String> keys = new ArrayList<>();

        Account(long userId, String name, String driver) {
            this.userId = userId;
            this.name = name;
            this.driver = driver;
        }
    }

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicLong NEXT_ID = new AtomicLong(880001);
    /** Sign-in key ("email:x", "phone:+65..", "guest:device", "google:sub") to account. */
    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    private static final Map<String, Account> TOKENS = new ConcurrentHashMap<>();
    /** "scene|email:x" to the code last sent there. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final String[][] REGIONS = {{"SG", "65"}, {"MY", "60"}, {"TH", "66"}, {"ID", "62"},
            {"PH", "63"}, {"VN", "84"}, {"HK", "852"}, {"TW", "886"}, {"KR", "82"}, {"JP", "81"}, {"US", "1"}};
    private static final String[] HOT = {"SG", "MY", "TH"};

    private AccountEndpoints() {
    }

    static void register() {
        StandInServer.route("/api/sdk/email/v1/send-by-guest", r -> signed(r, () -> sendCode(r, "email", r.param("email"))));
        StandInServer.route("/api/sdk/phone/v1/send-by-guest", r -> signed(r, () -> sendCode(r, "phone", r.param("phone_number"))));
        StandInServer.route("/api/sdk/email/v1/login", r -> signed(r, () -> codeLogin(r, "email", r.param("email"))));
        StandInServer.route("/api/sdk/phone/v1/login", r -> signed(r, () -> codeLogin(r, "phone", r.param("phone_number"))));
        StandInServer.route("/api/sdk/phone/v1/supported-regions", r -> signed(r, AccountEndpoints::regions));
        StandInServer.route("/api/sdk/social/v1/login", r -> signed(r, () -> socialLogin(r)));
        StandInServer.route("/api/sdk/guest/v1/login", r -> signed(r, () -> guestLogin(r)));
        StandInServer.route("/api/sdk/email/v1/bind", r -> signed(r, () -> codeBind(r, "email", r.param("email"))));
        StandInServer.route("/api/sdk/phone/v1/bind", r -> signed(r, () -> codeBind(r, "phone", r.param("phone_number"))));
        StandInServer.route("/api/sdk/social/v1/bind", r -> signed(r, () -> socialBind(r)));
    }

    /** The account an account token (issued here) names, or null. */
    public static Account accountOfToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    private interface Answer {
        String get() throws Exception;
    }

    /** Checks client_id/time/nonce/X-UA/sign of the query against the secret, then answers. */
    private static String signed(StandInServer.Request r, Answer answer) throws Exception {
        String sign = r.query.get("sign");
        Map<String, String> all = new TreeMap<>(r.form);
        all.putAll(r.query);
        all.remove("sign");
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            text.append(text.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
        }
        text.append(secret());
        if (r.query.get("client_id") == null || sign == null || !sign.equals(md5(text.toString()))) {
            return refuse("sign error");
        }
        return answer.get();
    }

    private static String sendCode(StandInServer.Request r, String media, String address) {
        if (address == null || address.isEmpty() || ("email".equals(media) && !address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                || ("phone".equals(media) && !address.matches("\\+\\d{8,18}"))) {
            return refuse("invalid " + media);
        }
        String scene = r.param("scene") == null ? "" : r.param("scene");
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        CODES.put(scene + "|" + media + ":" + address, code);
        StandInServer.log("code for " + address + " (" + scene + "): " + code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("valid_after", validAfter);
        data.put("sent", true);
        return StandInServer.account(true, data);
    }

    /** True once for the code last sent to this address in this scene. */
    private static boolean takeCode(String scene, String media, String address, String code) {
        String key = scene + "|" + media + ":" + address;
        return code != null && !code.isEmpty() && CODES.remove(key, code);
    }

    private static String codeLogin(StandInServer.Request r, String media, String address) {
        if (!takeCode("login_or_register", media, address, r.param("code"))) {
            return refuse("invalid verification code");
        }
        Account account = ACCOUNTS.computeIfAbsent(media + ":" + address, k -> newAccount(k, address, media));
        if ("email".equals(media)) {
            account.email = address;
        }
        return loginAnswer(account);
    }

    private static String guestLogin(StandInServer.Request r) {
        String guestId = r.param("guest_id");
        if (guestId == null || guestId.isEmpty()) {
            return refuse("guest_id is required");
        }
        Account account = ACCOUNTS.computeIfAbsent("guest:" + guestId, k -> newAccount(k, null, "guest"));
        return loginAnswer(account);
    }

    private static String socialLogin(StandInServer.Request r) {
        String driver = r.param("driver");
        String[] who = ProviderTokens.check(driver, r.param("token"));
        if (who == null) {
            return refuse("invalid " + driver + " token");
        }
        Account account = ACCOUNTS.computeIfAbsent(driver + ":" + who[0], k -> newAccount(k, who[1], driver));
        return loginAnswer(account);
    }

    private static String codeBind(StandInServer.Request r, String media, String address) {
        Account account = caller(r);
        if (account == null) {
            return refuse("account token required");
        }
        if (!takeCode("bind", media, address, r.param("code"))) {
            return refuse("invalid verification code");
        }
        return bind(account, media + ":" + address, address, media);
    }

    private static String socialBind(StandInServer.Request r) {
        Account account = caller(r);
        if (account == null) {
            return refuse("account token required");
        }
        String driver = r.param("driver");
        String[] who = ProviderTokens.check(driver, r.param("token"));
        if (who == null) {
            return refuse("invalid " + driver + " token");
        }
        return bind(account, driver + ":" + who[0], who[1], driver);
    }

    /** Adds a sign-in to a guest account; the account keeps its id and gets a new token. */
    private static String bind(Account account, String key, String name, String driver) {
        if (!"guest".equals(account.driver)) {
            return refuse("account is already bound");
        }
        if (ACCOUNTS.putIfAbsent(key, account) != null) {
            return refuse(name + " is already used by another account");
        }
        account.keys.add(key);
        account.name = name;
        account.driver = driver;
        if ("email".equals(driver)) {
            account.email = name;
        }
        StandInServer.log("bound " + key + " to account " + account.userId);
        return loginAnswer(account);
    }

    /** The account named by the "Authorization: Bearer <token>" header. */
    private static Account caller(StandInServer.Request r) {
        String header = r.header("Authorization");
        return header != null && header.startsWith("Bearer ") ? TOKENS.get(header.substring(7)) : null;
    }

    private static String regions() {
        List<Map<String, String>> list = new ArrayList<>();
        List<Map<String, String>> hot = new ArrayList<>();
        for (String[] region : REGIONS) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("country_code", region[0]);
            item.put("phone_country_code", region[1]);
            list.add(item);
            for (String h : HOT) {
                if (h.equals(region[0])) {
                    hot.add(item);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hot_list", hot);
        data.put("list", list);
        return StandInServer.account(true, data);
    }

    private static Account newAccount(String key, String name, String driver) {
        long id = NEXT_ID.getAndIncrement();
        Account account = new Account(id, name == null ? "Guest" + id : name, driver);
        account.keys.add(key);
        return account;
    }

    /** {user_id, token}: a JWT whose payload holds UserId and Name (signature part is a hash, not checked by clients). */
    private static String loginAnswer(Account account) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("iss", "standin");
        payload.put("iat", now);
        payload.put("exp", now + 30L * 24 * 3600);
        payload.put("UserId", account.userId);
        payload.put("Name", account.name);
        payload.put("Driver", account.driver);
        payload.put("Email", account.email == null ? "" : account.email);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        String token = head + "." + body + "." + b64.encodeToString(md5(head + body + RANDOM.nextLong()).getBytes(StandardCharsets.UTF_8));
        TOKENS.put(token, account);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", account.userId);
        data.put("token", token);
        return StandInServer.account(true, data);
    }

    private static String refuse(String msg) {
        StandInServer.log("calteren_account refused: " + msg);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("msg", msg);
        return StandInServer.account(false, data);
    }

    private static String secret() throws java.io.IOException {
        if (clientSecret == null) {
            JsonObject config = JsonParser.parseString(new String(Files.readAllBytes(
                    new File("src/main/assets/jm_config.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            clientSecret = config.getAsJsonObject("servers").getAsJsonObject("calteren_account")
                    .getAsJsonObject("configs").get("client_secret").getAsString();
        }
        return clientSecret;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
