/*
 * Synthesizes a fixed greeting in the chosen voice and speed by POSTing JSON to the speech
 * endpoint, streams the mp3 reply into cache/preview/p<previewIndex>.mp3 and returns that File.
 * The request carries the activity's taskRunner tag, so it can be cancelled together with the
 * screen. Any failure, checked or not, propagates out of invoke unchanged.
 */
package app.voice;

import android.util.Log;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.VoiceListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

// 试听：把一句测试文本按所选音色和语速合成 mp3，存进缓存目录并返回该文件
public final class VoicePreviewTask implements Function0 {

    public final VoiceListActivity activity;

    public final String token;

    public final VoiceInfo voice;

    public final int speedPercent;

    public final int previewIndex;

    public VoicePreviewTask(VoiceListActivity activity, String token, VoiceInfo voice, int speedPercent, int previewIndex) {
        this.activity = activity;
        this.token = token;
        this.voice = voice;
        this.speedPercent = speedPercent;
        this.previewIndex = previewIndex;
    }

    @Override
    public final Object invoke() {
        try {
            String presetName = MainActivity.agentName;
            // An empty MainActivity.agentName falls back to the default name "小星", so the test
            // sentence always has a name in it.
            String speaker = presetName.length() == 0 ? "小星" : presetName;

            // 试听文本 = "你好呀，我是" + 名字 + "，很高兴认识你。"
            JSONObject body = new JSONObject()
                    .put("input", "你好呀，我是" + speaker + "，很高兴认识你。")
                    .put("voice_id", voice.voiceId)
                    .put("response_format", "mp3");

            // speedPercent is an offset from normal speed: -30 gives 0.7, 0 gives 1.0 and 15 gives
            // 1.15.
            double speed = speedPercent / 100.0 + 1.0;

            String json = body.put("speed", speed).toString();

            Request.Builder builder = new Request.Builder();
            builder.url("https://api.coze.cn/v1/audio/speech");
            builder.addHeader("Authorization", "Bearer " + token);
            builder.method("POST", RequestBody.create(json, MediaType.get("application/json")));
            // This is the same tag object that cancelPending compares by identity, so leaving the
            // screen cancels this request.
            builder.tag(Object.class, activity.taskRunner.tag);
            Request req = builder.build();

            var cacheDir = new File(activity.getCacheDir(), "preview");

            cacheDir.mkdirs();

            File[] listFiles = cacheDir.listFiles();

            // listFiles returns null when the directory cannot be listed, so cleanup is skipped
            // instead of failing.
            if (listFiles != null) {
                // 清掉之前的试听文件
                for (File old : listFiles) {
                    old.delete();
                }
            }

            // Each preview gets its own name, e.g. index 3 writes p3.mp3, and the files of earlier
            // previews were deleted just above.
            var outFile = new File(cacheDir, "p" + previewIndex + ".mp3");

            OkHttpClient client = ClientHolder.getClient();
            // execute blocks until the response arrives, so invoke has to run off the main thread.
            Response resp = client.newCall(req).execute();

            Throwable failure = null;
            try {
                ResponseBody responseBody = resp.body();
                if (responseBody == null) {
                    throw new IllegalStateException("试听没有返回音频");
                }

                InputStream stream = responseBody.byteStream();

                // An error status throws before the output file is opened, so no file is written
                // for a failed synthesis.
                if (!resp.isSuccessful()) {
                    throw new IllegalStateException("试听合成失败 HTTP " + resp.code());
                }

                OutputStream fos = new FileOutputStream(outFile);
                Throwable writeFailure = null;
                try {
                    byte[] buf = new byte[8192];

                    // Copies 8 KB at a time until read returns -1 at the end of the stream.
                    for (int n = stream.read(buf); n >= 0; n = stream.read(buf)) {
                        fos.write(buf, 0, n);
                    }
                } catch (Throwable t) {
                    writeFailure = t;
                    throw t;
                } finally {
                    // The output stream goes to closeFinally together with any write failure, on
                    // both the success and error paths.
                    CloseableKt.closeFinally(fos, writeFailure);
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                // The response goes to closeFinally with the failure so far, whether the body
                // was copied or an exception was thrown.
                CloseableKt.closeFinally(resp, failure);
            }

            // Reached only after both streams are closed, so the logged size is that of the
            // complete file.
            Log.d("DemoAssistant", "试听已合成 " + outFile.length() + " 字节（" + speed + " 倍速）");

            return outFile;
        } catch (Throwable t) {
            // rethrow lets checked exceptions such as IOException leave invoke, which cannot
            // declare them, without being wrapped.
            throw rethrow(t);
        }
    }

    // 受检异常原样抛给调用方
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast makes T infer as RuntimeException at the call site; the method never
        // returns, and its return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

}
