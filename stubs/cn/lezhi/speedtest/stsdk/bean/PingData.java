/*
 * Stand-in for the speedtest SDK's ping result: the measured round trip in milliseconds.
 */
package cn.lezhi.speedtest.stsdk.bean;

public class PingData {
    private final long ping;

    public PingData(long ping) {
        this.ping = ping;
    }

    public long getPing() {
        return ping;
    }
}
