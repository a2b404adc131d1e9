package com.calteren.jm.alihttpdns;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.httpdns.HTTPDNSResult;
import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.alibaba.sdk.android.httpdns.InitConfig;
import com.alibaba.sdk.android.httpdns.RequestIpType;
import com.calteren.jm.base.http.JMHttpDns;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.ThreadUtil;

import java.net.URL;
import java.util.ArrayList;

/**
 * 阿里云 HTTPDNS SDK 接入层
 * <p>
 * 封装阿里云 HTTPDNS SDK，提供 HTTPDNS 域名解析能力。
 * 单例模式，使用前需先调用 {@link #attachBaseContext(Context, String, String, String)} 和 {@link #init()}。
 */
public class AliHttpDnsImpl {

    private static final String TAG = "AliHttpDns";

    /** 渠道名称 */
    public static final String CHANNEL_NAME = "jm-ali-httpdns";

    /** 渠道版本号 */
    public static final String CHANNEL_VERSION = "1.2.1";

    // ==================== 回调接口 ====================

    /** 单个 IP 回调 */
    public interface IpCallback {
        /**
         * @param code 0=成功, 其他=失败
         * @param ip 解析到的 IP（失败为空串）
         * @param userData 透传参数
         */
        void onResult(int code, String ip, String userData);
    }

    /** IP 列表回调 */
    public interface IpListCallback {
        /**
         * @param code 0=成功, 其他=失败
         * @param ips IPv4 解析结果（失败为空数组）
         * @param ipv6s IPv6 解析结果（失败为空数组）
         * @param userData 透传参数
         */
        void onResult(int code, String[] ips, String[] ipv6s, String userData);
    }

    // ==================== 单例 ====================

    private static volatile AliHttpDnsImpl mInstance;

    /**
     * Double-checked locking. mInstance is volatile so no other thread sees a half-built instance.
     */
    public static AliHttpDnsImpl getInstance() {
        if (mInstance == null) {
            synchronized (AliHttpDnsImpl.class) {
                if (mInstance == null) {
                    mInstance = new AliHttpDnsImpl();
                }
            }
        }
        return mInstance;
    }

    private String accountId;
    private String secretKey;
    private String aesSecretKey;
    private Context appContext;
    private HttpDnsService service;

    /**
     * 配置阿里云 HTTPDNS 账号信息
     * <p>
     * 保存账号与上下文，不在此处直接初始化 SDK。
     * 实际 SDK 初始化由 {@link #init()} 完成。
     *
     * @param context       SDK 初始化用的 Context
     * @param accountId     阿里云账号 ID
     * @param secretKey     阿里云签名密钥（可为空）
     * @param aesSecretKey  AES 解密密钥（可为空）
     */
    public void attachBaseContext(Context context, String accountId,
                                   String secretKey, String aesSecretKey) {
        // An empty accountId returns before any field is written, so an earlier valid
        // configuration is kept.
        if (TextUtils.isEmpty(accountId)) {
            JMLog.e(TAG, "attachBaseContext failed: accountId is empty");
            return;
        }
        this.accountId = accountId;
        this.appContext = context;
        this.secretKey = secretKey;
        this.aesSecretKey = aesSecretKey;
        JMLog.i(TAG, "attachBaseContext config saved, accountId=" + accountId + ", secretKey present=" + !TextUtils.isEmpty(secretKey));
    }

    /**
     * 初始化阿里云 HTTPDNS SDK
     * <p>
     * 必须在 {@link #attachBaseContext(Context, String, String, String)} 完成后调用。
     */
    public void init() {
        if (TextUtils.isEmpty(accountId)) {
            JMLog.e(TAG, "init failed: not configured, call attachBaseContext first");
            return;
        }
        if (appContext == null) {
            JMLog.e(TAG, "init failed: context is null");
            return;
        }
        InitConfig.Builder builder = new InitConfig.Builder()
                .setContext(appContext);
        // Empty keys are not passed to the builder, and the builder's defaults apply instead.
        if (!TextUtils.isEmpty(secretKey)) {
            builder.setSecretKey(secretKey);
        }
        if (!TextUtils.isEmpty(aesSecretKey)) {
            builder.setAesSecretKey(aesSecretKey);
        }
        builder.setPreResolveAfterNetworkChanged(true);
        builder.setEnableCacheIp(true);
        builder.setEnableExpiredIp(true);
        // HttpDns.init must run before getService so the service is built with this config.
        HttpDns.init(accountId, builder.build());
        service = HttpDns.getService(accountId);
        // 注册到 JMHttpDns：httpdns 重试时用本实现的阻塞解析获取 IP。
        JMHttpDns.enable(this::getIpBlocking);
        JMLog.i(TAG, "init done, service ready, httpdns retry enabled");
    }

    /**
     * 触发域名解析（可提前预热），并打印非阻塞解析结果。
     *
     * @param hostname 域名
     */
    public void resolve(String hostname) {
        if (!ensureService() || TextUtils.isEmpty(hostname)) return;
        // A non-blocking lookup. It may return before any IP is cached, so its use here is to
        // start the resolve, not to read a result.
        HTTPDNSResult result = service.getHttpDnsResultForHostSyncNonBlocking(hostname, RequestIpType.auto);
        JMLog.i(TAG, "resolve host=" + hostname + ", result=" + result);
    }

    /**
     * 非阻塞获取 IP 地址，优先 IPv4，无 IPv4 时取 IPv6。
     *
     * @param hostname 域名
     * @return IP 地址或空字符串
     */
    public String getIp(String hostname) {
        // Returns "" if the service is not ready or the hostname is empty. Callers cannot tell
        // these cases from "no IP".
        if (!ensureService() || TextUtils.isEmpty(hostname)) return "";
        HTTPDNSResult result = service.getHttpDnsResultForHostSyncNonBlocking(hostname, RequestIpType.auto);
        String ip = "";
        if (result != null) {
            ip = firstNonEmpty(result.getIps());
            if (TextUtils.isEmpty(ip)) {
                ip = firstNonEmpty(result.getIpv6s());
            }
        }
        JMLog.i(TAG, "getIp host=" + hostname + ", ip=" + ip);
        return ip;
    }

    /**
     * 同步阻塞获取域名解析结果（调用线程等待 HttpDns 返回 IP），优先 IPv4，无 IPv4 时取 IPv6。
     * <p>
     * 与 {@link #getIp(String)} 的区别：
     * <ul>
     *   <li>{@link #getIp(String)}：调用 HttpDns 的非阻塞接口。</li>
     *   <li>{@link #getIpBlocking(String)}：调用 HttpDns 的同步接口，<b>等到拿到结果再返回</b>。</li>
     * </ul>
     * <p>
     * 本方法会阻塞调用线程，<b>不能在 UI 线程调用</b>。
     *
     * @param hostname 域名
     * @return IP 地址或空字符串（解析失败/未初始化时为空串）
     */
    public String getIpBlocking(String hostname) {
        // Blocks the calling thread. It is also the retry resolver that init hands to JMHttpDns.
        if (!ensureService() || TextUtils.isEmpty(hostname)) return "";
        HTTPDNSResult result = service.getHttpDnsResultForHostSync(hostname, RequestIpType.auto);
        String ip = "";
        if (result != null) {
            ip = firstNonEmpty(result.getIps());
            if (TextUtils.isEmpty(ip)) {
                ip = firstNonEmpty(result.getIpv6s());
            }
        }
        JMLog.i(TAG, "getIpBlocking host=" + hostname + ", ip=" + ip);
        return ip;
    }

    /**
     * 从 URL 中提取域名后，获取 IP 地址（异步实现，不阻塞 UI 线程）。
     *
     * @param url      完整 URL，如 https://example.com/path
     * @param userData 透传字符串，可在回调中原值返回，用于业务识别请求
     * @param callback 结果回调（在 UI 线程回调）
     */
    public void getIpFromUrl(String url, String userData, IpCallback callback) {
        // With a null callback nothing is started, not even the lookup.
        if (callback == null) return;
        // Runs on a worker because getIpBlocking blocks. Results are always posted back to the UI
        // thread.
        ThreadUtil.exec(() -> {
            String hostname = extractHost(url);
            if (TextUtils.isEmpty(hostname) || !ensureService()) {
                ThreadUtil.runOnUI(() -> callback.onResult(-1, "", userData));
                return;
            }
            String ip = getIpBlocking(hostname);
            // An empty ip is reported with code -1, so code 0 always comes with an IP.
            int code = TextUtils.isEmpty(ip) ? -1 : 0;
            ThreadUtil.runOnUI(() -> callback.onResult(code, ip, userData));
        });
    }

    /** 从 URL 提取 host，失败时把整段字符串当 host。 */
    private static String extractHost(String url) {
        if (TextUtils.isEmpty(url)) return "";
        try {
            // A URL with no scheme, such as "example.com", throws here and falls through to the
            // raw trimmed string.
            String h = new URL(url).getHost();
            return h != null ? h : url.trim();
        } catch (Exception e) {
            JMLog.w(TAG, "extractHost failed, treat as raw host: " + url);
            return url.trim();
        }
    }

    public void getIpListFromUrl(String url, String userData, IpListCallback callback) {
        if (callback == null) return;
        ThreadUtil.exec(() -> {
            String hostname = extractHost(url);
            if (TextUtils.isEmpty(hostname) || !ensureService()) {
                ThreadUtil.runOnUI(() -> callback.onResult(-1, new String[0], new String[0], userData));
                return;
            }
            HTTPDNSResult result = service.getHttpDnsResultForHostSync(hostname, RequestIpType.auto);
            String[] ips = new String[0];
            String[] ipv6s = new String[0];
            if (result != null) {
                String[] rawIps = result.getIps();
                String[] rawIpv6s = result.getIpv6s();
                // Null arrays from the SDK become empty arrays, so the callback never gets null.
                ips = rawIps != null ? rawIps : new String[0];
                ipv6s = rawIpv6s != null ? rawIpv6s : new String[0];

            }
            // Copies that are effectively final, because the lambda cannot capture ips or ipv6s,
            // which are reassigned.
            String[] effectiveIps = ips;
            String[] effectiveIpv6s = ipv6s;
            // Empty arrays are reported with code -1, so code 0 always comes with an address.
            int code = ips.length == 0 && ipv6s.length == 0 ? -1 : 0;
            ThreadUtil.runOnUI(() -> callback.onResult(code, effectiveIps, effectiveIpv6s, userData));
        });
    }

    public void preResolve(String hostname) {
        if (!ensureService() || TextUtils.isEmpty(hostname)) return;
        ArrayList<String> hostsList = new ArrayList<>();
        hostsList.add(hostname);
        // Passes a one-item list, so each call names only this host.
        service.setPreResolveHosts(hostsList, RequestIpType.auto);
        JMLog.i(TAG, "preResolve host=" + hostname);
    }

    public void clearCache(String hostname) {
        if (!ensureService() || TextUtils.isEmpty(hostname)) return;
        ArrayList<String> list = new ArrayList<>();
        list.add(hostname);
        service.cleanHostCache(list);
        JMLog.i(TAG, "clearCache host=" + hostname);
    }

    /**
     * Tries getService once accountId is known, even if init did not store a service. Returns
     * false, and logs, while the service is still null.
     */
    private boolean ensureService() {
        if (service == null && !TextUtils.isEmpty(accountId)) {
            service = HttpDns.getService(accountId);
        }
        if (service == null) {
            JMLog.e(TAG, "service not ready, call attachBaseContext/init first");
            return false;
        }
        return true;
    }

    /**
     * Returns the first entry that is not empty. A null array, an empty array or all-empty entries
     * give "".
     */
    private static String firstNonEmpty(String[] arr) {
        if (arr == null) return "";
        for (String s : arr) {
            if (!TextUtils.isEmpty(s)) return s;
        }
        return "";
    }
}
