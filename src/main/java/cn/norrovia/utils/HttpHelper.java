/*
 * Each send starts its own thread, which runs the request with HttpURLConnection, reads a 2xx body
 * fully as UTF-8 and then posts the outcome to the main looper. Exactly one handler call follows
 * each request. Any failure, non-2xx codes included, gives onError with the exception text;
 * otherwise onResponse gets the body. JsonHandler sits between onResponse and the caller, parsing
 * the body and routing parse failures to onError.
 */
package cn.norrovia.utils;

import android.os.Handler;
import android.os.Looper;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * HTTP on a worker thread; the answer reaches the handler on the main thread.
 */
public class HttpHelper {
    /**
     * Used for both the connect timeout and the read timeout, so a stalled call fails after about
     * 10 s in either phase.
     */
    private static final int TIMEOUT_MS = 10000;

    public enum Method {GET, POST}

    public static class Request {
        final String url;
        final Map<String, String> headers;
        final byte[] body;
        final Method method;

        public Request(String url) {
            // A GET with no headers and no body.
            this(url, Collections.<String, String>emptyMap(), null, Method.GET);
        }

        public Request(String url, Map<String, String> headers, byte[] body, Method method) {
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.method = method;
        }
    }

    public interface ResponseHandler {
        /** The body of a 2xx answer, as UTF-8 text. */
        void onResponse(String body);

        void onError(String msg);

        /**
         * Reads the body as JSON; a body that is not JSON is an error.
         */
        abstract class JsonHandler implements ResponseHandler {
            public abstract void onResult(JsonValue value);

            @Override
            public void onResponse(String body) {
                JsonValue value;
                try {
                    value = Json.parse(body);
                } catch (Exception e) {
                    // The raw body goes into the message passed to the caller's onError.
                    onError("invalid json: " + body);
                    return;
                }
                onResult(value);
            }
        }
    }

    public static void send(final Request request, final ResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                // Exactly one of body and error ends up set, since execute either returns a string
                // or throws.
                String error = null;
                try {
                    body = execute(request);
                } catch (Exception e) {
                    error = e.toString();
                }
                final String answer = body;
                final String failure = error;
                // Posted so that the handler always runs on the main thread, never on this worker.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            handler.onError(failure);
                        } else {
                            handler.onResponse(answer);
                        }
                    }
                });
            }
        }, "HttpHelper").start();
    }

    private static String execute(Request request) throws Exception {
        // A malformed URL, or one whose connection is not an HttpURLConnection, throws here and
        // reaches the handler as onError.
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Output is enabled only when there is a body, so a plain GET writes nothing.
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            int code = connection.getResponseCode();
            // Integer division groups codes by hundreds: 204 gives 2 and passes, while 301 or 404
            // do not and become an IOException such as "HTTP 404".
            if (code / 100 != 2) {
                throw new java.io.IOException("HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at end of stream; the buffer is never empty, so a 0 result does
                // not occur here.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on failure alike, after the body has been read.
            connection.disconnect();
        }
    }
}
