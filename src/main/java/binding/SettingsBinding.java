/*
 * Holds the settings screen's root frame, back button and menu card as passed in; the class
 * performs no view lookup itself.
 */
package binding;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** 设置页的视图绑定，由 SettingsActivity 自己查找各视图后构造。 */
public final class SettingsBinding {
    public final FrameLayout root;
    public final LinearLayout backButton;
    public final LinearLayout menuCard;

    public SettingsBinding(FrameLayout root, LinearLayout backButton, LinearLayout menuCard) {
        this.root = root;
        this.backButton = backButton;
        this.menuCard = menuCard;
    }
}
