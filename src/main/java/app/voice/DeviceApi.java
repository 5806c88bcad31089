/*
 * Static helpers for a signed device-cloud API. loadCredentials resolves device credentials from
 * preferences and caches them in cachedCredentials, so later calls return the cached set without
 * touching preferences. signedGet takes those credentials, signs a GET with an MD5 token from
 * md5Hex, runs it on the shared OkHttp client and returns the parsed JSON only when its msg field
 * is OK.
 */
package app.voice;

import kotlin.io.CloseableKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceApi {

    /**
     * Filled by loadCredentials with a complete set; volatile so other threads see it without
     * locking.
     */
    public static volatile Models.DeviceCredentials cachedCredentials;

    public static LinkedHashMap headerCache;

    /**
     * Parallel to speedLabels: index i pairs an offset with its label, so both arrays must keep
     * the same length.
     */
    public static final int[] speedOffsets = {-30, -15, 0};

    public static final String[] speedLabels = {"很慢", "慢", "正常"};

    // 先读本地保存的设备凭证，不完整时退回编译期注入的开发凭证；都不可用返回 null
    public static Models.DeviceCredentials loadCredentials(Context c) {
        Models.DeviceCredentials cached = cachedCredentials;
        if (cached != null) {
            return cached;
        }

        SharedPreferences prefs = c.getSharedPreferences("device_credentials", Context.MODE_PRIVATE);

        // Missing keys read as empty strings, and the null checks keep every field non-null before
        // the credentials are built.
        String productKey = prefs.getString("product_key", "");
        if (productKey == null) {
            productKey = "";
        }
        String deviceId = prefs.getString("device_id", "");
        if (deviceId == null) {
            deviceId = "";
        }
        String deviceMac = prefs.getString("device_mac", "");
        if (deviceMac == null) {
            deviceMac = "";
        }
        String deviceAuth = prefs.getString("device_auth", "");
        if (deviceAuth == null) {
            deviceAuth = "";
        }

        Models.DeviceCredentials dc = new Models.DeviceCredentials(productKey, deviceId, deviceMac, deviceAuth);

        if (dc.isComplete()) {
            cachedCredentials = dc;
            return dc;
        }

        // Second candidate, checked the same way; if it is not complete either, null is returned
        // and nothing is cached, so the next call reads preferences again.
        Models.DeviceCredentials dc1 = new Models.DeviceCredentials("", "", "", "");

        if (dc1.isComplete()) {
            Log.w("DemoAssistant", "用的是编译期注入的开发凭证（设备 ）—— 正式包里没有这一份");
            cachedCredentials = dc1;
            return dc1;
        }

        return null;
    }

    // 返回本机的 ANDROID_ID（取不到则为空字符串）
    public static String androidId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    // UTF-8 编码后取 MD5，输出小写十六进制
    public static String md5Hex(String s) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] digest = md5.digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // %02x on a byte gives two unsigned hex digits, e.g. -1 becomes ff, so the 16-byte digest
        // becomes a 32-character string.
        for (byte b : digest) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    // 机智云 GET 请求：X-Sign-Nonce 为毫秒时间戳 + 3 位随机数，X-Sign-Token 为「产品 key,认证码,设备 MAC,nonce」的 MD5
    public static JSONObject signedGet(Models.DeviceCredentials creds, Object userKey, String path)
            throws IOException, NoSuchAlgorithmException, JSONException {

        StringBuilder nonceBuilder = new StringBuilder().append(System.currentTimeMillis());
        // IntRange is inclusive, so the suffix is always three digits from 100 to 999; a timestamp
        // of 12345 with suffix 457 gives the nonce 12345457.
        IntRange range = new IntRange(100, 999);
        Random random = Random.Default;
        int suffix;
        try {
            suffix = RangesKt.random(range, random);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        String nonce = nonceBuilder.append(suffix).toString();

        // The token hashes the comma-joined fields in exactly this order, with the same nonce that
        // is sent in X-Sign-Nonce.
        String token = md5Hex(creds.productKey + "," + creds.deviceAuth + "," + creds.deviceMac + "," + nonce);

        Request.Builder builder = new Request.Builder();
        builder.url("https://agent.gizwitsapi.com" + path);
        builder.addHeader("X-Sign-Method", "md5");
        builder.addHeader("X-Sign-Nonce", nonce);
        builder.addHeader("X-Sign-Token", token);
        builder.method("GET", null);
        // Tagging with the caller's key lets ActivityCallCanceller.cancelPending find and cancel
        // this call.
        builder.tag(Object.class, userKey);
        Request req = builder.build();

        OkHttpClient client = ClientHolder.getClient();
        Response resp = client.newCall(req).execute();

        Throwable failure = null;
        try {
            ResponseBody body = resp.body();
            int code = resp.code();

            String text = body != null ? body.string() : null;
            if (text == null) {
                text = "";
            }

            Log.d("DemoAssistant", "GET " + path + " -> " + code + " " + text);

            // An empty or missing body throws here, so the JSON parser never sees an empty string.
            if (text.length() == 0) {
                throw new IllegalStateException("HTTP " + code + " 无响应体");
            }

            JSONObject obj = new JSONObject(text);

            // Any msg other than OK, including a missing one, becomes an IllegalStateException
            // carrying the server's msg.
            if (!"OK".equals(obj.optString("msg"))) {
                throw new IllegalStateException("机智云返回：" + obj.optString("msg"));
            }

            return obj;
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // Runs after both return and throw, closing the response and attaching any close error
            // to the original failure.
            CloseableKt.closeFinally(resp, failure);
        }
    }

}
