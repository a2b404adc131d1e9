/*
 * Holds one DNS lookup report as a Gson model: each field maps to a JSON key via @SerializedName,
 * and nested objects carry network, device and app context plus the question and answer records.
 * Every field starts as an empty string, empty list or fresh nested object, so an object built
 * with new, or read from JSON that lacks a key, keeps non-null values there. All scalar values,
 * including times and flags, are held as text.
 */
package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DnsResult {

    @SerializedName("method")
    public String method = "";
    @SerializedName("trace_id")
    public String traceId = "";
    @SerializedName("domain")
    public String domain = "";
    @SerializedName("opcode")
    public String opcode = "";
    @SerializedName("status")
    public String status = "";
    @SerializedName("id")
    public String id = "";
    @SerializedName("flags")
    public String flags = "";
    /**
     * Upper-case and hyphenated keys such as "QUERY-TIME" are not valid Java names, so the
     * annotation is the only link between this field and the JSON; renaming the field leaves the
     * JSON unchanged, while editing the string changes it.
     */
    @SerializedName("QUERY-TIME")
    public String queryTime = "";
    @SerializedName("SERVER")
    public String server = "";
    @SerializedName("QUERY")
    public String query = "";
    @SerializedName("ANSWER")
    public String answer = "";
    @SerializedName("AUTHORITY")
    public String authority = "";
    @SerializedName("ADDITIONAL")
    public String additional = "";
    @SerializedName("netInfo")
    public NetInfo netInfo = new NetInfo();
    @SerializedName("aliyunId")
    public String aliyunId = "";
    @SerializedName("ipaAppId")
    public String ipaAppId = "";
    @SerializedName("deviceInfo")
    public DeviceInfo deviceInfo = new DeviceInfo();
    @SerializedName("appInfo")
    public AppInfo appInfo = new AppInfo();
    @SerializedName("userEx")
    public UserEx userEx = new UserEx();
    @SerializedName("deviceId")
    public String deviceId = "";
    @SerializedName("src")
    public String src = "";
    @SerializedName("ts")
    public String ts = "";
    @SerializedName("sdkVer")
    public String sdkVer = "";
    @SerializedName("sdkBuild")
    public String sdkBuild = "";
    /**
     * Each entry is one question record with a name and type; the list starts empty rather than
     * null.
     */
    @SerializedName("QUESTION-SECTION")
    public List<QuestionSection> questionSectionList = new ArrayList<>();
    @SerializedName("ANSWER-SECTION")
    public List<AnswerSection> answerSectionList = new ArrayList<>();

    /**
     * Public, unlike the other nested types here, so code outside this package can name it as a
     * type.
     */
    public static class NetInfo {
        @SerializedName("dns")
        public String dns = "";
        @SerializedName("defaultNet")
        public String defaultNet = "";
        @SerializedName("usedNet")
        public String usedNet = "";
        @SerializedName("client_ip")
        public String clientIp = "";
        @SerializedName("country_id")
        public String countryId = "";
        @SerializedName("isp_en")
        public String ispEn = "";
        @SerializedName("city_en")
        public String cityEn = "";
        @SerializedName("province_en")
        public String provinceEn = "";
        @SerializedName("country_en")
        public String countryEn = "";
    }

    static class DeviceInfo {
        @SerializedName("brand")
        public String brand = "";
        @SerializedName("model")
        public String model = "";
        @SerializedName("os_type")
        public String osType = "";
        @SerializedName("osv")
        public String osv = "";
        @SerializedName("api")
        public String api = "";
    }

    static class AppInfo {
        @SerializedName("appName")
        public String appName = "";
        @SerializedName("appId")
        public String appId = "";
        @SerializedName("appVersion")
        public String appVersion = "";
        @SerializedName("appVersionCode")
        public String appVersionCode = "";
    }

    /**
     * Has no fields, so it writes as {} and Gson skips any keys found under "userEx" when reading.
     */
    static class UserEx {
    }

    /**
     * One answer record; ttl is held as a string, so any numeric use of it needs parsing first.
     */
    static class AnswerSection {
        @SerializedName("name")
        public String name = "";
        @SerializedName("ttl")
        public String ttl = "";
        @SerializedName("atype")
        public String atype = "";
        @SerializedName("value")
        public String value = "";
    }

    static class QuestionSection {
        @SerializedName("name")
        public String name = "";
        @SerializedName("type")
        public String type = "";
    }
}
