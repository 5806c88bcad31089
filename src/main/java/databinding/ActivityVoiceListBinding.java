/*
 * Inflates the voice list layout and holds its root, title, back button and the voiceContent
 * container that the voice rows appear in, each found once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrolin.aivoice.R;

/** 音色列表页 activity_voice_list 的视图绑定。 */
public final class ActivityVoiceListBinding {
    public final FrameLayout root;
    public final TextView titleView;
    public final LinearLayout backButton;
    public final LinearLayout voiceContent;

    /**
     * Public, so a binding can also be assembled from views already at hand.
     */
    public ActivityVoiceListBinding(FrameLayout root, TextView titleView, LinearLayout backButton, LinearLayout voiceContent) {
        this.root = root;
        this.titleView = titleView;
        this.backButton = backButton;
        this.voiceContent = voiceContent;
    }

    public static ActivityVoiceListBinding inflate(LayoutInflater inflater) {
        // Without a parent the top view comes back unattached, and the cast requires it to be a
        // FrameLayout.
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.activity_voice_list, null, false);
        return new ActivityVoiceListBinding(root, root.findViewById(R.id.title_view), root.findViewById(R.id.back_button), root.findViewById(R.id.voice_content));
    }
}
