/*
 * Stand-in for the servers the app and its SDK call by fixed https/wss URLs, which cannot be
 * reached here: the provisioning backend (voice-backend.example), the Gizwits device and user API
 * (agent.gizwitsapi.com), the Coze REST API (api.coze.cn) and the Coze chat socket (ws.coze.cn).
 * One MockWebServer on 127.0.0.1:443 with one certificate for all four names. The JVM reaches it
 * through a hosts file (-Djdk.net.hosts.file) and trusts it through the trust store that start()
 * writes at javax.net.ssl.trustStore. No chat model or speech recognition can be had here: the
 * transcript is made from the length of the speech heard, the reply from the question asked.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provisioning turns a registered identity into device credentials and an owner record holding an
 * agent, a voice and a conversation. Device calls are checked against those credentials, user
 * calls against a token from anonymous login. agent/websocket hands out a bearer token, and both
 * the Coze REST calls and the chat socket accept only tokens issued that way. Each socket's
 * Session appends to the same conversation lists that the HTTP calls read and clear.
 */
public final class StandInServer {
    /**
     * route and the server certificate both use these names; a name added here only gains a
     * certificate entry until route gets a matching case.
     */
    public static final String[] HOSTS = {"voice-backend.example", "agent.gizwitsapi.com", "api.coze.cn", "ws.coze.cn"};
    /** RMS of 16-bit samples above which a 10 ms frame counts as speech. */
    public static final int SILENCE_LEVEL = 500;
    /**
     * Sent as the code of conversation.chat.failed when an object_string item names a file_id that
     * no upload produced.
     */
    public static final int PHOTO_NOT_FOUND = 717990703;
    /** One authority per JVM, so clients built against an earlier start() keep trusting a later one. */
    private static final HeldCertificate CA = new HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build();
    /**
     * Built once from the shared CA, so every instance serves the same certificate chain.
     */
    private static final HandshakeCertificates CERTS = serverCertificates();

    private final MockWebServer server = new MockWebServer();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger seq = new AtomicInteger();
    /**
     * Holds the two agents made in the constructor; lookups by id or bot_id scan it, and GET
     * agents returns it as it is.
     */
    private final JSONArray agents = new JSONArray();
    /**
     * Only identities in this set can be provisioned; main adds its arguments here before start.
     */
    private final Set<String> identities = ConcurrentHashMap.newKeySet();
    /**
     * The same JSONObject is stored under the identity and under its device id, and the device map
     * is what signature checks read.
     */
    private final Map<String, JSONObject> credentialsByIdentity = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> credentialsByDevice = new ConcurrentHashMap<>();
    /** "d:" + device id or "u:" + user id -> {agent id, voice id, conversation id}. */
    private final Map<String, String[]> owners = new ConcurrentHashMap<>();
    /** user id -> {application id, user token}; application id + "/" + openid -> user id. */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /**
     * Keyed by application id + "/" + openid, so the same openid under another application gets
     * another user id.
     */
    private final Map<String, String> userByOpenid = new ConcurrentHashMap<>();
    /**
     * user id -> {total, input, output}, added to on every usages report.
     */
    private final Map<String, long[]> usages = new ConcurrentHashMap<>();
    /**
     * Filled by agent/websocket and never emptied; bearer() checks REST calls and socket upgrades
     * against it.
     */
    private final Set<String> cozeTokens = ConcurrentHashMap.newKeySet();
    /**
     * Uploaded file bytes by their generated "file_N" id; ask() looks photos up here.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * conversation id -> stored messages. Copy-on-write lists let reply threads append while HTTP
     * threads copy or replace them.
     */
    private final Map<String, List<JSONObject>> conversations = new ConcurrentHashMap<>();
    /**
     * Sockets still open, so shutdown() can close them.
     */
    private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because socket threads write it and the test thread reads it.
     */
    private volatile JSONObject lastChatUpdate;

    /**
     * Only a-1 is marked default, so newOwner gives every new device and user agent a-1 with voice
     * xiaoxing_zh; a-2 offers a Chinese and an English voice.
     */
    public StandInServer() {
        try {
            agents.put(agent("a-1", "小星", "7400000000000000001", true, "xiaoxing_zh", "小星", "zh"));
            agents.put(agent("a-2", "孩博士", "7400000000000000002", false, "dr_kid_zh", "孩博士", "zh", "dr_kid_en", "Dr. Kid", "en"));
        } catch (Exception e) {
            // obj() declares Exception, so a failure here is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each argument is an identity allowed to provision; joining the current thread blocks
     * forever, which keeps the server up until the process is killed.
     */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer();
        for (String identity : args) {
            s.registerIdentity(identity);
        }
        s.start();
        System.out.println("stand-in on 127.0.0.1:443, trust store " + System.getProperty("javax.net.ssl.trustStore"));
        Thread.currentThread().join();
    }

    private static HandshakeCertificates serverCertificates() {
        // The server certificate is signed by CA and names localhost and every host in HOSTS, so
        // one handshake fits all four names.
        HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName("stand-in").signedBy(CA).addSubjectAlternativeName("localhost");
        for (String host : HOSTS) {
            cert.addSubjectAlternativeName(host);
        }
        // The chain sent carries the CA certificate after the server's own.
        return new HandshakeCertificates.Builder().heldCertificate(cert.build(), CA.certificate()).build();
    }

    /** Writes the trust store, then serves all four names on 127.0.0.1:443. */
    public void start() throws Exception {
        // Without a trust store property a temporary PKCS12 file is made and set, so TLS clients
        // created later in this JVM pick it up.
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = File.createTempFile("standin-truststore", ".p12").getPath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        // The password, default "changeit", is written back so the JVM opens the store with the
        // same password it was saved under.
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A fresh empty store with only the CA entry; writing it replaces whatever file was
        // already at that path.
        store.load(null, null);
        store.setCertificateEntry("standin-ca", CA.certificate());
        File file = new File(path).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        // false means no CONNECT tunnel: clients talk TLS straight to this server.
        server.useHttps(CERTS.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request, HTTP or socket upgrade, goes through route().
                return route(request);
            }
        });
        server.start(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), 443);
    }

    public void shutdown() throws Exception {
        for (WebSocket ws : sockets) {
            // 1001 tells clients the server is going away before the listener is stopped.
            ws.close(1001, "stand-in shutting down");
        }
        server.shutdown();
    }

    /** Lets this identity (a machine's ANDROID_ID) be provisioned. */
    public void registerIdentity(String identity) {
        identities.add(identity);
    }

    /** The credentials issued for an identity, or null. */
    public JSONObject credentials(String identity) throws Exception {
        JSONObject c = credentialsByIdentity.get(identity);
        // Returns a copy parsed from text, so callers cannot change the stored credentials.
        return c == null ? null : new JSONObject(c.toString());
    }

    /** The current agent (with its current voice) of a device id or user id, or null. */
    public JSONObject currentAgent(String deviceOrUserId) throws Exception {
        // The device key is tried first, so an id present as both a device and a user resolves to
        // the device.
        String[] o = owners.containsKey("d:" + deviceOrUserId) ? owners.get("d:" + deviceOrUserId) : owners.get("u:" + deviceOrUserId);
        return o == null ? null : current(o);
    }

    /** Token usage a user reported: total, input, output; null if none. */
    public long[] usage(String userId) {
        long[] u = usages.get(userId);
        return u == null ? null : u.clone();
    }

    public Map<String, byte[]> uploadedFiles() {
        // A new map of the same entries; the byte arrays are the stored ones.
        return new ConcurrentHashMap<>(files);
    }

    /** The stored messages of a conversation: id, role, content, content_type, create_time. */
    public List<JSONObject> messages(String conversationId) {
        return new ArrayList<>(conversations.getOrDefault(conversationId, new ArrayList<>()));
    }

    /** The data of the last chat.update received on any socket. */
    public JSONObject lastChatUpdate() {
        return lastChatUpdate;
    }

    private MockResponse route(RecordedRequest r) {
        // HTTP/2 requests carry the host in the :authority pseudo-header, HTTP/1.1 in Host; the
        // port is stripped, so "api.coze.cn:443" becomes "api.coze.cn".
        String host = r.getHeader(":authority") != null ? r.getHeader(":authority") : r.getHeader("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        // Rebuilding a full URL gives the encoded path and the query parameters; an unparsable
        // path leaves path empty and url null.
        HttpUrl url = HttpUrl.parse("https://" + host + r.getPath());
        String path = url == null ? "" : url.encodedPath();
        try {
            switch (host) {
                case "voice-backend.example":
                    return "POST".equals(r.getMethod()) && path.equals("/v1/devices/provision") ? provision(r) : json(404, obj("code", 404, "msg", "no such path"));
                case "agent.gizwitsapi.com":
                    return gizwits(r, url, path.split("/"));
                case "api.coze.cn":
                    return coze(r, path);
                case "ws.coze.cn":
                    String bot = url == null ? null : url.queryParameter("bot_id");
                    // A chat socket needs path /v1/chat and a token issued by agent/websocket, and
                    // its bot_id must belong to one of the agents; each accepted upgrade gets its
                    // own Session.
                    if (!path.equals("/v1/chat") || !bearer(r)) {
                        return json(401, obj("code", 4100, "msg", "authentication is invalid"));
                    }
                    return agentWith("bot_id", bot) != null ? new MockResponse().withWebSocketUpgrade(new Session())
                            : json(400, obj("code", 4000, "msg", "unknown bot_id " + bot));
                default:
                    return json(404, obj("msg", "unknown host " + host));
            }
        } catch (Exception e) {
            // Any exception in a handler, such as bad JSON or a missing field, becomes a 500 whose
            // body is the exception text.
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    private MockResponse provision(RecordedRequest r) throws Exception {
        // A missing identity field reads as "" and fails the registration check like any unknown
        // identity.
        String identity = new JSONObject(r.getBody().readUtf8()).optString("identity");
        if (!identities.contains(identity)) {
            // Refusal is signalled by code 4031 in the body while the HTTP status stays 200.
            return json(200, obj("code", 4031, "msg", "这台机器还没登记（识别码 " + identity + "）"));
        }
        JSONObject c = credentialsByIdentity.get(identity);
        // Credentials are made once per identity; a repeat call returns the same ones. hex(11)
        // gives a 22-digit device id, product_key 32 digits, mac 12 and auth 16.
        if (c == null) {
            String deviceId = hex(11);
            c = obj("product_key", hex(16), "device_id", deviceId, "device_mac", hex(6), "device_auth", hex(8));
            credentialsByIdentity.put(identity, c);
            credentialsByDevice.put(deviceId, c);
            newOwner("d:" + deviceId);
        }
        return json(200, obj("code", 0, "msg", "OK", "data", c));
    }

    private MockResponse gizwits(RecordedRequest r, HttpUrl url, String[] p) throws Exception {
        // p: "", "v3", "devices"|"users", id, rest...
        if (p.length < 4 || !p[1].equals("v3")) {
            return json(404, obj("msg", "no such path"));
        }
        String rest = String.join("/", Arrays.copyOfRange(p, 4, p.length));
        if (p[2].equals("devices")) {
            JSONObject c = credentialsByDevice.get(p[3]);
            if (c == null) {
                return json(404, obj("msg", "unknown device " + p[3]));
            }
            String nonce = r.getHeader("X-Sign-Nonce");
            // The expected token is the lowercase MD5 hex of product_key, device_auth, device_mac
            // and the nonce joined by commas; the nonce must be present and non-empty.
            String token = md5(c.getString("product_key") + "," + c.getString("device_auth") + "," + c.getString("device_mac") + "," + nonce);
            if (!"md5".equals(r.getHeader("X-Sign-Method")) || nonce == null || nonce.isEmpty() || !token.equals(r.getHeader("X-Sign-Token"))) {
                return json(403, obj("msg", "signature check failed"));
            }
            // Device calls pass the device id where user calls pass the user id.
            return agentApi(r, url, owners.get("d:" + p[3]), p[3], rest);
        }
        String appId = r.getHeader("X-Gizwits-Application-Id");
        if (!p[2].equals("users") || appId == null || appId.isEmpty()) {
            return json(401, obj("msg", "application id missing"));
        }
        // Anonymous login uses "oauth" in the id position, so no user id is needed yet.
        if (p[3].equals("oauth") && rest.equals("anonymous") && "POST".equals(r.getMethod())) {
            String openid = new JSONObject(r.getBody().readUtf8()).optString("openid");
            if (openid.isEmpty()) {
                return json(400, obj("msg", "openid missing"));
            }
            // The same application and openid always map to the same user id, but each login
            // issues a new token and the previous one stops working.
            String uid = userByOpenid.computeIfAbsent(appId + "/" + openid, k -> hex(8));
            String token = hex(16);
            users.put(uid, new String[]{appId, token});
            // The owner is created only at the first login, so the chosen agent and conversation
            // survive later logins.
            if (!owners.containsKey("u:" + uid)) {
                newOwner("u:" + uid);
            }
            return json(200, obj("msg", "OK", "data", obj("user", obj("id", uid, "username", "anonymous_" + uid),
                    "token", obj("access_token", token, "token_type", "Bearer", "expires_in", 604800))));
        }
        String[] u = users.get(p[3]);
        // The user must have logged in under the same application id and send the current token.
        if (u == null || !u[0].equals(appId) || !u[1].equals(r.getHeader("X-Gizwits-User-Token"))) {
            return json(401, obj("msg", "user token invalid"));
        }
        String[] owner = owners.get("u:" + p[3]);
        if (rest.equals("agent/context") && "DELETE".equals(r.getMethod())) {
            // Clearing the context swaps in a new empty list for the user's conversation.
            conversations.put(owner[2], new CopyOnWriteArrayList<>());
            return json(200, obj("msg", "OK"));
        }
        if (rest.equals("agent/usages") && "PUT".equals(r.getMethod())) {
            JSONObject b = new JSONObject(r.getBody().readUtf8()).optJSONObject("body");
            // The totals entry is created before the body check, so a report without a body still
            // leaves a zero entry.
            long[] total = usages.computeIfAbsent(p[3], k -> new long[3]);
            if (b == null) {
                return json(400, obj("msg", "body missing"));
            }
            // Either naming is accepted: total/input/output or
            // token_count/input_count/output_count; a missing count adds 0.
            total[0] += b.optLong("total", b.optLong("token_count"));
            total[1] += b.optLong("input", b.optLong("input_count"));
            total[2] += b.optLong("output", b.optLong("output_count"));
            return json(200, obj("msg", "OK"));
        }
        if (rest.equals("agent/messages") && "GET".equals(r.getMethod())) {
            List<JSONObject> list = messages(owner[2]);
            String limit = url.queryParameter("limit");
            // limit keeps the newest messages: with 5 stored and limit=2, from is 3 and the last
            // two are returned. A non-numeric limit throws and ends as a 500.
            int from = limit == null ? 0 : Math.max(0, list.size() - Integer.parseInt(limit));
            return json(200, obj("msg", "OK", "data", new JSONArray(list.subList(from, list.size()).toString())));
        }
        return agentApi(r, url, owner, p[3], rest);
    }

    /** The calls a device and a user share: agents, agent (GET/PUT) and agent/websocket. */
    private MockResponse agentApi(RecordedRequest r, HttpUrl url, String[] owner, String userId, String rest) throws Exception {
        String method = r.getMethod();
        if (rest.equals("agents") && "GET".equals(method)) {
            return json(200, obj("msg", "OK", "data", agents));
        }
        if (rest.equals("agent") && "GET".equals(method)) {
            return json(200, obj("msg", "OK", "data", current(owner)));
        }
        if (rest.equals("agent") && "PUT".equals(method)) {
            JSONObject b = new JSONObject(r.getBody().readUtf8());
            JSONObject a = agentWith("id", b.optString("agent_id"));
            // The voice must belong to the chosen agent; a voice of another agent is rejected.
            if (a == null || voice(a, b.optString("voice_id")) == null) {
                return json(400, obj("msg", "unknown agent or voice"));
            }
            owner[0] = a.getString("id");
            owner[1] = b.getString("voice_id");
            return json(200, obj("msg", "OK"));
        }
        if (rest.equals("agent/websocket") && "GET".equals(method)) {
            // Each call issues a new token and keeps the earlier ones valid.
            String token = "czs_" + hex(16);
            cozeTokens.add(token);
            // The conversation id is returned inside chat_config; a Session takes its conversation
            // only from the chat_config a client sends in chat.update.
            return json(200, obj("msg", "OK", "data", obj("coze_realtime", new JSONObject(), "coze_websocket",
                    obj("bot_id", agentWith("id", owner[0]).getString("bot_id"), "access_token", token, "voice_id", owner[1],
                            "config", obj("chat_config", obj("conversation_id", owner[2], "user_id", userId))))));
        }
        return json(404, obj("msg", "no such path " + method + " " + rest));
    }

    private MockResponse coze(RecordedRequest r, String path) throws Exception {
        // Sample clips need no token. For "/samples/xiaoxing_zh.wav" the text is
        // "你好，我是xiaoxing_zh" and the whole path seeds the pitch.
        if (path.startsWith("/samples/") && path.endsWith(".wav")) {
            return wav(speak("你好，我是" + path.substring(9, path.length() - 4), path, 1.0, 24000));
        }
        if (!bearer(r)) {
            return json(401, obj("code", 4100, "msg", "authentication is invalid"));
        }
        if (path.equals("/v1/audio/speech") && "POST".equals(r.getMethod())) {
            JSONObject b = new JSONObject(r.getBody().readUtf8());
            if (b.optString("input").isEmpty() || b.optString("voice_id").isEmpty()) {
                return json(400, obj("code", 4000, "msg", "input and voice_id are required"));
            }
            // The rate is fixed at 24000 because wav() always writes a 24 kHz header; speed
            // defaults to 1.0.
            return wav(speak(b.getString("input"), b.getString("voice_id"), b.optDouble("speed", 1.0), 24000));
        }
        if (path.equals("/v1/files/upload") && "POST".equals(r.getMethod())) {
            MediaType type = MediaType.parse(String.valueOf(r.getHeader("Content-Type")));
            String boundary = type == null ? null : type.parameter("boundary");
            if (boundary != null) {
                // Only the first part whose name is "file" is stored; other parts are skipped.
                MultipartReader reader = new MultipartReader(r.getBody(), boundary);
                for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                    String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                    if (disposition.contains("name=\"file\"")) {
                        byte[] bytes = part.body().readByteArray();
                        String id = "file_" + seq.incrementAndGet();
                        files.put(id, bytes);
                        // When the header has no filename the pattern does not match and the whole
                        // Content-Disposition value is returned as the name.
                        String name = disposition.replaceFirst(".*filename=\"([^\"]*)\".*", "$1");
                        return json(200, obj("code", 0, "msg", "", "data", obj("id", id, "bytes", bytes.length,
                                "file_name", name, "created_at", System.currentTimeMillis() / 1000)));
                    }
                }
            }
            return json(400, obj("code", 4000, "msg", "multipart field \"file\" missing"));
        }
        if (path.matches("/v1/conversations/[^/]+/clear") && "POST".equals(r.getMethod())) {
            // "/v1/conversations/X/clear" splits into "", "v1", "conversations", "X", "clear", so
            // index 3 is the id.
            String id = path.split("/")[3];
            if (!conversations.containsKey(id)) {
                // An unknown conversation is reported by code 4000 with HTTP status 200.
                return json(200, obj("code", 4000, "msg", "conversation " + id + " not found"));
            }
            conversations.put(id, new CopyOnWriteArrayList<>());
            return json(200, obj("code", 0, "msg", "", "data", obj("id", id, "conversation_id", id)));
        }
        return json(404, obj("code", 4000, "msg", "no such path " + path));
    }

    /** One chat socket: its config, voice activity state and the replies it runs in turn. */
    private final class Session extends WebSocketListener {
        /**
         * One daemon thread runs queued replies strictly in order and does not keep the JVM alive.
         */
        private final ExecutorService replies = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "standin-reply");
            t.setDaemon(true);
            return t;
        });
        /**
         * Top-level keys from chat.update replace earlier ones whole; nested objects are not
         * merged.
         */
        private JSONObject config = new JSONObject();
        private WebSocket ws;
        /**
         * Raised by cancel() and end(); a reply captures it when queued and stops as soon as it no
         * longer matches.
         */
        private volatile int generation;
        /**
         * Id of the latest reply, so a cancel names that chat even after it finished; "" before
         * any reply.
         */
        private volatile String chatId = "";
        private volatile boolean replying;
        /**
         * Voice activity state, touched only from the synchronized onMessage path.
         */
        private boolean speaking;
        private long spokenSamples;
        private long silentSamples;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            ws = webSocket;
            sockets.add(webSocket);
        }

        @Override
        public synchronized void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject event = new JSONObject(text);
                JSONObject data = event.optJSONObject("data");
                switch (event.optString("event_type")) {
                    case "chat.update":
                        // The data object itself is kept, not a copy.
                        lastChatUpdate = data;
                        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            config.put(key, data.get(key));
                        }
                        // The echo is a copy of the whole merged config, not just the keys just
                        // sent.
                        send("chat.updated", new JSONObject(config.toString()));
                        break;
                    case "input_audio_buffer.append":
                        // The MIME decoder also accepts base64 broken by line breaks.
                        hear(Base64.getMimeDecoder().decode(data.getString("delta")));
                        break;
                    case "input_audio_buffer.complete":
                        // complete ends speech at once without waiting for the silence limit;
                        // without speech it only acknowledges.
                        if (speaking) {
                            endSpeech();
                        }
                        send("input_audio_buffer.completed", new JSONObject());
                        break;
                    case "input_audio_buffer.clear":
                        // Clearing drops the current speech with no transcript or reply.
                        speaking = false;
                        send("input_audio_buffer.cleared", new JSONObject());
                        break;
                    case "conversation.message.create":
                        ask(data);
                        break;
                    case "conversation.chat.cancel":
                        cancel(0, "canceled by the client");
                        break;
                    case "conversation.clear":
                        // With no chat_config this clears the list stored under the empty id.
                        conversations.put(conversation(), new CopyOnWriteArrayList<>());
                        send("conversation.cleared", obj("conversation_id", conversation()));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                try {
                    send("error", obj("code", 4000, "msg", String.valueOf(e)));
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the client's close with a normal close.
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            end(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            end(webSocket);
        }

        private void end(WebSocket webSocket) {
            sockets.remove(webSocket);
            // Raising generation makes a running reply stop at its next pace(); shutdownNow also
            // interrupts its sleep and drops queued replies.
            generation++;
            replies.shutdownNow();
        }

        private String conversation() {
            JSONObject chat = config.optJSONObject("chat_config");
            // "" when no chat_config has arrived, so messages then go under the empty id.
            return chat == null ? "" : chat.optString("conversation_id");
        }

        /** Splits 16-bit PCM into 10 ms frames; loud frames start speech, enough silence ends it. */
        private void hear(byte[] pcm) throws Exception {
            JSONObject in = config.optJSONObject("input_audio");
            JSONObject turn = config.optJSONObject("turn_detection");
            int rate = in == null ? 16000 : in.optInt("sample_rate", 16000);
            // Silence limit in samples: the default 500 ms at 16000 Hz is 8000 samples.
            long silenceLimit = (turn == null ? 500 : turn.optInt("silence_duration_ms", 500)) * (long) rate / 1000;
            // A frame is 10 ms: 160 samples, or 320 bytes, at 16000 Hz.
            int frame = rate / 100;
            // A trailing odd byte is ignored, and the last frame may be shorter; frames restart at
            // each append, while the speech state carries across appends.
            for (int start = 0; start + 1 < pcm.length; start += frame * 2) {
                int n = Math.min(frame, (pcm.length - start) / 2);
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    // Little-endian signed 16-bit: the low byte is masked, the high byte keeps its
                    // sign.
                    int s = (short) ((pcm[start + 2 * i] & 0xff) | (pcm[start + 2 * i + 1] << 8));
                    sum += (double) s * s;
                }
                // Root mean square of the frame; a steady ±1000 signal gives 1000 and counts as
                // speech. Quiet frames before speech starts are ignored.
                if (Math.sqrt(sum / n) > SILENCE_LEVEL) {
                    if (!speaking) {
                        speaking = true;
                        spokenSamples = 0;
                        send("input_audio_buffer.speech_started", new JSONObject());
                        // Starting to speak cancels a reply in progress with code 2.
                        if (replying) {
                            cancel(2, "interrupted by the user's speech");
                        }
                    }
                    // Silence shorter than the limit is counted as part of the speech once loud
                    // frames resume.
                    spokenSamples += silentSamples + n;
                    silentSamples = 0;
                } else if (speaking) {
                    silentSamples += n;
                    // Reaching the limit ends the speech inside this chunk; the trailing silence
                    // is not counted in its length.
                    if (silentSamples >= silenceLimit) {
                        endSpeech();
                    }
                }
            }
        }

        private void endSpeech() throws Exception {
            JSONObject in = config.optJSONObject("input_audio");
            // For example 24000 spoken samples at 16000 Hz give 1.5 s, so the transcript reads
            // "说了1.5秒".
            double seconds = spokenSamples / (double) (in == null ? 16000 : in.optInt("sample_rate", 16000));
            speaking = false;
            silentSamples = 0;
            send("input_audio_buffer.speech_stopped", new JSONObject());
            String heard = String.format(Locale.ROOT, "说了%.1f秒", seconds);
            send("conversation.audio_transcript.completed", obj("content", heard, "role", "user"));
            store("user", "text", heard);
            reply(heard, null);
        }

        /** conversation.message.create: plain text, or object_string items with text and file_id. */
        private void ask(JSONObject data) throws Exception {
            String content = data.optString("content");
            String type = data.optString("content_type", "text");
            String question = content;
            byte[] photo = null;
            if (type.equals("object_string")) {
                // For object_string the content is a JSON array; the texts of all items are joined
                // into the question.
                JSONArray items = new JSONArray(content);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    text.append(item.optString("text"));
                    String fileId = item.optString("file_id");
                    // Each found file_id replaces the photo, so the last one is used; a missing
                    // one sends chat.failed and returns before anything is stored or answered.
                    if (!fileId.isEmpty() && (photo = files.get(fileId)) == null) {
                        String chat = "chat_" + seq.incrementAndGet();
                        JSONObject error = obj("code", PHOTO_NOT_FOUND, "msg", "file " + fileId + " not found");
                        send("conversation.chat.failed", obj("id", chat, "conversation_id", conversation(), "status", "failed",
                                "code", PHOTO_NOT_FOUND, "msg", error.getString("msg"), "last_error", error));
                        return;
                    }
                }
                question = text.toString();
            }
            // The raw content is stored, so an object_string message keeps its JSON array text.
            store(data.optString("role", "user"), type, content);
            // Messages with another role, such as assistant, are stored but get no reply.
            if (data.optString("role", "user").equals("user")) {
                reply(question, photo);
            }
        }

        private void store(String role, String type, String content) throws Exception {
            // Message ids come from the same counter as every other id here, so they are unique
            // across sockets.
            conversations.computeIfAbsent(conversation(), k -> new CopyOnWriteArrayList<>()).add(obj("id", "msg_" + seq.incrementAndGet(),
                    "role", role, "content", content, "content_type", type, "create_time", System.currentTimeMillis() / 1000));
        }

        private void cancel(int code, String msg) throws Exception {
            generation++;
            replying = false;
            // Sent even when nothing is replying, with the last chat id or "".
            send("conversation.chat.canceled", obj("id", chatId, "conversation_id", conversation(), "code", code, "msg", msg));
        }

        /** Queues a reply built from the question: text pieces, each followed by its audio. */
        private void reply(String question, byte[] photo) {
            // Generation, conversation and output settings are captured now, so a later
            // chat.update does not change a reply already queued.
            int gen = generation;
            String conv = conversation();
            JSONObject out = config.optJSONObject("output_audio");
            // The codec's settings sit under "<codec>_config", e.g. "pcm_config" for the default
            // codec.
            JSONObject codec = out == null ? null : out.optJSONObject(out.optString("codec", "pcm") + "_config");
            int rate = codec == null ? 16000 : codec.optInt("sample_rate", 16000);
            // Bytes per audio event: 16000 / 1000 × 60 ms × 2 bytes = 1920 at the defaults.
            int frameBytes = rate / 1000 * (codec == null ? 60 : codec.optInt("frame_size_ms", 60)) * 2;
            String voice = out == null ? "" : out.optString("voice_id");
            // speech_rate is a percentage offset: 50 gives speed 1.5, -50 gives 0.5.
            double speed = 1 + (out == null ? 0 : out.optInt("speech_rate")) / 100.0;
            // Lengths count UTF-16 units; "你好" becomes "你说的是「你好」，一共2个字。".
            String answer = photo == null ? "你说的是「" + question + "」，一共" + question.length() + "个字。"
                    : "这张照片有" + describe(photo) + "，你问的是「" + question + "」。";
            replies.execute(() -> {
                try {
                    synchronized (Session.this) {
                        // A reply queued before a cancel or a close finds the generation changed
                        // and sends nothing.
                        if (gen != generation) {
                            return;
                        }
                        replying = true;
                    }
                    chatId = "chat_" + seq.incrementAndGet();
                    String messageId = "msg_" + seq.incrementAndGet();
                    send("conversation.chat.created", obj("id", chatId, "conversation_id", conv, "status", "created"));
                    JSONObject head = obj("id", messageId, "conversation_id", conv, "chat_id", chatId, "role", "assistant", "type", "answer");
                    // The answer goes out five characters at a time, each text delta followed by
                    // its audio; 5 characters at speed 1 and 16000 Hz make 24000 bytes, sent as
                    // twelve 1920-byte events and one of 960.
                    for (int i = 0; i < answer.length(); i += 5) {
                        String piece = answer.substring(i, Math.min(answer.length(), i + 5));
                        JSONObject delta = new JSONObject(head.toString()).put("content_type", "text").put("content", piece);
                        if (!pace(gen, "conversation.message.delta", delta)) {
                            return;
                        }
                        byte[] pcm = speak(piece, voice, speed, rate);
                        for (int at = 0; at < pcm.length; at += frameBytes) {
                            byte[] chunk = Arrays.copyOfRange(pcm, at, Math.min(pcm.length, at + frameBytes));
                            JSONObject audio = new JSONObject(head.toString()).put("content_type", "audio")
                                    .put("content", Base64.getEncoder().encodeToString(chunk));
                            if (!pace(gen, "conversation.audio.delta", audio)) {
                                return;
                            }
                        }
                    }
                    if (!pace(gen, "conversation.audio.completed", head)) {
                        return;
                    }
                    // Stored under the conversation current at completion, and only when the reply
                    // was not cancelled.
                    store("assistant", "text", answer);
                    replying = false;
                    // Usage counts characters: token_count is question plus answer length.
                    send("conversation.chat.completed", obj("id", chatId, "conversation_id", conv, "status", "completed",
                            "usage", obj("token_count", question.length() + answer.length(), "output_count", answer.length(), "input_count", question.length())));
                } catch (Exception e) {
                    // A failed send or an interrupt during sleep ends the reply quietly and clears
                    // replying.
                    replying = false;
                }
            });
        }

        /** Sends one event of a reply unless the reply was cancelled, then waits a little. */
        private boolean pace(int gen, String type, JSONObject data) throws Exception {
            // The generation check and send share one lock with onMessage, so nothing is sent
            // after a cancel; the sleep is outside it so incoming events are not held up.
            synchronized (this) {
                if (gen != generation) {
                    return false;
                }
                send(type, data);
            }
            Thread.sleep(10);
            return true;
        }

        private void send(String type, JSONObject data) throws Exception {
            // Each event gets a fresh "event_N" id from the shared counter.
            ws.send(obj("id", "event_" + seq.incrementAndGet(), "event_type", type, "data", data,
                    "detail", obj("logid", "log_" + seq.get())).toString());
        }
    }

    /** 16-bit mono PCM: each character a tone (pitch from the character and the voice), 150 ms at speed 1. */
    static byte[] speak(String text, String voice, double speed, int rate) {
        // Samples per character: 24000 Hz at speed 1 gives 3600 (150 ms); the speed floor of 0.2
        // caps a character at 750 ms.
        int perChar = (int) (rate * 0.15 / Math.max(0.2, speed));
        // The base pitch is 180 to 299 Hz from the voice's hash; each character adds its code
        // modulo 200.
        int base = 180 + Math.floorMod(voice.hashCode(), 120);
        byte[] pcm = new byte[text.length() * perChar * 2];
        for (int c = 0; c < text.length(); c++) {
            double f = base + text.charAt(c) % 200;
            for (int i = 0; i < perChar; i++) {
                // Amplitude 8000 is far above SILENCE_LEVEL, so this audio would count as speech
                // if sent back in. Empty text gives an empty array.
                short s = (short) (8000 * Math.sin(2 * Math.PI * f * i / rate));
                pcm[2 * (c * perChar + i)] = (byte) s;
                pcm[2 * (c * perChar + i) + 1] = (byte) (s >> 8);
            }
        }
        return pcm;
    }

    private static String describe(byte[] photo) {
        try {
            // ImageIO returns null for formats it cannot read; then, as on any error, the size in
            // whole kilobytes is used, e.g. 3000 bytes gives "2KB".
            java.awt.image.BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
            if (image != null) {
                return image.getWidth() + "×" + image.getHeight() + "像素";
            }
        } catch (Exception ignored) {
        }
        return photo.length / 1024 + "KB";
    }

    /**
     * Gives the key the default agent, its default voice and a new empty conversation with a
     * numeric id; with several defaults the last wins, and with none no owner is recorded.
     */
    private void newOwner(String key) {
        for (int i = 0; i < agents.length(); i++) {
            JSONObject a = agents.optJSONObject(i);
            if (a.optBoolean("is_default")) {
                String conversation = String.valueOf(7500000000000000000L + seq.incrementAndGet());
                conversations.put(conversation, new CopyOnWriteArrayList<>());
                owners.put(key, new String[]{a.optString("id"), a.optJSONObject("voice").optString("id"), conversation});
            }
        }
    }

    private JSONObject current(String[] owner) throws Exception {
        // A copy of the agent whose voice is replaced by the owner's chosen one, so the shared
        // list is not changed.
        JSONObject a = new JSONObject(agentWith("id", owner[0]).toString());
        return a.put("voice", voice(a, owner[1]));
    }

    /**
     * Returns the stored object itself, or null when no agent has that value.
     */
    private JSONObject agentWith(String key, String value) {
        for (int i = 0; i < agents.length(); i++) {
            if (agents.optJSONObject(i).optString(key).equals(value)) {
                return agents.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * null when the agent has no voice with that id.
     */
    private static JSONObject voice(JSONObject agent, String voiceId) {
        JSONArray voices = agent.optJSONArray("voices");
        for (int i = 0; i < voices.length(); i++) {
            if (voices.optJSONObject(i).optString("id").equals(voiceId)) {
                return voices.optJSONObject(i);
            }
        }
        return null;
    }

    /** voices: id, name, language triples; the first is the agent's default voice. */
    private static JSONObject agent(String id, String name, String botId, boolean isDefault, String... voices) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < voices.length; i += 3) {
            // id and voice_id carry the same value; sample_url points at the /samples/ path that
            // coze() serves without a token.
            list.put(obj("id", voices[i], "voice_id", voices[i], "name", voices[i + 1], "language", voices[i + 2],
                    "sample_url", "https://api.coze.cn/samples/" + voices[i] + ".wav"));
        }
        return obj("id", id, "name", name, "bot_id", botId, "is_default", isDefault, "voice", list.getJSONObject(0), "voices", list);
    }

    /** 24 kHz mono 16-bit PCM as a WAV file. */
    private static MockResponse wav(byte[] pcm) {
        // RIFF size is 36 + data length; the format is PCM, one channel, 24000 Hz, 48000 bytes per
        // second, 2-byte blocks, 16 bits, matching what speak() makes at 24000.
        Buffer wav = new Buffer().writeUtf8("RIFF").writeIntLe(36 + pcm.length).writeUtf8("WAVEfmt ").writeIntLe(16)
                .writeShortLe(1).writeShortLe(1).writeIntLe(24000).writeIntLe(48000).writeShortLe(2).writeShortLe(16)
                .writeUtf8("data").writeIntLe(pcm.length).write(pcm);
        return new MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav);
    }

    private boolean bearer(RecordedRequest r) {
        String auth = r.getHeader("Authorization");
        // The token after "Bearer " must be one that agent/websocket issued.
        return auth != null && auth.startsWith("Bearer ") && cozeTokens.contains(auth.substring(7));
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    /**
     * Arguments alternate key and value; an odd count throws, and a null value leaves the key out.
     */
    private static JSONObject obj(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        // Zero-padded to two digits per byte, so hex(6) is always 12 characters even when the
        // first bytes are zero.
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        // 32 lowercase hex digits, the form the device signature check compares against.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
