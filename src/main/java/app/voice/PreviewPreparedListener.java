package app.voice;

import android.media.MediaPlayer;

/**
 * Starts playback as soon as the preview player finishes preparing.
 */
public final class PreviewPreparedListener implements MediaPlayer.OnPreparedListener {
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }
}
