/*
 * Sends multipart POST requests with HttpURLConnection through one shared instance that keeps no
 * per-request state. Both public methods run the same post step and differ only in what they
 * return: makehttpRequest parses the body into a JSONObject, while getHttpRequest2 returns the raw
 * text. Every failure becomes a message string instead of an exception, so callers must check the
 * type or content of the result.
 */
package com.ixreVio.network;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts multipart forms to the web service. Neither method throws or returns null.
 */
public class NetworkConnect {

    private static final String TAG = "NetworkConnect";
    private static final String NOT_REACHABLE = "Server not reachable";
    /**
     * A connect attempt gives up after 15 s and each read after 30 s; either timeout surfaces as
     * SocketTimeoutException and is reported as "Server not reachable".
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static NetworkConnect sInstance;

    private NetworkConnect() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized NetworkConnect getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkConnect();
        }
        return sInstance;
    }

    /**
     * POSTs the entity to url. Returns the reply as a JSONObject, or a String holding an error
     * message when the server cannot be reached, answers with an HTTP error or does not answer
     * with a JSON object.
     */
    public Object makehttpRequest(String url, MultipartEntity entity) {
        try {
            String body = post(url, entity);
            try {
                // A JSON array or a bare value fails here as well, since only an object is
                // accepted.
                return new JSONObject(body);
            } catch (JSONException e) {
                Log.e(TAG, "Not a JSON object from " + url + ": " + body);
                return "Invalid response from server";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return errorMessage(e);
        }
    }

    /**
     * POSTs the entity to url and returns the reply body as text, or an error message when the
     * request fails.
     */
    public String getHttpRequest2(String url, MultipartEntity entity) {
        try {
            return post(url, entity);
        } catch (Exception e) {
            e.printStackTrace();
            return errorMessage(e);
        }
    }

    private String post(String url, MultipartEntity entity) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (entity != null) {
                // The multipart Content-Type carries the part boundary, so it has to come from the
                // entity that wrote the body.
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                long length = entity.getContentLength();
                // A known length is streamed with a fixed Content-Length; an unknown (negative)
                // length switches to chunked transfer with the default chunk size, so the body is
                // not buffered in memory.
                if (length >= 0) {
                    connection.setFixedLengthStreamingMode(length);
                } else {
                    connection.setChunkedStreamingMode(0);
                }
                OutputStream out = connection.getOutputStream();
                try {
                    entity.writeTo(out);
                } finally {
                    out.close();
                }
            } else {
                // Without an entity, an empty POST body is still sent with Content-Length 0.
                connection.setFixedLengthStreamingMode(0);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            // Any code outside 200-299, such as 404 or 500, is logged with its error body and
            // thrown as, for example, "Server error (HTTP 500)".
            if (code < 200 || code >= 300) {
                InputStream err = connection.getErrorStream();
                if (err != null) {
                    Log.e(TAG, "HTTP " + code + " from " + url + ": " + readAll(err));
                }
                throw new IOException("Server error (HTTP " + code + ")");
            }
            return readAll(connection.getInputStream());
        } finally {
            // Releases the connection even when writing or reading throws.
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads in 4 KB chunks until end of stream and decodes only once all bytes are in, so
            // a multi-byte UTF-8 character split across two chunks stays intact.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static String errorMessage(Exception e) {
        // Network-level failures and exceptions without a message collapse to the generic text;
        // any other exception, such as the HTTP error above, passes its own message through.
        if (e instanceof ConnectException || e instanceof UnknownHostException
                || e instanceof SocketTimeoutException || e.getMessage() == null
                || e.getMessage().isEmpty()) {
            return NOT_REACHABLE;
        }
        return e.getMessage();
    }
}
