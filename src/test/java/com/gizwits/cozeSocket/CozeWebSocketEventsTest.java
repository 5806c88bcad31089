/*
 * Checks that the CozeWebSocketEvents builders produce frames the server answers, and that
 * CozeWebSocketEventHandler sends each answer to the matching listener callback. Socket opens an
 * OkHttp web socket with the grant's bot id and bearer token. It passes each incoming frame to an
 * optional handler and keeps the frame in a list that await takes from by event type. Calls
 * records each callback as one line, and CozeSocketSdkTest reuses it. The first test sends built
 * events over a live socket and checks the server's state and the logged callbacks; the second
 * feeds hand-written JSON, malformed frames included, straight to a handler with no socket.
 */
package com.gizwits.cozeSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CozeWebSocketEventsTest {
    /** A chat socket as a caller of the builders opens it; hands each event to the handler, if any. */
    static final class Socket extends WebSocketListener {
        /**
         * OkHttp's reader thread writes this list while the test thread reads and prunes it. A
         * CopyOnWriteArrayList lets await iterate a snapshot and remove from it without a
         * ConcurrentModificationException.
         */
        final List<String> received = new CopyOnWriteArrayList<>();
        private final CozeWebSocketEventHandler handler;
        private final WebSocket ws;

        Socket(Map<String, Object> grant, CozeWebSocketEventHandler handler) {
            this.handler = handler;
            // newWebSocket connects in the background, and OkHttp queues any frame sent before the
            // connection opens.
            ws = new OkHttpClient().newWebSocket(new Request.Builder().url("wss://ws.coze.cn/v1/chat?bot_id=" + grant.get("bot_id"))
                    .addHeader("Authorization", "Bearer " + grant.get("access_token")).build(), this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // The handler runs before the frame is stored. So once await has found a frame, that
            // frame's callbacks are already in the log and the asserts just after it can rely on
            // them.
            if (handler != null) {
                handler.handleMessage(text);
            }
            received.add(text);
        }

        void send(String event) {
            // OkHttp returns false when it will not queue the frame, as after close.
            assertTrue(ws.send(event));
        }

        /** Waits for the next event of this type not yet taken, takes it and returns its text. */
        String await(String type) throws InterruptedException {
            // A one-element array lets the lambda hand the found frame back.
            String[] found = new String[1];
            AppTestSupport.runUntil(type, 15000, () -> {
                for (String event : received) {
                    // The match includes the quoted key, the value and the closing quote, so it
                    // selects exactly this type and "error" does not match a longer type that
                    // begins with it.
                    if (event.contains("\"event_type\":\"" + type + "\"")) {
                        // Removing the frame makes a later await for the same type wait for a new
                        // one, as the second conversation.chat.completed wait does.
                        received.remove(event);
                        found[0] = event;
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        void close() {
            ws.close(1000, null);
        }
    }

    /** Keeps each callback as one line. */
    static class Calls extends DefaultCozeSocketListener {
        final List<String> log = new CopyOnWriteArrayList<>();

        @Override public void onWebSocketMessage(String data) { log.add("message " + data); }
        @Override public void onChatConfigUpdated(String message) { log.add("updated " + message); }
        @Override public void onAudioTranscriptCompleted(String content) { log.add("transcript " + content); }
        @Override public void onAudioTranscriptUpdate(String content) { log.add("transcript update " + content); }
        @Override public void onChatCreated(String logId) { log.add("created " + logId); }
        @Override public void onChatInProgress(String chatId) { log.add("in progress " + chatId); }
        @Override public void onSubtitleReceived(String content, String role) { log.add("subtitle " + role + " " + content); }
        @Override public void onMessageDelta(String content, String role, String type) { log.add("delta " + content + " " + role + " " + type); }
        @Override public void onAudioDataReceived(String base64Audio) { log.add("audio"); }
        @Override public void onAudioCompleted(String messageId) { log.add("audio completed " + messageId); }
        @Override public void onChatCompleted(String chatId, Map<String, Integer> usage) { log.add("completed " + chatId + " " + usage); }
        @Override public void onChatFailed(String chatId, int code, String errorMsg) { log.add("failed " + chatId + " " + code + " " + errorMsg); }
        @Override public void onChatCancelled(boolean cancelled) { log.add("cancelled " + cancelled); }
        @Override public void onAudioBufferCompleted(boolean committed) { log.add("buffer completed " + committed); }
        @Override public void onAudioBufferCleared(boolean cleared) { log.add("buffer cleared " + cleared); }
        @Override public void onConversationCleared(boolean cleared) { log.add("conversation cleared " + cleared); }
        @Override public void onRequiresAction(String chatId, List<ToolCall> toolCalls) { log.add("action " + chatId + " " + toolCalls); }
        @Override public void onError(String error) { log.add("error " + error); }

        boolean has(String line) {
            // Prefix match, so a test can check a line whose tail, such as ids or JSON, varies.
            return log.stream().anyMatch(l -> l.startsWith(line));
        }
    }

    /** 16 kHz 16-bit PCM: a tone, or silence. */
    private static byte[] pcm(double seconds, boolean loud) {
        byte[] b = new byte[(int) (16000 * seconds) * 2];
        for (int i = 0; loud && i < b.length / 2; i++) {
            short s = (short) (Math.sin(i * 2 * Math.PI * 440 / 16000) * 8000);
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    @Test
    public void builtEventsAreAnsweredAndEachAnswerReachesItsCallback() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        CozeSocketSdk sdk = OpenAgentApiTest.initialize();
        Map<String, Object> grant = OpenAgentApiTest.login(sdk);
        String conversation = OpenAgentApiTest.chatConfig(grant, "conversation_id");
        Calls calls = new Calls();
        Socket socket = new Socket(grant, new CozeWebSocketEventHandler(calls));
        CozeWebSocketEvents.Companion events = CozeWebSocketEvents.Companion;

        socket.send(events.chatUpdate(OpenAgentApiTest.chatConfig(grant, "user_id"), conversation, true, "xiaoxing_zh", null, null, null, null, null));
        socket.await("chat.updated");
        assertEquals("xiaoxing_zh", server.lastChatUpdate().getJSONObject("output_audio").getString("voice_id"));
        assertTrue(calls.has("updated {\"chat_config\":{\"auto_save_history\":true,\"conversation_id\":\"" + conversation));
        // Tone, then silence of the same length, so the server sees speech begin and end.
        socket.send(events.appendAudioBuffer(pcm(0.6, true)));
        socket.send(events.appendAudioBuffer(pcm(0.6, false)));
        socket.await("input_audio_buffer.speech_stopped");
        String completed = socket.await("conversation.chat.completed");
        // The transcript carries 0.6, the length of the tone that was sent.
        assertTrue(calls.has("transcript 说了0.6秒"));
        assertTrue(calls.has("subtitle assistant 你说的是「"));
        assertTrue(calls.has("delta 你说的是「 assistant answer"));
        assertTrue(calls.has("audio completed msg_"));
        JSONObject data = new JSONObject(completed).getJSONObject("data");
        JSONObject usage = data.getJSONObject("usage");
        assertTrue(calls.has("created log_"));
        // The expected text fixes the order in which the usage map prints its three keys.
        assertTrue(calls.has("completed " + data.getString("id") + " {token_count=" + usage.getInt("token_count") + ", output_count="
                + usage.getInt("output_count") + ", input_count=" + usage.getInt("input_count") + "}"));
        assertTrue(calls.has("message {\"id\":\"event_"));

        socket.send(events.createMultiModalMessage("图里有什么", Arrays.asList("https://example.com/a.jpg"), true));
        socket.await("conversation.chat.completed");
        // The conversation's third stored message must hold the image as a file_url entry.
        assertTrue(server.messages(conversation).get(2).getString("content").contains("\"file_url\":\"https:"));
        // A file id the server does not know must fail the chat with PHOTO_NOT_FOUND.
        socket.send(events.createMessage("[{\"type\":\"image\",\"file_id\":\"file_gone\"}]", true, false));
        socket.await("conversation.chat.failed");
        assertTrue(calls.log.toString().contains(" " + StandInServer.PHOTO_NOT_FOUND + " file file_gone not found"));
        socket.send(events.createMessage("再讲一个", true, true));
        // The cancel follows the message at once, so it reaches the server while that chat is
        // running.
        socket.send(events.cancelChat());
        socket.await("conversation.chat.canceled");
        socket.send(events.completeAudioBuffer());
        socket.await("input_audio_buffer.completed");
        socket.send(events.clearAudioBuffer());
        socket.await("input_audio_buffer.cleared");
        socket.send(events.clearConversation());
        socket.await("conversation.cleared");
        // clearConversation empties the server's stored history.
        assertTrue(server.messages(conversation).isEmpty());
        // An append with no audio is refused with an error frame, which the handler reports with
        // code 4000.
        socket.send("{\"event_type\":\"input_audio_buffer.append\"}");
        socket.await("error");
        assertTrue(calls.log.containsAll(Arrays.asList("cancelled true", "buffer completed true", "buffer cleared true", "conversation cleared true")));
        assertTrue(calls.has("error 错误 [4000]: "));
        socket.close();
        sdk.release();
    }

    @Test
    public void handlerParsesShapesTheStandInNeverSends() {
        Calls calls = new Calls();
        CozeWebSocketEventHandler handler = new CozeWebSocketEventHandler(calls);
        // Of the three tool calls, one is not an object and one has no function, so only t1
        // becomes a ToolCall. Its arguments come out as the parsed JSON string.
        handler.handleMessage("{\"event_type\":\"conversation.chat.requires_action\",\"data\":{\"id\":\"c1\",\"required_action\":{\"submit_tool_outputs\":"
                + "{\"tool_calls\":[1,{\"id\":\"t0\"},{\"id\":\"t1\",\"function\":{\"name\":\"weather\",\"arguments\":\"{\\\"city\\\":\\\"x\\\"}\"}}]}}}}");
        handler.handleMessage("{\"event_type\":\"conversation.chat.in_progress\",\"data\":{\"id\":\"c1\"}}");
        handler.handleMessage("{\"event_type\":\"conversation.audio_transcript.update\",\"data\":{\"content\":\"你\"}}");
        // Missing fields fall back to defaults: a failure with no code gives 0 and a default
        // message, and an error with no data gives -1.
        handler.handleMessage("{\"event_type\":\"conversation.chat.failed\",\"data\":{\"id\":\"c1\"}}");
        handler.handleMessage("{\"event_type\":\"error\"}");
        handler.handleMessage("not json");
        assertEquals(Arrays.asList("action c1 [ToolCall(id=t1, functionName=weather, arguments={\"city\":\"x\"})]", "in progress c1",
                "transcript update 你", "failed c1 0 未知错误", "error 错误 [-1]: 未知错误"), calls.log.subList(0, 5));
        // Text that is not JSON yields a parse-error line. Only its prefix is checked, because the
        // rest carries the parser's message.
        assertTrue(calls.log.get(5).startsWith("error 解析WebSocket消息错误: "));
    }
}
