/*
 * Touch listener that passes events to its GestureDetector only while the touched view is checked.
 * For unchecked views it returns false, leaving the event unconsumed.
 */
package com.google.android.material.timepicker;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

public final class i_2 implements View.OnTouchListener {
    public final GestureDetector E;

    public i_2(GestureDetector gestureDetector) {
        this.E = gestureDetector;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The view must implement Checkable or the cast throws ClassCastException.
        if (((Checkable) v).isChecked()) {
            return this.E.onTouchEvent(event);
        }
        return false;
    }
}
