/*
 * Function1 callbacks for media results, chosen by kind: 0 handles a failed photo upload, 1 a
 * successful one that yields a file id, and 2, which the VoiceListActivity constructor sets, a
 * fetched voice preview file. requestId is compared with the activity's current counter,
 * photoSequence or previewCount, so results of superseded requests are dropped. After a photo
 * upload, a question deferred while the upload ran is sent either alone over the WebSocket or
 * together with the photo. The MainActivity constructor must be given kind 0 or 1, since the
 * default branch casts the activity to VoiceListActivity.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import android.os.SystemClock;
import android.util.Log;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.VoiceListActivity;
import com.garrolin.aivoice.R;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import okhttp3.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaResultHandler implements Function1 {
    public final AppCompatActivity activity;
    public final int kind;
    public final int requestId;

    public MediaResultHandler(int requestId, VoiceListActivity voiceListActivity) {
        this.kind = 2;
        this.requestId = requestId;
        this.activity = voiceListActivity;
    }

    public MediaResultHandler(MainActivity mainActivity, int requestId, int kind) {
        this.kind = kind;
        this.requestId = requestId;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                Exception exception = (Exception) obj;
                Intrinsics.checkNotNullParameter(exception, "e");
                Log.e("GarrolinAIVoice", "照片没送出去", exception);
                MainActivity mainActivity = (MainActivity) this.activity;
                // Cleared before the sequence check, so a stale result also resets it.
                mainActivity.photoUploading = false;
                // Only the latest photo request updates the subtitles and resends the deferred
                // question.
                if (this.requestId == mainActivity.photoSequence) {
                    TypewriterController typewriterController = mainActivity.subtitles;
                    if (typewriterController == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                        throw null;
                    }
                    String string = mainActivity.getString(R.string.subtitle_photo_failed);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    typewriterController.setPlaceholder(string);
                    // 图没传上去，把孩子那句话单独问出去
                    String str = mainActivity.deferredQuestion;
                    // Read and cleared in one step, so the deferred question is sent at most once.
                    mainActivity.deferredQuestion = null;
                    if (str != null) {
                        WebSocket webSocket = mainActivity.getWebSocket();
                        if (webSocket != null) {
                            String string2;
                            try {
                                // The id uses the pre-incremented askSequence, for example a
                                // sequence of 4 gives text-5.
                                string2 = new JSONObject().put("id", "text-" + ++mainActivity.askSequence).put("event_type", "conversation.message.create").put("data", new JSONObject().put("role", "user").put("content_type", "text").put("content", str)).toString();
                            } catch (JSONException e) {
                                throw rethrow(e);
                            }
                            Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
                            // send returns false when the message could not be queued; then
                            // subtitles and state stay unchanged.
                            boolean sent = webSocket.send(string2);
                            Log.d("GarrolinAIVoice", "图没传上去，把孩子那句话单独问出去 ok=" + sent + " 问=" + str);
                            if (sent) {
                                TypewriterController typewriterController2 = mainActivity.subtitles;
                                if (typewriterController2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("subtitles");
                                    throw null;
                                }
                                typewriterController2.reset();
                                // Only LISTENING or STARTING move to REPLYING; other states are
                                // left alone.
                                if (mainActivity.state == SessionState.LISTENING || mainActivity.state == SessionState.STARTING) {
                                    mainActivity.setState(SessionState.REPLYING);
                                }
                            }
                        }
                    }
                }
                return unit;
            case 1:
                String fileId = (String) obj;
                Intrinsics.checkNotNullParameter(fileId, "fileId");
                MainActivity mainActivity2 = (MainActivity) this.activity;
                mainActivity2.photoUploading = false;
                // A stale result is only logged and its file id is discarded.
                if (this.requestId != mainActivity2.photoSequence) {
                    Log.d("GarrolinAIVoice", "这张照片已作废（又拍了一张或挂断了）");
                } else {
                    mainActivity2.pendingPhotoId = fileId;
                    mainActivity2.photoTimestamp = SystemClock.elapsedRealtime();
                    String str2 = mainActivity2.deferredQuestion;
                    mainActivity2.deferredQuestion = null;
                    if (str2 != null) {
                        // A deferred question is asked with the photo. With none, the fixed prompt
                        // below is sent with its second argument set to true.
                        mainActivity2.askWithPhoto(str2, false, false);
                    } else {
                        mainActivity2.askWithPhoto("看这张照片，用一句话告诉我这是什么，最多20个字，像跟3岁小孩说话。不要说抱歉，不要说照片模糊，不要解释，直接说你看到的东西。", true, false);
                    }
                }
                return unit;
            default:
                File file = (File) obj;
                Intrinsics.checkNotNullParameter(file, "f");
                VoiceListActivity voiceListActivity = (VoiceListActivity) this.activity;
                // Plays only if no newer preview was requested since this one.
                if (this.requestId == voiceListActivity.previewCount) {
                    String absolutePath = file.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                    voiceListActivity.playPreview(absolutePath);
                }
                return unit;
        }
    }

    // 受检异常原样抛出，不包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception propagates as it is. The
        // RuntimeException return type only lets the caller end its catch block with throw
        // rethrow(e).
        throw (T) thrown;
    }
}
