/*
 * Click listener whose onClick has an empty body, so any click is ignored.
 */
package app.voice;

import android.view.View;

public final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }
}
