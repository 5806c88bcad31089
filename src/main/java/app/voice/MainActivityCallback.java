/*
 * Wraps a deferred MainActivity action as a Runnable: the constructor used fixes kind, and run
 * dispatches on it. Kind 0 resends a photo question for a file id; any other kind handles a
 * WebSocket close by reconnecting unless a dial is in progress.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.garrolin.aivoice.MainActivity;

/**
 * MainActivity 的 Runnable 适配器，按 kind 分派。
 */
public final class MainActivityCallback implements Runnable {
    public final int kind;
    public final int code;
    public final String value;
    public final MainActivity activity;

    /** kind 1：WebSocket 关闭事件。 */
    public MainActivityCallback(int code, String reason, MainActivity mainActivity) {
        this.kind = 1;
        this.code = code;
        this.value = reason;
        this.activity = mainActivity;
    }

    /** kind 0：按文件 id 调用 sendPhotoQuestion。 */
    public MainActivityCallback(MainActivity mainActivity, int sequence, String fileId) {
        this.kind = 0;
        this.activity = mainActivity;
        this.code = sequence;
        this.value = fileId;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                String fileId = this.value;
                Intrinsics.checkNotNullParameter(fileId, "$fileId");
                // The activity's handle to this queued task is dropped first, since the task is
                // now running.
                mainActivity.photoResendTask = null;
                mainActivity.sendPhotoQuestion(this.code, fileId);
                return;
            default:
                String reason = this.value;
                Intrinsics.checkNotNullParameter(reason, "$reason");
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                Log.d("ChatDemo", "WebSocket 关闭: " + this.code + " " + reason);
                // While askStarted is set, the close belongs to the old connection, so it is
                // ignored without touching state.
                if (mainActivity.askStarted) {
                    Log.d("ChatDemo", "拨号中，忽略旧连接的关闭事件");
                    return;
                }
                // Otherwise recording is cancelled, the state shows CONNECTING and a reconnect is
                // scheduled, in that order.
                mainActivity.cancelRecordingTask();
                mainActivity.setState(SessionState.CONNECTING);
                MainActivity.scheduleReconnect(mainActivity);
                return;
        }
    }
}
