/*
 * Sends JSON requests to a server whose base URL comes from shared preferences and reports the
 * parsed result to an AuthAwareCallback on the main thread. Requests run one at a time on a single
 * background thread. Each public method names a path and a parser for the envelope. request
 * performs the exchange, turning a 401 into onSessionExpired, a non-zero code into onError with
 * msg, and anything thrown into onError. init must have run before any request, and the static
 * AUTH_TOKEN goes out as the access_session header.
 */
package app.callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrinex.bean.RS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * 测量服务器的 HTTP 客户端。服务器地址取自设置（SharedPreferences SETTINGS 的 "measure_server"），
 * 应答为 {"code":0,"msg":"","data":...}，回调在主线程。
 */
public class HttpUtil {
    /**
     * Preferences file name also read by OssClient for its upload settings.
     */
    public static final String SETTINGS = "uniplugin_settings";
    /**
     * 登录会话，随请求头 access_session 发送
     */
    public static String AUTH_TOKEN = "";
    private static final HttpUtil INSTANCE = new HttpUtil();

    /**
     * A single worker thread, so requests run strictly in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every callback arrives on the main thread whatever thread
     * started the request.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until init runs; request joins it to the path by plain string concatenation.
     */
    private String baseUrl;

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    public HttpUtil init(Context context) {
        // Read once here, so a later change to the preference takes effect only on the next init.
        baseUrl = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getString("measure_server", null);
        return this;
    }

    /**
     * 申请新的测量ID
     */
    public void fetchUuid(AuthAwareCallback<String> callback) {
        request("POST", "/measure/uuid", null, callback, json -> json.getString("data"));
    }

    /**
     * 保存测量报告，返回测量ID
     */
    public void saveMeasure(RS report, AuthAwareCallback<String> callback) {
        // The report's toString output is sent unchanged as the JSON request body.
        request("POST", "/measure/save", report.toString(), callback, json -> json.getString("data"));
    }

    /**
     * 测量结果（JSON 文本，含 measure_result）
     */
    public void fetchPulseResult(String measureId, AuthAwareCallback<String> callback) {
        // The id is appended to the query as given, without URL encoding.
        request("GET", "/measure/result?id=" + measureId, null, callback, json -> json.getString("data"));
    }

    /**
     * 单次或双手融合的报告列表
     */
    public void fetchCombinedResult(String measureId, AuthAwareCallback<List<String>> callback) {
        // data must be an array; each element is converted to a String.
        request("GET", "/measure/combined?id=" + measureId, null, callback,
                json -> json.getJSONArray("data").toJavaList(String.class));
    }

    /**
     * 保存左右手融合测量，返回融合ID
     */
    public void saveCombinedMeasure(String leftId, String rightId, AuthAwareCallback<String> callback) {
        // fastjson leaves out keys whose value is null, so a null id is omitted from the body
        // rather than sent as null.
        JSONObject body = new JSONObject();
        body.put("left", leftId);
        body.put("right", rightId);
        request("POST", "/measure/combine", body.toJSONString(), callback, json -> json.getString("data"));
    }

    private <T> void request(String method, String path, String body, AuthAwareCallback<T> callback,
                             Function<JSONObject, T> parser) {
        // The URL is fixed when the call is made, but AUTH_TOKEN is read inside the task, so a
        // token set after enqueueing and before the task runs is the one sent.
        String url = baseUrl + path;
        executor.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setRequestProperty("access_session", AUTH_TOKEN);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Only calls with a body open the output stream; fetchUuid posts with none.
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = connection.getResponseCode();
                // A 401 returns before the body is read; only onSessionExpired fires, never
                // onError.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    mainHandler.post(callback::onSessionExpired);
                    return;
                }
                // Statuses of 400 and above read the error stream, so the server's envelope and
                // its msg can still be parsed.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                JSONObject json = JSON.parseObject(text.toString("UTF-8"));
                // A missing code reads as 0 and counts as success.
                if (json.getIntValue("code") != 0) {
                    String msg = json.getString("msg");
                    mainHandler.post(() -> callback.onError(msg));
                    return;
                }
                // The parser runs on the worker thread; if it throws, for example when data is not
                // an array, the catch below reports onError instead.
                T data = parser.apply(json);
                mainHandler.post(() -> callback.onSuccess(data));
            } catch (Exception e) {
                // String.valueOf turns a null exception message into the text "null" rather than
                // passing null.
                mainHandler.post(() -> callback.onError(String.valueOf(e.getMessage())));
            }
        });
    }
}
