/*
 * Exercises the REST calls of OpenAgentApiExtensionsKt against the StandInServer and supplies the
 * helpers the other test classes share. initialize builds the SDK singleton, login signs in
 * anonymously and fetches the web socket grant, chatConfig reads the grant's chat settings, and
 * Reply turns a callback into a blocking wait. The test follows one device through a report before
 * login and sign-in, then a reload of saved credentials. It goes on to an agent change, a chat
 * over a socket, reading and clearing history, and signing out and in again.
 */
package com.gizwits.cozeSocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gizwits.cozeSocket.api.ApiCallback;
import com.gizwits.cozeSocket.api.OpenAgentApiExtensionsKt;
import com.gizwits.cozeSocket.model.AgentMessageDetail;
import com.gizwits.cozeSocket.model.AuthAnonymousUserResponse;
import com.gizwits.cozeSocket.model.GeneralResponse;
import com.gizwits.cozeSocket.model.RetrieveDeviceLLMAuthResponse;
import com.gizwits.cozeSocket.model.RetrieveUserAgentMessagesResponse;
import com.gizwits.cozeSocket.model.RetrieveUserAgentResponse;
import com.gizwits.cozeSocket.model.RetrieveUserAgentsResponse;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class OpenAgentApiTest {
    /** An ApiCallback that keeps what arrived. */
    static final class Reply<T> implements ApiCallback<T> {
        /**
         * The callback sets these and await polls them on the test thread; volatile makes a write
         * from another thread visible to the poll.
         */
        volatile T value;
        volatile String error;

        @Override
        public void onSuccess(T response) {
            value = response;
        }

        @Override
        public void onFailure(String errorMessage) {
            error = errorMessage;
        }

        T await(String what) throws InterruptedException {
            // Either outcome ends the wait; a failure then fails the test with its message.
            AppTestSupport.runUntil(what, 15000, () -> value != null || error != null);
            assertNull(what + ": " + error, error);
            return value;
        }
    }

    static CozeSocketSdk initialize() {
        Context context = RuntimeEnvironment.getApplication();
        return CozeSocketSdk.Companion.initialize(context, "https://agent.gizwitsapi.com/", "app-test", "secret-test");
    }

    /** Logs in anonymously and returns the user's coze_websocket grant (bot_id, access_token, voice_id, config). */
    static Map<String, Object> login(CozeSocketSdk sdk) throws InterruptedException {
        Reply<AuthAnonymousUserResponse> auth = new Reply<>();
        OpenAgentApiExtensionsKt.authAnonymousUser(sdk, auth);
        auth.await("login");
        Reply<RetrieveDeviceLLMAuthResponse> grant = new Reply<>();
        OpenAgentApiExtensionsKt.retrieveCurrentUserAgentWebSocket(sdk, grant);
        // The grant request goes out only after the login reply has arrived.
        return grant.await("socket grant").getData().getCoze_websocket();
    }

    static String chatConfig(Map<String, Object> grant, String key) {
        // Walks config, then chat_config, then the key; if any level is missing, this throws
        // NullPointerException.
        return (String) ((Map<?, ?>) ((Map<?, ?>) grant.get("config")).get("chat_config")).get(key);
    }

    @Test
    public void userCallsReachTheStandInWithSavedCredentials() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        CozeSocketSdk first = initialize();
        Reply<GeneralResponse> early = new Reply<>();
        // Sent before any login; the check near the end shows this callback never fires.
        OpenAgentApiExtensionsKt.reportCurrentUserAgentUsages(first, "token.report", 9, 4, 5, early);

        Reply<AuthAnonymousUserResponse> auth = new Reply<>();
        OpenAgentApiExtensionsKt.authAnonymousUser(first, auth);
        String userId = auth.await("anonymous login").getData().getUser().getId();
        // Releasing and initializing again gives a fresh SDK, so a true loadUserCredentials shows
        // the login outlived that SDK.
        first.release();
        CozeSocketSdk sdk = initialize();
        assertTrue(OpenAgentApiExtensionsKt.loadUserCredentials(sdk));

        Reply<RetrieveUserAgentsResponse> agents = new Reply<>();
        OpenAgentApiExtensionsKt.retrieveCurrentUserAgents(sdk, agents);
        assertEquals("孩博士", agents.await("agents").getData().get(1).getName());
        Reply<GeneralResponse> update = new Reply<>();
        OpenAgentApiExtensionsKt.updateCurrentUserAgent(sdk, "a-2", "dr_kid_en", update);
        update.await("update agent");
        Reply<RetrieveUserAgentResponse> agent = new Reply<>();
        OpenAgentApiExtensionsKt.retrieveCurrentUserAgent(sdk, agent);
        assertEquals("dr_kid_en", agent.await("agent").getData().getVoice().getId());

        Map<String, Object> grant = login(sdk);
        assertEquals("7400000000000000002", grant.get("bot_id"));
        // No log line under the HTTP tag may contain the socket access token.
        assertTrue(ShadowLog.getLogsForTag("RetrofitHTTP").stream().noneMatch(l -> l.msg.contains((String) grant.get("access_token"))));
        String conversation = chatConfig(grant, "conversation_id");
        // No handler: only the raw frames are kept, for await.
        CozeWebSocketEventsTest.Socket socket = new CozeWebSocketEventsTest.Socket(grant, null);
        socket.send(CozeWebSocketEvents.Companion.chatUpdate(chatConfig(grant, "user_id"), conversation, true, null, null, null, null, null, null));
        socket.send(CozeWebSocketEvents.Companion.createMessage("你好", true, true));
        socket.await("conversation.chat.completed");
        socket.close();
        Reply<RetrieveUserAgentMessagesResponse> messages = new Reply<>();
        OpenAgentApiExtensionsKt.retrieveCurrentUserAgentMessages(sdk, null, 10, messages);
        List<AgentMessageDetail> list = messages.await("messages").getData();
        // History lists the sent text first and the assistant's reply after it.
        assertEquals("你好", list.get(0).getContent());
        assertEquals("assistant", list.get(1).getRole());

        Reply<GeneralResponse> clear = new Reply<>();
        OpenAgentApiExtensionsKt.clearCurrentUserAgentContext(sdk, clear);
        clear.await("clear context");
        assertTrue(server.messages(conversation).isEmpty());

        OpenAgentApiExtensionsKt.clearUserCredentials(sdk);
        // After clearing, there is nothing left to load.
        assertFalse(OpenAgentApiExtensionsKt.loadUserCredentials(sdk));
        Reply<GeneralResponse> late = new Reply<>();
        // Like the early report, this one has no credentials and must get no reply.
        OpenAgentApiExtensionsKt.reportCurrentUserAgentUsages(sdk, "token.report", 9, 4, 5, late);
        Reply<AuthAnonymousUserResponse> again = new Reply<>();
        OpenAgentApiExtensionsKt.authAnonymousUser(sdk, again);
        // Signing in again from the same device returns the same user.
        assertEquals(userId, again.await("login again").getData().getUser().getId());
        Reply<GeneralResponse> last = new Reply<>();
        OpenAgentApiExtensionsKt.reportCurrentUserAgentUsages(sdk, "token.report", 1, 1, 0, last);
        last.await("report after login");
        // The server holds exactly the counts of the last report.
        assertArrayEquals(new long[]{1, 1, 0}, server.usage(userId));
        // Both reports sent without credentials ended with neither a success nor a failure.
        assertTrue(early.value == null && early.error == null && late.value == null && late.error == null);
        sdk.release();
    }
}
