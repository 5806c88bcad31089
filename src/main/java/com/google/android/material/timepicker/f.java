/*
 * Holds a TimePickerView. a() reads TimePickerView.U and calls getClass on the view, which throws
 * only when the view is null.
 */
package com.google.android.material.timepicker;

public final class f {
    public final TimePickerView a;

    public f(TimePickerView timePickerView) {
        this.a = timePickerView;
    }

    public final void a() {
        int min = TimePickerView.U;
        final TimePickerView view = this.a;
        view.getClass();
    }
}
