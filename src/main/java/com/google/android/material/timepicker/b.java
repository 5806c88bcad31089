/*
 * Pre-draw listener that does its work once the clock face is shown. It then unregisters itself
 * and sets the face's U to half the height minus W.H and h0_3. After that it calls f and copies
 * the value into the hand view's P before redrawing it.
 */
package com.google.android.material.timepicker;

import android.view.ViewTreeObserver;

public final class b implements ViewTreeObserver.OnPreDrawListener {
    public final ClockFaceView E;

    public b(ClockFaceView clockFaceView) {
        this.E = clockFaceView;
    }

    @Override
    public final boolean onPreDraw() {
        ClockFaceView clockFaceView = this.E;
        if (!clockFaceView.isShown()) {
            // Returning true lets the frame draw, and the listener stays registered until the view
            // is shown.
            return true;
        }
        clockFaceView.getViewTreeObserver().removeOnPreDrawListener(this);
        int height = (clockFaceView.getHeight() / 2) - clockFaceView.W.H;
        int i = clockFaceView.h0_3;
        int i2 = height - i;
        // Skipped when the value is unchanged. With height 600, W.H 40 and h0_3 20, the new value
        // is 300 − 40 − 20 = 240.
        if (i2 != clockFaceView.U) {
            clockFaceView.U = i2;
            clockFaceView.f();
            int i3 = clockFaceView.U;
            ClockHandView clockHandView = clockFaceView.W;
            clockHandView.P = i3;
            clockHandView.invalidate();
        }
        return true;
    }
}
