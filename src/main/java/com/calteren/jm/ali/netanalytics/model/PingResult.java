/*
 * Holds one ping report as a Gson model: the target host and resolved IP, probe count and size,
 * loss and min, max, avg and stddev timing, with network, device and app context in nested
 * objects. Every field starts as an empty string or a new nested object, so values left unset or
 * missing from the JSON stay non-null. Numbers are kept as text, so any comparison against a
 * numeric threshold needs parsing first.
 */
package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

public class PingResult {

    @SerializedName("host")
    public String host = "";
    @SerializedName("method")
    public String method = "";
    @SerializedName("trace_id")
    public String traceId = "";
    @SerializedName("appKey")
    public String appKey = "";
    @SerializedName("host_ip")
    public String hostIp = "";
    @SerializedName("timestamp")
    public String timestamp = "";
    /**
     * Java reserves the word interface, hence the field name iface; the annotation keeps the JSON
     * key "interface".
     */
    @SerializedName("interface")
    public String iface = "";
    @SerializedName("count")
    public String count = "";
    @SerializedName("size")
    public String size = "";
    /**
     * A string, so comparing it with a float threshold such as 0.1 needs Float.parseFloat first,
     * and the empty default makes that call throw NumberFormatException.
     */
    @SerializedName("loss")
    public String loss = "";
    @SerializedName("min")
    public String min = "";
    @SerializedName("max")
    public String max = "";
    @SerializedName("avg")
    public String avg = "";
    @SerializedName("stddev")
    public String stddev = "";
    @SerializedName("total")
    public String total = "";
    @SerializedName("responseNum")
    public String responseNum = "";
    @SerializedName("exceptionNum")
    public String exceptionNum = "";
    @SerializedName("bindFailed")
    public String bindFailed = "";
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
     * All four nested types are public here, unlike most nested types in TcpPingResult and
     * MtrResult, so outside code can name and build them directly.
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

    public static class DeviceInfo {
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

    public static class AppInfo {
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
     * No fields, so it writes as {} and any keys under "userEx" are dropped on read.
     */
    public static class UserEx {
    }
}
