package com.android.alexzwh.filedownloaddemo;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's traffic counters for this app's uid, set by a test. */
@Implements(TrafficStats.class)
public class DeviceTraffic {
    public static volatile long bytes;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return bytes;
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return 0;
    }
}
