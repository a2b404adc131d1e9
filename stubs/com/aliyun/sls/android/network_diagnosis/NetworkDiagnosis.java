// Stand-in for the Aliyun log service Android SDK (network diagnosis): real probes from this JVM, logged to the log service.
package com.aliyun.sls.android.network_diagnosis;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.sls.android.core.SLSAndroid;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkDiagnosis implements INetworkDiagnosis {
    private static final String FEATURE = "network_diagnosis";
    private static final int COUNT = 4;
    private static final int TIMEOUT_MS = 1000;
    private static final int MAX_HOPS = 16;
    private static final NetworkDiagnosis INSTANCE = new NetworkDiagnosis();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "network-diagnosis");
        t.setDaemon(true);
        return t;
    });

    public static NetworkDiagnosis getInstance() {
        return INSTANCE;
    }

    @Override
    public void ping(PingRequest request, Callback callback) {
        run("PING", request.domain, callback, report -> {
            InetAddress ip = InetAddress.getByName(request.domain);
            // isReachable sends ICMP echo only with the needed privilege and otherwise tries a TCP
            // connection to port 7, so size is a fixed label here, not the byte count of a sent
            // ICMP packet as in the Aliyun SDK's ping.
            report.put("host_ip", ip.getHostAddress()).put("interface", iface(ip)).put("size", 64);
            List<Double> rtts = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                long start = System.nanoTime();
                if (ip.isReachable(TIMEOUT_MS)) rtts.add(ms(start));
            }
            if (rtts.isEmpty() && request.multiplePortsDetect) {
                for (int port : new int[]{80, 443}) {
                    Double rtt = connect(ip, port);
                    if (rtt != null) rtts.add(rtt);
                }
            }
            stats(report, rtts, COUNT);
        });
    }

    @Override
    public void tcpPing(TcpPingRequest request, Callback callback) {
        run("TCPPING", request.domain, callback, report -> {
            long start = System.nanoTime();
            InetAddress ip = InetAddress.getByName(request.domain);
            report.put("dnsTime", ms(start)).put("host_ip", ip.getHostAddress()).put("port", request.port)
                    .put("interface", iface(ip));
            List<Double> rtts = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                Double rtt = connect(ip, request.port);
                if (rtt != null) rtts.add(rtt);
            }
            stats(report, rtts, COUNT);
        });
    }

    /** A datagram counts as answered only when a reply datagram comes back. */
    @Override
    public void udp(UdpRequest request, Callback callback) {
        run("UDPPING", request.domain, callback, report -> {
            long start = System.nanoTime();
            InetAddress ip = InetAddress.getByName(request.domain);
            report.put("dnsTime", ms(start)).put("host_ip", ip.getHostAddress()).put("port", request.port)
                    .put("interface", iface(ip));
            byte[] payload = (request.payload == null ? "" : request.payload).getBytes(StandardCharsets.UTF_8);
            List<Double> rtts = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.connect(ip, request.port);
                    socket.setSoTimeout(TIMEOUT_MS);
                    long sent = System.nanoTime();
                    socket.send(new DatagramPacket(payload, payload.length));
                    socket.receive(new DatagramPacket(new byte[1500], 1500));
                    rtts.add(ms(sent));
                } catch (Exception ignored) {
                    // no reply: counted as lost
                }
            }
            stats(report, rtts, COUNT);
        });
    }

    @Override
    public void http(HttpRequest request, Callback callback) {
        run("HTTP", null, callback, report -> {
            URL url = new URL(request.domain);
            int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
            report.put("url", request.domain).put("domain", url.getHost());
            long start = System.nanoTime();
            InetAddress ip = InetAddress.getByName(url.getHost());
            report.put("dnsTime", ms(start)).put("remoteAddr", ip.getHostAddress());
            // The DNS, TCP and TLS times come from this throwaway socket, and the request below
            // opens a connection of its own, whereas the Aliyun SDK's HTTP probe times the phases
            // of the one request it makes.
            try (Socket socket = new Socket()) {
                long connect = System.nanoTime();
                socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
                report.put("tcpTime", ms(connect));
                if ("https".equals(url.getProtocol())) {
                    long handshake = System.nanoTime();
                    SSLSocket ssl = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory()
                            .createSocket(socket, url.getHost(), port, true);
                    ssl.startHandshake();
                    report.put("sslTime", ms(handshake));
                    ssl.close();
                }
            }
            long requestStart = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS * 5);
            connection.setReadTimeout(TIMEOUT_MS * 5);
            connection.setRequestMethod(request.headerOnly ? "HEAD" : "GET");
            int code = connection.getResponseCode();
            report.put("firstByteTime", ms(requestStart)).put("httpCode", code);
            String status = connection.getHeaderField(0);
            report.put("httpProtocol", status == null ? "" : status.split(" ")[0]);
            JSONObject headers = new JSONObject();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) headers.put(header.getKey(), String.join(",", header.getValue()));
            }
            long received = 0;
            if (!request.headerOnly) {
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; in != null && received < request.downloadBytesLimit && (n = in.read(buffer)) > 0; ) {
                    received += n;
                }
            }
            connection.disconnect();
            report.put("headers", headers).put("receiveBytes", received).put("allByteTime", ms(requestStart))
                    .put("requestTime", ms(start));
        });
    }

    /**
     * Sends TTL-limited probes with growing TTL until the target answers. A JVM cannot read the
     * time-exceeded replies of the routers on the way, so those hops are reported as "*".
     */
    @Override
    public void mtr(MtrRequest request, Callback callback) {
        run("MTR", request.domain, callback, report -> {
            InetAddress ip = InetAddress.getByName(request.domain);
            JSONArray hops = new JSONArray();
            int lastHop = 0;
            for (int ttl = 1; ttl <= MAX_HOPS && lastHop == 0; ttl++) {
                long start = System.nanoTime();
                boolean reached = ip.isReachable(null, ttl, TIMEOUT_MS);
                JSONObject hop = new JSONObject().put("hop", ttl).put("ip", reached ? ip.getHostAddress() : "*")
                        .put("loss", reached ? 0 : 1).put("responseNum", reached ? 1 : 0);
                if (reached) {
                    double rtt = ms(start);
                    hop.put("min", rtt).put("max", rtt).put("avg", rtt).put("stddev", 0);
                    lastHop = ttl;
                }
                hops.put(hop);
            }
            JSONObject path = new JSONObject().put("method", "MTR").put("type", "mtr").put("host", request.domain)
                    .put("host_ip", ip.getHostAddress()).put("interface", iface(ip))
                    .put("protocol", request.protocol.name().toLowerCase()).put("lastHop", hops.length())
                    .put("result", hops);
            report.put("type", "mtr").put("max_paths", 1).put("paths", new JSONArray().put(path));
        });
    }

    @Override
    public void dns(DnsRequest request, Callback callback) {
        run("DNS", null, callback, report -> {
            // SERVER is a fixed label: the query goes through the JVM's resolver, not straight to
            // a nameserver as in the Aliyun SDK's DNS probe.
            report.put("domain", request.domain).put("opcode", "QUERY").put("SERVER", "system resolver")
                    .put("QUERY", 1).put("AUTHORITY", 0).put("ADDITIONAL", 0)
                    .put("QUESTION-SECTION", new JSONArray().put(new JSONObject().put("name", request.domain).put("type", "A")));
            long start = System.nanoTime();
            InetAddress[] answers;
            try {
                answers = InetAddress.getAllByName(request.domain);
            } catch (java.net.UnknownHostException e) {
                answers = new InetAddress[0];
            }
            // The ttl reported is the JVM's address cache setting, or "30" when that is unset, not
            // the record TTL from a DNS answer as in the Aliyun SDK.
            String ttl = Security.getProperty("networkaddress.cache.ttl");
            JSONArray section = new JSONArray();
            for (InetAddress answer : answers) {
                section.put(new JSONObject().put("name", request.domain).put("ttl", ttl == null ? "30" : ttl)
                        .put("atype", answer instanceof Inet6Address ? "AAAA" : "A").put("value", answer.getHostAddress()));
            }
            report.put("QUERY-TIME", ms(start)).put("status", answers.length > 0 ? "NOERROR" : "NXDOMAIN")
                    .put("ANSWER", answers.length).put("ANSWER-SECTION", section);
        });
    }

    private interface Probe {
        void fill(JSONObject report) throws Exception;
    }

    /**
     * Runs the probe on a worker, sends the report to the log service when network diagnosis is
     * enabled, and hands it to the callback on the main thread. A failed probe reports its error.
     */
    private void run(String method, String host, Callback callback, Probe probe) {
        worker.execute(() -> {
            String content;
            try {
                JSONObject report = new JSONObject().put("method", method).put("trace_id", UUID.randomUUID().toString())
                        .put("timestamp", System.currentTimeMillis()).put("ts", System.currentTimeMillis() / 1000)
                        .put("deviceId", SLSAndroid.getUtdid()).put("src", "app").put("userEx", new JSONObject());
                if (host != null) report.put("host", host);
                try {
                    probe.fill(report);
                } catch (Exception e) {
                    report.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                    if (!report.has("loss") && !"HTTP".equals(method) && !"DNS".equals(method)) {
                        stats(report, new ArrayList<>(), COUNT);
                    }
                }
                content = report.toString();
            } catch (Exception e) {
                content = "{}";
            }
            if (SLSAndroid.isNetworkDiagnosisEnabled()) SLSAndroid.send(FEATURE, content);
            String result = content;
            if (callback != null) main.post(() -> callback.onComplete(new Response(result)));
        });
    }

    private static Double connect(InetAddress ip, int port) {
        try (Socket socket = new Socket()) {
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            return ms(start);
        } catch (Exception e) {
            return null;
        }
    }

    private static void stats(JSONObject report, List<Double> rtts, int count) throws Exception {
        double min = rtts.isEmpty() ? 0 : Collections.min(rtts), max = rtts.isEmpty() ? 0 : Collections.max(rtts);
        double sum = 0, squares = 0;
        for (double rtt : rtts) {
            sum += rtt;
            squares += rtt * rtt;
        }
        int n = rtts.size();
        double avg = n > 0 ? sum / n : 0;
        report.put("count", count).put("responseNum", n).put("exceptionNum", count - n)
                .put("loss", round((count - n) / (double) count)).put("min", round(min)).put("max", round(max))
                .put("avg", round(avg)).put("stddev", round(n > 0 ? Math.sqrt(Math.max(0, squares / n - avg * avg)) : 0))
                .put("total", round(sum)).put("bindFailed", 0);
    }

    /** The local interface the system would route to the target through. */
    private static String iface(InetAddress ip) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(ip, 9);
            NetworkInterface ni = NetworkInterface.getByInetAddress(socket.getLocalAddress());
            return ni == null ? "" : ni.getName();
        } catch (Exception e) {
            return "";
        }
    }

    private static double ms(long startNanos) {
        return round((System.nanoTime() - startNanos) / 1e6);
    }

    private static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }
}
