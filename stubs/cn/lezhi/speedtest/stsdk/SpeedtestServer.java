/*
 * The server for the speedtest stand-in, on this machine's loopback: GET /download?size=N sends N
 * bytes, POST /upload takes what is sent and answers with its count, GET /ping answers at once.
 * Start: java -cp target/classes cn.lezhi.speedtest.stsdk.SpeedtestServer [port] (8090 when unset).
 */
package cn.lezhi.speedtest.stsdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeedtestServer {
    private static final Pattern SIZE = Pattern.compile("(?:^|&)size=(\\d+)");

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/download", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Matcher size = SIZE.matcher(query == null ? "" : query);
            long left = size.find() ? Long.parseLong(size.group(1)) : SpeedtestInterface.SIZE;
            exchange.sendResponseHeaders(200, left);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] buf = new byte[16 * 1024];
                while (left > 0) {
                    int n = (int) Math.min(buf.length, left);
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        });
        server.createContext("/upload", exchange -> {
            long total = 0;
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                }
            }
            byte[] answer = Long.toString(total).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/ping", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        start(port);
        System.out.println("speedtest server on http://localhost:" + port);
    }
}
