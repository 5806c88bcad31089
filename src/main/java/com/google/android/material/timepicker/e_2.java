/*
 * Abstract ConstraintLayout base that inflates its own layout and paints itself with the shape
 * drawable V. V's four corners share one a1.h_2 built from 0.5f, and V is given white as its
 * colour. One dimension attribute is read into U. Adding or removing a child removes any queued
 * copy of the runnable T and posts it again, so a burst of changes runs it once. Subclasses supply
 * f, which runs when inflation finishes.
 */
package com.google.android.material.timepicker;

import a1.j_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import h0.C_2;
import h0.D_2;
import h0.U_2;

import java.util.WeakHashMap;

public abstract class e_2 extends ConstraintLayout {
    public final a1.g V;
    public int U;
    public final G.g T;

    public e_2(Context context, AttributeSet attributeSet) {
        // The same attribute id is the default style here and in obtainStyledAttributes below, so
        // theme defaults apply to both.
        super(context, attributeSet, 2130903751);
        LayoutInflater.from(context).inflate(2131427389, this);
        this.V = new a1.g();
        a1.h_2 cornerSize = new a1.h_2(0.5f);
        // The object from e() gets all four corner fields e to h set to one shared size, and a()
        // then produces the model assigned back to V.
        j_2 shapeAppearanceModel = this.V.E.a.e();
        shapeAppearanceModel.e = cornerSize;
        shapeAppearanceModel.f = cornerSize;
        shapeAppearanceModel.g = cornerSize;
        shapeAppearanceModel.h = cornerSize;
        this.V.setShapeAppearanceModel(shapeAppearanceModel.a());
        this.V.k(ColorStateList.valueOf(-1));
        WeakHashMap weakHashMap = U_2.a;
        C_2.q(this, this.V);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, G0.a_2.t, 2130903751,
                0);
        // Attribute index 0 gives 0 when unset.
        this.U = obtainStyledAttributes.getDimensionPixelSize(0, 0);
        this.T = new G.g(13, this);
        // Recycled after the last read; the TypedArray must not be used afterwards.
        obtainStyledAttributes.recycle();
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // -1 is View.NO_ID. A child without an id gets a generated one, because ConstraintLayout
        // constraints refer to children by id.
        if (child.getId() == -1) {
            WeakHashMap weakHashMap = U_2.a;
            child.setId(D_2.a());
        }
        Handler handler = getHandler();
        // getHandler is null while the view is detached, and then no update is scheduled.
        if (handler != null) {
            handler.removeCallbacks(this.T);
            handler.post(this.T);
        }
    }

    public abstract void f();

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // Runs after super.onFinishInflate, so the inflated children already exist.
        f();
    }

    @Override
    public final void onViewRemoved(View child) {
        super.onViewRemoved(child);
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(this.T);
            handler.post(this.T);
        }
    }

    @Override
    public final void setBackgroundColor(int color) {
        // The colour goes to the shape drawable V and does not replace the background, so the
        // shape is kept.
        this.V.k(ColorStateList.valueOf(color));
    }
}
