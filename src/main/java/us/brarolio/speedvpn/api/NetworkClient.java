/*
 * Does the HTTP work for the API: execute runs send on a shared cached thread pool and posts the
 * outcome back to the main thread; send form-encodes the parameters once and posts them to each
 * base URL in turn; parse turns the JSON body into an ApiResponse whose data type depends on the
 * path. The executor is the only shared state and is created lazily under the class lock.
 */
package us.brarolio.speedvpn.api;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import us.brarolio.speedvpn.model.InitResponse;
import us.brarolio.speedvpn.model.AcquireResponse;

/**
 * Posts API requests as form data and reads the JSON answer {success, message, data}. The base
 * URLs are tried in order; each one that fails goes into the request's failed list and the first
 * answer wins.
 */
public class NetworkClient {
    /**
     * Milliseconds, applied as both the connect and the read limit for each base URL, so the waits
     * of several failing URLs add up.
     */
    private static final int TIMEOUT = 5000;
    private static ExecutorService executor;

    /**
     * Safe to call more than once; execute calls it each time, so callers need not.
     */
    public static synchronized void init() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
    }

    /** Sends on a background thread; the callback runs on the main thread. */
    public static void execute(final ApiRequest request, final ApiCallback callback) {
        init();
        // The handler is bound to the main looper, so both callbacks run on the UI thread
        // whichever thread called execute.
        final Handler main = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception, including the one send throws when every base URL failed, becomes
                // onFailure; an answer with success false still goes to onResponse.
                try {
                    final ApiResponse response = send(request);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                }
            }
        });
    }

    /** Blocking send; throws when no base URL answered. */
    public static ApiResponse send(ApiRequest request) throws Exception {
        // The body is built once as key=value pairs joined by '&' in the LinkedHashMap's insertion
        // order; e.g. username "a b" and status 0 give "username=a+b&status=0".
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // Thrown as is only when the base URL list is empty; otherwise it has been replaced by the
        // last URL's exception.
        Exception last = new Exception("no base url");
        for (String baseUrl : request.getBaseUrl()) {
            try {
                // A parse error counts as a failure of that URL too, so a body that is not JSON
                // moves on to the next one.
                return parse(request.getPath(), post(baseUrl + request.getPath(), form.toString()));
            } catch (Exception e) {
                last = e;
                // Failed URLs accumulate on the request itself, so the caller can read them
                // whether send returns or throws.
                request.getFailedUrls().add(baseUrl);
            }
        }
        throw last;
    }

    /**
     * Returns the UTF-8 body of a 200 answer; any other status throws, which send treats as a
     * failed URL.
     */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on exception alike, so the connection is released either way.
            conn.disconnect();
        }
    }

    /**
     * Only a successful answer with a data object is wrapped: the init and acquire paths get their
     * typed model, any other path keeps the raw JSONObject, and when success is false the raw data
     * or null is kept.
     */
    private static ApiResponse parse(String path, String body) throws Exception {
        JSONObject json = new JSONObject(body);
        // optBoolean gives false for a missing key, so an answer without success is treated as
        // failed.
        boolean success = json.optBoolean("success");
        JSONObject data = json.optJSONObject("data");
        Object value = data;
        if (success && data != null) {
            if ("/api/init.json".equals(path)) {
                value = new InitResponse(data);
            } else if ("/api/acquire.json".equals(path)) {
                value = new AcquireResponse(data);
            }
        }
        return new ApiResponse(success, json.optString("message", ""), value);
    }
}
