package app.voice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.VoiceListActivity;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Action 0 closes the voice list. Any other action restores the default voice for the device.
 */
public final class DefaultVoiceClickListener implements View.OnClickListener {
    public final VoiceListActivity activity;
    public final int action;

    public DefaultVoiceClickListener(int i, VoiceListActivity voiceListActivity) {
        action = i;
        activity = voiceListActivity;
    }

    private final void onBack(View view) {
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        voiceListActivity.finish();
    }

    private final void onRestoreDefault(View view) {
        VoiceInfo voiceInfo = null;
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        String defaultVoiceId = MainActivity.defaultVoiceId;
        // Without a default voice id there is nothing to restore, so the user is told and the stored voice
        // is left unchanged.
        if (defaultVoiceId.length() == 0) {
            Toast.makeText(voiceListActivity, "还没连上星宝，取不到默认音色", Toast.LENGTH_SHORT).show();
            return;
        }
        Iterator iterator = voiceListActivity.allVoices.iterator();
        while (true) {
            if (iterator.hasNext()) {
                Object next = iterator.next();
                VoiceInfo voiceInfo2 = (VoiceInfo) next;
                if (Intrinsics.areEqual(voiceInfo2.voiceId, defaultVoiceId)) {
                    voiceInfo = voiceInfo2;
                    break;
                }
            } else {
                break;
            }
        }
        VoiceInfo voiceInfo3 = voiceInfo;
        // A default id that is missing from the loaded list is still used, under a generic name,
        // so restoring does not fail for that reason.
        if (voiceInfo3 == null) {
            Log.w("StarTalk", "机智云默认音色 " + defaultVoiceId + " 不在这份白名单里，仍按这个 id 切回去");
        }
        VoiceInfo voiceInfo4 = voiceInfo3 != null ? voiceInfo3 : new VoiceInfo(defaultVoiceId, "默认音色", "", "zh");
        // The id is set on the activity and written to stored settings before the list is redrawn,
        // so the redraw marks the default as selected.
        SharedPreferences sharedPreferences = voiceListActivity.getSharedPreferences("voice_settings", Context.MODE_PRIVATE);
        voiceListActivity.voiceId = voiceInfo4.voiceId;
        String id = voiceInfo4.voiceId;
        Intrinsics.checkNotNullParameter(id, "id");
        String name = voiceInfo4.name;
        Intrinsics.checkNotNullParameter(name, "name");
        sharedPreferences.edit().putString("voice_id", id).putString("voice_name", name).apply();
        voiceListActivity.showVoiceList(voiceListActivity.allVoices);
        voiceListActivity.previewVoice(voiceInfo4);
        String str2 = voiceInfo4.name;
        Log.d("StarTalk", "恢复默认音色 " + str2 + "（" + defaultVoiceId + "）");
    }

    public final void onClick(View view) {
        if (this.action == 0) {
            onBack(view);
        } else {
            onRestoreDefault(view);
        }
    }
}
