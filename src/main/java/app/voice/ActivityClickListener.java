/*
 * Forwards clicks on the main screen's controls to the host MainActivity, choosing the action by
 * kind. The talk control starts a question only when the session is idle and the microphone is
 * permitted, and ends the session while listening or replying. The camera control opens the photo
 * layer once camera permission is held. Other kinds cancel a pending photo question or open
 * settings with a custom open transition. A missing permission only raises a system request, and
 * microphone and camera use separate request codes so the permission result can be told apart.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrolin.aivoice.MainActivity;
import com.garrolin.aivoice.R;
import com.garrolin.aivoice.SettingsActivity;

/**
 * 主界面按钮的点击处理，按 kind 分流。
 */
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 is the talk control, 1 the camera, 2 cancels the photo
     * question, and any other value opens settings.
     */
    public final int kind;

    /** 宿主活动。 */
    public final MainActivity activity;

    public ActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View it) {
        switch (kind) {
            case 0: {
                // 空闲时开麦（需要录音权限），在听或在回复时结束对话；其他状态不响应
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Ordinals follow the SessionState declaration order, so 2 is IDLE, 4 is LISTENING
                // and 5 is REPLYING. CONNECTING, BLOCKED and STARTING fall through with no action.
                int ordinal = activity.state.ordinal();
                if (ordinal != 2) {
                    if (ordinal == 4 || ordinal == 5) {
                        activity.endSession();
                    }
                } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    activity.startAsking();
                } else {
                    // Without permission nothing starts now: the click only raises the system
                    // prompt under request code 1001, and asking does not begin in this call.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
                }
                return;
            }
            case 1: {
                // 拍照（需要相机权限）
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    PhotoCaptureLayer photoCaptureLayer = activity.camera;
                    // camera is a late-initialized field, so reaching it before it is set throws
                    // UninitializedPropertyAccessException instead of skipping the show.
                    if (photoCaptureLayer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("camera");
                        throw null;
                    }
                    photoCaptureLayer.show();
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1002);
                }
                return;
            }
            case 2: {
                // 取消拍照提问
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.clearPhotoContext(true);
                return;
            }
            default: {
                // 打开设置页
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.skipNextStop = true;
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                // overrideActivityTransition exists from API 34, and older versions use
                // overridePendingTransition.
                if (Build.VERSION.SDK_INT >= 34) {
                    activity.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_OPEN, R.anim.settings_in, R.anim.settings_out);
                } else {
                    activity.overridePendingTransition(R.anim.settings_in, R.anim.settings_out);
                }
                return;
            }
        }
    }
}
