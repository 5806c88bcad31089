package app.voice;

import android.util.Log;

/**
 * Kind 0 releases the next due characters. Any other kind is the give-up timer that starts the
 * subtitle without waiting for audio.
 */
public final class SubtitleRunnable implements Runnable {
    public final int kind;
    public final TypewriterController owner;

    public SubtitleRunnable(TypewriterController typewriterController, int i) {
        kind = i;
        owner = typewriterController;
    }

    private final void giveUpWaiting() {
        // Clearing this first means the cancelStart call inside endStream has nothing left to
        // remove.
        this.owner.pendingGiveUp = null;
        Log.d("StarTalk", "没等到语音，字幕按默认语速自己开始报");
        this.owner.endStream();
    }

    private final void typeNextChar() {
        this.owner.typeNext();
    }

    public final void run() {
        if (this.kind != 0) {
            giveUpWaiting();
        } else {
            typeNextChar();
        }
    }
}
