package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.View;
import android.widget.TextView;

/**
 * Reveals subtitle text one character at a time on a timeline paced by per-script rates, and shows
 * only the latest two laid-out lines.
 */
public final class TypewriterController {
    /**
     * Seconds into the timeline at which the last shown character was due. reset sets it back to
     * zero.
     */
    public double charTime;
    public SubtitleRunnable pendingGiveUp;
    // Scales the typing timeline against the elapsed time
    public double speedScale = 1.0d;
    public String placeholder;
    public final TextView subtitleView;
    /**
     * Once set, pending characters are released by elapsed time. endStream sets it and reset
     * clears it.
     */
    public volatile boolean streamDone;
    public final StringBuilder shownText = new StringBuilder();
    public final StringBuilder pendingText = new StringBuilder();
    // Characters per second for CJK text and for other text
    public double cjkRate = 5.18d;
    public double latinRate = 13.5d;
    public double speedRatio = 1.0d;
    public boolean typing;
    public final TextView userView;
    public SubtitleRunnable typeChar;
    public long typeStartAt;

    public TypewriterController(TextView subtitleView, TextView userView) {
        Intrinsics.checkNotNullParameter(subtitleView, "subtitleView");
        Intrinsics.checkNotNullParameter(userView, "userView");
        this.subtitleView = subtitleView;
        this.userView = userView;
        placeholder = "";
    }

    public final void cancelStart() {
        SubtitleRunnable pendingGiveUp = this.pendingGiveUp;
        if (pendingGiveUp != null) {
            subtitleView.removeCallbacks(pendingGiveUp);
        }
        this.pendingGiveUp = null;
    }

    /**
     * Starts the timeline: drops the give-up timer, stamps the start time and begins typing if
     * text is waiting. Repeated calls do nothing until reset.
     */
    public final void endStream() {
        if (streamDone) {
            return;
        }
        cancelStart();
        typeStartAt = SystemClock.elapsedRealtime();
        streamDone = true;
        if (!typing && pendingText.length() > 0) {
            typing = true;
            typeNext();
        }
    }

    /**
     * Stops the typing loop and shows all pending text at once.
     */
    public final void flushPending() {
        SubtitleRunnable typeTask = typeChar;
        if (typeTask != null) {
            subtitleView.removeCallbacks(typeTask);
        }
        typeChar = null;
        typing = false;
        if (pendingText.length() > 0) {
            shownText.append(pendingText);
            pendingText.setLength(0);
            refreshText();
        }
    }

    // Shows at most the last two laid-out lines of the subtitle
    public final void refreshText() {
        String subtitleText;
        String shownSubtitle = shownText.toString();
        Intrinsics.checkNotNullExpressionValue(shownSubtitle, "toString(...)");
        if (shownSubtitle.length() <= 0) {
            shownSubtitle = placeholder;
        }
        final TextView view = subtitleView;
        // Text that is still empty after falling back to the placeholder hides the view.
        final byte b = shownSubtitle.length() != 0 ? (byte) 0 : (byte) 1;
        view.setVisibility(b != 0 ? View.GONE : View.VISIBLE);
        if (b == 0) {
            // Before layout the width is zero or less, so the full text is set without trimming.
            final int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            if (width > 0) {
                StaticLayout layout = StaticLayout.Builder.obtain(shownSubtitle, 0, shownSubtitle.length(), view.getPaint(), width).setLineSpacing(view.getLineSpacingExtra(), view.getLineSpacingMultiplier()).setIncludePad(view.getIncludeFontPadding()).build();
                Intrinsics.checkNotNullExpressionValue(layout, "build(...)");
                if (layout.getLineCount() > 2) {
                    String it = shownSubtitle.substring(layout.getLineStart(layout.getLineCount() - 2));
                    Intrinsics.checkNotNullExpressionValue(it, "substring(...)");
                    subtitleText = it;
                } else {
                    subtitleText = shownSubtitle;
                }
            } else {
                subtitleText = shownSubtitle;
            }
        } else {
            subtitleText = shownSubtitle;
        }
        view.setText(subtitleText);
    }

    public final void reset() {
        SubtitleRunnable typeTask = typeChar;
        if (typeTask != null) {
            subtitleView.removeCallbacks(typeTask);
        }
        typeChar = null;
        typing = false;
        cancelStart();
        streamDone = false;
        shownText.setLength(0);
        pendingText.setLength(0);
        charTime = 0.0d;
        refreshText();
    }

    public final void setPlaceholder(String text) {
        placeholder = text;
        refreshText();
    }

    public final void setUserText(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        final byte b = text.length() == 0 ? (byte) 1 : (byte) 0;
        TextView userText = userView;
        if (b != 0) {
            userText.setVisibility(View.GONE);
        } else {
            userText.setVisibility(View.VISIBLE);
            userText.setText(text);
        }
    }

    // Moves every pending character whose scheduled time has passed into the shown text
    public final void typeNext() {
        if (streamDone) {
            // Example: at latin rate 13.5 and ratio 1, each character takes about 0.074 s, so
            // after 1 s about 13 characters are due.
            double elapsed = (SystemClock.elapsedRealtime() - typeStartAt) / 1000.0d;
            double t = charTime;
            int take = 0;
            while (take < pendingText.length()) {
                // Characters below U+2E80 are not CJK
                double next = 1.0d / ((pendingText.charAt(take) < 11904 ? latinRate : cjkRate) * speedRatio) + t;
                if (speedScale * next > elapsed) {
                    break;
                }
                take++;
                t = next;
            }
            if (take > 0) {
                shownText.append(pendingText, 0, take);
                pendingText.delete(0, take);
                charTime = t;
                refreshText();
            }
        }
        // Once the stream is done, this reposts every 40 ms even with nothing pending. Typing
        // continues until reset or flushPending removes the callback.
        if ((pendingText.length() > 0) || streamDone) {
            SubtitleRunnable subtitleRunnable = new SubtitleRunnable(this, 0);
            typeChar = subtitleRunnable;
            subtitleView.postDelayed(subtitleRunnable, 40L);
            return;
        }
        // Reached only when nothing is pending and the stream has not ended, so the loop stops.
        typing = false;
        typeChar = null;
    }
}
