/*
 * Sends one HTTP request to a URL with the given headers. execute() runs it on the caller's thread
 * and turns any IOException into the empty string. executeAsync() runs it on a new thread and
 * posts either the response or the exception text to the Callback on the main looper. Both go
 * through send(), which POSTs the body as UTF-8 when the body is non-null, reads the success or
 * error stream, and always disconnects.
 */
package ir.norrivio.raadconnect;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * <h1>Request builder</h1>
 *
 * Sends one request to the Raad web service: the body is posted as JSON, a null body means a GET.
 */
class RequestBuilder {

    private static final String TAG = "RequestBuilder";

    private final String url;
    private final String body;
    private final Map<String, String> headers;
    /**
     * Null when the three-argument constructor is used; only executeAsync reads it.
     */
    private final Callback callback;

    RequestBuilder(String url, String body, Map<String, String> headers) {
        this(url, body, headers, null);
    }

    RequestBuilder(String url, String body, Map<String, String> headers, Callback callback) {
        this.url = url;
        this.body = body;
        this.headers = headers;
        this.callback = callback;
    }

    /**
     * Sends the request on the calling thread.
     *
     * @return The response, or the empty text when the request fails.
     */
    String execute() {
        try {
            return send();
        } catch (IOException e) {
            Log.e(TAG, "Request failed " + e);
            return "";
        }
    }

    /**
     * Sends the request off the main thread and hands its outcome to the callback on the main thread.
     */
    void executeAsync() {
        // The Handler is bound to the main looper rather than to the caller's looper, so both
        // callbacks run on the main thread whichever thread calls executeAsync.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = send();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    private String send() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // headers must be non-null. They are set before the output stream is opened, because
            // HttpURLConnection rejects request properties once it is connected.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // With no body, the method stays at HttpURLConnection's default, GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // For 400 and above, getInputStream would throw, so the error stream is read instead
            // and the server's error text is returned as a normal response. getErrorStream may
            // give null, which leads to an empty result.
            InputStream in = connection.getResponseCode() < 400
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, n);
                }
                in.close();
            }
            return response.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    interface Callback {
        void onResponse(String response);

        void onFailure(String errorMessage);
    }
}
