/*
 * Stand-in for the speedtest SDK's rate unit: the bytes in one unit of a rate per second.
 */
package cn.lezhi.speedtest.stsdk.unit;

public enum SpeedUnit {
    MBps(1024 * 1024);

    public final double bytes;

    SpeedUnit(double bytes) {
        this.bytes = bytes;
    }
}
