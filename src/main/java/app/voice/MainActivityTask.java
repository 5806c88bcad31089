/*
 * Wraps each deferred MainActivity action as a Runnable posted on the root view; the taskId given
 * to the constructor picks the action in run. The actions cover session timeouts, token renewal,
 * interruption, end of reply playback with subtitle speed calibration, connection setup and
 * speaker volume. Several cases first clear the activity field that holds their own task, so that
 * field is null once the task has run. A null binding or subtitles ends in Kotlin's
 * uninitialized-property exception.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.gizwits.cozeSocket.CozeSocketSdk;
import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.R;

import java.util.Arrays;

import databinding.ActivityMainBinding;

/**
 * MainActivity 的 Runnable 适配器，按 taskId 分派。
 */
public final class MainActivityTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity ma, int taskId) {
        this.taskId = taskId;
        this.activity = ma;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (taskId) {
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Silence timeout: the handle is cleared, then the session ends.
                activity.listeningTimeoutTask = null;
                Log.d("ChatDemo", "会话静默超时，自动结束会话");
                activity.endSession();
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.tokenRenewalTask = null;
                // Once the activity is no longer alive nothing is rescheduled, which ends the
                // renewal chain.
                if (!activity.activityAlive) return;
                int ordinal = activity.state.ordinal();
                // State ordinals 0 and 2 allow refreshing now; any other state defers the refresh.
                if (ordinal == 0 || ordinal == 2) {
                    Log.d("ChatDemo", "凭证续期：重新取证");
                    // The pending flag is cleared because the refresh happens right here.
                    activity.tokenRefreshPending = false;
                    activity.refreshToken();
                    // Any task already stored in tokenRenewalTask is removed first, so at most one
                    // renewal stays queued.
                    MainActivityTask mainActivityTask = activity.tokenRenewalTask;
                    if (mainActivityTask != null) {
                        ActivityMainBinding binding = activity.binding;
                        if (binding == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("binding");
                            throw null;
                        }
                        binding.root.removeCallbacks(mainActivityTask);
                    }
                    MainActivityTask mainActivityTask2 = new MainActivityTask(activity, 1);
                    activity.tokenRenewalTask = mainActivityTask2;
                    ActivityMainBinding binding2 = activity.binding;
                    if (binding2 != null) {
                        // The next renewal runs in 50 × 60000 = 3,000,000 ms, fifty minutes.
                        binding2.root.postDelayed(mainActivityTask2, 50 * 60000L);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                }
                Log.d("ChatDemo", "凭证续期：会话进行中（state=" + activity.state + "），推迟");
                // Mid-session the refresh is only marked pending, and this task retries in one
                // minute (60000 ms), replacing any renewal already queued.
                activity.tokenRefreshPending = true;
                MainActivityTask mainActivityTask3 = activity.tokenRenewalTask;
                if (mainActivityTask3 != null) {
                    ActivityMainBinding binding3 = activity.binding;
                    if (binding3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("binding");
                        throw null;
                    }
                    binding3.root.removeCallbacks(mainActivityTask3);
                }
                MainActivityTask mainActivityTask4 = new MainActivityTask(activity, 1);
                activity.tokenRenewalTask = mainActivityTask4;
                ActivityMainBinding binding4 = activity.binding;
                if (binding4 != null) {
                    binding4.root.postDelayed(mainActivityTask4, 1 * 60000L);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            case 2: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Refreshes the token with no state check and no rescheduling.
                activity.refreshToken();
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.replyTimeoutTask = null;
                // Reply timeout: it acts only if the state is still REPLYING; otherwise the reply
                // already ended and nothing happens.
                if (activity.state != SessionState.REPLYING) return;
                Log.w("ChatDemo", "这一轮 18000ms 没有任何语音，放弃，退回聆听");
                activity.photoFollowUpPending = false;
                TypewriterController typewriterController = activity.subtitles;
                if (typewriterController == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                // The subtitles are cleared and replaced by the timeout placeholder before the
                // state returns to LISTENING.
                typewriterController.reset();
                TypewriterController typewriterController2 = activity.subtitles;
                if (typewriterController2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                String string = activity.getString(R.string.subtitle_reply_timeout);
                typewriterController2.setPlaceholder(string);
                activity.setState(SessionState.LISTENING);
                return;
            }
            case 4: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.startTimeoutTask = null;
                // Dial timeout: askStarted still true means the start never completed. Clearing it
                // stops a late close event or connection setup from acting on this dial, and any
                // photo waiting to go with it is dropped.
                if (!activity.askStarted) return;
                activity.askStarted = false;
                Log.w("ChatDemo", "拨号超时，退回待机");
                Toast.makeText(activity, "没连上，再按一次试试", Toast.LENGTH_SHORT).show();
                activity.pendingPhotoFile = null;
                activity.stopListening(true);
                return;
            }
            case 5: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Sends the voice configuration, labelled with the connection-established reason.
                activity.pushVoiceConfig("连接建立");
                return;
            }
            case 6: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Cases 6 and 7 both resend the pending photo.
                MainActivity.resendPendingPhoto(activity);
                return;
            }
            case 7: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                MainActivity.resendPendingPhoto(activity);
                return;
            }
            case 8: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Interruption: it is ignored unless the activity is busy, and in any busy state
                // the subtitles and user text are cleared.
                if (!activity.isBusy()) return;
                TypewriterController typewriterController3 = activity.subtitles;
                if (typewriterController3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                typewriterController3.reset();
                TypewriterController typewriterController4 = activity.subtitles;
                if (typewriterController4 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                typewriterController4.setUserText("");
                if (activity.state == SessionState.REPLYING) {
                    CozeSocketSdk cozeSocketSdk = activity.sdk;
                    if (cozeSocketSdk != null) {
                        try {
                            // During a reply the SDK's playback buffers are emptied, and a failure
                            // there is only logged. The audio track is rebuilt only when the sdk
                            // exists.
                            cozeSocketSdk.clearBuffers();
                        } catch (Exception e) {
                            Log.w("ChatDemo", "打断时清播放缓冲失败", e);
                        }
                        activity.rebuildAudioTrack();
                    }
                    activity.photoFollowUpPending = false;
                    activity.setState(SessionState.LISTENING);
                }
                // The listening timeout is cancelled for every busy state, not only REPLYING.
                activity.cancelListeningTimeout();
                return;
            }
            case 9: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Log.d("ChatDemo", "语音播放结束");
                activity.photoFollowUpPending = false;
                TypewriterController typewriterController5 = activity.subtitles;
                if (typewriterController5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                // Speed calibration runs only after the text stream has finished. expectedSeconds
                // is charTime plus 1/(rate × speedRatio) for each pending character, using
                // latinRate for characters below 11904 and cjkRate for the rest.
                if (typewriterController5.streamDone) {
                    double elapsedSeconds = (SystemClock.elapsedRealtime() - typewriterController5.typeStartAt) / 1000.0;
                    double expectedSeconds = typewriterController5.charTime;
                    StringBuilder pendingText = typewriterController5.pendingText;
                    for (int i2 = 0; i2 < pendingText.length(); i2++) {
                        expectedSeconds += 1.0 / ((pendingText.charAt(i2) < 11904 ? typewriterController5.latinRate : typewriterController5.cjkRate) * typewriterController5.speedRatio);
                    }
                    // Short replies (expected ≤ 0.8 s or elapsed < 1 s) leave speedScale
                    // unchanged, and so do ratios outside 0.6–2.5.
                    if (expectedSeconds > 0.8 && elapsedSeconds >= 1.0) {
                        double ratio = elapsedSeconds / expectedSeconds;
                        if (0.6 <= ratio && ratio <= 2.5) {
                            double newScale = 0.5;
                            // The new scale averages the measured ratio with the old scale.
                            // Example: expected 2.0 s and elapsed 3.0 s give ratio 1.5; with
                            // speedScale 1.0, blended = 0.75 + 0.5 = 1.25.
                            double blended = ratio * 0.5 + typewriterController5.speedScale * 0.5;
                            // 限制在 0.5 ~ 2.0 之间
                            if (!(blended < 0.5)) {
                                newScale = 2.0;
                                if (!(blended > 2.0)) {
                                    newScale = blended;
                                }
                            }
                            typewriterController5.speedScale = newScale;
                            Log.d("ChatDemo", String.format("字幕微调 → %.2f（查表预计 %.1f 秒，实际 %.1f 秒）", Arrays.copyOf(new Object[]{Double.valueOf(newScale), Double.valueOf(expectedSeconds), Double.valueOf(elapsedSeconds)}, 3)));
                        }
                    }
                }
                // The stream flag is reset before flushing, so a later end of playback calibrates
                // only if a new stream completes.
                typewriterController5.streamDone = false;
                typewriterController5.cancelStart();
                typewriterController5.flushPending();
                TypewriterController typewriterController6 = activity.subtitles;
                if (typewriterController6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
                typewriterController6.flushPending();
                // Only a REPLYING state moves back to LISTENING; other states are left as they
                // are.
                if (activity.state != SessionState.REPLYING) return;
                activity.setState(SessionState.LISTENING);
                return;
            }
            case 10: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Connection setup: the token, reconnect and session flags are reset and any
                // pending reconnect is cancelled. If a dial was started, recording is scheduled
                // from attempt 0; otherwise listening stops.
                activity.refreshingToken = false;
                activity.reconnectAttempts = 0;
                activity.sessionReady = false;
                activity.cancelReconnect();
                if (activity.askStarted) {
                    activity.askStarted = false;
                    activity.scheduleRecording(0);
                    return;
                } else {
                    activity.stopListening(true);
                    return;
                }
            }
            case 11: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Clears the photo follow-up flag and flushes the subtitles' pending text.
                activity.photoFollowUpPending = false;
                TypewriterController typewriterController7 = activity.subtitles;
                if (typewriterController7 != null) {
                    typewriterController7.flushPending();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                    throw null;
                }
            }
            case 12: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Moves LISTENING to REPLYING; any other state is left unchanged.
                if (activity.state != SessionState.LISTENING) return;
                activity.setState(SessionState.REPLYING);
                return;
            }
            case 13: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Case 13 and any other id raise the speaker volume.
                MainActivity.boostSpeakerVolume(activity);
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                MainActivity.boostSpeakerVolume(activity);
                return;
            }
        }
    }
}
