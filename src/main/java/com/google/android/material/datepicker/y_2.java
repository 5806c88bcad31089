/*
 * Wraps a single TextView, passing it to the T_2 constructor and keeping it in t for direct typed
 * access.
 */
package com.google.android.material.datepicker;

import android.widget.TextView;

import y0.T_2;

public final class y_2 extends T_2 {
    public final TextView t;

    public y_2(TextView textView) {
        super(textView);
        this.t = textView;
    }
}
