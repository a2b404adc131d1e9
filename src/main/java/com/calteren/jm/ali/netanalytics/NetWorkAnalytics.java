/*
 * Runs network probes through the Aliyun SLS Android network diagnosis SDK and turns each result
 * into a flat field map. onCreate initializes SLS with the endpoint, project and diagnosis secret
 * key, turns diagnosis on and registers a send callback; init fetches STS keys over JMHTTP and
 * installs them. Each probe sets user info, normalizes its target, starts an asynchronous
 * diagnosis task, logs the JSON reply, passes it to the process-wide ResultCallback, parses it
 * into a model and builds a map for reportData. A NetWorkReporterData argument switches ping,
 * tcpPing and udpPing from the callback to the AutoReporterHook.
 */
package com.calteren.jm.ali.netanalytics;

import com.aliyun.sls.android.core.SLSAndroid;
import com.aliyun.sls.android.core.configuration.Credentials;
import com.aliyun.sls.android.core.configuration.UserInfo;
import com.aliyun.sls.android.core.sender.Sender;
import com.aliyun.sls.android.network_diagnosis.INetworkDiagnosis;
import com.aliyun.sls.android.network_diagnosis.NetworkDiagnosis;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.calteren.jm.ali.netanalytics.api.NetWorkAnalyticsApi;
import com.calteren.jm.ali.netanalytics.model.AnalyticAccessData;
import com.calteren.jm.ali.netanalytics.model.DnsResult;
import com.calteren.jm.ali.netanalytics.model.HttpResult;
import com.calteren.jm.ali.netanalytics.model.MtrResult;
import com.calteren.jm.ali.netanalytics.model.NetWorkReporterData;
import com.calteren.jm.ali.netanalytics.model.PingResult;
import com.calteren.jm.ali.netanalytics.model.TcpPingResult;
import com.calteren.jm.ali.netanalytics.model.UdpPingResult;
import com.calteren.jm.base.JMBase;
import com.calteren.jm.base.http.JMCallback;
import com.calteren.jm.base.http.JMHTTP;
import com.calteren.jm.base.http.JMResponse;
import com.calteren.jm.base.utils.DevicesUtil;
import com.calteren.jm.base.utils.JMLog;
import com.calteren.jm.base.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * 阿裡云 网络质量分析SDK
 */
public class NetWorkAnalytics {

    private static final String TAG = "NetWorkAnalytics";

    /**
     * 自动上报钩子接口
     *
     * Ping、TcpPing、UdpPing 结果回调时，若 NetWorkReporterData != null，将触发此钩子方法
     * 由实现方决定是否符合上传条件并执行上传
     *
     */
    public interface AutoReporterHook {
        /**
         * Called from reportPing after the field map is built, only when the probe received
         * non-null reporter data, a hook is set and the JSON parsed to a non-null result; the same
         * holds for the TCP and UDP variants below.
         */
        void onPingResult(PingResult pingResult, NetWorkReporterData data);
        void onTcpPingResult(TcpPingResult tcpPingResult, NetWorkReporterData data);
        void onUdpPingResult(UdpPingResult udpPingResult, NetWorkReporterData data);
    }

    /**
     * 探测结果回调接口
     *
     * 当各任务结果回调时，传入的 NetWorkReporterData == null 时，触发此回调
     *
     */
    public interface ResultCallback {
        /**
         * 各方法回调触发的结果
         *
         * @param task
         *      ping、udpPing、tcpPing、http、dns、mtr
         * @param code
         *      结果成功为 0
         * @param msg
         *      结果信息，成功为 “success”
         * @param json
         *      结果 JSON 数据
         */
        void onResult(String task, int code, String msg, String json);
    }

    /**
     * All three fields are static and volatile: the singleton, the hook and the callback are
     * shared by the whole process, and writes from one thread are visible to probe callbacks on
     * another.
     */
    private volatile static NetWorkAnalytics sInstance = null;
    private volatile static AutoReporterHook sAutoReporterHook;
    private volatile static ResultCallback sResultCallback;

    /**
     * Private so that instances come only from getInstance.
     */
    private NetWorkAnalytics() {

    }

    /**
     * Double-checked locking: the unsynchronized null check keeps later calls lock-free, and the
     * second check inside the lock stops two racing threads from each creating an instance;
     * volatile on sInstance keeps a half-built object from being seen.
     */
    public static NetWorkAnalytics getInstance() {
        if (sInstance == null) {
            synchronized (NetWorkAnalytics.class) {
                if (sInstance == null) {
                    sInstance = new NetWorkAnalytics();
                }
            }
        }

        return sInstance;
    }

    /**
     * Replaces any earlier hook; passing null turns off hook dispatch, since each report method
     * checks for null before calling it.
     */
    public static void setAutoReporterHook(AutoReporterHook autoReporterHook) {
        sAutoReporterHook = autoReporterHook;
    }

    /**
     * Replaces any earlier callback; null turns off notifyResult.
     */
    public static void setResultCallback(ResultCallback resultCallback) {
        sResultCallback = resultCallback;
    }

    /**
     * Always reports code 0 and "success", whatever the JSON holds, and maps a null JSON to "" so
     * callers never get null.
     */
    private void notifyResult(String task, String json) {
        if (sResultCallback != null) {
            sResultCallback.onResult(task, 0, "success", json == null ? "" : json);
        }
    }

    /**
     * Null arguments become "" so SLS always gets non-null strings. Only the endpoint, project and
     * diagnosis secret are set here; the access key pair and token come later from
     * requestAccessKey.
     */
    public void onCreate(String endpoint, String project, String secretKey) {
        Credentials credentials = new Credentials();
        credentials.endpoint = endpoint == null ? "" : endpoint;
        credentials.project = project == null ? "" : project;
        credentials.getNetworkDiagnosisCredentials().secretKey = secretKey == null ? "" : secretKey;

        // 初始化
        SLSAndroid.initialize(JMBase.getAppContext(), credentials, configuration -> {
            // Turns on the diagnosis module that every probe reaches through
            // NetworkDiagnosis.getInstance().
            configuration.enableNetworkDiagnosis = true;
        });

        // 设置utdid
        SLSAndroid.setUtdid(JMBase.getAppContext(), DevicesUtil.getDeviceID(JMBase.getAppContext()));

        // 动态更新credentials的回调
        SLSAndroid.registerCredentialsCallback(buildCredentialsCallback());
    }

    /**
     * requestAccessKey only starts an asynchronous request, so setUserInfo runs before the STS
     * credentials arrive.
     */
    public void init() {
        requestAccessKey();
        setUserInfo();
    }

    /**
     * 构建动态更新credentials的回调，当结果为未授权或参数错误时，重新请求 access key
     */
    private Sender.Callback buildCredentialsCallback() {
        // Runs for every send result. Only unauthorized or invalid-parameter results fetch new
        // keys; other results are ignored, and each matching result starts a new request.
        return (source, result) -> {
            if (LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED == result
                    || LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID == result) {
                // 更新credentials
                JMLog.i(TAG, "LogProducerResult result:" + result);
                requestAccessKey();
            }
        };
    }

    /**
     * GET with an empty parameter map. On success a new Credentials holding only the STS key id,
     * secret and token goes to SLS; a response without data is ignored, and a failure is only
     * logged, with no retry here.
     */
    private void requestAccessKey() {
        JMHTTP.get(NetWorkAnalyticsApi.stsToken(), new HashMap<>(),
                new JMCallback<AnalyticAccessData>() {
                    @Override
                    public void onSuccess(JMResponse<AnalyticAccessData> response) {
                        if (response.data == null) return;
                        Credentials credentials = new Credentials();
                        credentials.accessKeyId = response.data.accessKeyId;
                        credentials.accessKeySecret = response.data.accessKeySecret;
                        credentials.securityToken = response.data.securityToken;

                        SLSAndroid.setCredentials(credentials);
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        JMLog.e(TAG, "[auth] http failure, code=" + code + ", msg=" + msg);
                    }
                }, AnalyticAccessData.class);
    }

    /**
     * Sends a new, empty UserInfo each time; every probe calls this before starting its task.
     */
    public void setUserInfo() {
        UserInfo userInfo = new UserInfo();
        SLSAndroid.setUserInfo(userInfo);
    }

    /**
     * 发起ping请求，异步请求
     *
     * @param url
     *            ping的目标地址
     */
    public void ping(String url) {
        // A null reporter data means the result goes to the ResultCallback, and the hook is never
        // called.
        ping(url, null);
    }

    /**
     * 发起ping请求，异步请求
     *
     * @param url
     *            ping的目标地址
     */
    public void ping(String url, NetWorkReporterData reporterData) {
        setUserInfo();

        INetworkDiagnosis.PingRequest pingRequest = new INetworkDiagnosis.PingRequest();
        pingRequest.domain = extractHost(url);
        pingRequest.multiplePortsDetect = true;
        NetworkDiagnosis.getInstance().ping(pingRequest, (response) -> {
            JMLog.i(TAG, "ping data:" + response.content);
            // With no reporter data the raw JSON goes to the callback before parsing; with
            // reporter data the hook in reportPing gets it instead.
            if (reporterData == null) {
                notifyResult("ping", response.content);
            }

            PingResult pingResult = StringUtils.jsonStringToObject(response.content,
                    PingResult.class);
            // reportPing returns at once on a null result, so neither a map nor a hook call
            // follows.
            reportPing(pingResult, reporterData);
        });
    }

    public void tcpPing(String domain, int port) {
        tcpPing(domain, port, null);
    }

    public void tcpPing(String domain, int port, NetWorkReporterData reporterData) {
        setUserInfo();
        INetworkDiagnosis.TcpPingRequest tcpPingRequest = new INetworkDiagnosis.TcpPingRequest();
        tcpPingRequest.domain = extractHost(domain);
        tcpPingRequest.port = port;
        NetworkDiagnosis.getInstance().tcpPing(tcpPingRequest, (response) -> {
            JMLog.i(TAG, "tcpPing data:" + response.content);
            if (reporterData == null) {
                notifyResult("tcpPing", response.content);
            }

            TcpPingResult tcpPingResult = StringUtils.jsonStringToObject(response.content,
                    TcpPingResult.class);
            reportTcpPing(tcpPingResult, reporterData);
        });
    }
    /**
     * 可以获取请求头，dns解析时间，tls握手时间
     * @param url
     */
    public void http(String url) {
        setUserInfo();
        INetworkDiagnosis.HttpRequest httpRequest = new INetworkDiagnosis.HttpRequest();
        // Unlike the other probes, the domain field gets a full URL, with path and query, from
        // processHttpUrl.
        httpRequest.domain = processHttpUrl(url);
        // 是否为 HEAD 请求
        httpRequest.headerOnly = true;
        // 下载字节上限
        httpRequest.downloadBytesLimit = 128 * 1024;

        NetworkDiagnosis.getInstance().http(httpRequest, (response) -> {
            JMLog.i(TAG, "http data:" + response.content);
            // http has no reporter data, so the callback always fires here.
            notifyResult("http", response.content);

            HttpResult httpResult = StringUtils.jsonStringToObject(response.content,
                    HttpResult.class);
            reportHttp(httpResult);
        });
    }

    public void mtr(String domain) {
        mtr(domain, null);
    }

    public void mtr(String domain, NetWorkReporterData reporterData) {
        setUserInfo();
        INetworkDiagnosis.MtrRequest mtrRequest = new INetworkDiagnosis.MtrRequest();
        mtrRequest.domain = extractHost(domain);
        // Traces the route with ICMP.
        mtrRequest.protocol = INetworkDiagnosis.MtrRequest.Protocol.ICMP;
        NetworkDiagnosis.getInstance().mtr(mtrRequest, (response) -> {
            JMLog.i(TAG, "mtr data:" + response.content);
            // Reporter data here only stops the callback; reportMtr gets no reporter data and the
            // hook has no mtr method, so nothing else uses it.
            if (reporterData == null) {
                notifyResult("mtr", response.content);
            }

            MtrResult mtrResult = StringUtils.jsonStringToObject(response.content,
                    MtrResult.class);
            reportMtr(mtrResult);
        });
    }

    /**
     * 发起dns解析
     * @param domain
     */
    public void dns(String domain) {
        setUserInfo();

        INetworkDiagnosis.DnsRequest request = new INetworkDiagnosis.DnsRequest();
        request.domain = extractHost(domain);
        NetworkDiagnosis.getInstance().dns(request, (response) -> {
            JMLog.i(TAG, "dns data:" + response.content);
            // dns, like http, has no reporter data, so the callback always fires.
            notifyResult("dns", response.content);

            DnsResult dnsResult = StringUtils.jsonStringToObject(response.content,
                    DnsResult.class);
            reportDns(dnsResult);
        });
    }

    public void udpPing(String domain, int port, String payload) {
        udpPing(domain, port, payload, null);
    }

    public void udpPing(String domain, int port, String payload,
                        NetWorkReporterData reporterData) {
        setUserInfo();

        INetworkDiagnosis.UdpRequest udpPingRequest = new INetworkDiagnosis.UdpRequest();
        udpPingRequest.domain = extractHost(domain);
        udpPingRequest.port = port;
        // The payload string goes to the SDK unchanged.
        udpPingRequest.payload = payload;
        NetworkDiagnosis.getInstance().udp(udpPingRequest, (response) -> {
            JMLog.i(TAG, "dns data:" + response.content);
            if (reporterData == null) {
                // The task name is "udpPing", while the map's data_type is "udp_ping".
                notifyResult("udpPing", response.content);
            }

            UdpPingResult udpPingResult = StringUtils.jsonStringToObject(response.content,
                    UdpPingResult.class);
            reportUdpPing(udpPingResult, reporterData);
        });
    }

    /**
     * Copies model fields into snake_case keys; a field missing from the JSON is stored as a null
     * value, which HashMap allows.
     */
    private void reportPing(PingResult pingResult, NetWorkReporterData reporterData) {
        if (pingResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("data_type", "ping");
        data.put("data_source", "sdk");
        data.put("average_time", pingResult.avg);
        data.put("max_time", pingResult.max);
        data.put("min_time", pingResult.min);
        data.put("url", pingResult.host);
        data.put("ip", pingResult.hostIp);
        data.put("device_id", pingResult.deviceId);
        data.put("net_status", pingResult.iface);
        data.put("loss", pingResult.loss);
        reportData("ping", data);

        // The hook runs after reportData, so it sees a result already turned into a map.
        if (reporterData != null && sAutoReporterHook != null) {
            sAutoReporterHook.onPingResult(pingResult, reporterData);
        }
    }

    private void reportTcpPing(TcpPingResult tcpPingResult, NetWorkReporterData reporterData) {
        if (tcpPingResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("data_type", "tcp_ping");
        data.put("data_source", "sdk");
        data.put("average_time", tcpPingResult.avg);
        data.put("max_time", tcpPingResult.max);
        data.put("min_time", tcpPingResult.min);
        data.put("url", tcpPingResult.host);
        data.put("ip", tcpPingResult.hostIp);
        data.put("device_id", tcpPingResult.deviceId);
        data.put("net_status", tcpPingResult.iface);
        // TCP and UDP maps carry response_count where the ping map carries loss.
        data.put("response_count", tcpPingResult.count);
        reportData("tcp_ping", data);

        if (reporterData != null && sAutoReporterHook != null) {
            sAutoReporterHook.onTcpPingResult(tcpPingResult, reporterData);
        }
    }

    private void reportUdpPing(UdpPingResult udpPingResult, NetWorkReporterData reporterData) {
        if (udpPingResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("data_type", "udp_ping");
        data.put("data_source", "sdk");
        data.put("average_time", udpPingResult.avg);
        data.put("max_time", udpPingResult.max);
        data.put("min_time", udpPingResult.min);
        data.put("url", udpPingResult.host);
        data.put("ip", udpPingResult.hostIp);
        data.put("device_id", udpPingResult.deviceId);
        data.put("net_status", udpPingResult.iface);
        data.put("response_count", udpPingResult.count);
        reportData("udp_ping", data);

        if (reporterData != null && sAutoReporterHook != null) {
            sAutoReporterHook.onUdpPingResult(udpPingResult, reporterData);
        }
    }

    private void reportHttp(HttpResult httpResult) {
        if (httpResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("data_type", "http");
        data.put("data_source", "sdk");
        // The HTTP map has timing fields (DNS, TLS, TCP, first byte, all bytes) instead of
        // average, min and max times.
        data.put("dns_time", httpResult.dnsTime);
        data.put("ssl_time", httpResult.sslTime);
        data.put("url", httpResult.url);
        data.put("ip", httpResult.remoteAddr);
        data.put("device_id", httpResult.deviceId);
		// A missing netInfo gives "" for net_status, not null.
		data.put("net_status", httpResult.netInfo != null ? httpResult.netInfo.usedNet : "");
        data.put("request_time", httpResult.requestTime);
        data.put("first_byte_time", httpResult.firstByteTime);
        data.put("tcp_time", httpResult.tcpTime);
        data.put("all_byte_time", httpResult.allByteTime);
        data.put("receive_bytes", httpResult.receiveBytes);
        data.put("wait_dns_time", httpResult.waitDnsTime);

        reportData("http", data);
    }

    private void reportMtr(MtrResult mtrResult) {
        if (mtrResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        // The data type inside the map is "trace", while reportData is given "mtr".
        data.put("data_type", "trace");
        data.put("data_source", "sdk");

        data.put("url", mtrResult.host);
        data.put("device_id", mtrResult.deviceId);
        // Only the first path is used; with null or empty paths the map holds only data_type,
        // data_source, url and device_id.
        if (mtrResult.paths != null && !mtrResult.paths.isEmpty()) {
            MtrResult.MtrPath mtrPath = mtrResult.paths.get(0);
            data.put("resolved_address", mtrPath.hostIp);
            data.put("net_status", mtrPath.iface);
            data.put("total_hops", mtrPath.lastHop);
            // Hop entries become one JSON string, so the map stays String to String.
            data.put("hops", StringUtils.objectToJsonString(mtrPath.result));
        }

        reportData("mtr", data);
    }

    private void reportDns(DnsResult dnsResult) {
        if (dnsResult == null)
            return;

        Map<String, String> data = new HashMap<>();
        data.put("data_type", "dns");
        data.put("data_source", "sdk");

        data.put("host", dnsResult.domain);
        data.put("answer_count", dnsResult.answer);
        // The answer list is stored as one JSON string for the same reason.
        data.put("answer_detail", StringUtils.objectToJsonString(dnsResult.answerSectionList));
		data.put("net_status", dnsResult.netInfo != null ? dnsResult.netInfo.usedNet : "");

        reportData("dns", data);
    }

    private String extractHost(String domain) {
        if (domain == null || domain.isEmpty())
            return "";

        try {
            String url = domain.startsWith("http://") || domain.startsWith("https://") ? domain :
                    "http://" + domain;
            return new URL(url).getHost();
        }
        catch (MalformedURLException e) {
            JMLog.e(TAG, "processUrl error:" + e.getMessage());
        }

        return "";
    }

    private String processHttpUrl(String domain) {
        if (domain == null || domain.isEmpty())
            return "";

        try {
            // Unlike extractHost, this keeps the full URL, including its path and query, and
            // defaults to https instead of http.
            return domain.startsWith("http://") || domain.startsWith("https://") ? domain :
                    "https://" + domain;
        }
        catch (Exception e) {
            JMLog.e(TAG, "processHttpUrl error:" + e.getMessage());
        }

        return "";
    }

    /**
     * Each report method passes its task name and field map here: "ping", "tcp_ping", "udp_ping",
     * "http", "mtr" or "dns".
     */
    private void reportData(String dataType, Map<String, String> data) {
    }

}
