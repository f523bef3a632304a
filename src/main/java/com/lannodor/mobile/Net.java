package com.lannodor.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Network and text helpers of the shell. The system property site.origin, when set (for example
 * http://127.0.0.1:8080), replaces the scheme and host of every URL that postJson is given.
 */
public final class Net {
    private Net() {}

    /** Posts body as JSON; returns the response's JSON object, error statuses too. */
    public static JSONObject postJson(String url, JSONObject body, int timeoutMs) {
        try {
            String origin = System.getProperty("site.origin");
            if (origin != null && !origin.isEmpty()) url = origin + new URL(url).getFile();
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
            return new JSONObject(b.toString("UTF-8"));
        } catch (Exception e) {
            JSONObject r = new JSONObject();
            try {
                r.put("ok", false).put("error", "net")
                        .put("message", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            } catch (Exception ignored) {}
            return r;
        }
    }

    /** s as a JavaScript string literal. */
    public static String jsString(String s) {
        return JSONObject.quote(s);
    }

    /** Lowercase hex SHA-256 of s's UTF-8 bytes. */
    public static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
