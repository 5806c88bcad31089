package app.voice;

import android.util.Log;

import com.garrolin.aivoice.VoiceListActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 receives the exception from a failed load. Any other kind receives the loaded voice list.
 */
public final class VoiceListCallback implements Function1 {
    public final int kind;
    public final VoiceListActivity activity;

    public VoiceListCallback(int i, VoiceListActivity voiceListActivity) {
        kind = i;
        activity = voiceListActivity;
    }

    private final Unit onLoadFailed(Exception e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Log.e("StarTalk", "取音色列表失败", e);
        activity.showMessage("没取到声音列表：" + e.getMessage());
        return Unit.INSTANCE;
    }

    private final Unit onLoaded(List<VoiceInfo> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // An empty list is shown as an error instead of an empty screen.
        if (list.isEmpty()) {
            this.activity.showMessage("没取到声音列表，检查一下网络");
        } else {
            this.activity.showVoiceList(list);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object p0) {
        return kind != 0 ? onLoaded((List) p0) : onLoadFailed((Exception) p0);
    }
}
