/*
 * A y0.s_2 subclass whose d returns 100 divided by the screen density in dpi; 400 dpi gives 0.25.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.util.DisplayMetrics;

public final class v_2 extends y0.s_2 {
    @Override
    public final float d(DisplayMetrics displayMetrics) {
        return 100.0f / displayMetrics.densityDpi;
    }

    public v_2(Context context) {
        super(context);
    }
}
