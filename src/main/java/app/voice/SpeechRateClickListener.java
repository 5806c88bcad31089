package app.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.garrolin.aivoice.VoiceListActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

/**
 * Saves the speed offset for the tapped button and replays the current voice at the new rate.
 */
public final class SpeechRateClickListener implements View.OnClickListener {
    public final VoiceListActivity activity;
    public final int rateIndex;

    public SpeechRateClickListener(int i, VoiceListActivity voiceListActivity) {
        activity = voiceListActivity;
        rateIndex = i;
    }

    public final void onClick(View view) {
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        // rateIndex must be a valid index into DeviceApi.speedOffsets. The stored value is the
        // offset, not the index.
        int rate = DeviceApi.speedOffsets[rateIndex];
        SharedPreferences sharedPreferences = voiceListActivity.getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("speech_rate", rate).apply();
        voiceListActivity.updateSpeedButtons(rateIndex);
        String str = voiceListActivity.voiceId;
        VoiceInfo voiceInfo = null;
        // A preview plays only if the chosen voice is in the currently shown list. With no voice
        // chosen, or one filtered out, nothing plays.
        if (str != null) {
            Iterator iterator = voiceListActivity.shownVoices.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    Object next = iterator.next();
                    VoiceInfo voiceInfo2 = (VoiceInfo) next;
                    if (Intrinsics.areEqual(voiceInfo2.voiceId, str)) {
                        voiceInfo = voiceInfo2;
                        break;
                    }
                } else {
                    break;
                }
            }
            VoiceInfo cur = voiceInfo;
            if (cur != null) {
                voiceListActivity.previewVoice(cur);
            }
        }
    }
}
