/*
 * Stand-in for the speedtest SDK's ping callback.
 */
package cn.lezhi.speedtest.stsdk;

import cn.lezhi.speedtest.stsdk.bean.PingData;

public interface PingCallback {
    void onResult(PingData pingData);

    void onError(Exception exception);
}
