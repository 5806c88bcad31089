/*
 * Error callback for a voice preview: it receives the exception, logs it, and has the activity
 * play the voice's sampleUrl only if previewIndex still equals the activity's previewCount. It
 * always returns Unit.
 */
package app.voice;

import android.util.Log;

import com.garrolin.aivoice.VoiceListActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// 试听合成失败时，若仍是当前这次试听，就改放音色自带的样音
public final class PreviewFailureHandler implements Function1 {

    public final int previewIndex;

    public final VoiceListActivity activity;

    public final VoiceInfo voice;

    public PreviewFailureHandler(int previewIndex, VoiceListActivity activity, VoiceInfo voice) {
        this.previewIndex = previewIndex;
        this.activity = activity;
        this.voice = voice;
    }

    @Override
    public final Object invoke(Object o) {
        var ex = (Exception) o;
        Log.w("DemoAssistant", "试听合成失败，退回厂商样音", ex);
        VoiceListActivity activity = this.activity;
        // A mismatch means previewCount no longer equals the index this handler was built with, so
        // the failure is only logged.
        if (previewIndex == activity.previewCount) {
            activity.playPreview(voice.sampleUrl);
        }
        return Unit.INSTANCE;
    }
}
