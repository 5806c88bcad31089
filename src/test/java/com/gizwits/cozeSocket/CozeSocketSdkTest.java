/*
 * Drives CozeSocketSdk end to end under Robolectric against the StandInServer. It initializes and
 * logs in through the OpenAgentApiTest helpers, lets a refused token use up its reconnects, then
 * starts a real chat, records, cancels, clears and releases. Events turns each listener callback
 * into a log line and puts each raw socket frame's event type in front of it, so every wait is a
 * prefix match on that log. Microphone use is checked by counting live
 * CozeSocketSdk.RecordingThread instances against a snapshot taken before the chat. A second test
 * shadows AcousticEchoCanceler so that echo cancellation cannot be set up.
 */
package com.gizwits.cozeSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class CozeSocketSdkTest {
    /** Callbacks as lines, and the type of each raw socket event. */
    static final class Events extends CozeWebSocketEventsTest.Calls {
        @Override public void onWebSocketOpen(String response) { log.add("open"); }
        /**
         * The regex keeps the value of the first event_type key and the frame follows it, so a
         * chat.updated frame logs as "chat.updated {...}". A frame without that key matches
         * nothing and logs its text twice.
         */
        @Override public void onWebSocketMessage(String data) { log.add(data.replaceFirst(".*?\"event_type\":\"([^\"]*)\".*", "$1") + " " + data); }
        @Override public void onUserSpeechStarted() { log.add("speech started"); }
        @Override public void onUserSpeechStopped() { log.add("speech stopped"); }

        /**
         * Prefix match on the log, pumping the main looper for up to 20 seconds.
         */
        void await(String line) throws InterruptedException {
            AppTestSupport.runUntil(line, 20000, () -> has(line));
        }
    }

    private static Set<Thread> micThreads() {
        // getAllStackTraces lists only live threads, so a recording thread that has finished drops
        // out of the set.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CozeSocketSdk.RecordingThread).collect(Collectors.toSet());
    }

    @Test
    public void chatRecordCancelClearAndRelease() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CozeSocketSdk sdk = OpenAgentApiTest.initialize();
        assertSame(sdk, CozeSocketSdk.Companion.getInstance());
        Events events = new Events();
        sdk.setListener(events);
        Map<String, Object> grant = OpenAgentApiTest.login(sdk);
        String userId = OpenAgentApiTest.chatConfig(grant, "user_id");

        // Snapshot taken so that recording threads left by other tests are not counted.
        Set<Thread> before = micThreads();
        // A refused token: the retries back off and stop after the fifth.
        sdk.startChat((String) grant.get("bot_id"), "refused-token", (String) grant.get("voice_id"),
                OpenAgentApiTest.chatConfig(grant, "conversation_id"), userId);
        // Each pass moves the looper clock five seconds ahead, so every delay between retries runs
        // out without real waiting. Real time caps the whole wait at 60 seconds.
        AppTestSupport.runUntil("giving up", 60000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return events.has("error 连接失败：达到最大重连尝试次数");
        });
        // Starting the same chat twice must still leave exactly one new recording thread.
        for (int i = 0; i < 2; i++) {
            sdk.startChat((String) grant.get("bot_id"), (String) grant.get("access_token"), (String) grant.get("voice_id"),
                    OpenAgentApiTest.chatConfig(grant, "conversation_id"), userId);
        }
        AppTestSupport.runUntil("one microphone", 5000, () -> micThreads().size() == before.size() + 1);
        events.await("open");
        events.await("chat.updated");
        assertEquals(grant.get("voice_id"), server.lastChatUpdate().getJSONObject("output_audio").getString("voice_id"));

        assertTrue(sdk.startRecord());
        AppTestSupport.Microphone.INSTANCE.speak(1000);
        events.await("speech started");
        events.await("speech stopped");
        // The trailing brace matches the raw frame's line, not the transcript callback's line.
        events.await("conversation.audio_transcript.completed {");
        assertTrue(events.log.toString().contains("\"content\":\"说了"));
        events.await("subtitle assistant 你说的是「");
        events.await("conversation.chat.completed");
        String completed = events.log.stream().filter(l -> l.startsWith("conversation.chat.completed ")).findFirst().get();
        // The prefix "conversation.chat.completed " is 27 characters plus a space, so
        // substring(28) leaves only the frame's JSON.
        JSONObject usage = new JSONObject(completed.substring(28)).getJSONObject("data").getJSONObject("usage");
        long[] reported = {usage.getLong("token_count"), usage.getLong("input_count"), usage.getLong("output_count")};
        // The SDK reports the usage to the server by itself, and the three counts must arrive in
        // this order.
        AppTestSupport.runUntil("usage reported", 10000, () -> Arrays.equals(reported, server.usage(userId)));
        assertTrue(sdk.endRecord());
        events.await("input_audio_buffer.completed");
        // A second endRecord has nothing left to end and returns false.
        assertFalse(sdk.endRecord());

        assertTrue(sdk.cancelChat(true));
        events.await("cancelled true");
        events.await("conversation.chat.canceled");
        assertTrue(sdk.clearBuffers());
        events.await("input_audio_buffer.cleared");

        // After release the singleton is gone, so getInstance must throw IllegalStateException and
        // the recording thread must exit.
        sdk.release();
        try {
            CozeSocketSdk.Companion.getInstance();
            fail("getInstance after release");
        } catch (IllegalStateException expected) {
        }
        AppTestSupport.runUntil("microphone released", 5000, () -> before.containsAll(micThreads()));
    }

    /** A device without echo cancellation, where create gives null. */
    @Implements(AcousticEchoCanceler.class)
    public static class NoEchoCanceler {
        /**
         * Robolectric runs this in place of the real static create, so every attempt to build an
         * echo canceler yields null.
         */
        @Implementation
        protected static AcousticEchoCanceler create(int audioSession) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoEchoCanceler.class)
    public void echoCancellationStaysOffWhereTheDeviceHasNone() {
        CozeSocketSdk sdk = OpenAgentApiTest.initialize();
        // With create returning null, initAEC for audio session 0 must report false.
        assertFalse(sdk.initAEC(0));
        sdk.release();
    }
}
