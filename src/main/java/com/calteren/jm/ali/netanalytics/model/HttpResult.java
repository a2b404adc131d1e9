/*
 * Holds one HTTP request measurement as a Gson model: the top level carries the target, status,
 * byte counts and phase durations, Desc records the moment each phase of the call began or ended,
 * and NetInfo, DeviceInfo, AppInfo and UserEx add context shaped like that of the other result
 * models. Every field is initialised to an empty string, empty map or new nested object, so values
 * left unset or absent from the JSON stay non-null. Durations and byte counts are strings, so any
 * arithmetic on them needs parsing first.
 */
package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class HttpResult {


    @SerializedName("method")
    public String method = "";
    @SerializedName("url")
    public String url = "";
    @SerializedName("startDate")
    public String startDate = "";
    @SerializedName("src")
    public String src = "";
    @SerializedName("waitDnsTime")
    public String waitDnsTime = "";
    @SerializedName("dnsTime")
    public String dnsTime = "";
    @SerializedName("domain")
    public String domain = "";
    @SerializedName("remoteAddr")
    public String remoteAddr = "";
    @SerializedName("tcpTime")
    public String tcpTime = "";
    @SerializedName("sslTime")
    public String sslTime = "";
    @SerializedName("sendBytes")
    public String sendBytes = "";
    @SerializedName("firstByteTime")
    public String firstByteTime = "";
    @SerializedName("httpCode")
    public String httpCode = "";
    @SerializedName("httpProtocol")
    public String httpProtocol = "";
    @SerializedName("receiveBytes")
    public String receiveBytes = "";
    /**
     * Header names map to single string values; a header that repeats keeps only one value here,
     * since a later put replaces the earlier one.
     */
    @SerializedName("headers")
    public Map<String, String> headers = new HashMap<>();
    @SerializedName("allByteTime")
    public String allByteTime = "";
    @SerializedName("bandwidth")
    public String bandwidth = "";
    @SerializedName("requestTime")
    public String requestTime = "";
    /**
     * Always present as a nested object, so serialising an untouched HttpResult writes desc with
     * sixteen empty strings.
     */
    @SerializedName("desc")
    public Desc desc = new Desc();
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
    @SerializedName("trace_id")
    public String traceId = "";
    @SerializedName("deviceId")
    public String deviceId = "";
    @SerializedName("ts")
    public String ts = "";
    @SerializedName("sdkVer")
    public String sdkVer = "";
    @SerializedName("sdkBuild")
    public String sdkBuild = "";

    /**
     * Package-private, so code outside this package can reach the deviceInfo field but cannot name
     * this type or use its members; the same holds for AppInfo, UserEx and Desc.
     */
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

    static class UserEx {
    }

    /**
     * Marks each step of one call in order, from callStart through DNS, connect, secure connect,
     * request headers, response headers and body, to connectionReleased and callEnd; every value
     * is a string.
     */
    static class Desc {
        @SerializedName("callStart")
        public String callStart = "";
        @SerializedName("dnsStart")
        public String dnsStart = "";
        @SerializedName("dnsEnd")
        public String dnsEnd = "";
        @SerializedName("connectStart")
        public String connectStart = "";
        @SerializedName("secureConnectStart")
        public String secureConnectStart = "";
        @SerializedName("secureConnectEnd")
        public String secureConnectEnd = "";
        @SerializedName("connectEnd")
        public String connectEnd = "";
        @SerializedName("connectionAcquired")
        public String connectionAcquired = "";
        @SerializedName("requestHeaderStart")
        public String requestHeaderStart = "";
        @SerializedName("requestHeaderEnd")
        public String requestHeaderEnd = "";
        /**
         * This key reads "responseHeadersStart" while the closing key below reads
         * "responseHeaderEnd"; each must match the JSON exactly as written.
         */
        @SerializedName("responseHeadersStart")
        public String responseHeadersStart = "";
        @SerializedName("responseHeaderEnd")
        public String responseHeaderEnd = "";
        @SerializedName("responseBodyStart")
        public String responseBodyStart = "";
        @SerializedName("responseBodyEnd")
        public String responseBodyEnd = "";
        @SerializedName("connectionReleased")
        public String connectionReleased = "";
        @SerializedName("callEnd")
        public String callEnd = "";
    }

    /**
     * Public, unlike the other nested types in this class, so outside code can name NetInfo and
     * set its fields directly.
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

}
