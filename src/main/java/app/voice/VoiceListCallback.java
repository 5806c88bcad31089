package app.voice;

import android.util.Log;

import com.garrolin.aivoice.VoiceListActivity;

import java.util.List;

/**
 * Kind 0 receives the exception from a failed load. Any other kind receives the loaded voice list.
 */
public final class VoiceListCallback extends E1.f implements D1.l_2 {
    public final int kind;
    public final VoiceListActivity activity;

    public VoiceListCallback(int i, VoiceListActivity voiceListActivity) {
        kind = i;
        activity = voiceListActivity;
    }

    private final s1.g onLoadFailed(Exception e) {
        E1.e_2.f(e, "e");
        Log.e("StarTalk", "取音色列表失败", e);
        activity.showError("没取到声音列表：" + e.getMessage());
        return s1.g.b;
    }

    private final s1.g onLoaded(List<VoiceInfo> list) {
        E1.e_2.f(list, "list");
        // An empty list is shown as an error instead of an empty screen.
        if (list.isEmpty()) {
            this.activity.showError("没取到声音列表，检查一下网络");
        } else {
            this.activity.showVoiceList(list);
        }
        return s1.g.b;
    }

    @Override
    public final Object c(Object p0) {
        return kind != 0 ? onLoaded((List) p0) : onLoadFailed((Exception) p0);
    }
}
