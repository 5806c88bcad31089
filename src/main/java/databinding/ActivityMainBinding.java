/*
 * Inflates the main screen's layout and resolves, once, every view the activity drives: the
 * status, subtitle and user text, the photo and video views, the talk, camera and settings
 * buttons, and the photo layer with its camera preview, shutter and flash view. Because the
 * constructor is private, inflate is the only way to build one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import com.garrolin.aivoice.R;

/** MainActivity 的界面绑定：按 id 找到主界面上要用的控件。 */
public final class ActivityMainBinding {
    public final FrameLayout root;
    public final FrameLayout contentView;
    public final TextView statusText;
    public final ImageView photoView;
    public final TextureView videoView;
    public final TextView subtitleText;
    public final TextView userText;
    public final Button talkButton;
    public final Button cameraButton;
    public final Button settingsButton;
    public final FrameLayout photoLayer;
    public final PreviewView cameraPreview;
    public final ImageView shutterButton;
    public final View flashView;

    /**
     * findViewById returns null for an id absent from this tree, so a missing view shows up later
     * as a null field rather than failing here.
     */
    private ActivityMainBinding(View root) {
        // The cast requires the layout's top view to be a FrameLayout.
        this.root = (FrameLayout) root;
        this.contentView = root.findViewById(R.id.content_view);
        this.statusText = root.findViewById(R.id.status_text);
        this.photoView = root.findViewById(R.id.photo_view);
        this.videoView = root.findViewById(R.id.video_view);
        this.subtitleText = root.findViewById(R.id.subtitle_text);
        this.userText = root.findViewById(R.id.user_text);
        this.talkButton = root.findViewById(R.id.talk_button);
        this.cameraButton = root.findViewById(R.id.camera_button);
        this.settingsButton = root.findViewById(R.id.settings_button);
        this.photoLayer = root.findViewById(R.id.photo_layer);
        this.cameraPreview = root.findViewById(R.id.camera_preview);
        this.shutterButton = root.findViewById(R.id.shutter_button);
        this.flashView = root.findViewById(R.id.flash_view);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated tree comes back detached.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
