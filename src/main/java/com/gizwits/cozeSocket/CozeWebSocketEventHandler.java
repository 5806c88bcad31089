/*
 * Parses each text frame from the Coze WebSocket as a JSON object, reads its event_type and hands
 * it to one private handler per event kind. Each handler pulls fields from the event's data object
 * (or detail, for chat creation), substitutes defaults for missing values and reports the result
 * through the single listener given at construction. Unrecognised event types are forwarded as raw
 * text, and text that is not valid JSON is logged and reported through onError. The class keeps no
 * state besides the listener, so each call is independent and every callback runs synchronously on
 * the thread that calls handleMessage.
 */
package com.gizwits.cozeSocket;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebSocket事件处理器
 * 负责解析和处理Coze WebSocket事件
 */
public final class CozeWebSocketEventHandler {
    
    /**
     * Empty holder with no members; nothing in this class reads it.
     */
    public static final Companion Companion = new Companion(null);
    private static final String TAG = "CozeWebSocketHandler";
    
    /**
     * The only output of the class: every handler reports through this one listener rather than
     * returning values.
     */
    private final CozeSocketSdk.CozeSocketListener listener;
    
    public CozeWebSocketEventHandler(CozeSocketSdk.CozeSocketListener listener) {
        // A null listener fails here with an exception, so no handler has to null-check it later.
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }
    
    private final void handleAudioBufferCleared(JSONObject jSONObject) {
        // The boolean sent is always true and the event payload is never read; the same holds for
        // the other buffer, cancel and clear handlers.
        this.listener.onAudioBufferCleared(true);
    }

    private final void handleAudioBufferCompleted(JSONObject jSONObject) {
        this.listener.onAudioBufferCompleted(true);
    }

    private final void handleAudioCompleted(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        // Events without a data object are dropped with no callback; a missing id becomes an empty
        // string.
        if (data != null) {
            String messageId = data.optString("id", "");
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(messageId);
            cozeSocketListener.onAudioCompleted(messageId);
        }
    }

    private final void handleAudioDelta(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String content = data.optString("content", "");
            Intrinsics.checkNotNull(content);
            // Empty audio chunks are skipped, so the listener only ever receives non-empty
            // content, passed on as the raw string without decoding.
            if (content.length() > 0) {
                this.listener.onAudioDataReceived(content);
            }
        }
    }

    private final void handleAudioTranscriptCompleted(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        // Unlike the audio delta, an empty transcript is still delivered, because the content
        // length is not checked.
        if (data != null) {
            String content = data.optString("content", "");
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(content);
            cozeSocketListener.onAudioTranscriptCompleted(content);
        }
    }

    private final void handleAudioTranscriptUpdate(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String content = data.optString("content", "");
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(content);
            cozeSocketListener.onAudioTranscriptUpdate(content);
        }
    }

    private final void handleChatCanceled(JSONObject jSONObject) {
        this.listener.onChatCancelled(true);
    }

    private final void handleChatCompleted(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String chatId = data.optString("id", "");
            JSONObject usage = data.optJSONObject("usage");
            // The map stays empty when usage is absent, and each missing counter becomes 0. For
            // example, usage {"token_count":30} yields {token_count=30, output_count=0,
            // input_count=0} in that insertion order.
            Map<String, Integer> linkedHashMap = new LinkedHashMap<>();
            if (usage != null) {
                linkedHashMap.put("token_count", Integer.valueOf(usage.optInt("token_count", 0)));
                linkedHashMap.put("output_count", Integer.valueOf(usage.optInt("output_count", 0)));
                linkedHashMap.put("input_count", Integer.valueOf(usage.optInt("input_count", 0)));
            }
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(chatId);
            cozeSocketListener.onChatCompleted(chatId, linkedHashMap);
        }
    }

    private final void handleChatCreated(JSONObject jSONObject) {
        JSONObject detail = jSONObject.optJSONObject("detail");
        // Reads logid from the top-level detail object, not from data; a missing detail gives the
        // listener an empty string.
        String logId = detail != null ? detail.optString("logid") : null;
        this.listener.onChatCreated(logId == null ? "" : logId);
    }

    private final void handleChatFailed(JSONObject jSONObject) {
        String errorMsg;
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String chatId = data.optString("id", "");
            JSONObject lastError = data.optJSONObject("last_error");
            // Without last_error the listener gets code 0 and the fallback text 未知错误; with
            // last_error, only the missing fields fall back.
            int code = 0;
            if (lastError != null) {
                code = lastError.optInt("code", 0);
                String msg = lastError.optString("msg", "未知错误");
                Intrinsics.checkNotNullExpressionValue(msg, "optString(...)");
                errorMsg = msg;
            } else {
                errorMsg = "未知错误";
            }
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(chatId);
            cozeSocketListener.onChatFailed(chatId, code, errorMsg);
        }
    }

    private final void handleChatInProgress(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String chatId = data.optString("id", "");
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(chatId);
            cozeSocketListener.onChatInProgress(chatId);
        }
    }

    private final void handleChatUpdated(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        // The whole data object is sent as its JSON text, so the listener must parse it; the fixed
        // notice is used only when data is absent.
        String config = data != null ? data.toString() : null;
        this.listener.onChatConfigUpdated(config == null ? "会话配置已更新" : config);
    }

    private final void handleConversationCleared(JSONObject jSONObject) {
        this.listener.onConversationCleared(true);
    }

    private final void handleError(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        String msg = data != null ? data.optString("msg") : null;
        // Builds text such as "错误 [4000]: bad token" from data {"code":4000,"msg":"bad token"}.
        // Without data it becomes "错误 [-1]: 未知错误". When data exists but has no msg, optString
        // returns an empty string, which is not null, so the message ends after the colon.
        this.listener.onError("错误 [" + (data != null ? data.optInt("code", -1) : -1) + "]: " + (msg == null ? "未知错误" : msg));
    }

    private final void handleMessageCompleted(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String messageId = data.optString("id", "");
            // All three fields default to empty strings, so a completed message is delivered even
            // when its id or content is missing.
            String content = data.optString("content", "");
            String type = data.optString("type", "");
            CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
            Intrinsics.checkNotNull(messageId);
            Intrinsics.checkNotNull(content);
            Intrinsics.checkNotNull(type);
            cozeSocketListener.onMessageCompleted(messageId, content, type);
        }
    }

    private final void handleMessageDelta(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String content = data.optString("content", "");
            String contentType = data.optString("content_type", "");
            String role = data.optString("role", "");
            String type = data.optString("type", "");
            Intrinsics.checkNotNull(content);
            // Only non-empty text deltas pass; audio or other content types and empty chunks end
            // here with no callback at all.
            if (content.length() <= 0 || !Intrinsics.areEqual(contentType, "text")) {
                return;
            }
            // Assistant text goes to the subtitle callback first and then to onMessageDelta as
            // well, so assistant deltas produce two callbacks while other roles produce one.
            if (Intrinsics.areEqual(role, "assistant")) {
                CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
                Intrinsics.checkNotNull(role);
                cozeSocketListener.onSubtitleReceived(content, role);
            }
            CozeSocketSdk.CozeSocketListener cozeSocketListener2 = this.listener;
            Intrinsics.checkNotNull(role);
            Intrinsics.checkNotNull(type);
            cozeSocketListener2.onMessageDelta(content, role, type);
        }
    }

    private final void handleRequiresAction(JSONObject jSONObject) {
        JSONObject data = jSONObject.optJSONObject("data");
        if (data != null) {
            String chatId = data.optString("id", "");
            JSONObject requiredAction = data.optJSONObject("required_action");
            if (requiredAction != null) {
                JSONObject submitToolOutputs = requiredAction.optJSONObject("submit_tool_outputs");
                if (submitToolOutputs != null) {
                    JSONArray toolCallsArray = submitToolOutputs.optJSONArray("tool_calls");
                    // A missing or empty tool_calls array means no callback, so onRequiresAction
                    // is never called for a request with no tools listed.
                    if (toolCallsArray == null || toolCallsArray.length() <= 0) {
                        return;
                    }
                    List<ToolCall> arrayList = new ArrayList<>();
                    int length = toolCallsArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject toolCallObject = toolCallsArray.optJSONObject(i);
                        // Entries that are not objects or lack a function object are skipped
                        // silently. The list can therefore be empty even though the array was not,
                        // and the listener is still called.
                        if (toolCallObject != null) {
                            String toolCallId = toolCallObject.optString("id", "");
                            JSONObject function = toolCallObject.optJSONObject("function");
                            if (function != null) {
                                String name = function.optString("name", "");
                                // Arguments stay the raw JSON string from the event; when absent,
                                // the listener receives the literal text {}.
                                String arguments = function.optString("arguments", "{}");
                                Intrinsics.checkNotNull(toolCallId);
                                Intrinsics.checkNotNull(name);
                                Intrinsics.checkNotNull(arguments);
                                arrayList.add(new ToolCall(toolCallId, name, arguments));
                            }
                        }
                    }
                    CozeSocketSdk.CozeSocketListener cozeSocketListener = this.listener;
                    Intrinsics.checkNotNull(chatId);
                    cozeSocketListener.onRequiresAction(chatId, arrayList);
                }
            }
        }
    }
    
    /**
     * 处理WebSocket文本消息
     */
    public final void handleMessage(String str) {
        Intrinsics.checkNotNullParameter(str, "message");
        try {
            // Throws JSONException for text that is not a JSON object, which the catch below turns
            // into an error callback.
            JSONObject jSONObject = new JSONObject(str);
            String eventType = jSONObject.optString("event_type", "");
            switch (eventType != null ? eventType : "") {
                // The short and the conversation-prefixed created events share one handler, so
                // both yield a single onChatCreated callback.
                case "chat.created":
                    handleChatCreated(jSONObject);
                    return;
                case "chat.updated":
                    handleChatUpdated(jSONObject);
                    return;
                case "conversation.chat.created":
                    handleChatCreated(jSONObject);
                    return;
                case "conversation.chat.in_progress":
                    handleChatInProgress(jSONObject);
                    return;
                case "conversation.message.delta":
                    handleMessageDelta(jSONObject);
                    return;
                case "conversation.message.completed":
                    handleMessageCompleted(jSONObject);
                    return;
                case "conversation.audio.delta":
                    handleAudioDelta(jSONObject);
                    return;
                case "conversation.audio.completed":
                    handleAudioCompleted(jSONObject);
                    return;
                case "conversation.chat.completed":
                    handleChatCompleted(jSONObject);
                    return;
                case "conversation.chat.failed":
                    handleChatFailed(jSONObject);
                    return;
                case "conversation.chat.requires_action":
                    handleRequiresAction(jSONObject);
                    return;
                case "conversation.chat.canceled":
                    handleChatCanceled(jSONObject);
                    return;
                case "input_audio_buffer.completed":
                    handleAudioBufferCompleted(jSONObject);
                    return;
                case "input_audio_buffer.cleared":
                    handleAudioBufferCleared(jSONObject);
                    return;
                case "error":
                    handleError(jSONObject);
                    return;
                case "conversation.cleared":
                    handleConversationCleared(jSONObject);
                    return;
                case "conversation.audio_transcript.update":
                    handleAudioTranscriptUpdate(jSONObject);
                    return;
                case "conversation.audio_transcript.completed":
                    handleAudioTranscriptCompleted(jSONObject);
                    return;
                default:
                    // Unknown event types are passed on as the original unparsed text, so new
                    // server events reach the listener without changes here.
                    this.listener.onWebSocketMessage(str);
                    return;
            }
        } catch (JSONException e) {
            // Parse failures are both logged and reported through onError, so the listener sees
            // them the same way as server error events.
            Log.e(TAG, "解析WebSocket消息错误: " + e.getMessage());
            this.listener.onError("解析WebSocket消息错误: " + e.getMessage());
        }
    }
    
    /**
     * 伴生对象类
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
