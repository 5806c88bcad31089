/*
 * Runs the voice chat screen on top of a Coze socket SDK. refreshToken loads credentials in the
 * background through taskRunner, and SDK events arrive through CozeSocketEventHandler. setState
 * moves the screen between SessionState values, and each state's timeouts and retries are
 * Runnables posted on binding.root and cancelled by the reference kept in a field. A captured
 * photo is uploaded, and the next recognized sentence is sent together with the photo's file id
 * over the SDK's private WebSocket, which is reached by reflection. photoSequence numbers each
 * photo context so that late results for an abandoned photo can be told apart.
 */
package com.garrolin.aivoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.voice.ActivityCallCanceller;
import app.voice.ActivityClickListener;
import app.voice.ActivityEventTask;
import app.voice.CozeSocketEventHandler;
import app.voice.CredentialLoader;
import app.voice.LoopVideoPlayer;
import app.voice.MainActivityCallback;
import app.voice.MainActivityHandler;
import app.voice.MainActivityTask;
import app.voice.MediaResultHandler;
import app.voice.PhotoCaptureLayer;
import app.voice.SessionState;
import app.voice.SmallImageFilter;
import app.voice.StartRecordRetry;
import app.voice.TypewriterController;
import app.voice.VoiceTaskContinuation;

import com.gizwits.cozeSocket.CozeSocketSdk;

import databinding.ActivityMainBinding;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面：连上扣子智能体，按一下说话、听它回答并逐字显示字幕，也可以拍张照片问它。
 */
public final class MainActivity extends AppCompatActivity {
    /** 扣子访问令牌。 */
    public static String accessToken = "";
    /** 智能体名字。 */
    public static String agentName = "";
    /** 扣子会话 id。 */
    public static String conversationId = "";
    /** 智能体默认音色 id。 */
    public static String defaultVoiceId = "";
    /** 扣子 bot id。 */
    public static String botId = "";
    /** 上传照片用的扣子访问令牌。 */
    public static String uploadToken = "";
    /** 设置页清除了聊天记录，回到主界面时清掉字幕。 */
    public static boolean historyCleared;

    /** A photo question that fails with 717990703 is asked again at most this many times. */
    private static final int PHOTO_RETRY_LIMIT = 2;

    /**
     * AsyncWork checks this canceller before delivering a result, so background loads finishing
     * after cancelPending in onDestroy reach no callback.
     */
    public final ActivityCallCanceller taskRunner = new ActivityCallCanceller(this);
    public ActivityMainBinding binding;
    public CozeSocketSdk sdk;
    public TypewriterController subtitles;
    public PhotoCaptureLayer camera;
    public LoopVideoPlayer videoPlayer;
    public OnBackPressedCallback backPressCallback;
    /**
     * Lazy, so the loader runs only when getValue is first called, which happens in onCreate.
     */
    public Lazy wakeWordEnabled;
    public SessionState state = SessionState.CONNECTING;

    /**
     * Cleared first in onDestroy so scheduleReconnect stops posting new attempts afterwards.
     */
    public boolean activityAlive;
    public boolean skipNextStop;
    public boolean askStarted;
    public boolean sessionReady;
    /**
     * While true, refreshToken returns at once instead of starting a second credential load.
     */
    public boolean refreshingToken;
    /**
     * A renewal deferred during a conversation; endSession runs it once the conversation ends.
     */
    public boolean tokenRefreshPending;
    public int reconnectAttempts;
    public int audioDeltaCount;

    /**
     * Each delayed task is kept so it can be removed from binding.root's queue; null means none is
     * pending.
     */
    public MainActivityTask tokenRenewalTask;
    public MainActivityTask startTimeoutTask;
    public MainActivityTask listeningTimeoutTask;
    public MainActivityTask replyTimeoutTask;
    public MainActivityTask reconnectTask;
    public StartRecordRetry startRecordingTask;
    public MainActivityCallback photoResendTask;
    public ActivityEventTask photoRetryTask;

    public File cacheFile;
    public File pendingPhotoFile;
    /**
     * File id of the uploaded photo; while set, a recognized sentence is asked together with this
     * photo.
     */
    public String pendingPhotoId;
    /**
     * A sentence heard while the photo was still uploading, kept to be asked once the upload
     * finishes.
     */
    public String deferredQuestion;
    public String photoQuestion;
    public boolean photoUploading;
    public boolean photoFollowUpPending;
    /**
     * Raised by every upload and by clearPhotoContext; a callback carrying an older number belongs
     * to a photo context that is gone.
     */
    public int photoSequence;
    public int photoRetryCount;
    public int askSequence;
    public long photoTimestamp;

    /**
     * Last sentence and its elapsedRealtime time, used to drop the same sentence arriving twice
     * within 3 seconds.
     */
    public String lastRecognizedText;
    public long lastRecognizedAt;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        // Uses binding.root, so it must run after setContentView.
        hideSystemBars();
        activityAlive = true;

        subtitles = new TypewriterController(binding.subtitleText, binding.userText);
        videoPlayer = new LoopVideoPlayer(binding.videoView, R.raw.companion_loop);
        camera = new PhotoCaptureLayer(this, binding.photoLayer, binding.cameraPreview, binding.shutterButton, binding.flashView, new MainActivityHandler(this, 2), new MainActivityHandler(this, 3));
        // Registered disabled, so Back behaves normally until the callback is enabled; once
        // enabled, Back hides the camera layer instead of leaving.
        backPressCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                camera.hide();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        binding.talkButton.setOnClickListener(new ActivityClickListener(this, 0));
        binding.cameraButton.setOnClickListener(new ActivityClickListener(this, 1));
        binding.photoView.setOnClickListener(new ActivityClickListener(this, 2));
        binding.settingsButton.setOnClickListener(new ActivityClickListener(this, 3));

        // 上次没删掉的压缩照片
        File[] leftovers = new File(getCacheDir(), "photos").listFiles(new SmallImageFilter());
        if (leftovers != null) {
            for (File leftover : leftovers) {
                leftover.delete();
            }
        }
        wakeWordEnabled = LazyKt.lazy(new CredentialLoader(this, 1));
        // Reading the value here forces the lazy load during onCreate.
        Log.d("GarrolinAIVoice", "唤醒词：" + wakeWordEnabled.getValue());

        sdk = CozeSocketSdk.Companion.initialize(this, "https://agent.gizwitsapi.com/", "", "");
        sdk.setListener(new CozeSocketEventHandler(this));
        setState(SessionState.CONNECTING);
        refreshToken();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars can reappear after the window loses focus, so they are hidden again whenever focus
        // returns.
        if (hasFocus) {
            hideSystemBars();
        }
    }

    private void hideSystemBars() {
        // FLAG_LAYOUT_NO_LIMITS lets the content extend under the system bars, which are then
        // hidden and only shown briefly on a swipe.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), binding.root);
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);
        controller.hide(WindowInsetsCompat.Type.systemBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The flag is static so the settings screen can set it; it is cleared here so the
        // subtitles are reset only once.
        if (historyCleared) {
            historyCleared = false;
            subtitles.reset();
            subtitles.setUserText("");
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Opening Settings sets skipNextStop, so a trip there keeps the session.
        if (skipNextStop) {
            skipNextStop = false;
            return;
        }
        // Only a conversation that is starting, listening or replying is ended; an idle session is
        // left alone.
        if (isBusy()) {
            endSession();
        }
    }

    @Override
    public final void onDestroy() {
        // Every posted task is removed and the SDK released, so nothing runs against a destroyed
        // screen.
        activityAlive = false;
        binding.root.removeCallbacks(tokenRenewalTask);
        binding.root.removeCallbacks(startTimeoutTask);
        cancelReconnect();
        cancelRecordingTask();
        cancelListeningTimeout();
        taskRunner.cancelPending();
        videoPlayer.releasePlayer();
        if (sdk != null) {
            sdk.release();
            // Nulling sdk makes getWebSocket, rebuildAudioTrack and stopListening skip the SDK
            // from now on.
            sdk = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PERMISSION_GRANTED; an empty result array, as from an interrupted request, counts
        // as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == 0;
        if (!granted) {
            // 1002 is the camera request; any other code is reported as the microphone.
            Toast.makeText(this, requestCode == 1002 ? "没有相机权限，拍不了照" : "没有麦克风权限，听不到你说话", Toast.LENGTH_SHORT).show();
        } else if (requestCode == 1001) {
            // The grant only starts a conversation if the screen is still idle when the result
            // arrives.
            if (state == SessionState.IDLE) {
                startAsking();
            }
        } else if (requestCode == 1002) {
            camera.show();
        }
    }

    /** 切换对话状态：状态文字、对话按钮和两个超时。 */
    public final void setState(SessionState newState) {
        // Both timeouts are dropped first, so only the new state's timer (30 s listening, 18 s
        // replying) can fire.
        state = newState;
        cancelListeningTimeout();
        if (replyTimeoutTask != null) {
            binding.root.removeCallbacks(replyTimeoutTask);
            replyTimeoutTask = null;
        }
        switch (newState) {
            case CONNECTING:
                binding.statusText.setText(R.string.status_connecting);
                break;
            case IDLE:
                if (agentName.length() > 0) {
                    binding.statusText.setText(agentName);
                } else {
                    binding.statusText.setText(R.string.status_idle);
                }
                break;
            case STARTING:
                binding.statusText.setText(R.string.status_starting);
                break;
            case LISTENING:
                binding.statusText.setText(R.string.status_listening);
                listeningTimeoutTask = new MainActivityTask(this, 0);
                binding.root.postDelayed(listeningTimeoutTask, 30000L);
                break;
            case REPLYING:
                binding.statusText.setText(R.string.status_replying);
                replyTimeoutTask = new MainActivityTask(this, 3);
                binding.root.postDelayed(replyTimeoutTask, 18000L);
                break;
            default:
                // BLOCKED keeps the text its caller has just set.
                break;
        }
        // The talk button shows talk_end and is enabled while listening or replying, shows
        // talk_start and is enabled when idle, and is dimmed to 0.35 and disabled in any other
        // state, such as STARTING.
        boolean talking = newState == SessionState.LISTENING || newState == SessionState.REPLYING;
        binding.talkButton.setText(talking ? R.string.talk_end : R.string.talk_start);
        boolean enabled = talking || newState == SessionState.IDLE;
        binding.talkButton.setEnabled(enabled);
        binding.talkButton.setAlpha(enabled ? 1.0f : 0.35f);
        Log.d("GarrolinAIVoice", "状态 → " + newState);
    }

    /**
     * True for the three states in which a conversation is under way.
     */
    public final boolean isBusy() {
        return state == SessionState.STARTING || state == SessionState.LISTENING || state == SessionState.REPLYING;
    }

    /** 拨号：取新凭证、重连扣子，连上后开麦。 */
    public final void startAsking() {
        askStarted = true;
        setState(SessionState.STARTING);
        // Replacing an earlier timer keeps a single 15 s start timeout, even when asking is
        // started twice.
        if (startTimeoutTask != null) {
            binding.root.removeCallbacks(startTimeoutTask);
        }
        startTimeoutTask = new MainActivityTask(this, 4);
        binding.root.postDelayed(startTimeoutTask, 15000L);
        refreshToken();
    }

    public final void scheduleRecording(int attempt) {
        // Cancels the previous attempt, so at most one recording start is queued.
        cancelRecordingTask();
        startRecordingTask = new StartRecordRetry(this, attempt, 0);
        // Retries wait a little longer each time for the microphone.
        binding.root.postDelayed(startRecordingTask, attempt * 300L);
    }

    public final void cancelRecordingTask() {
        if (startRecordingTask != null) {
            binding.root.removeCallbacks(startRecordingTask);
            startRecordingTask = null;
        }
    }

    public final void cancelListeningTimeout() {
        if (listeningTimeoutTask != null) {
            binding.root.removeCallbacks(listeningTimeoutTask);
            listeningTimeoutTask = null;
        }
    }

    public final void cancelReconnect() {
        if (reconnectTask != null) {
            binding.root.removeCallbacks(reconnectTask);
            reconnectTask = null;
        }
    }

    /** 停止聆听回到待机；endRecord 为 true 时告诉 SDK 这一段录音结束了。 */
    public final void stopListening(boolean endRecord) {
        cancelRecordingTask();
        if (startTimeoutTask != null) {
            binding.root.removeCallbacks(startTimeoutTask);
            startTimeoutTask = null;
        }
        // sdk is null after onDestroy, so no end-of-record signal is sent then.
        if (endRecord && sdk != null) {
            sdk.endRecord();
        }
        subtitles.reset();
        subtitles.setUserText("");
        setState(SessionState.IDLE);
    }

    /** 结束这一次对话；对话中推迟的凭证续期在这里补上。 */
    public final void endSession() {
        Log.d("GarrolinAIVoice", "结束对话");
        askStarted = false;
        clearPhotoContext(true);
        // A chat is cancelled only while a reply is in progress.
        if (state == SessionState.REPLYING && sdk != null) {
            sdk.cancelChat(true);
        }
        stopListening(true);
        if (tokenRefreshPending) {
            tokenRefreshPending = false;
            refreshToken();
        }
    }

    /** 后台取设备凭证和扣子连接配置，成功后由 MainActivityHandler 1 连上。 */
    public final void refreshToken() {
        // Also guards against repeated calls from onCreate, startAsking and endSession while one
        // load is still running.
        if (refreshingToken) {
            return;
        }
        refreshingToken = true;
        taskRunner.startAsync(new CredentialLoader(this, 0), new MainActivityHandler(this, 1), new MainActivityHandler(this, 0));
    }

    /** 换新连接之前：停掉等着的重连，等新连接的 chat.updated。 */
    public final void prepareChat() {
        cancelReconnect();
        // Marks the session not ready until the new connection reports chat.updated, and restarts
        // the audio delta count.
        sessionReady = false;
        audioDeltaCount = 0;
    }

    public final void uploadPhoto(File file) {
        photoUploading = true;
        // Pre-incremented, so each upload gets a new number, which is passed to both result
        // handlers.
        int sequence = ++photoSequence;
        taskRunner.startAsync(new VoiceTaskContinuation(this, 2, file), new MediaResultHandler(this, sequence, 1), new MediaResultHandler(this, sequence, 0));
    }

    /**
     * 带着已上传的照片提问。quiet 时不把问题显示成孩子说的话，retry 时不重新计重问次数。
     */
    public final void askWithPhoto(String question, boolean quiet, boolean retry) {
        String fileId = pendingPhotoId;
        WebSocket webSocket = getWebSocket();
        // Needs both an uploaded photo and a live socket; otherwise the question is only logged.
        if (fileId == null || webSocket == null) {
            Log.w("GarrolinAIVoice", "没有照片或没连上，问不了：" + question);
            return;
        }
        String message;
        try {
            String content = new JSONArray()
                    .put(new JSONObject().put("type", "text").put("text", question))
                    .put(new JSONObject().put("type", "image").put("file_id", fileId)).toString();
            // The content field is itself a JSON string holding a text part and an image part; the
            // id counts asks, so the third ask is sent as photo-3.
            message = new JSONObject().put("id", "photo-" + ++askSequence).put("event_type", "conversation.message.create")
                    .put("data", new JSONObject().put("role", "user").put("content_type", "object_string").put("content", content)).toString();
        } catch (Exception e) {
            // JSONException is checked, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        boolean sent = webSocket.send(message);
        Log.d("GarrolinAIVoice", "带照片提问 ok=" + sent + " 问=" + question);
        // When the send fails, no follow-up state is recorded and the screen state stays as it
        // was.
        if (!sent) {
            return;
        }
        photoQuestion = question;
        photoFollowUpPending = true;
        // A retry keeps the running count, so retryPhotoQuestion's limit applies across repeated
        // retries.
        if (!retry) {
            photoRetryCount = 0;
        }
        subtitles.reset();
        if (!quiet) {
            subtitles.setUserText(question);
        }
        // Moving to REPLYING also starts the 18 s reply timeout; other states are left unchanged.
        if (state == SessionState.LISTENING || state == SessionState.STARTING) {
            setState(SessionState.REPLYING);
        }
    }

    /** 被取消的那一轮之后补问照片问题（MainActivityCallback 0）。 */
    public final void sendPhotoQuestion(int sequence, String fileId) {
        // Drops the resend if the follow-up was answered, or the photo context or file id changed
        // during the 600 ms wait.
        if (!photoFollowUpPending || sequence != photoSequence || !fileId.equals(pendingPhotoId) || photoQuestion == null) {
            return;
        }
        // Asked quietly because the child's question is already on screen, and as a retry so the
        // retry count is kept.
        askWithPhoto(photoQuestion, true, true);
    }

    /** 作废当前照片；byUser 时连显示的照片一起收掉。 */
    public final void clearPhotoContext(boolean byUser) {
        // Raising the sequence makes pending upload results and resend callbacks that carry the
        // old number stale.
        photoSequence++;
        photoUploading = false;
        pendingPhotoId = null;
        deferredQuestion = null;
        photoQuestion = null;
        photoFollowUpPending = false;
        if (photoResendTask != null) {
            binding.root.removeCallbacks(photoResendTask);
            photoResendTask = null;
        }
        if (photoRetryTask != null) {
            binding.root.removeCallbacks(photoRetryTask);
            photoRetryTask = null;
        }
        // Otherwise the displayed photo and its files stay so the child can still see it.
        if (byUser) {
            pendingPhotoFile = null;
            cacheFile = null;
            binding.photoView.setImageDrawable(null);
            binding.photoView.setVisibility(View.GONE);
        }
    }

    /** 把保存的音色和语速发给扣子（chat.update），断句和输出格式保持 SDK 的设置。 */
    public final void pushVoiceConfig(String reason) {
        WebSocket webSocket = getWebSocket();
        if (webSocket == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("voice_settings", MODE_PRIVATE);
        String voiceId = prefs.getString("voice_id", null);
        // A missing or empty saved voice falls back to the agent's default voice.
        if (voiceId == null || voiceId.length() == 0) {
            voiceId = defaultVoiceId;
        }
        int speechRate = prefs.getInt("speech_rate", -30);
        String message;
        try {
            JSONObject data = new JSONObject()
                    .put("turn_detection", new JSONObject().put("type", "server_vad").put("prefix_padding_ms", 300).put("silence_duration_ms", 300))
                    .put("output_audio", new JSONObject().put("codec", "opus")
                            .put("opus_config", new JSONObject().put("sample_rate", 16000).put("use_cbr", true).put("frame_size_ms", 60))
                            .put("speech_rate", speechRate).put("voice_id", voiceId));
            // The id includes the current time in milliseconds, so each push carries a different
            // id.
            message = new JSONObject().put("id", "voice-" + System.currentTimeMillis()).put("event_type", "chat.update").put("data", data).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A failed send is only logged; the voice settings are not retried.
        boolean sent = webSocket.send(message);
        Log.d("GarrolinAIVoice", "推送音色（" + reason + "）voice=" + voiceId + " rate=" + speechRate + " ok=" + sent);
    }

    /** SDK 私有的 webSocket。 */
    public final WebSocket getWebSocket() {
        if (sdk == null) {
            return null;
        }
        try {
            // Looked up by field name; if the SDK renames it, this returns null and photo
            // questions and voice pushes are skipped.
            Field field = CozeSocketSdk.class.getDeclaredField("webSocket");
            field.setAccessible(true);
            return (WebSocket) field.get(sdk);
        } catch (Throwable e) {
            Log.w("GarrolinAIVoice", "取不到 SDK 的 webSocket（SDK 结构可能变了）", e);
            return null;
        }
    }

    /** SDK 私有的 audioTrack；被清掉或没初始化好时让 SDK 重建一个。 */
    public final AudioTrack rebuildAudioTrack() {
        if (sdk == null) {
            return null;
        }
        try {
            Field field = CozeSocketSdk.class.getDeclaredField("audioTrack");
            field.setAccessible(true);
            AudioTrack track = (AudioTrack) field.get(sdk);
            // A missing or uninitialized track is rebuilt by calling the SDK's private
            // initAudioTrack(0), then the field is read again.
            if (track == null || track.getState() == AudioTrack.STATE_UNINITIALIZED) {
                Method init = CozeSocketSdk.class.getDeclaredMethod("initAudioTrack", int.class);
                init.setAccessible(true);
                init.invoke(sdk, 0);
                track = (AudioTrack) field.get(sdk);
            }
            return track;
        } catch (Throwable e) {
            Log.w("GarrolinAIVoice", "重建不了 SDK 的 audioTrack（SDK 结构可能变了）", e);
            return null;
        }
    }

    /** 连接失败后按 2、4、8… 秒（最多 60 秒）退避重连。 */
    public static void scheduleReconnect(MainActivity activity) {
        if (!activity.activityAlive) {
            return;
        }
        activity.cancelReconnect();
        activity.reconnectAttempts++;
        // The shift is capped at 5 so the delay cannot overflow: attempts 1–5 wait 2, 4, 8, 16 and
        // 32 s, and from attempt 6 on, 64 s is cut to 60 s.
        long delay = Math.min(2000L << Math.min(activity.reconnectAttempts - 1, 5), 60000L);
        Log.d("GarrolinAIVoice", "第 " + activity.reconnectAttempts + " 次重连，" + delay + "ms 后");
        activity.reconnectTask = new MainActivityTask(activity, 2);
        activity.binding.root.postDelayed(activity.reconnectTask, delay);
    }

    /** 717990703：照片还没准备好，过一会儿再问一次，最多问 PHOTO_RETRY_LIMIT 次；重问了返回 true。 */
    public static boolean retryPhotoQuestion(MainActivity activity, int code) {
        // A retry already waiting counts as handled, so a second error does not queue another.
        if (activity.photoRetryTask != null) {
            return true;
        }
        // With a limit of 2, the third such error returns false.
        if (activity.photoQuestion == null || activity.pendingPhotoId == null || activity.photoRetryCount >= PHOTO_RETRY_LIMIT) {
            return false;
        }
        activity.photoRetryCount++;
        Log.d("GarrolinAIVoice", "错误 " + code + "，第 " + activity.photoRetryCount + " 次重问照片问题");
        ActivityEventTask retry = new ActivityEventTask(activity, activity.photoQuestion, 0);
        activity.photoRetryTask = retry;
        // The field is cleared before asking again, so an error during this retry can schedule the
        // next one while the count still allows it.
        activity.binding.root.postDelayed(() -> {
            activity.photoRetryTask = null;
            retry.run();
        }, 1500L);
        return true;
    }

    /** 这一轮被取消了，而照片问题还没答：稍后补问。 */
    public static void resendPendingPhoto(MainActivity activity) {
        // Nothing to resend when the photo question was already answered or no photo is uploaded.
        if (!activity.photoFollowUpPending || activity.pendingPhotoId == null) {
            return;
        }
        if (activity.photoResendTask != null) {
            activity.binding.root.removeCallbacks(activity.photoResendTask);
        }
        // Captures the current photoSequence and file id, which sendPhotoQuestion checks again
        // when the task runs.
        activity.photoResendTask = new MainActivityCallback(activity, activity.photoSequence, activity.pendingPhotoId);
        activity.binding.root.postDelayed(activity.photoResendTask, 600L);
    }

    /** 回复在播时把通话音量保持在能听清的大小；有声音来了，回复超时也就不用等了。 */
    public static void boostSpeakerVolume(MainActivity activity) {
        if (activity.replyTimeoutTask != null) {
            activity.binding.root.removeCallbacks(activity.replyTimeoutTask);
            activity.replyTimeoutTask = null;
        }
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Integer arithmetic: with a maximum of 7, the target is 28 / 5 = 5; the volume is only
        // ever raised, never lowered.
        int loud = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 4 / 5;
        if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < loud) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, loud, 0);
        }
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * 孩子说完的一句话。SDK 回调和原始事件各送一次，重复的丢掉；有照片时这句话跟照片一起问。
     */
    public static void handleRecognizedText(MainActivity activity, String text) {
        long now = SystemClock.elapsedRealtime();
        // Only the same text within 3000 ms is dropped; the time is monotonic, so clock changes do
        // not affect it.
        if (text.equals(activity.lastRecognizedText) && now - activity.lastRecognizedAt < 3000L) {
            return;
        }
        activity.lastRecognizedText = text;
        activity.lastRecognizedAt = now;
        Log.d("GarrolinAIVoice", "孩子说：" + text);
        // The sentence is recorded for de-duplication even when no conversation is running, but it
        // is then ignored.
        if (!activity.isBusy()) {
            return;
        }
        activity.subtitles.setUserText(text);
        // Without an upload in progress or an uploaded photo, the sentence is only shown.
        if (activity.photoUploading) {
            // 照片还在传：等传完跟照片一起问
            activity.deferredQuestion = text;
        } else if (activity.pendingPhotoId != null) {
            activity.askWithPhoto(text, false, false);
        }
    }
}
