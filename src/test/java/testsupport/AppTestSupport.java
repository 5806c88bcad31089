package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import app.voice.DeviceApi;

import com.garrolin.aivoice.MainActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandInServer;

/** Shared by the tests: the stand-in server, a paced microphone, a clean app and a looper pump. */
public final class AppTestSupport {
    public static final String IDENTITY = "robolectric-test-device";
    private static StandInServer server;

    private AppTestSupport() {
    }

    /** Starts the stand-in once, registers this device and leaves the app as on a fresh install. */
    public static synchronized StandInServer freshApp() throws Exception {
        if (server == null) {
            server = new StandInServer();
            server.registerIdentity(IDENTITY);
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    server.shutdown();
                } catch (Exception ignored) {
                }
            }));
        }
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, IDENTITY);
        DeviceApi.cachedCredentials = null;
        MainActivity.presetSpeakerUrl = "";
        MainActivity.presetChannel = "";
        MainActivity.presetAppKey = "";
        MainActivity.presetDeviceToken = "";
        MainActivity.presetRegion = "";
        MainActivity.deviceId = "";
        MainActivity.historyCleared = false;
        Microphone.INSTANCE.quiet();
        ShadowAudioRecord.setSource(Microphone.INSTANCE);
        return server;
    }

    /** Runs the main looper (tasks due now) until the condition holds; fails after the timeout. */
    public static void runUntil(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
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
