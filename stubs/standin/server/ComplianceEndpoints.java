// Stand-in for the common server's real-name / age compliance: /sdk/compliance/status, /sdk/compliance/submit, /sdk/vn-sms-otp.
package standin.server;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers for the OU account named by the Token header, from what was submitted for it. The mode it reports is the
 * one the OU login hands out ({@link OuEndpoints#complianceMode}: birthday_only or vn_full). A birthday of someone
 * {@link #ADULT_AGE} or older is allowed, a younger one blocked; the Vietnam form needs the code sent to its phone.
 */
public final class ComplianceEndpoints {
    public static final int ADULT_AGE = 18;

    /** What one account submitted. */
    private static final class Record {
        volatile LocalDate birthday;
        volatile boolean verified;
    }

    private static final Map<String, Record> RECORDS = new ConcurrentHashMap<>();
    private static final Map<String, String> OTP_CODES = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ComplianceEndpoints() {
    }

    static void register() {
        StandInServer.route("/sdk/compliance/status", r -> withAccount(r, account -> StandInServer.ok(status(account))));
        StandInServer.route("/sdk/compliance/submit", r -> withAccount(r, account -> submit(r, account)));
        StandInServer.route("/sdk/vn-sms-otp", r -> withAccount(r, account -> sendOtp(r)));
    }

    /** The code last sent to a mobile number (84...), for tests. */
    public static String otpOf(String mobile) {
        return OTP_CODES.get(mobile);
    }

    private interface AccountHandler {
        String handle(String accountId);
    }

    private static String withAccount(StandInServer.Request r, AccountHandler handler) {
        String accountId = OuEndpoints.accountOfToken(r.header("Token"));
        if (accountId == null) {
            return StandInServer.fail(401, "token expired, please log in again");
        }
        return handler.handle(accountId);
    }

    private static Map<String, Object> status(String accountId) {
        Record record = RECORDS.get(accountId);
        LocalDate birthday = record == null ? null : record.birthday;
        boolean adult = birthday != null && Period.between(birthday, LocalDate.now()).getYears() >= ADULT_AGE;
        String mode = OuEndpoints.complianceMode;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("region", AreaCodeEndpoints.defaultRegionCode);
        data.put("is_adult", adult);
        data.put("need_check", birthday == null);
        data.put("mode", mode);
        // No birthday yet: an empty action asks the client for one.
        data.put("action", birthday == null ? "" : adult ? "allow" : "blocked");
        data.put("msg", birthday == null || adult ? "" : "Players under " + ADULT_AGE + " cannot play this game.");
        data.put("parent_consent_status", "");
        data.put("parent_email", "");
        data.put("id_card_check", record != null && record.verified);
        data.put("force_logout", false);
        data.put("left_minutes", 0);
        data.put("jump_url", "");
        return data;
    }

    /** A birthday alone (birthday_only), or the Vietnam form: name, birthday, gender, phone and phone_code. */
    private static String submit(StandInServer.Request r, String accountId) {
        LocalDate birthday;
        try {
            birthday = LocalDate.parse(String.valueOf(r.param("birthday")));
        } catch (DateTimeParseException e) {
            return StandInServer.fail(400, "birthday must be yyyy-MM-dd");
        }
        if (birthday.isAfter(LocalDate.now())) {
            return StandInServer.fail(400, "birthday is in the future");
        }
        boolean vietnam = r.param("phone") != null || r.param("name") != null;
        if (vietnam) {
            String name = r.param("name");
            String phone = String.valueOf(r.param("phone"));
            if (name == null || name.trim().isEmpty()) {
                return StandInServer.fail(400, "name is required");
            }
            if (!String.valueOf(r.param("gender")).matches("[123]")) {
                return StandInServer.fail(400, "gender must be 1, 2 or 3");
            }
            String code = OTP_CODES.get(phone);
            if (code == null || !code.equals(r.param("phone_code"))) {
                return StandInServer.fail(400, "wrong verification code");
            }
            OTP_CODES.remove(phone);
        }
        Record record = RECORDS.computeIfAbsent(accountId, k -> new Record());
        record.birthday = birthday;
        record.verified = record.verified || vietnam;
        StandInServer.log("compliance: account " + accountId + " submitted " + (vietnam ? "the Vietnam form" : "a birthday"));
        return StandInServer.ok(status(accountId));
    }

    /** Sends (prints) a fresh 6-digit code to a Vietnamese mobile number (84 and 9 digits). */
    private static String sendOtp(StandInServer.Request r) {
        String mobile = String.valueOf(r.param("mobile"));
        String username = r.param("username");
        if (username == null || username.trim().isEmpty()) {
            return StandInServer.fail(400, "username is required");
        }
        if (!mobile.matches("84\\d{9}")) {
            return StandInServer.fail(400, "not a Vietnamese mobile number");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        OTP_CODES.put(mobile, code);
        StandInServer.log("VN OTP for +" + mobile + ": " + code);
        return StandInServer.ok(Collections.singletonMap("mobile", mobile));
    }
}
