package app.voice;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.OkHttpClient;

/** 单例客户端：懒加载一个带超时的 HTTP 客户端，任何地方 getClient() 即可。 */
public abstract class ClientHolder {
    public static final Lazy factory;
    /**
     * The cast expects the OkHttpClient that HttpClientFactory.invoke() builds.
     */
    public static OkHttpClient getClient() { return (OkHttpClient) factory.getValue(); }
    static { factory = LazyKt.lazy(HttpClientFactory.INSTANCE); }
}
