package app.server;

import android.content.Context;

import app.callback.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the measurement server and the object store, which can't be had here: one small
 * HTTP server on 127.0.0.1 (a free port) that hands out measure ids, stores the reports and the
 * uploaded objects it is sent, and answers the result and combined-report queries from them.
 * Measurement API: {"code":0,"msg":"","data":...}; object store: path-style PUT/GET /bucket/key.
 */
public class MeasureServer {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> reports = new ConcurrentHashMap<>();
    private final Map<String, List<String>> combined = new ConcurrentHashMap<>();

    public MeasureServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/measure/", this::measure);
        server.createContext("/", this::object);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Points the app's settings (HttpUtil and OssClient) at this server.
     */
    public void configure(Context context) {
        context.getSharedPreferences(HttpUtil.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("measure_server", url())
                .putString("oss_endpoint", url())
                .putString("oss_bucket", "pulse")
                .putString("oss_access_key_id", "local")
                .putString("oss_access_key_secret", "local")
                .commit();
    }

    public void stop() {
        server.stop(0);
    }

    private void measure(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (path) {
            case "/measure/uuid":
                String uuid = UUID.randomUUID().toString();
                reply(exchange, 200, 0, "", uuid);
                return;
            case "/measure/save":
                JSONObject report = JSON.parseObject(body);
                reports.put(report.getString("measure_id"), report);
                reply(exchange, 200, 0, "", report.getString("measure_id"));
                return;
            case "/measure/result":
                JSONObject stored = reports.get(id);
                if (stored == null) {
                    reply(exchange, 404, 404, "no measure " + id, null);
                    return;
                }
                // 报告已保存且其热力图数据已上传时，结果可用
                String heatmap = stored.getString("heatmap_data_raw_url");
                JSONObject result = JSON.parseObject(stored.toJSONString());
                result.put("measure_result", heatmap != null && objects.containsKey(heatmap.substring(url().length())) ? 1 : 0);
                reply(exchange, 200, 0, "", result.toJSONString());
                return;
            case "/measure/combine":
                JSONObject hands = JSON.parseObject(body);
                if (!reports.containsKey(hands.getString("left")) || !reports.containsKey(hands.getString("right"))) {
                    reply(exchange, 404, 404, "no measure " + body, null);
                    return;
                }
                String combinedId = UUID.randomUUID().toString();
                combined.put(combinedId, Arrays.asList(hands.getString("left"), hands.getString("right")));
                reply(exchange, 200, 0, "", combinedId);
                return;
            case "/measure/combined":
                List<String> ids = combined.containsKey(id) ? combined.get(id) : reports.containsKey(id) ? List.of(id) : null;
                if (ids == null) {
                    reply(exchange, 404, 404, "no measure " + id, null);
                    return;
                }
                reply(exchange, 200, 0, "", ids.stream().map(reportId -> reports.get(reportId).toJSONString()).toArray());
                return;
            default:
                reply(exchange, 404, 404, "no such path " + path, null);
        }
    }

    /**
     * Uploads and downloads are taken without checking any request signature, so the "local" keys
     * written by configure are never checked, unlike the object store, which refuses requests that
     * are not signed.
     */
    private void object(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            objects.put(key, exchange.getRequestBody().readAllBytes());
            // The ETag is the hex of Arrays.hashCode of the body, unlike the object store, which
            // gives the content's MD5 for a simple PUT.
            exchange.getResponseHeaders().add("ETag", "\"" + Integer.toHexString(Arrays.hashCode(objects.get(key))) + "\"");
            exchange.sendResponseHeaders(200, -1);
        } else if (objects.containsKey(key)) {
            send(exchange, 200, objects.get(key));
        } else {
            // A missing key answers a bare 404 with no body, unlike the object store, which sends
            // an XML error document.
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    private void reply(HttpExchange exchange, int status, int code, String msg, Object data) throws IOException {
        JSONObject json = new JSONObject();
        json.put("code", code);
        json.put("msg", msg);
        json.put("data", data);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, json.toJSONString().getBytes(StandardCharsets.UTF_8));
        exchange.close();
    }

    private void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
