/*
 * afterTextChanged formats the edited text with ChipTextInputComboView.a and puts the result into
 * the combo view's E. Empty input skips formatting and shows the formatted "00".
 */
package com.google.android.material.timepicker;

import U0.j_2;

import android.text.Editable;
import android.text.TextUtils;

public final class a_2 extends j_2 {
    public final ChipTextInputComboView E;

    public a_2(ChipTextInputComboView chipTextInputComboView) {
        this.E = chipTextInputComboView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        boolean isEmpty = TextUtils.isEmpty(editable);
        final ChipTextInputComboView chipTextInputComboView = this.E;
        if (isEmpty) {
            chipTextInputComboView.E.setText(ChipTextInputComboView.a(chipTextInputComboView, "00"));
            return;
        }
        String formatted = ChipTextInputComboView.a(chipTextInputComboView, editable);
        // A formatted result that is itself empty also falls back to the formatted "00".
        chipTextInputComboView.E.setText(
                TextUtils.isEmpty(formatted) ? ChipTextInputComboView.a(chipTextInputComboView, "00") : formatted);
    }
}
