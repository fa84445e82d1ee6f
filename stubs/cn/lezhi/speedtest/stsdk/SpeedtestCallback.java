/*
 * Stand-in for the speedtest SDK's test callback.
 */
package cn.lezhi.speedtest.stsdk;

public interface SpeedtestCallback {
    void onStart();

    void onProcess(double nowRate);

    void onEnd(double averageRate);

    void onError(Throwable throwable);
}
