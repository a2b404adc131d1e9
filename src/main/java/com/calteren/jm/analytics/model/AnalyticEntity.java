/*
 * Gson-mapped shape of one analytics event: top-level event fields plus nested objects for ad
 * attribution, environment, identifiers and times. Each field is bound to its wire key by
 * @SerializedName. Env nests device, CPU, GPU and Wi-Fi objects and a Bluetooth list, while IdInfo
 * carries device, account and role identifiers. The class has no logic, so the JSON text depends
 * only on these field types and annotation strings.
 */
package com.calteren.jm.analytics.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * The annotation string, not the Java field name, is the JSON key. Renaming a field leaves the
 * output unchanged, while editing the string changes it.
 */
public class AnalyticEntity {

    /**
     * eventId is a primitive long, so an unset event serializes as 0. A default Gson instance
     * always writes primitives but skips null references such as unset strings.
     */
    @SerializedName("event_id")
    public long eventId;

    @SerializedName("topic")
    public String topic;

    @SerializedName("event_name")
    public String eventName;

    @SerializedName("event_env")
    public String eventEnv;

    /**
     * Values are typed Object, so Gson picks each entry's output form from its runtime type. With
     * Gson's default settings, numbers read back into such a map come out as Double.
     */
    @SerializedName("event_value")
    public Map<String, Object> eventValue;

    @SerializedName("ext_value")
    public Map<String, Object> extValue;

    @SerializedName("ads")
    public AdInfo ads;

    @SerializedName("envs")
    public Env envs;

    @SerializedName("ids")
    public IdInfo ids;

    @SerializedName("times")
    public TimeInfo times;

    public static class AdInfo {
        @SerializedName("ad_channel")
        public String adChannel;

        @SerializedName("ad_channel_type")
        public String adChannelType;

        @SerializedName("appsflyer_id")
        public String appsFlyerId;

        @SerializedName("firebase_id")
        public String firebaseId;
    }

    public static class BluetoothInfo {
        @SerializedName("address")
        public String address;

        @SerializedName("name")
        public String name;
    }

    public static class WifiInfo {
        @SerializedName("mac")
        public String mac;

        @SerializedName("ssid")
        public String ssid;
    }

    /**
     * Sizes are carried as strings, so any unit or formatting is whatever the caller put in; this
     * type does no conversion.
     */
    public static class DeviceInfo {
        @SerializedName("available_memory")
        public String availableMemory;

        @SerializedName("disk_size")
        public String diskSize;

        @SerializedName("free_disk_size")
        public String freeDiskSize;

        @SerializedName("physical_memory")
        public String physicalMemory;
    }

    public static class GpuInfo {
        @SerializedName("mem_size")
        public String memSize;

        @SerializedName("name")
        public String name;
    }

    public static class CpuInfo {
        @SerializedName("name")
        public String name;

        @SerializedName("num")
        public String num;
    }

    /**
     * Some Java names differ from their keys: deviceM, deviceCpu and deviceGpu map to device_m,
     * device_cpu_m and device_gpu_m, and deviceEmulator maps to device_emulator_if. Search by key
     * when matching server fields.
     */
    public static class Env {
        @SerializedName("cyrino_version")
        public String cyrinoVersion;

        @SerializedName("kafka_topic")
        public String kafkaTopic;

        @SerializedName("package_bundle_id")
        public String packageBundleId;

        @SerializedName("package_game_code")
        public String packageGameCode;

        @SerializedName("package_code")
        public String packageCode;

        /**
         * The only number in Env, so when unset it serializes as 0 rather than being omitted.
         */
        @SerializedName("package_game_version")
        public int packageGameVersion;

        @SerializedName("package_game_version_name")
        public String packageGameVersionName;

        @SerializedName("package_sdk_version")
        public String packageSdkVersion;

        @SerializedName("package_channel_id")
        public String packageChannelId;

        @SerializedName("package_channel_name")
        public String packageChannelName;

        @SerializedName("device_brand")
        public String deviceBrand;

        @SerializedName("device_m")
        public DeviceInfo deviceM;

        @SerializedName("device_cpu_m")
        public CpuInfo deviceCpu;

        @SerializedName("device_gpu_m")
        public GpuInfo deviceGpu;

        @SerializedName("device_platform")
        public String devicePlatform;

        @SerializedName("device_os")
        public String deviceOs;

        @SerializedName("device_ratio")
        public String deviceRatio;

        @SerializedName("device_emulator_if")
        public String deviceEmulator;

        @SerializedName("device_battery_s")
        public String deviceBattery;

        @SerializedName("device_gyroscope")
        public String deviceGyroscope;

        /**
         * A list, so each device becomes one object in a JSON array. A null list leaves the key
         * out, while an empty list writes [].
         */
        @SerializedName("device_bluetooth_m")
        public List<BluetoothInfo> deviceBluetooth;

        @SerializedName("net")
        public String net;

        @SerializedName("net_wifi_m")
        public WifiInfo netWifi;

        @SerializedName("net_carrier")
        public String netCarrier;

        @SerializedName("local_ip")
        public String localIp;

        @SerializedName("device_ua")
        public String deviceUa;

        @SerializedName("device_lang_code")
        public String deviceLangCode;

        @SerializedName("game_lang_code")
        public String gameLangCode;

        @SerializedName("source_meta")
        public String sourceMeta;

        @SerializedName("source_meta_type")
        public String sourceMetaType;
    }

    /**
     * Holds the record time twice, as text in recordTime and as a long in recordTimestamp. Nothing
     * here ties the two together, so whoever fills the object must keep them consistent.
     */
    public static class TimeInfo {
        @SerializedName("record_time")
        public String recordTime;

        @SerializedName("record_timestamp")
        public long recordTimestamp;

        @SerializedName("local_time")
        public String localTime;

        @SerializedName("local_time_zone")
        public String localTimeZone;

        @SerializedName("time_zone_utc_offset")
        public String timeZoneUtcOffset;

        @SerializedName("time_zone_name")
        public String timeZoneName;

        @SerializedName("time_zone_offset")
        public String timeZoneOffset;
    }

    /**
     * Uses the same keys as UserProperty for server_id, server_name, role_id, role_name and
     * role_level, so role data from either class lines up on the wire.
     */
    public static class IdInfo {
        @SerializedName("device_id")
        public String deviceId;

        @SerializedName("caid")
        public String caid;

        @SerializedName("shumei_device_id")
        public String shumeiDeviceId;

        @SerializedName("distinct_id")
        public String distinctId;

        @SerializedName("account_life_id")
        public String accountLifeId;

        @SerializedName("event_life_id")
        public String eventLifeId;

        @SerializedName("calteren_id")
        public String calterenId;

        @SerializedName("calteren_name")
        public String calterenName;

        @SerializedName("channel_id")
        public String channelId;

        @SerializedName("open_id")
        public String openId;

        @SerializedName("union_id")
        public String unionId;

        @SerializedName("user_name")
        public String userName;

        @SerializedName("server_id")
        public String serverId;

        @SerializedName("server_name")
        public String serverName;

        @SerializedName("role_id")
        public String roleId;

        /**
         * An int like UserProperty.roleLevel, so an unknown level is sent as 0.
         */
        @SerializedName("role_level")
        public int roleLevel;

        @SerializedName("role_name")
        public String roleName;

        @SerializedName("android_id")
        public String androidId;

        @SerializedName("oaid")
        public String oaid;

        @SerializedName("device_serial")
        public String deviceSerial;

        @SerializedName("imei")
        public String imei;

        @SerializedName("idfa")
        public String idfa;

        @SerializedName("idfv")
        public String idfv;

        @SerializedName("mac_address")
        public String macAddress;

        @SerializedName("uuid")
        public String uuid;

        @SerializedName("global_device_id")
        public String globalDeviceId;
    }
}
