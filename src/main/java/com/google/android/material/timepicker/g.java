/*
 * Click listener holding a TimePickerView. onClick reads TimePickerView.U and calls getClass on
 * the view, which throws only when that reference is null.
 */
package com.google.android.material.timepicker;

import android.view.View;

public final class g implements View.OnClickListener {
    public final TimePickerView E;

    public g(TimePickerView timePickerView) {
        this.E = timePickerView;
    }

    @Override
    public final void onClick(View view) {
        int min = TimePickerView.U;
        final TimePickerView view2 = this.E;
        view2.getClass();
    }
}
