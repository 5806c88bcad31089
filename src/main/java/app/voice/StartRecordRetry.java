/*
 * Runs a deferred MainActivity step chosen by kind. Kind 0 tries to start recording, then retries
 * or gives up on failure; any other kind retries a photo question with the stored attempt number.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;
import android.widget.Toast;

import com.gizwits.cozeSocket.CozeSocketSdk;
import com.garrolin.aivoice.MainActivity;

import java.io.File;

import databinding.ActivityMainBinding;

/**
 * MainActivity 的 Runnable 适配器：kind 0 启动录音（失败时重试），其余补发照片提问。
 */
public final class StartRecordRetry implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int attempt;

    public StartRecordRetry(MainActivity mainActivity, int attempt, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                mainActivity.startRecordingTask = null;
                // The handle is cleared first, and the attempt is dropped unless the session is
                // still STARTING.
                if (mainActivity.state != SessionState.STARTING) return;
                CozeSocketSdk cozeSocketSdk = mainActivity.sdk;
                if (cozeSocketSdk == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sdk");
                    throw null;
                }
                // startRecord reports success as a boolean; false leads to the retry branch below.
                if (cozeSocketSdk.startRecord()) {
                    MainActivityTask mainActivityTask = mainActivity.startTimeoutTask;
                    if (mainActivityTask != null) {
                        ActivityMainBinding binding = mainActivity.binding;
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        // On success the dial timeout is cancelled, so it cannot end the session
                        // that has just started.
                        binding.root.removeCallbacks(mainActivityTask);
                    }
                    mainActivity.startTimeoutTask = null;
                    mainActivity.photoRetryCount = 0;
                    mainActivity.setState(SessionState.LISTENING);
                    File file = mainActivity.pendingPhotoFile;
                    if (file == null) return;
                    // The pending photo is cleared before upload, so it is sent only once.
                    mainActivity.pendingPhotoFile = null;
                    mainActivity.uploadPhoto(file);
                    return;
                }
                int i = this.attempt;
                // Attempts of 4 and above give up, tell the user and stop listening with false;
                // lower attempts reschedule with attempt + 1.
                if (i >= 4) {
                    Log.e("ChatDemo", "startRecord 多次失败");
                    Toast.makeText(mainActivity, "麦克风没准备好，再点一下试试", Toast.LENGTH_SHORT).show();
                    mainActivity.stopListening(false);
                    return;
                } else {
                    int i2 = i + 1;
                    mainActivity.scheduleRecording(i2);
                    return;
                }
            }
            default:
                Intrinsics.checkNotNullParameter(mainActivity, "this$0");
                MainActivity.retryPhotoQuestion(mainActivity, this.attempt);
                return;
        }
    }
}
