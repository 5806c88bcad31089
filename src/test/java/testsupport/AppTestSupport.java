package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.voice.DeviceApi;
import app.voice.SessionState;

import com.garrolin.aivoice.MainActivity;
import com.gizwits.cozeSocket.CozeSocketSdk;

import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import standin.StandInServer;

/** Shared by the tests: the stand-in server, a paced microphone, a clean app and a looper pump. */
public final class AppTestSupport {
    public static final String IDENTITY = "robolectric-test-device";
    private static StandInServer server;

    private AppTestSupport() {
    }

    /** The running stand-in with this device registered; started if it is not running. */
    public static synchronized StandInServer server() throws Exception {
        if (server == null) {
            StandInServer started = new StandInServer();
            started.registerIdentity(IDENTITY);
            started.start();
            server = started;
            Runtime.getRuntime().addShutdownHook(new Thread(AppTestSupport::stopServer));
        }
        return server;
    }

    /** Stops the stand-in (a server that is down); the next server() starts a new one. */
    public static synchronized void stopServer() {
        try {
            if (server != null) {
                server.shutdown();
            }
        } catch (Exception ignored) {
        }
        server = null;
    }

    /** Starts the stand-in if needed and leaves the app as on a fresh install. */
    public static StandInServer freshApp() throws Exception {
        server();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, IDENTITY);
        DeviceApi.cachedCredentials = null;
        MainActivity.accessToken = "";
        MainActivity.agentName = "";
        MainActivity.conversationId = "";
        MainActivity.defaultVoiceId = "";
        MainActivity.botId = "";
        MainActivity.uploadToken = "";
        MainActivity.historyCleared = false;
        try {
            CozeSocketSdk.Companion.getInstance().release();
        } catch (IllegalStateException none) {
        }
        // The device's Opus decoder: the stand-in sends PCM, which a copying codec passes on, in
        // packets larger than Robolectric's default 512-byte codec buffers.
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        Microphone.INSTANCE.quiet();
        ShadowAudioRecord.setSource(Microphone.INSTANCE);
        return server;
    }

    /** Runs the main looper, its clock kept with real time, until the condition holds; fails after the timeout. */
    public static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Starts MainActivity and waits until it has connected to the stand-in and is IDLE (its connection fields filled). */
    public static ActivityController<MainActivity> connectMain() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runUntil("IDLE after connecting", 30000, () -> controller.get().state == SessionState.IDLE && controller.get().sessionReady);
        return controller;
    }

    /** The texts of every TextView under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The TextView under the view showing exactly this text, or null. */
    public static TextView find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks what a user taps to hit this text: the text itself or the nearest clickable view around it. */
    public static void click(View root, String text) {
        View view = find(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A microphone that delivers 16 kHz mono 16-bit audio in real time: silence, or a loud tone while speaking. */
    public static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        public static final Microphone INSTANCE = new Microphone();
        private volatile long speakUntil;
        private long position;

        public void speak(long millis) {
            speakUntil = System.currentTimeMillis() + millis;
        }

        public void quiet() {
            speakUntil = 0;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
            try {
                Thread.sleep(Math.max(1, size / 32));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            boolean loud = System.currentTimeMillis() < speakUntil;
            for (int i = 0; i + 1 < size; i += 2) {
                short sample = loud ? (short) (Math.sin(position++ * 2 * Math.PI * 440 / 16000) * 8000) : 0;
                data[offset + i] = (byte) sample;
                data[offset + i + 1] = (byte) (sample >> 8);
            }
            return size;
        }
    }
}
