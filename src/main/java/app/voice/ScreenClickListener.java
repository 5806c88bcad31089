/*
 * Routes a view click by the integer kind: kinds 4 and 6 finish the activity held in target, kind
 * 5 takes a photo through the capture layer held in target, and any other kind calls target as a
 * Function0. The photo path disables the shutter, plays a sound, fades a flash view, prunes the
 * cached photos folder, then passes the file and shot number to a CaptureCallback that runs on the
 * main executor. If target's runtime type does not match the kind, the cast throws
 * ClassCastException.
 */
package app.voice;

import android.content.Context;
import android.media.MediaActionSound;
import android.util.Log;
import android.view.View;

import actions.ActionRunnable;

import callbacks.CaptureCallback;

import androidx.camera.core.ImageCapture;
import androidx.core.content.ContextCompat;

import com.garrolin.aivoice.AboutActivity;
import com.garrolin.aivoice.SettingsActivity;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

/**
 * One click listener for several targets: kind picks the action and target must hold the type that
 * case casts to.
 */
public final class ScreenClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    /**
     * Nothing here checks that kind and target match, so a wrong pairing only shows up when the
     * view is clicked.
     */
    public ScreenClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 4:
                AboutActivity aboutActivity = (AboutActivity) this.target;
                Intrinsics.checkNotNullParameter(aboutActivity, "this$0");
                aboutActivity.finish();
                return;
            case 5:
                PhotoCaptureLayer photoCaptureLayer = (PhotoCaptureLayer) this.target;
                Intrinsics.checkNotNullParameter(photoCaptureLayer, "this$0");
                ImageCapture imageCapturer = photoCaptureLayer.camera;
                // The press is dropped before the shutter is disabled, so the button stays usable
                // while the camera is not ready.
                if (imageCapturer == null) {
                    Log.w("SampleAssistantApp", "快门按下了，但相机还没就绪（imageCapture 为空），这一下丢掉");
                    return;
                }
                // Disabling the shutter before capture blocks repeat presses from starting
                // overlapping captures; this method does not re-enable it.
                photoCaptureLayer.setShutterEnabled(false);
                try {
                    new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                } catch (Exception e) {
                    Log.d("SampleAssistantApp", "快门音: " + e.getMessage());
                }
                View flashView = photoCaptureLayer.flash;
                // Resetting alpha to 1 restarts the fade from full each press; after 220 ms the
                // end action runs ActionRunnable kind 28 with the layer.
                flashView.setAlpha(1.0f);
                flashView.setVisibility(View.VISIBLE);
                flashView.animate().alpha(0.0f).setDuration(220L).withEndAction(new ActionRunnable(28, photoCaptureLayer)).start();
                // For example, an openCount of 3 writes shot_3.jpg and keeps only files whose
                // names start with shot_2.
                int shotNumber = photoCaptureLayer.openCount;
                Context context = photoCaptureLayer.activity;
                File photosDir = new File(context.getCacheDir(), "photos");
                photosDir.mkdirs();
                // Remove every cached photo except the previous shot
                String previousShotPrefix = "shot_" + (shotNumber - 1);
                File[] photos = photosDir.listFiles();
                // listFiles returns null when the folder cannot be listed, and then no cleanup
                // happens.
                if (photos != null) {
                    for (File photo : photos) {
                        String photoName = photo.getName();
                        Intrinsics.checkNotNullExpressionValue(photoName, "getName(...)");
                        if (!StringsKt.startsWith(photoName, previousShotPrefix, false)) {
                            photo.delete();
                        }
                    }
                }
                File file = new File(photosDir, "shot_" + shotNumber + ".jpg");
                imageCapturer.takePicture(new ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(context), new CaptureCallback(shotNumber, photoCaptureLayer, file));
                return;
            case 6:
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                settingsActivity.finish();
                return;
            // Any kind other than 4 to 6 runs the row's action.
            default:
                Function0 action = (Function0) this.target;
                action.invoke();
                return;
        }
    }
}
