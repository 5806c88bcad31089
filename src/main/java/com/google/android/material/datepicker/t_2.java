/*
 * Pages through months. The item count comes from the constraints, and position p is the
 * constraints' first month plus p months, whose time in milliseconds is the stable item ID. The
 * constructor checks that the first, current and last months are in order and precomputes a height
 * e. It then turns on stable IDs, which is refused once observers are registered. d inflates a
 * month layout and gives it height e when n_2.F reports true for the same attribute id used in the
 * constructor.
 */
package com.google.android.material.datepicker;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Calendar;

import y0.F_2;
import y0.T_2;

public final class t_2 extends y0.w_2 {
    public final int e;
    public final b c;
    public final B.d_2 d;

    public t_2(ContextThemeWrapper contextThemeWrapper, b calendarConstraints, B.d_2 dateSelector) {
        p_2 month = calendarConstraints.a;
        p_2 month2 = calendarConstraints.d;
        // The order must be first ≤ current ≤ last, compared through each month's field a; equal
        // months pass.
        if (month.a.compareTo(month2.a) > 0) {
            throw new IllegalArgumentException("firstPage cannot be after currentPage");
        }
        if (month2.a.compareTo(calendarConstraints.b_2.a) > 0) {
            throw new IllegalArgumentException("currentPage cannot be after lastPage");
        }
        // e is q_2.H copies of one dimension, plus one more copy when n_2.F is true. For example,
        // H of 6 and a 40 px dimension give 240, or 280 with the extra copy.
        int dimensionPixelSize = q_2.H * contextThemeWrapper.getResources().getDimensionPixelSize(2131100277);
        this.e = (n_2.F(contextThemeWrapper, 16843277) ? contextThemeWrapper.getResources().getDimensionPixelSize(2131100277) : 0) + dimensionPixelSize;
        this.c = calendarConstraints;
        this.d = dateSelector;
        // Stable IDs can only be switched while no observer is registered, which holds here in the
        // constructor.
        if (this.a.a()) {
            throw new IllegalStateException("Cannot change whether this adapter has stable IDs while the adapter has registered observers.");
        }
        this.b = true;
    }

    @Override
    public final int a() {
        return this.c.g;
    }

    @Override
    public final long b(int position) {
        // Calendar field 2 is MONTH, so position 3 from a January start gives April; each month
        // keeps its own fixed ID.
        Calendar day = x_2.b(this.c.a.a);
        day.add(2, position);
        return new p_2(day).a.getTimeInMillis();
    }

    @Override
    public final void c(T_2 viewHolder, int position) {
        s_2 holder = (s_2) viewHolder;
        b calendarConstraints = this.c;
        Calendar day = x_2.b(calendarConstraints.a.a);
        day.add(2, position);
        p_2 month = new p_2(day);
        holder.t.setText(month.c());
        final MaterialCalendarGridView localMaterialCalendarGridView = (MaterialCalendarGridView) holder.u.findViewById(2131230970);
        if (localMaterialCalendarGridView.a() != null && month.equals(localMaterialCalendarGridView.a().E)) {
            localMaterialCalendarGridView.invalidate();
            localMaterialCalendarGridView.a().getClass();
            throw null;
        }
        new q_2(month, calendarConstraints);
        throw null;
    }

    @Override
    public final T_2 d(ViewGroup viewGroup) {
        LinearLayout monthView = (LinearLayout) LayoutInflater.from(viewGroup.getContext()).inflate(2131427408, viewGroup, false);
        if (n_2.F(viewGroup.getContext(), 16843277)) {
            // Width -1 is match-parent and the height is the precomputed e.
            monthView.setLayoutParams(new F_2(-1, e));
            return new s_2(monthView, true);
        }
        return new s_2(monthView, false);
    }
}
