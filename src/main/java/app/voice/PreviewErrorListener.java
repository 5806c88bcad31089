package app.voice;

import android.media.MediaPlayer;
import android.util.Log;

import com.garrolin.aivoice.VoiceListActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PreviewErrorListener implements MediaPlayer.OnErrorListener {
    public final VoiceListActivity activity;

    public PreviewErrorListener(VoiceListActivity voiceListActivity) {
        activity = voiceListActivity;
    }

    /**
     * Logs the error codes and stops playback.
     */
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        Log.w("StarTalk", "试听播放失败 what=" + i + " extra=" + i2);
        voiceListActivity.stopPlayback();
        // Returning true marks the error as handled, so the player does not also call the
        // completion listener.
        return true;
    }
}
