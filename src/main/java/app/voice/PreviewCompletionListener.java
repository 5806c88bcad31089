package app.voice;

import android.media.MediaPlayer;

import com.garrolin.aivoice.VoiceListActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * When a preview plays to the end, the activity stops playback through the same path the error
 * listener uses.
 */
public final class PreviewCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VoiceListActivity activity;

    public PreviewCompletionListener(VoiceListActivity voiceListActivity) {
        activity = voiceListActivity;
    }

    public final void onCompletion(MediaPlayer mediaPlayer) {
        VoiceListActivity voiceListActivity = this.activity;
        Intrinsics.checkNotNullParameter(voiceListActivity, "this$0");
        voiceListActivity.stopPlayback();
    }
}
