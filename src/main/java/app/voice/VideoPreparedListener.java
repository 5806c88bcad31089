/*
 * Called once the player is prepared: it sizes the video to the view through fitVideoAspect and
 * then starts playback, so the first frame is already scaled.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final LoopVideoPlayer owner;

    public VideoPreparedListener(LoopVideoPlayer loopVideoPlayer) {
        this.owner = loopVideoPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        LoopVideoPlayer loopVideoPlayer = this.owner;
        Intrinsics.checkNotNullParameter(loopVideoPlayer, "this$0");
        loopVideoPlayer.fitVideoAspect(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        mediaPlayer.start();
    }
}
