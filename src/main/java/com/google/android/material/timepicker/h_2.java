/*
 * Gesture listener holding a TimePickerView. onDoubleTap reads TimePickerView.U and calls getClass
 * on the view, then always returns false, so the double tap is reported as not consumed.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class h_2 extends GestureDetector.SimpleOnGestureListener {
    public final TimePickerView a;

    public h_2(TimePickerView timePickerView) {
        this.a = timePickerView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        int min = TimePickerView.U;
        final TimePickerView view = this.a;
        view.getClass();
        return false;
    }
}
