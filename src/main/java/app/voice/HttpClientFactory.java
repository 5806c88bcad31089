/*
 * Builds the OkHttpClient that ClientHolder exposes through a Kotlin lazy, so invoke() normally
 * runs once per process. The connect timeout is 10 seconds; read and write use time+10, which is
 * 20 seconds each.
 */
package app.voice;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 创建带超时的 HTTP 客户端（超时分别为 10 秒、20 秒、20 秒）。
 */
public final class HttpClientFactory implements Function0 {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    @Override
    public final Object invoke() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        long time = 10;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.connectTimeout(time, timeUnit);
        builder.readTimeout(time+10, timeUnit);
        builder.writeTimeout(time+10, timeUnit);
        return builder.build();
    }
}
