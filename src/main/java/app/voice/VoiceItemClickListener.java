package app.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.garrolin.aivoice.VoiceListActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Selecting a voice stores its id and name, marks it in the list and plays a preview.
 */
public final class VoiceItemClickListener implements View.OnClickListener {
    public final VoiceListActivity activity;
    public final VoiceInfo voice;

    public VoiceItemClickListener(VoiceListActivity voiceListActivity, VoiceInfo voiceInfo) {
        activity = voiceListActivity;
        voice = voiceInfo;
    }

    public final void onClick(View view) {
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        VoiceInfo v = this.voice;
        Intrinsics.checkNotNullParameter(v, "$v");
        SharedPreferences sharedPreferences = voiceListActivity.getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
        voiceListActivity.voiceId = v.voiceId;
        String id = v.voiceId;
        Intrinsics.checkNotNullParameter(id, "id");
        String name = v.name;
        Intrinsics.checkNotNullParameter(name, "name");
        // apply updates the in-memory settings at once and writes them to disk in the background.
        sharedPreferences.edit().putString("voice_id", id).putString("voice_name", name).apply();
        voiceListActivity.updateSelectedVoice(v.voiceId);
        voiceListActivity.previewVoice(v);
    }
}
