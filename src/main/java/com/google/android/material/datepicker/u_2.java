/*
 * Abstract subclass of p_2 whose only added state is v0, an insertion-ordered LinkedHashSet that
 * holds no duplicates.
 */
package com.google.android.material.datepicker;

import java.util.LinkedHashSet;

public abstract class u_2 extends androidx.fragment.app.p_2 {
    public final LinkedHashSet v0 = new LinkedHashSet();
}
