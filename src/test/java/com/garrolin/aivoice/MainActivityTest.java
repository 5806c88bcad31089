/*
 * Robolectric tests of MainActivity: provisioning and reconnecting from stored credentials, a full
 * spoken turn, the microphone permission flow, blocked and retried connections, the reply, silence
 * and dial timeouts, deferred token renewal, the saved voice settings reaching the chat, and photo
 * questions. Tests poll with runUntil for asynchronous outcomes and use idleFor on the main looper
 * to jump timers forward. Each starts from freshApp.
 */
package com.garrolin.aivoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.voice.DeviceApi;
import app.voice.PhotoCaptureLayer;
import app.voice.SessionState;

import callbacks.CaptureCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import testsupport.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the activity last started so tearDown can destroy it even after a failed assertion; a
     * test that starts twice destroys the first activity itself.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        // setup runs create, start and resume, after which the activity begins connecting by
        // itself.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity connected() throws Exception {
        MainActivity activity = start();
        // Waits up to 30000 ms for IDLE with sessionReady set, so callers get an activity that has
        // finished connecting.
        AppTestSupport.runUntil("IDLE after connecting", 30000, () -> activity.state == SessionState.IDLE && activity.sessionReady);
        return activity;
    }

    @Test
    public void startProvisionsSwitchesAgentAndConnectsAndASecondStartReusesTheCredentials() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        MainActivity activity = connected();
        assertEquals("孩博士", activity.binding.statusText.getText().toString());
        String deviceId = server.credentials(AppTestSupport.IDENTITY).getString("device_id");
        assertEquals("孩博士", server.currentAgent(deviceId).getString("name"));
        // The last chat update the server received must name the agent's default voice, dr_kid_zh.
        assertEquals("dr_kid_zh", server.lastChatUpdate().getJSONObject("output_audio").getString("voice_id"));
        controller.pause().stop().destroy();

        // An identity the backend does not know: only the stored credentials can connect now.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "unknown-device");
        // Clearing the static cache stops the second start from reusing the first one's in-memory
        // credentials.
        DeviceApi.cachedCredentials = null;
        MainActivity second = connected();
        assertEquals("孩博士", second.binding.statusText.getText().toString());
    }

    @Test
    public void talkListensShowsTheTranscriptTypesAndPlaysTheReplyAndEnds() throws Exception {
        AppTestSupport.freshApp();
        MainActivity activity = connected();
        // Granting RECORD_AUDIO beforehand lets the click start at once instead of requesting the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger audioBytes = new AtomicInteger();
        // Counts the bytes written to any AudioTrack, proving the reply was played aloud and not
        // only shown.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, audio, format) -> audioBytes.addAndGet(audio.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            activity.binding.talkButton.performClick();
            // The click sets STARTING synchronously; the later states arrive asynchronously and
            // are polled for.
            assertEquals(SessionState.STARTING, activity.state);
            AppTestSupport.runUntil("LISTENING", 20000, () -> activity.state == SessionState.LISTENING);
            AppTestSupport.Microphone.INSTANCE.speak(1000);
            AppTestSupport.runUntil("the reply", 20000, () -> activity.state == SessionState.REPLYING);
            AppTestSupport.runUntil("the transcript", 20000, () -> activity.binding.userText.getVisibility() == View.VISIBLE);
            String question = activity.binding.userText.getText().toString();
            // A return to LISTENING marks the end of playback, with the session still open for the
            // next turn.
            AppTestSupport.runUntil("the reply played out", 30000, () -> activity.state == SessionState.LISTENING);
            String subtitle = activity.binding.subtitleText.getText().toString();
            // The subtitle must contain the recognized question and end with 个字。, and the subtitle
            // itself serves as the failure message.
            assertTrue(subtitle, subtitle.contains(question) && subtitle.endsWith("个字。"));
            assertTrue(audioBytes.get() > 0);
            activity.binding.talkButton.performClick();
            assertEquals(SessionState.IDLE, activity.state);
        } finally {
            // The AudioTrack listener is registered statically, so it is removed even when an
            // assertion fails, which keeps it out of later tests.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
    @Test
    public void talkWithoutTheMicrophonePermissionAsksForItAndStartsOnceGranted() throws Exception {
        AppTestSupport.freshApp();
        MainActivity activity = connected();
        // Without RECORD_AUDIO the click only requests it, under request code 1001, and the state
        // stays IDLE.
        activity.binding.talkButton.performClick();
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(SessionState.IDLE, activity.state);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric never answers a permission request by itself, so the result is delivered by
        // hand; 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});
        assertEquals(SessionState.STARTING, activity.state);
        AppTestSupport.runUntil("LISTENING", 20000, () -> activity.state == SessionState.LISTENING);
    }

    @Test
    public void notActivatedIsBlockedWithoutReconnectingWhileAFailingServerIsRetriedWithBackoff() throws Exception {
        AppTestSupport.freshApp();
        // An ANDROID_ID with no registration on the server leads to the not-activated BLOCKED
        // state, which leaves no reconnect scheduled.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "unregistered-device");
        MainActivity blocked = start();
        AppTestSupport.runUntil("BLOCKED", 20000, () -> blocked.state == SessionState.BLOCKED);
        assertEquals(blocked.getString(R.string.status_not_activated), blocked.binding.statusText.getText().toString());
        assertNull(blocked.reconnectTask);
        controller.pause().stop().destroy();

        AppTestSupport.freshApp();
        // With the server stopped every attempt fails; after two, the activity is still CONNECTING
        // with the next retry scheduled.
        AppTestSupport.stopServer();
        try {
            MainActivity activity = start();
            AppTestSupport.runUntil("a second failed attempt", 20000, () -> activity.reconnectAttempts == 2);
            assertEquals(SessionState.CONNECTING, activity.state);
            assertNotNull(activity.reconnectTask);
        } finally {
            // Restarting the server in finally keeps a failure here from leaving later steps
            // without one.
            AppTestSupport.server();
        }
        MainActivity activity = controller.get();
        // The scheduled retry reaches the restarted server, and the success resets
        // reconnectAttempts to 0.
        AppTestSupport.runUntil("the next attempt connecting", 20000, () -> activity.state == SessionState.IDLE);
        assertEquals(0, activity.reconnectAttempts);
    }

    @Test
    public void replySilenceAndDialTimeoutsEachBringTheStateBack() throws Exception {
        AppTestSupport.freshApp();
        MainActivity activity = connected();
        // Forcing REPLYING with no reply coming arms the reply timeout; idleFor moves the main
        // looper's clock 18000 ms at once, which must cover that timeout.
        activity.setState(SessionState.REPLYING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(18000));
        assertEquals(SessionState.LISTENING, activity.state);
        assertEquals(activity.getString(R.string.subtitle_reply_timeout), activity.binding.subtitleText.getText().toString());
        // A further 30000 ms with nothing said while LISTENING must end the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        assertEquals(SessionState.IDLE, activity.state);

        // A dial whose credentials never come back.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With refreshingToken set, the dial waits for credentials that never come.
        activity.refreshingToken = true;
        activity.binding.talkButton.performClick();
        assertEquals(SessionState.STARTING, activity.state);
        // Within 15000 ms of looper time the dial gives up, returns to IDLE and shows a retry
        // toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        assertEquals(SessionState.IDLE, activity.state);
        assertEquals("没连上，再按一次试试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tokenRenewalRefreshesWhenIdleAndWaitsForARunningSessionToEnd() throws Exception {
        AppTestSupport.freshApp();
        MainActivity activity = connected();
        String firstToken = MainActivity.accessToken;
        // Fifty minutes of looper time must include the scheduled renewal; the new token is then
        // polled for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
        AppTestSupport.runUntil("a renewed token", 20000, () -> !MainActivity.accessToken.equals(firstToken) && activity.state == SessionState.IDLE);

        String secondToken = MainActivity.accessToken;
        // While a session is LISTENING, running the renewal directly only sets tokenRefreshPending
        // and keeps the old token.
        activity.setState(SessionState.LISTENING);
        activity.tokenRenewalTask.run();
        assertTrue(activity.tokenRefreshPending);
        assertEquals(secondToken, MainActivity.accessToken);
        // Ending the session carries out the deferred renewal, which changes the token.
        activity.endSession();
        AppTestSupport.runUntil("the deferred renewal", 20000, () -> !MainActivity.accessToken.equals(secondToken));
    }

    @Test
    public void theSavedVoiceAndSpeechRateReachTheChat() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        // commit writes synchronously, so the values are in place before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("voice_settings", 0).edit()
                .putString("voice_id", "dr_kid_en").putInt("speech_rate", -15).commit();
        connected();
        // Polls for an update whose speech_rate is -15, showing that the saved rate goes out
        // unchanged.
        AppTestSupport.runUntil("the voice config", 10000, () -> server.lastChatUpdate().optJSONObject("output_audio").optInt("speech_rate") == -15);
        assertEquals("dr_kid_en", server.lastChatUpdate().getJSONObject("output_audio").getString("voice_id"));
        assertEquals("server_vad", server.lastChatUpdate().getJSONObject("turn_detection").getString("type"));
    }
    @Test
    public void photoQuestionIsShrunkUploadedAskedWithThePhotoAndAnswered() throws Exception {
        StandInServer server = AppTestSupport.freshApp();
        MainActivity activity = connected();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        activity.binding.cameraButton.performClick();
        assertEquals(View.VISIBLE, activity.binding.photoLayer.getVisibility());
        // While the photo layer is up the back callback is enabled, so a back press closes the
        // layer instead of the activity.
        assertTrue(activity.backPressCallback.isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, activity.binding.photoLayer.getVisibility());

        activity.binding.cameraButton.performClick();
        PhotoCaptureLayer layer = activity.camera;
        // The shot file is named from layer.openCount, the same count given to CaptureCallback
        // below.
        File shot = new File(activity.getCacheDir(), "shot_" + layer.openCount + ".jpg");
        // The 2400 x 1800 picture is larger than the upload, so the shrink can be measured.
        Bitmap picture = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(shot)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera is a device: the test hands a saved shot to the app's own capture callback.
        new CaptureCallback(layer.openCount, layer, shot).onImageSaved(null);
        assertEquals(View.GONE, activity.binding.photoLayer.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.photoView.getVisibility());
        AppTestSupport.runUntil("the photo answered", 30000, () -> activity.binding.subtitleText.getText().toString().contains("这张照片"));

        byte[] uploaded = server.uploadedFiles().get(activity.pendingPhotoId);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length, bounds);
        // Decoding only the bounds, the upload measures 1200 wide, half of the 2400-pixel
        // original.
        assertEquals(1200, bounds.outWidth);
        // The question goes to the conversation as an object_string message whose content contains
        // the uploaded file id.
        assertTrue(server.messages(MainActivity.conversationId).stream().anyMatch(asked ->
                asked.optString("content_type").equals("object_string") && asked.optString("content").contains(activity.pendingPhotoId)));

        activity.binding.photoView.performClick();
        assertNull(activity.pendingPhotoId);
        assertEquals(View.GONE, activity.binding.photoView.getVisibility());
    }

    @Test
    public void aQuestionWaitsForTheUploadRepeatsAreDroppedAndAMissingPhotoIsReaskedABoundedNumberOfTimes() throws Exception {
        AppTestSupport.freshApp();
        MainActivity activity = connected();
        activity.setState(SessionState.LISTENING);
        // With photoUploading set, a recognized question is held in deferredQuestion instead of
        // being asked.
        activity.photoUploading = true;
        MainActivity.handleRecognizedText(activity, "这是什么");
        assertEquals("这是什么", activity.deferredQuestion);
        // The same text a second time is dropped as a repeat, so deferredQuestion stays null.
        activity.deferredQuestion = null;
        MainActivity.handleRecognizedText(activity, "这是什么");
        assertNull(activity.deferredQuestion);

        activity.photoUploading = false;
        // An id the server does not hold makes each photo question fail and be asked again.
        activity.pendingPhotoId = "file_the_server_lost";
        activity.askWithPhoto("这是什么", false, false);
        // Re-asking stops at askSequence 3 with no retry task left pending.
        AppTestSupport.runUntil("the re-asks", 20000, () -> activity.askSequence == 3 && activity.photoRetryTask == null);
        // Three more seconds of wall-clock time confirm that no fourth ask follows.
        long end = System.currentTimeMillis() + 3000;
        AppTestSupport.runUntil("a pause", 5000, () -> System.currentTimeMillis() > end);
        assertEquals(3, activity.askSequence);
    }
}
