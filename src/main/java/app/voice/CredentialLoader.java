/*
 * Prepares what a voice session needs before connecting, as a Kotlin Function0 that returns a
 * DeviceConf for kind 0 and a Boolean for other kinds. For kind 0 it first obtains device
 * credentials, either reading stored ones or provisioning new ones through a POST and saving them
 * to memory and SharedPreferences. Those credentials are used for every agent API call. It looks
 * up the agent by name and switches the device to it with a signed PUT when it is not already
 * current. Finally it reads the current agent's name and the chat WebSocket configuration. Every
 * network call blocks through OkHttp's execute and carries the task runner's tag, and any failure
 * leaves invoke as a thrown exception rather than as a result.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.R;

import java.io.IOException;
import java.util.NoSuchElementException;
import kotlin.random.Random;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台加载任务，按 kind 分两种：0 备好设备凭证、切到指定智能体并返回扣子连接配置；其他返回资源里的开关值。
 */
public final class CredentialLoader implements Function0 {
    /**
     * 0 runs the blocking network setup and returns a DeviceConf; any other value returns the
     * wake-word flag from resources with no network access.
     */
    public final int kind;

    /** 宿主活动。 */
    public final MainActivity activity;

    public CredentialLoader(MainActivity activity, int kind) {
        super();
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Because execute blocks on the network, kind 0 must be invoked off the main thread, since
     * Android rejects network calls on that thread.
     */
    @Override
    public final Object invoke() {
        // Every throwable, checked ones included, leaves invoke() unchanged through sneakyThrow.
        try {
            switch (kind) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    // This tag is attached to the provisioning request; the same runner tag is
                    // read again below for the agent calls.
                    Object provisionTag = mainActivity.taskRunner.tag;
                    Intrinsics.checkNotNullParameter(provisionTag, "tag");
                    // A null result means nothing usable is stored, and that is the only case that
                    // triggers provisioning.
                    Models.DeviceCredentials cred = DeviceApi.loadCredentials(mainActivity);
                    /*
                     * 本机没有设备凭证：向后台申请，并存到本机。
                     */
                    if (cred == null) {
                        Log.d("GarrolinAIVoice", "本机还没有设备凭证，向后台申请（识别码 " + DeviceApi.androidId(mainActivity) + "）");
                        String provisionUrl = "https://voice-backend.example";
                        if (!StringsKt.startsWith(provisionUrl, "https://", false)) {
                            throw new SessionStateException("凭证下发接口必须是 HTTPS");
                        }
                        // The body identifies the device by its Android ID, package name and
                        // model, plus a fixed app version string.
                        String jsonBody = new JSONObject()
                                .put("identity", DeviceApi.androidId(mainActivity))
                                .put("app_id", mainActivity.getPackageName())
                                .put("model", Build.MODEL)
                                .put("app_version", "2.0").toString();
                        Intrinsics.checkNotNullExpressionValue(jsonBody, "toString(...)");
                        Request.Builder requestBuilder = new Request.Builder();
                        // 去掉地址末尾的 '/' 再拼路径
                        int end = provisionUrl.length();
                        // Example: a base ending in "//" loses both slashes, so appending
                        // "/v1/devices/provision" leaves exactly one slash between host and path.
                        while (end > 0 && provisionUrl.charAt(end - 1) == '/') {
                            end--;
                        }
                        requestBuilder.url(provisionUrl.substring(0, end) + "/v1/devices/provision");
                        requestBuilder.method("POST", RequestBody.create(jsonBody, MediaType.get("application/json; charset=utf-8")));
                        requestBuilder.tag(Object.class, provisionTag);
                        Request httpRequest = requestBuilder.build();
                        OkHttpClient client = ClientHolder.getClient();
                        // execute runs the request synchronously on the calling thread and returns
                        // only when a response or failure arrives.
                        Response response = client.newCall(httpRequest).execute();
                        String responseText;
                        // The body is read in full before the status is checked, and a missing
                        // body counts as empty text. On any throw the response is closed with that
                        // throwable attached; otherwise it is closed right after this block.
                        try {
                            ResponseBody responseBody = response.body();
                            String bodyText = responseBody != null ? responseBody.string() : null;
                            responseText = bodyText == null ? "" : bodyText;
                            if (!response.isSuccessful()) {
                                throw new IOException("领取接口 HTTP " + response.code());
                            }
                            if (responseText.length() == 0) {
                                throw new IOException("领取接口没有响应");
                            }
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                CloseableKt.closeFinally(response, th);
                            }
                        }
                        CloseableKt.closeFinally(response, null);
                        JSONObject result;
                        try {
                            // A body that is not a JSON object is reported as an IOException, and
                            // the parser's own message is dropped.
                            result = new JSONObject(responseText);
                        } catch (Exception e) {
                            throw new IOException("领取接口返回的不是 JSON");
                        }
                        // A missing code reads as -1, so it lands in the generic IOException
                        // branch.
                        int code = result.optInt("code", -1);
                        // Code 4031, which the log describes as an unregistered machine, becomes a
                        // SessionStateException carrying the server's msg or a default text. This
                        // keeps it apart from the IOException used for other non-zero codes.
                        if (code == 4031) {
                            Log.d("GarrolinAIVoice", "领取接口：这台机器还没登记");
                            String msg = result.optString("msg");
                            if (msg.length() == 0) {
                                msg = "这台机器还没登记";
                            }
                            throw new SessionStateException(msg);
                        } else if (code != 0) {
                            throw new IOException("领取接口返回 " + code);
                        } else {
                            JSONObject data = result.optJSONObject("data");
                            if (data == null) {
                                throw new SessionStateException("后台下发的凭证不完整");
                            }
                            String productKey = data.optString("product_key");
                            Intrinsics.checkNotNullExpressionValue(productKey, "optString(...)");
                            String deviceIdValue = data.optString("device_id");
                            Intrinsics.checkNotNullExpressionValue(deviceIdValue, "optString(...)");
                            String deviceMac = data.optString("device_mac");
                            Intrinsics.checkNotNullExpressionValue(deviceMac, "optString(...)");
                            String deviceAuth = data.optString("device_auth");
                            Intrinsics.checkNotNullExpressionValue(deviceAuth, "optString(...)");
                            // optString yields an empty string for absent keys, so isComplete, not
                            // a null check, is what catches a partial payload.
                            Models.DeviceCredentials creds = new Models.DeviceCredentials(productKey, deviceIdValue, deviceMac, deviceAuth);
                            if (!creds.isComplete()) {
                                throw new SessionStateException("后台下发的凭证不完整");
                            }
                            // The in-memory cache is set first; apply then writes the four values
                            // to the device_credentials preferences asynchronously.
                            DeviceApi.cachedCredentials = creds;
                            mainActivity.getSharedPreferences("device_credentials", Context.MODE_PRIVATE).edit()
                               .putString("product_key", productKey)
                               .putString("device_id", deviceIdValue)
                               .putString("device_mac", deviceMac).putString("device_auth", deviceAuth).apply();
                            Log.d("GarrolinAIVoice", "设备凭证已存到本机（设备 " + deviceIdValue + "）");
                            // From here on, the freshly provisioned credentials are used exactly
                            // as stored ones would be.
                            cred = creds;
                        }
                    }
                    Object tag = mainActivity.taskRunner.tag;
                    Intrinsics.checkNotNullParameter(tag, "tag");
                    /*
                     * 按名字找到智能体；设备当前用的不是它就切过去。
                     */
                    String agentName = StringsKt.trim("孩博士").toString();
                    String deviceId = cred.deviceId;
                    if (agentName.length() > 0) {
                        JSONObject agentList = DeviceApi.signedGet(cred, tag, "/v3/devices/" + deviceId + "/agents");
                        JSONObject agent = null;
                        JSONArray agents = agentList.optJSONArray("data");
                        if (agents != null) {
                            int count = agents.length();
                            int i = 0;
                            // A linear scan keeps the first matching entry. Non-object entries are
                            // skipped, and a missing data array leaves agent null.
                            while (true) {
                                if (i >= count) {
                                    break;
                                }
                                JSONObject candidate = agents.optJSONObject(i);
                                if (candidate != null) {
                                    String candidateName = candidate.optString("name");
                                    Intrinsics.checkNotNullExpressionValue(candidateName, "optString(...)");
                                    if (Intrinsics.areEqual(StringsKt.trim(candidateName).toString(), agentName)) {
                                        agent = candidate;
                                        break;
                                    }
                                }
                                i++;
                            }
                        }
                        if (agent == null) {
                            throw new IllegalStateException("机智云上没有叫「" + agentName + "」的智能体");
                        }
                        // An entry with a missing or empty id fails with IllegalStateException
                        // before the current agent is looked up.
                        String agentId = agent.optString("id");
                        Intrinsics.checkNotNull(agentId);
                        if (agentId.length() == 0) {
                            throw new IllegalStateException("「" + agentName + "」没有编号");
                        }
                        JSONObject currentAgentResult = DeviceApi.signedGet(cred, tag, "/v3/devices/" + deviceId + "/agent");
                        JSONObject currentAgentData = currentAgentResult.optJSONObject("data");
                        String currentAgentId = currentAgentData != null ? currentAgentData.optString("id") : null;
                        // A missing current agent or id reads as an empty string, which never
                        // equals the non-empty agentId, so the switch then goes ahead.
                        if (((currentAgentId != null ? currentAgentId : "").equals(agentId))) {
                            Log.d("GarrolinAIVoice", "已经是「" + agentName + "」，不改声音");
                        } else {
                            // The switch sends the agent's own voice id along with its id, and
                            // refuses an agent that has no voice.
                            JSONObject voice = agent.optJSONObject("voice");
                            String voiceId = voice != null ? voice.optString("id") : null;
                            if (voiceId == null) {
                                voiceId = "";
                            }
                            if (voiceId.length() == 0) {
                                throw new IllegalStateException("「" + agentName + "」没有配声音");
                            }
                            JSONObject put = new JSONObject()
                                    .put("agent_id", agentId).put("voice_id", voiceId);
                            String path = "/v3/devices/" + deviceId + "/agent";
                            Intrinsics.checkNotNull(put);
                            StringBuilder sb = new StringBuilder();
                            // The nonce is the current epoch milliseconds followed by a random
                            // number from 100 to 999. For example, 123456 and 457 give
                            // "123456457".
                            sb.append(System.currentTimeMillis());
                            IntRange nonceRange = new IntRange(100, 999);
                            Random random = Random.Default;
                            Intrinsics.checkNotNullParameter(random, "random");
                            int nonceSuffix;
                            try {
                                nonceSuffix = RangesKt.random(nonceRange, random);
                            } catch (IllegalArgumentException e) {
                                throw new NoSuchElementException(e.getMessage());
                            }
                            String nonce = sb.append(nonceSuffix).toString();
                            // The token is the MD5 hex digest of the product key, device auth, MAC
                            // and nonce joined by commas. It is sent in a header next to the
                            // method name and the nonce.
                            String md5Hex = DeviceApi.md5Hex(cred.productKey + ',' + cred.deviceAuth + ',' + cred.deviceMac + ',' + nonce);
                            String putJson = put.toString();
                            Intrinsics.checkNotNullExpressionValue(putJson, "toString(...)");
                            RequestBody putBody = RequestBody.create(putJson, MediaType.get("application/json; charset=utf-8"));
                            Request.Builder putBuilder = new Request.Builder();
                            // The PUT goes to the same /v3/devices/{id}/agent path that is used
                            // below for reading the current agent.
                            putBuilder.url("https://agent.gizwitsapi.com" + path);
                            putBuilder.addHeader("X-Sign-Method", "md5");
                            putBuilder.addHeader("X-Sign-Nonce", nonce);
                            putBuilder.addHeader("X-Sign-Token", md5Hex);
                            putBuilder.method("PUT", putBody);
                            putBuilder.tag(Object.class, tag);
                            Request putRequest = putBuilder.build();
                            OkHttpClient putClient = ClientHolder.getClient();
                            Response putResponse = putClient.newCall(putRequest).execute();
                            // Success is judged by the body's msg being exactly "OK", not by the
                            // HTTP status, which is only logged and quoted in errors.
                            int statusCode = putResponse.code();
                            // Same close pattern as the provisioning call: the response is closed
                            // with the throwable on failure, or right after the block on success.
                            try {
                                ResponseBody putResponseBody = putResponse.body();
                                String putBodyText = putResponseBody != null ? putResponseBody.string() : null;
                                String putText = putBodyText == null ? "" : putBodyText;
                                Log.d("GarrolinAIVoice", "PUT " + path + " -> " + statusCode + " ".concat(putText));
                                if (putText.length() == 0) {
                                    throw new IllegalStateException("HTTP " + statusCode + " 无响应体");
                                }
                                JSONObject jsonResponse = new JSONObject(putText);
                                if (!Intrinsics.areEqual(jsonResponse.optString("msg"), "OK")) {
                                    throw new IllegalStateException("机智云返回：" + jsonResponse.optString("msg"));
                                }
                            } catch (Throwable th2) {
                                try {
                                    throw th2;
                                } finally {
                                    CloseableKt.closeFinally(putResponse, th2);
                                }
                            }
                            CloseableKt.closeFinally(putResponse, null);
                            Log.d("GarrolinAIVoice", "已切到「" + agentName + "」");
                        }
                    }
                    /*
                     * 取当前智能体的名字和扣子 WebSocket 凭证。
                     */
                    JSONObject agentResult = DeviceApi.signedGet(cred, tag, "/v3/devices/" + deviceId + "/agent");
                    JSONObject agentData = agentResult.optJSONObject("data");
                    String agentDataName = agentData != null ? agentData.optString("name") : null;
                    String currentName = agentDataName == null ? "" : agentDataName;
                    JSONObject websocketResult = DeviceApi.signedGet(cred, tag, "/v3/devices/" + deviceId + "/agent/websocket");
                    // getJSONObject throws JSONException when data, coze_websocket, config or
                    // chat_config is absent, so a missing level fails here instead of yielding
                    // empty values.
                    JSONObject cozeWebsocket = websocketResult.getJSONObject("data").getJSONObject("coze_websocket");
                    JSONObject chatConfig = cozeWebsocket.getJSONObject("config").getJSONObject("chat_config");
                    String botId = cozeWebsocket.optString("bot_id");
                    String accessToken = cozeWebsocket.optString("access_token");
                    Intrinsics.checkNotNull(botId);
                    // Bot id and access token must both be non-empty; voice, conversation and user
                    // ids may be empty strings.
                    if (botId.length() != 0) {
                        Intrinsics.checkNotNull(accessToken);
                        if (accessToken.length() != 0) {
                            String voiceId = cozeWebsocket.optString("voice_id");
                            Intrinsics.checkNotNullExpressionValue(voiceId, "optString(...)");
                            String conversationId = chatConfig.optString("conversation_id");
                            Intrinsics.checkNotNullExpressionValue(conversationId, "optString(...)");
                            String userId = chatConfig.optString("user_id");
                            Intrinsics.checkNotNullExpressionValue(userId, "optString(...)");
                            // The arguments are, in order, the current agent name, bot id, access
                            // token, voice id, conversation id and user id.
                            return new DeviceConf(currentName, botId, accessToken, voiceId, conversationId, userId);
                        }
                    }
                    throw new IllegalStateException("扣子凭证不完整");
                }
                default:
                    // The resource value is boxed so that both branches return an Object.
                    return Boolean.valueOf(this.activity.getResources().getBoolean(R.bool.wake_word_enabled));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** 把受检异常原样抛出，不需要在方法上声明。 */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
