/*
 * Holds an MTR route probe report as a Gson model: the top level names the target host and probe
 * type, paths lists each traced route, and each MtrPath in turn lists per-hop statistics in
 * MtrHopResult. Context objects describe the network, device and app, using the same key names as
 * the other result models. Fields start as empty strings, lists or new objects, so an unset value
 * or a key absent from the JSON stays non-null.
 */
package com.calteren.jm.ali.netanalytics.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MtrResult {

    @SerializedName("method")
    public String method = "";
    @SerializedName("appKey")
    public String appKey = "";
    @SerializedName("host")
    public String host = "";
    @SerializedName("type")
    public String type = "";
    /**
     * Held as a string like every scalar here, so comparing it with paths.size() needs
     * Integer.parseInt first.
     */
    @SerializedName("max_paths")
    public String maxPaths = "";
    /**
     * Two levels of nesting: the report, then one MtrPath per entry here, then one MtrHopResult
     * per hop inside MtrPath.result.
     */
    @SerializedName("paths")
    public List<MtrPath> paths = new ArrayList<>();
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
    @SerializedName("src")
    public String src = "";
    @SerializedName("ts")
    public String ts = "";
    @SerializedName("sdkVer")
    public String sdkVer = "";
    @SerializedName("sdkBuild")
    public String sdkBuild = "";

    /**
     * Public while MtrHopResult is package-private, so code outside this package can hold an
     * MtrPath but cannot use the entries of its result list by type.
     */
    public static class MtrPath {
        @SerializedName("method")
        public String method = "";
        @SerializedName("exceptionNum")
        public String exceptionNum = "";
        @SerializedName("bindFailed")
        public String bindFailed = "";
        @SerializedName("type")
        public String type = "";
        @SerializedName("trace_id")
        public String traceId = "";
        @SerializedName("host")
        public String host = "";
        @SerializedName("host_ip")
        public String hostIp = "";
        @SerializedName("path")
        public String path = "";
        @SerializedName("lastHop")
        public String lastHop = "";
        @SerializedName("timestamp")
        public String timestamp = "";
        /**
         * "interface" is a reserved word in Java, so the field is named iface and the annotation
         * keeps the JSON key.
         */
        @SerializedName("interface")
        public String iface = "";
        @SerializedName("protocol")
        public String protocol = "";
        @SerializedName("result")
        public List<MtrHopResult> result = new ArrayList<>();
    }

    /**
     * One row per hop: loss, response count and min, avg, max and stddev timing, plus the hop's ip
     * and hop value, all as strings.
     */
    static class MtrHopResult {
        @SerializedName("loss")
        public String loss = "";
        @SerializedName("responseNum")
        public String responseNum = "";
        @SerializedName("min")
        public String min = "";
        @SerializedName("avg")
        public String avg = "";
        @SerializedName("max")
        public String max = "";
        @SerializedName("stddev")
        public String stddev = "";
        @SerializedName("ip")
        public String ip = "";
        @SerializedName("hop")
        public String hop = "";
    }

    /**
     * Package-private here, whereas DnsResult, HttpResult and PingResult make their NetInfo
     * public; each model has its own NetInfo type, so values cannot be passed between them without
     * copying field by field.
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

    static class UserEx {
    }
}
