/*
 * Accessibility support for the labels of a ClockFaceView. d reads a label's index from its tag,
 * orders traversal after the previous label, builds item info with m_2.a from the index and
 * selection state, marks it clickable and adds an action. g handles the click action by
 * synthesizing a down and an up touch at the centre of the label's hit rectangle on the hand view
 * W, so a click from accessibility services reaches W through its ordinary touch path.
 */
package com.google.android.material.timepicker;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import i0.m_2;
import i0.n_2;

public final class c_2 extends h0.c_2 {
    public final ClockFaceView d;

    public c_2(ClockFaceView clockFaceView) {
        this.d = clockFaceView;
    }

    @Override
    public final void d(View host, n_2 info) {
        AccessibilityNodeInfo accessibilityNodeInfo = info.a;
        this.a.onInitializeAccessibilityNodeInfo(host, accessibilityNodeInfo);
        // The tag must hold an Integer, since a missing tag would throw on unboxing. Index 0 has
        // no predecessor, so traversal is only linked from index 1, to d0's entry at index − 1.
        int intValue = ((Integer) host.getTag(2131230964)).intValue();
        if (intValue > 0) {
            accessibilityNodeInfo.setTraversalAfter(
                    (View) this.d.d0.get(intValue - 1));
        }
        info.h(m_2.a(0, 1, intValue, 1, host.isSelected()));
        accessibilityNodeInfo.setClickable(true);
        info.b(i0.h_2.e);
    }

    @Override
    public final boolean g(View host, int action, Bundle args) {
        // 16 is AccessibilityNodeInfo's click action; any other action goes to the superclass.
        if (action == 16) {
            final long l = SystemClock.uptimeMillis();
            final ClockFaceView clockFaceView = this.d;
            host.getHitRect(clockFaceView.a0);
            float centerX = clockFaceView.a0.centerX();
            float centerY = clockFaceView.a0.centerY();
            final float f = centerX;
            final float f2 = centerY;
            // Action 0 is down and 1 is up, both at the same time and point, so W receives an
            // instant tap at the label centre.
            clockFaceView.W.onTouchEvent(MotionEvent.obtain(l, l, 0, f, f2, 0));
            clockFaceView.W.onTouchEvent(MotionEvent.obtain(l, l, 1, f, f2, 0));
            return true;
        }
        return super.g(host, action, args);
    }
}
