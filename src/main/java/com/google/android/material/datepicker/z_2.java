/*
 * Lists one item per year in the host's range. The count comes from the host's x0.f, and position
 * p shows the year x0.a.c + p formatted for the default locale. Binding also sets a content
 * description from one of two string resources, chosen by whether the year is the current year,
 * and reads the matching style from the host's A0.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import y0.T_2;

public final class z_2 extends y0.w_2 {
    public final l_2 c;

    public z_2(l_2 host) {
        this.c = host;
    }

    @Override
    public final int a() {
        return this.c.x0.f;
    }

    @Override
    public final void c(T_2 adapter, int viewHolder) {
        y_2 holder = (y_2) adapter;
        // With a start year S, position 5 shows S + 5.
        int year = this.c.x0.a.c + viewHolder;
        String format = String.format(Locale.getDefault(), "%d", year);
        TextView textView = holder.t;
        textView.setText(format);
        Context context = textView.getContext();
        // Calendar field 1 is YEAR, so this compares against the current year from x_2.c.
        if (x_2.c().get(1) == year) {
            textView.setContentDescription(String.format(context.getString(2131755146), Integer.valueOf(year)));
        } else {
            textView.setContentDescription(String.format(context.getString(2131755147), Integer.valueOf(year)));
        }
        c_2 localCalendarStyles = this.c.A0;
        if (x_2.c().get(1) == year) {
            a1.e_2 localCalendarItemStyle = localCalendarStyles.b;
        } else {
            a1.e_2 localCalendarItemStyle2 = localCalendarStyles.a;
        }
        throw null;
    }

    @Override
    public final T_2 d(ViewGroup parent) {
        // Inflated with the parent's layout params but not attached. The layout root must be a
        // TextView or the cast fails.
        TextView yearTextView = (TextView) LayoutInflater.from(parent.getContext()).inflate(2131427412, parent, false);
        return new y_2(yearTextView);
    }
}
