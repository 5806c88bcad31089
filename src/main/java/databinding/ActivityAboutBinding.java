/*
 * Inflates the about layout and holds its root, title, back button and content container, each
 * found once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolin.aivoice.R;

/** 关于页 activity_about 的视图绑定：backButton 是返回按钮，content 放各行。 */
public final class ActivityAboutBinding {
    public final FrameLayout root;
    public final TextView title;
    public final LinearLayout backButton;
    public final LinearLayout content;

    public ActivityAboutBinding(FrameLayout root, TextView title, LinearLayout backButton, LinearLayout content) {
        this.root = root;
        this.title = title;
        this.backButton = backButton;
        this.content = content;
    }

    public static ActivityAboutBinding inflate(LayoutInflater inflater) {
        // Without a parent the top view comes back unattached, and the cast requires it to be a
        // FrameLayout.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_about, null, false);
        // The backButton field is looked up under the id item.
        return new ActivityAboutBinding(root, root.findViewById(R.id.title), root.findViewById(R.id.item), root.findViewById(R.id.content));
    }
}
