/*
 * Stand-in for the speedtest SDK (cn.lezhi.speedtest.stsdk), whose servers can't be reached here:
 * real HTTP tests against the server that the Java system property "speedtest.server" names
 * (http://localhost:8090 when unset; SpeedtestServer in this folder serves it). A download test
 * reads SIZE bytes, an upload test posts SIZE bytes, a ping times one request; rates come from the
 * bytes and the elapsed time. Callbacks come on the main thread.
 */
package cn.lezhi.speedtest.stsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.lezhi.speedtest.stsdk.bean.PingData;
import cn.lezhi.speedtest.stsdk.unit.SpeedUnit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SpeedtestInterface {
    public static final String SERVER_PROPERTY = "speedtest.server";
    public static final int SIZE = 8 * 1024 * 1024;

    private final Context context;
    private final String appId;
    private final String key;
    private volatile Test running;

    public SpeedtestInterface(Context context, String appId, String key) {
        this.context = context;
        this.appId = appId;
        this.key = key;
    }

    public void getDownload(SpeedtestCallback callback, SpeedUnit unit) {
        start(new Test(callback, unit, false));
    }

    public void getUpload(SpeedtestCallback callback, SpeedUnit unit) {
        start(new Test(callback, unit, true));
    }

    public void getPing(PingCallback callback) {
        new Thread(() -> {
            try {
                long begin = System.nanoTime();
                HttpURLConnection connection = open("/ping");
                check(connection);
                connection.disconnect();
                PingData data = new PingData((System.nanoTime() - begin) / 1_000_000);
                post(() -> callback.onResult(data));
            } catch (IOException e) {
                post(() -> callback.onError(e));
            }
        }).start();
    }

    /** Stops the running test; none of its callbacks come after this. */
    public void destroy() {
        Test test = running;
        running = null;
        if (test != null) {
            test.cancelled = true;
        }
    }

    private void start(Test test) {
        running = test;
        test.start();
    }

    private static HttpURLConnection open(String path) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY, "http://localhost:8090");
        return (HttpURLConnection) new URL(server + path).openConnection();
    }

    private static void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            throw new IOException("speedtest server answered " + code);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private class Test extends Thread {
        private final SpeedtestCallback callback;
        private final SpeedUnit unit;
        private final boolean upload;
        private long begin;
        private long lastReport;
        volatile boolean cancelled;

        Test(SpeedtestCallback callback, SpeedUnit unit, boolean upload) {
            this.callback = callback;
            this.unit = unit;
            this.upload = upload;
        }

        @Override
        public void run() {
            byte[] buf = new byte[16 * 1024];
            long bytes = 0;
            HttpURLConnection connection = null;
            try {
                connection = open(upload ? "/upload" : "/download?size=" + SIZE);
                if (upload) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(SIZE);
                    try (OutputStream out = connection.getOutputStream()) {
                        started();
                        while (bytes < SIZE && !cancelled) {
                            int n = (int) Math.min(buf.length, SIZE - bytes);
                            out.write(buf, 0, n);
                            bytes = progress(bytes + n);
                        }
                    }
                    check(connection);
                } else {
                    check(connection);
                    started();
                    try (InputStream in = connection.getInputStream()) {
                        int n;
                        while (!cancelled && (n = in.read(buf)) != -1) {
                            bytes = progress(bytes + n);
                        }
                    }
                }
                double average = rate(bytes);
                deliver(() -> callback.onEnd(average));
            } catch (IOException e) {
                deliver(() -> callback.onError(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void started() {
            begin = System.nanoTime();
            lastReport = begin;
            deliver(callback::onStart);
        }

        private long progress(long bytes) {
            long now = System.nanoTime();
            if (now - lastReport >= 200_000_000L) {
                lastReport = now;
                double nowRate = rate(bytes);
                deliver(() -> callback.onProcess(nowRate));
            }
            return bytes;
        }

        private double rate(long bytes) {
            double seconds = Math.max(System.nanoTime() - begin, 1) / 1e9;
            return bytes / seconds / unit.bytes;
        }

        private void deliver(Runnable runnable) {
            post(() -> {
                if (!cancelled) {
                    runnable.run();
                }
            });
        }
    }
}
