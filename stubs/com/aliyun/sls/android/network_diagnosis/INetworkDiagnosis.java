// Stand-in for the Aliyun log service Android SDK (network diagnosis): probe requests and results.
package com.aliyun.sls.android.network_diagnosis;

public interface INetworkDiagnosis {

    void ping(PingRequest request, Callback callback);

    void tcpPing(TcpPingRequest request, Callback callback);

    void udp(UdpRequest request, Callback callback);

    void http(HttpRequest request, Callback callback);

    void mtr(MtrRequest request, Callback callback);

    void dns(DnsRequest request, Callback callback);

    interface Callback {
        /** Called on the main thread with the probe's JSON report. */
        void onComplete(Response response);
    }

    class Response {
        public final String content;

        public Response(String content) {
            this.content = content;
        }
    }

    class PingRequest {
        public String domain;
        /** When ICMP gets no answer, TCP ports 80 and 443 are tried as well. */
        public boolean multiplePortsDetect;
    }

    class TcpPingRequest {
        public String domain;
        public int port;
    }

    class UdpRequest {
        public String domain;
        public int port;
        public String payload;
    }

    class HttpRequest {
        /** The full URL. */
        public String domain;
        public boolean headerOnly;
        public int downloadBytesLimit;
    }

    class MtrRequest {
        public String domain;
        public Protocol protocol = Protocol.ICMP;

        public enum Protocol {
            ICMP
        }
    }

    class DnsRequest {
        public String domain;
    }
}
