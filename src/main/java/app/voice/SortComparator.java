package app.voice;

import android.graphics.RectF;
import android.util.Rational;

import com.garrolin.aivoice.VoiceListActivity;

import java.util.Comparator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Two orderings in one class. Kind 0 orders language codes by display name with the key code
 * first. Kind 1 orders aspect ratios against a target ratio.
 */
public final class SortComparator implements Comparator {
    public final int kind;
    public final Object key;
    public final Object owner;

    public SortComparator(Rational rational, Rational rational2) {
        kind = 1;
        // Without a reference ratio, 4:3 is the frame that every ratio is fitted into.
        owner = rational2 == null ? new Rational(4, 3) : rational2;
        key = toRect(rational);
    }

    public static float overlapArea(RectF rectF, RectF rectF2) {
        // Smaller width times smaller height. Both rects start at the origin, so this is their
        // intersection area.
        return (rectF.width() < rectF2.width() ? rectF.width() : rectF2.width()) * (rectF.height() < rectF2.height() ? rectF.height() : rectF2.height());
    }

    /**
     * Fits the ratio inside the reference frame. For example, with frame 4:3, 16:9 gives a 4 by
     * 2.25 rect and 1:1 gives 3 by 3.
     */
    public RectF toRect(Rational rational) {
        if (rational.floatValue() == ((Rational) owner).floatValue()) {
            return new RectF(0.0f, 0.0f, ((Rational) owner).getNumerator(), ((Rational) owner).getDenominator());
        } else if (rational.floatValue() > ((Rational) owner).floatValue()) {
            return new RectF(0.0f, 0.0f, ((Rational) owner).getNumerator(), ((float) rational.getDenominator() * ((Rational) owner).getNumerator()) / rational.getNumerator());
        } else {
            return new RectF(0.0f, 0.0f, ((float) rational.getNumerator() * ((Rational) owner).getDenominator()) / rational.getDenominator(), ((Rational) owner).getDenominator());
        }
    }

    public SortComparator(String str, VoiceListActivity voiceListActivity) {
        kind = 0;
        key = str;
        owner = voiceListActivity;
    }

    public final int compare(Object obj, Object obj2) {
        String firstLang;
        if (kind == 0) {
            // The key entry sorts as an empty language name, so it comes first
            boolean firstIsKey = Intrinsics.areEqual(obj, key);
            String secondLang = "";
            if (firstIsKey) {
                firstLang = "";
            } else {
                String languageName = VoiceListActivity.languageName((String) obj);
                firstLang = languageName;
            }
            boolean secondIsKey = Intrinsics.areEqual(obj2, key);
            if (!secondIsKey) {
                secondLang = VoiceListActivity.languageName((String) obj2);
            }
            // Only the same reference skips compareTo; equal but distinct names still compare as
            // 0.
            if (firstLang != secondLang) {
                String other = secondLang;
                return firstLang.compareTo(other);
            }
            return 0;
        }
        // A non-zero kind assumes every element is a Rational.
        Rational lhs = (Rational) obj;
        Rational rhs = (Rational) obj2;
        if (lhs.equals(rhs)) {
            return 0;
        }
        RectF lhsR = toRect(lhs);
        RectF rhsR = toRect(rhs);
        // Sizes covering the target come first, the smaller of them first;
        // otherwise the one overlapping the target more wins
        boolean lhsFits = lhsR.width() >= ((RectF) key).width() && lhsR.height() >= ((RectF) key).height();
        boolean rhsFits = rhsR.width() >= ((RectF) key).width() && rhsR.height() >= ((RectF) key).height();
        if (lhsFits && rhsFits) {
            return (int) Math.signum(
                    lhsR.width() * lhsR.height() - (rhsR.width() * rhsR.height()));
        }
        if (lhsFits) {
            return -1;
        }
        if (rhsFits) {
            return 1;
        }
        return -((int) Math.signum(overlapArea(lhsR, (RectF) key) - overlapArea(rhsR, (RectF) key)));
    }
}
