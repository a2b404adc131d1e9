/*
 * Holds the settings and running counters for monitoring one URL: thresholds for packet loss and
 * ping delay, whether to use TCP ping and on which port, and limits on MTR runs. curMtrCount and
 * curDelayCount start at zero, and among the methods here only resetCounters clears them again.
 */
package com.calteren.jm.ali.netanalytics.model;

public class NetWorkReporterData {

    /**
     * 默认这个值为60
     */
    public long timeDelay = 60;

    /**
     * 是否使用tcpPing, 默认使用
     */
    public boolean useTcpPing = true;

    /**
     * tcpPing 的端口号，默认0
     */
    public int port = 0;

    /**
     * 丢包率阈值，默认0.1
     */
    public float packageLoss = 0.1f;

    /**
     * ping延迟阈值，默认200
     */
    public float pingDelay = 200.0f;

    /**
     * 需要进行Mtr的次数，默认3
     */
    public int needMtrCount = 3;

    /**
     * 进行mtr上报的最大次数，默认3
     */
    public int maxMtrTimes = 3;

    /**
     * 连续mtr的次数
     */
    public int curMtrCount = 0;

    /**
     * 当前超过延迟时间的个数
     */
    public int curDelayCount = 0;


    /**
     * 需要上报的url
     */
    public String url;

    /**
     * Leaves url null and every other field at its declared default.
     */
    public NetWorkReporterData(){}

    /**
     * Field initialisers run before this body, so only url and timeDelay differ from the defaults;
     * for example useTcpPing stays true and port stays 0.
     */
    public NetWorkReporterData(String url, long timeDelay) {
        this.url = url;
        this.timeDelay = timeDelay;
    }

    public NetWorkReporterData(String url, long timeDelay, boolean useTcpPing, int port) {
        this.url = url;
        this.timeDelay = timeDelay;
        this.useTcpPing = useTcpPing;
        this.port = port;
    }

    /**
     * Sets every setting; the counters are written to zero, the same value their initialisers
     * already give.
     */
    public NetWorkReporterData(String url, long timeDelay, boolean useTcpPing, int port, float packageLoss, float pingDelay, int needMtrCount, int maxMtrTimes) {
        this.url = url;
        this.timeDelay = timeDelay;
        this.useTcpPing = useTcpPing;
        this.port = port;
        this.packageLoss = packageLoss;
        this.pingDelay = pingDelay;
        this.needMtrCount = needMtrCount;
        this.maxMtrTimes = maxMtrTimes;
        this.curMtrCount = 0;
        this.curDelayCount = 0;
    }

    /**
     * 重置mtr和ping次数
     */
    public void resetCounters() {
        this.curMtrCount = 0;
        this.curDelayCount = 0;
    }

    @Override
    public String toString() {
        // With the no-argument constructor url is null and prints as url='null'.
        return "NetWorkReporterData{" +
                "url='" + url + '\'' +
                ", timeDelay=" + timeDelay +
                ", useTcpPing=" + useTcpPing +
                ", port=" + port +
                ", packageLoss=" + packageLoss +
                ", pingDelay=" + pingDelay +
                ", needMtrCount=" + needMtrCount +
                ", maxMtrTimes=" + maxMtrTimes +
                ", curMtrCount=" + curMtrCount +
                ", curDelayCount=" + curDelayCount +
                '}';
    }
}
