/*
 * Receives every CozeSocketSdk listener callback for the voice screen and forwards the ones it
 * uses to MainActivity, posting MainActivityTask, ActivityEventTask and similar runnables through
 * runOnUiThread, each tagged with a kind number. The empty callbacks drop their events.
 * onWebSocketMessage parses the raw JSON itself. For audio deltas it counts packets and makes sure
 * the AudioTrack is playing. On audio completion it uses reflection to replay audio still held in
 * the SDK's pre-buffer. Other events are logged, the first chat.updated marks the session ready,
 * and transcripts, one cancel code and one error code are relayed. It reads and writes
 * MainActivity's audioDeltaCount, sessionReady and sdk directly, outside runOnUiThread.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.media.AudioTrack;
import android.util.Log;

import com.gizwits.cozeSocket.CozeSocketSdk;
import com.garrolin.aivoice.MainActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;


/**
 * CozeSocketSdk 的回调：需要更新界面的事件通过 runOnUiThread 转给 MainActivity，
 * onWebSocketMessage 里另外解析原始事件。
 */
public final class CozeSocketEventHandler implements CozeSocketSdk.CozeSocketListener {
    public final MainActivity activity;
    public CozeSocketEventHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public final void onAudioBufferCleared(boolean cleared) {}

    @Override
    public final void onAudioBufferCompleted(boolean completed) { }

    @Override
    public final void onAudioCompleted(String messageId) {
    }

    @Override
    public final void onAudioDataReceived(String base64Audio) {
    }

    @Override
    public final void onAudioPlaybackCompleted(boolean completed) {
        MainActivity main = this.activity;
        // MainActivityTask takes only the activity and a kind number; across this handler it is
        // posted with kinds 5 through 14, and MainActivity decides what each kind does.
        main.runOnUiThread(new MainActivityTask(main, 9));
    }

    @Override
    public final void onAudioTranscriptCompleted(String content) {
        MainActivity main = this.activity;
        // Kind 4 for a completed transcript and kind 1 for an update match the kinds that
        // onWebSocketMessage posts when it reads the same raw transcript events.
        main.runOnUiThread(new ActivityEventTask(main, content, 4));
    }

    @Override
    public final void onAudioTranscriptUpdate(String content) {
        MainActivity main = this.activity;
        main.runOnUiThread(new ActivityEventTask(main, content, 1));
    }

    @Override
    public final void onChatCancelled(boolean cancelled) {
        MainActivity main = this.activity;
        main.runOnUiThread(new MainActivityTask(main, 7));
    }

    @Override
    public final void onChatCompleted(String chatId, Map usage) {
        MainActivity main = this.activity;
        main.runOnUiThread(new MainActivityTask(main, 11));
    }

    @Override
    public final void onChatConfigUpdated(String message) {
    }

    @Override
    public final void onChatCreated(String logId) {
    }

    @Override
    public final void onChatFailed(String chatId, int code, String errorMsg) {
        MainActivity main = this.activity;
        main.runOnUiThread(new ChatErrorRunnable(chatId, code, errorMsg, main));
    }

    @Override
    public final void onChatInProgress(String chatId) {
    }

    @Override
    public final void onConversationCleared(boolean cleared) {}

    @Override
    public final void onError(String message) {
        MainActivity main = this.activity;
        // Here the message comes before the activity in the constructor, the reverse of the
        // transcript calls; onWebSocketError uses the same order with kind 5.
        main.runOnUiThread(new ActivityEventTask(message, main, 2));
    }

    @Override
    public final void onMessageCompleted(String messageId, String content, String type) {
    }

    @Override
    public final void onMessageDelta(String content, String role, String type) {
    }

    @Override
    public final void onRequiresAction(String chatId, List toolCalls) {
    }

    @Override
    public final void onSubtitleReceived(String content, String role) {
        MainActivity main = this.activity;
        main.runOnUiThread(new ActivityEventTask(main, content, 3));
    }

    @Override
    public final void onUserSpeechStarted() {
        MainActivity main = this.activity;
        main.runOnUiThread(new MainActivityTask(main, 8));
    }

    @Override
    public final void onUserSpeechStopped() {
        MainActivity main = this.activity;
        main.runOnUiThread(new MainActivityTask(main, 12));
    }

    @Override
    public final void onVadRecordingStarting() {}

    @Override
    public final void onVadStateChanged(boolean active) {}

    @Override
    public final void onWebSocketClosed(int code, String reason) {
        MainActivity main = this.activity;
        // The close code and reason go to MainActivityCallback; onWebSocketClosing is empty, so
        // only the final close reaches the UI.
        main.runOnUiThread(new MainActivityCallback(code, reason, main));
    }

    @Override
    public final void onWebSocketClosing(int code, String reason) {
    }

    @Override
    public final void onWebSocketError(String error) {
        MainActivity main = this.activity;
        main.runOnUiThread(new ActivityEventTask(error, main, 5));
    }

    @Override
    public final void onWebSocketMessage(String data) {
        String eventType;
        String text;
        try {
            // optString yields an empty string when event_type is absent; a parse failure sets
            // "?", which matches no check below and is only logged in the final branch.
            eventType = new JSONObject(data).optString("event_type");
        } catch (Throwable e) {
            eventType = "?";
        }
        if (Intrinsics.areEqual(eventType, "conversation.audio.delta")) {
            // audioDeltaCount is only incremented here and is never reset in this class.
            activity.audioDeltaCount++;
            // The counter is incremented before the test, so the 1st, 21st, 41st delta are logged:
            // 21 % 20 == 1 logs, 22 % 20 == 2 does not.
            if (activity.audioDeltaCount % 20 == 1) {
                Log.d("TalkBot", "WS事件: audio.delta #" + activity.audioDeltaCount + " len=" + data.length());
            }
            // rebuildAudioTrack may return null; then play is skipped, but the count is still kept
            // and kind 13 is still posted below.
            AudioTrack track = activity.rebuildAudioTrack();
            if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                try {
                    // play() runs only when the track is not already playing, so repeated deltas
                    // do not restart it; a failure is only logged.
                    track.play();
                } catch (Throwable e) {
                    Log.w("TalkBot", "启动播放失败", e);
                }
            }
            MainActivity main = this.activity;
            main.runOnUiThread(new MainActivityTask(main, 13));
        } else if (Intrinsics.areEqual(eventType, "conversation.audio.completed")) {
            Log.d("TalkBot", "WS事件: conversation.audio.completed");
            // 短句补播：SDK 仍处于预缓冲且没有取消时，用反射取出 initialAudioBuffer，
            // 直接交给 SDK 内部的解码播放方法。
            if (activity.sdk != null) {
                // Each lookup below reaches private CozeSocketSdk members by name. If a name is
                // missing, NoSuchFieldException or NoSuchMethodException lands in the outer catch,
                // which only logs, and kind 14 is still posted afterwards.
                try {
                    Field fCanceled = CozeSocketSdk.class.getDeclaredField("isCancelled");
                    fCanceled.setAccessible(true);
                    if (!fCanceled.getBoolean(activity.sdk)) {
                        // 只有 SDK 没有 cancel 时才认为"这一句还活着"
                        Field fBuffering = CozeSocketSdk.class.getDeclaredField("isInitialBuffering");
                        fBuffering.setAccessible(true);
                        // If isInitialBuffering is false, the SDK's fields are left untouched and
                        // only the UI task runs.
                        if (fBuffering.getBoolean(activity.sdk)) {
                            Field fBuffers = CozeSocketSdk.class.getDeclaredField("initialAudioBuffer");
                            fBuffers.setAccessible(true);
                            // A value that is not an ArrayList leaves buffers null, so nothing is
                            // changed.
                            Object bufObj = fBuffers.get(activity.sdk);
                            @SuppressWarnings("unchecked")
                            ArrayList<byte[]> buffers =
                                    bufObj instanceof ArrayList ? (ArrayList<byte[]>) bufObj : null;
                            if (buffers != null) {
                                if (buffers.isEmpty()) {
                                    // 缓冲为空：只退出预缓冲状态
                                    fBuffering.setBoolean(activity.sdk, false);
                                } else {
                                    // 取出缓冲里的音频包，退出预缓冲状态
                                    ArrayList<byte[]> snapshot = new ArrayList<byte[]>(buffers);
                                    // The copy is taken before clear(), so the packets survive
                                    // both for replay and for putting back if the track is not
                                    // ready.
                                    buffers.clear();
                                    fBuffering.setBoolean(activity.sdk, false);
                                    // 确保播放器在播放
                                    boolean trackReady = false;
                                    // trackReady becomes true only if the track already plays or
                                    // play() succeeds; a null track or a failing play() leaves it
                                    // false.
                                    AudioTrack track = activity.rebuildAudioTrack();
                                    if (track != null) {
                                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                            try {
                                                track.play();
                                                trackReady = true;
                                            } catch (Throwable e) {
                                                Log.w("TalkBot", "启动播放失败", e);
                                            }
                                        } else {
                                            trackReady = true;
                                        }
                                    }
                                    if (!trackReady) {
                                        // 播放器还没准备好：把音频放回缓冲，恢复预缓冲状态
                                        buffers.addAll(snapshot);
                                        // Restoring both the packets and the flag returns the SDK
                                        // to its state before this event; for example, 3 packets
                                        // stay queued for a later attempt.
                                        fBuffering.setBoolean(activity.sdk, true);
                                        Log.w("TalkBot", "短句补播时播放器没准备好，音频先留着");
                                    } else {
                                        Field fPlaying = CozeSocketSdk.class.getDeclaredField("isPlaying");
                                        fPlaying.setAccessible(true);
                                        fPlaying.setBoolean(activity.sdk, true);
                                        // 直接调用 SDK 内部的解码播放方法
                                        Method mDecode = CozeSocketSdk.class.getDeclaredMethod(
                                                "decodeAndPlayOpusData", byte[].class);
                                        mDecode.setAccessible(true);
                                        // Each packet is decoded in its own try, so if the 2nd of
                                        // 5 fails it is logged and the remaining 3 are still
                                        // played.
                                        for (byte[] pkt : snapshot) {
                                            try {
                                                mDecode.invoke(activity.sdk, new Object[]{pkt});
                                            } catch (Throwable e) {
                                                Log.w("TalkBot", "短句补播一包失败", e);
                                            }
                                        }
                                        // The reported count is the snapshot size, which includes
                                        // any packets whose decode failed.
                                        Log.d("TalkBot", "这一句只有 " + snapshot.size() + " 个音频包，不够预缓冲，已直接补播");
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.w("TalkBot", "短句补播没做成（SDK 结构可能变了）", e);
                }
            }
            MainActivity main = this.activity;
            // Kind 14 is posted whether sdk was null, the flush succeeded, or reflection failed.
            main.runOnUiThread(new MainActivityTask(main, 14));
        } else {
            // StringsKt.take keeps the first 600 characters of the payload; a shorter message is
            // logged whole.
            Log.d("TalkBot", "WS事件: " + eventType + " | " + StringsKt.take(data, 600));
            // Event types are tested with separate ifs rather than else-if; each compares against
            // different literals, so at most one of them acts on a given message.
            if (Intrinsics.areEqual(eventType, "chat.updated")) {
                // 诊断：打印服务端实际生效的配置
                JSONObject dataObj = null;
                try {
                    // A parse failure leaves dataObj null, so every value in the diagnostic line
                    // below prints as null.
                    dataObj = new JSONObject(data).optJSONObject("data");
                } catch (Throwable ignored) {}
                JSONObject spk = dataObj == null ? null : dataObj.optJSONObject("output_audio");
                JSONObject tdCfg = dataObj == null ? null : dataObj.optJSONObject("turn_detection");
                // A missing turn_detection object leaves td null, which skips the error log below.
                String td = tdCfg == null ? null : tdCfg.optString("type");
                Log.d("TalkBot", "服务端生效：asr=" + (dataObj == null ? null : dataObj.optJSONObject("asr_config"))
                        + " 音色=" + (spk == null ? null : spk.optString("voice_id"))
                        + " 语速=" + (spk == null ? null : spk.optInt("speech_rate"))
                        + " codec=" + (spk == null ? null : spk.optString("codec"))
                        + " opus=" + (spk == null ? null : spk.optJSONObject("opus_config"))
                        + " 断句=" + td);
                // 断句模式不是 server_vad 时记一条错误日志
                if (td != null && !td.equals("server_vad")) {
                    Log.e("TalkBot", "⚠ 断句模式变成了 " + td + " —— 本地 VAD 已被排除，需要把 yamnet 依赖加回来");
                }
                // 第一次收到 chat.updated 时通知界面会话已就绪
                if (!activity.sessionReady) {
                    // sessionReady is never reset in this class, so later chat.updated events are
                    // only logged.
                    activity.sessionReady = true;
                    MainActivity main = this.activity;
                    main.runOnUiThread(new MainActivityTask(main, 5));
                }
            }
            if (Intrinsics.areEqual(eventType, "conversation.audio_transcript.update") || Intrinsics.areEqual(eventType, "conversation.audio_transcript.completed")) {
                try {
                    JSONObject dataObj = new JSONObject(data).optJSONObject("data");
                    text = dataObj != null ? dataObj.optString("content") : null;
                    if (text == null) {
                        text = "";
                    }
                } catch (Throwable e) {
                    text = "";
                }
                // A missing data object or content gives empty text, and empty text posts nothing;
                // completed events use kind 4 and updates use kind 1.
                if (text.length() > 0) {
                    MainActivity main = this.activity;
                    main.runOnUiThread(new ActivityEventTask(main, text, Intrinsics.areEqual(eventType, "conversation.audio_transcript.completed") ? 4 : 1));
                }
            }
            if (Intrinsics.areEqual(eventType, "conversation.chat.canceled")) {
                int code = 0;
                try {
                    JSONObject dataObj = new JSONObject(data).optJSONObject("data");
                    if (dataObj != null) {
                        code = dataObj.optInt("code");
                    }
                } catch (Throwable ignored) {}
                // Only code 2 in the canceled event's data posts kind 6; a missing or unparsable
                // code stays 0 and does nothing.
                if (code == 2) {
                    MainActivity main = this.activity;
                    main.runOnUiThread(new MainActivityTask(main, 6));
                }
            }
            if (Intrinsics.areEqual(eventType, "error") || Intrinsics.areEqual(eventType, "conversation.chat.failed")) {
                int code = 0;
                try {
                    JSONObject dataObj = new JSONObject(data).optJSONObject("data");
                    if (dataObj != null) {
                        code = dataObj.optInt("code");
                    }
                } catch (Throwable ignored) {}
                // Only this exact code posts StartRecordRetry with the activity, the code and 1;
                // any other code is only logged above.
                if (code == 717990703) {
                    MainActivity main = this.activity;
                    main.runOnUiThread(new StartRecordRetry(main, code, 1));
                }
            }
        }
    }

    @Override
    public final void onWebSocketOpen(String message) {
        MainActivity main = this.activity;
        main.runOnUiThread(new MainActivityTask(main, 10));
    }
}
