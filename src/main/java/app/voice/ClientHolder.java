package app.voice;

/** 单例客户端：懒加载一个带超时的 HTTP 客户端，任何地方 getClient() 即可。 */
public abstract class ClientHolder {
    public static final s1.e_2 factory;
    /**
     * The cast expects the O1.w_2 that HttpClientFactory.a() builds.
     */
    public static O1.w_2 getClient() { return (O1.w_2) factory.a(); }
    static { final HttpClientFactory httpClientFactory = HttpClientFactory.INSTANCE;
            factory = new s1.e_2(httpClientFactory); }
}
