package app.voice;

import java.util.concurrent.TimeUnit;

/**
 * 创建带超时的 HTTP 客户端（超时分别为 10 秒、20 秒、20 秒）。
 */
public final class HttpClientFactory extends E1.f implements D1.a_2 {
    public static final HttpClientFactory INSTANCE = new HttpClientFactory();

    @Override
    public final Object a() {
        O1.v_2 builder = new O1.v_2();
        // The first timeout is 10 s. The other two are time+10 = 20 s, so changing time shifts all
        // three.
        long time = 10;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.x = P1.b.b(time, timeUnit);
        builder.y = P1.b.b(time+10, timeUnit);
        builder.z = P1.b.b(time+10, timeUnit);
        return new O1.w_2(builder);
    }
}
