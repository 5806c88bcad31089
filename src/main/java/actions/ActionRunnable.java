/*
 * Serves as the end action of the shutter flash fade that ScreenClickListener starts, hiding the
 * flash view once the fade has finished.
 */
package actions;

import android.view.View;

import app.voice.PhotoCaptureLayer;

/** 快门闪光动画结束：把闪光层收起来。 */
public final class ActionRunnable implements Runnable {
    public final int kind;
    public final PhotoCaptureLayer layer;

    public ActionRunnable(int kind, PhotoCaptureLayer layer) {
        this.kind = kind;
        this.layer = layer;
    }

    @Override
    public final void run() {
        layer.flash.setVisibility(View.GONE);
    }
}
