/*
 * Holds one TCP ping report as a Gson model: target host and IP, port, DNS resolution time, probe
 * count, loss and timing statistics, plus network, device and app context. It follows the
 * PingResult layout but adds dnsTime and port and lacks size and exceptionNum. Fields start as
 * empty strings or new nested objects, so unset or absent values stay non-null, and every number
 * is kept as text.
 */
package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

public class TcpPingResult {

    @SerializedName("host")
    public String host = "";
    @SerializedName("dnsTime")
    public String dnsTime = "";
    @SerializedName("method")
    public String method = "";
    @SerializedName("trace_id")
    public String traceId = "";
    @SerializedName("appKey")
    public String appKey = "";
    @SerializedName("host_ip")
    public String hostIp = "";
    /**
     * A string here while NetWorkReporterData.port is an int, so moving a value between them needs
     * String.valueOf or Integer.parseInt; the int default 0 becomes "0", not the empty default.
     */
    @SerializedName("port")
    public String port = "";
    @SerializedName("timestamp")
    public String timestamp = "";
    /**
     * interface is a Java keyword, so the field is iface and the annotation carries the real key.
     */
    @SerializedName("interface")
    public String iface = "";
    @SerializedName("count")
    public String count = "";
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
     * All nested types here are package-private, so outside this package the netInfo, deviceInfo,
     * appInfo and userEx fields can be reached but not their types or members.
     */
    static class NetInfo {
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
     * No fields: it writes as {} and Gson ignores keys inside "userEx" when reading.
     */
    static class UserEx {
    }
}
