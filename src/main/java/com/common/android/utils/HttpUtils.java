/*
 * Both public calls go through request, which starts a new thread that runs execute and passes its
 * result, possibly null, to the callback. Callers must switch to the main thread themselves before
 * touching views. A null JSON body means a plain GET; a non-null one makes a POST that carries the
 * override header. The connection is disconnected in every outcome, including errors.
 */
package com.common.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asynchronous HTTP: each request runs on its own thread and hands the response body to the callback on that
 * thread, or null when the request fails or the status is not 2xx.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Applied separately to connect and to read, in milliseconds, so a stalled server fails after
     * 15 s in either phase and yields null.
     */
    private static final int TIMEOUT = 15000;

    public interface CallBack {
        void onRequestComplete(String result);
    }

    public static void doGetAsyn(final String urlStr, final CallBack callBack) {
        request(urlStr, null, callBack);
    }

    /** PATCH with a JSON body, sent as POST with X-HTTP-Method-Override (HttpURLConnection has no PATCH). */
    public static void doPatchAsyn(final String urlStr, final String json, final CallBack callBack) {
        request(urlStr, json, callBack);
    }

    private static void request(final String urlStr, final String json, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = execute(urlStr, json);
                if (callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }).start();
    }

    private static String execute(String urlStr, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // A 404 or 500, for example, is logged and returns null without the error stream being
            // read.
            if (code < 200 || code >= 300) {
                TLog.e(TAG, "HTTP " + code + " for " + urlStr);
                return null;
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
                // response declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            // Timeouts, unknown hosts and malformed URLs all arrive here as IOException and reach
            // the callback as null.
            TLog.e(TAG, "request failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
