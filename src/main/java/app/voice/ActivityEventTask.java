/*
 * Runs one SDK callback for MainActivity, carrying the callback's string in payload and choosing
 * the action by kind. Most branches act only while the activity reports itself busy, so events
 * that arrive after a session has ended leave the screen unchanged. Recognized text is set as the
 * user line of the activity's TypewriterController. Reply text is appended to a pending buffer
 * that a single typing loop drains. Errors either go to the activity's retry and reconnect logic
 * or show a short retry toast.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.util.Log;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;

/**
 * 处理 SDK 回调的 Runnable，按 kind 分流到活动的各个动作。
 */
public final class ActivityEventTask implements Runnable {
    /**
     * 0 is a photo question, 1 user text, 2 an SDK error, 3 reply text, 4 a finished transcript,
     * and any other value a WebSocket error.
     */
    public final int kind;

    /** 宿主活动。 */
    public final MainActivity activity;
    /** 携带的字符串：识别文本、回复文本或错误说明。 */
    public final String payload;

    public ActivityEventTask(MainActivity activity, String payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the other constructor; only the argument order differs, and run
     * behaves the same either way.
     */
    public ActivityEventTask(String payload, MainActivity activity, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // The payload is the question text and goes to askWithPhoto unchanged, with both
                // boolean flags fixed to true.
                String question = this.payload;
                Intrinsics.checkNotNullParameter(question, "$q");
                activity.askWithPhoto(question, true, true);
                return;
            }
            case 1: {
                // 用户说的话显示到字幕
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String content = this.payload;
                Intrinsics.checkNotNullParameter(content, "$content");
                if (activity.isBusy()) {
                    TypewriterController subtitles = activity.subtitles;
                    if (subtitles == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                        throw null;
                    }
                    subtitles.setUserText(content);
                }
                return;
            }
            case 2: {
                // SDK 报错：错误码 717990703 先交给活动处理，没处理掉就提示用户再说一次
                String message = this.payload;
                Intrinsics.checkNotNullParameter(message, "$message");
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Log.e("GarrolinAIVoice", "SDK 报错: ".concat(message));
                if (StringsKt.contains(message, "717990703", false) && MainActivity.retryPhotoQuestion(activity, 717990703)) {
                    return;
                }
                // Outside a busy session the error is only logged and never shown to the user.
                if (activity.isBusy()) {
                    Toast.makeText(activity, "刚才没听清，再说一次试试", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                // AI 回复的文字：切到回复状态，追加到字幕并开始逐字显示
                MainActivity activity = this.activity;
                String content = this.payload;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(content, "$content");
                if (activity.isBusy()) {
                    SessionState sessionState = activity.state;
                    // Only LISTENING or STARTING move to REPLYING. Further chunks that arrive
                    // while already REPLYING leave the state alone and are just appended.
                    if (sessionState == SessionState.LISTENING || sessionState == SessionState.STARTING) {
                        activity.setState(SessionState.REPLYING);
                    }
                    TypewriterController subtitles = activity.subtitles;
                    if (subtitles == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                        throw null;
                    }
                    // Chunks accumulate in pendingText in arrival order, so several callbacks that
                    // come before typing catches up join into one continuous text.
                    subtitles.pendingText.append(content);
                    // At most one give-up timer is pending at a time. A new one is posted 900 ms
                    // out only when none is queued and the stream has not started.
                    if (!subtitles.streamDone && subtitles.pendingGiveUp == null) {
                        SubtitleRunnable flushTask = subtitles.pendingGiveUp = new SubtitleRunnable(subtitles, 1);
                        subtitles.subtitleView.postDelayed(flushTask, 900L);
                    }
                    // typing is set before typeNext runs, so a chunk that arrives mid-run only
                    // appends and does not start a second typing loop.
                    if (!subtitles.typing) {
                        subtitles.typing = true;
                        subtitles.typeNext();
                    }
                }
                return;
            }
            case 4: {
                // 单句识别完成
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String content = this.payload;
                Intrinsics.checkNotNullParameter(content, "$content");
                Log.d("GarrolinAIVoice", "SDK 回调 onAudioTranscriptCompleted（原始事件那一路也会送一次，去重）");
                // No filtering happens here: every delivery, including a repeat of the same
                // sentence, is passed to handleRecognizedText.
                MainActivity.handleRecognizedText(activity, content);
                return;
            }
            default: {
                // WebSocket 出错：拨号中忽略，否则回到连接中并重连
                String error = this.payload;
                Intrinsics.checkNotNullParameter(error, "$error");
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Log.e("GarrolinAIVoice", "WebSocket 错误: ".concat(error));
                // While askStarted is set, the error is attributed to an old connection and the
                // session is left untouched.
                if (activity.askStarted) {
                    Log.d("GarrolinAIVoice", "拨号中，忽略旧连接的错误");
                } else {
                    // Otherwise recording stops first, the state falls back to CONNECTING, and
                    // only then is a reconnect scheduled.
                    activity.cancelRecordingTask();
                    activity.setState(SessionState.CONNECTING);
                    MainActivity.scheduleReconnect(activity);
                }
                return;
            }
        }
    }
}
