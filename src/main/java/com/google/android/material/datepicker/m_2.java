package com.google.android.material.datepicker;

import android.content.Context;
import android.media.MediaActionSound;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import actions.ActionRunnable;

import callbacks.CaptureCallback;

import camera.FileOutput;
import camera.ImageCapturer;

import app.voice.PhotoCaptureLayer;

import com.garrolin.aivoice.AboutActivity;
import com.garrolin.aivoice.SettingsActivity;

import executor.ExecutorProvider;

import inputwidgets.ClearableInput;
import inputwidgets.PasswordField;
import inputwidgets.Updatable;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import tasks.Cleanup;

import text.TextUtilsKt;

import util.StringFormatter;

/**
 * One click listener for several targets: E picks the action and F must hold the type that case
 * casts to.
 */
public final class m_2 implements View.OnClickListener {
    public final int E;
    public final Object F;

    public m_2(int i, Object obj) {
        this.E = i;
        this.F = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.E) {
            case 0:
                n_2 deferredAction = (n_2) this.F;
                deferredAction.D();
                throw null;
            case 1:
                ClearableInput clearableInput = (ClearableInput) this.F;
                EditText editText = clearableInput.input;
                // With no input view, neither clearing nor notifying happens.
                if (editText != null) {
                    Editable text = editText.getText();
                    if (text != null) {
                        text.clear();
                    }
                    clearableInput.notifyCleared();
                    return;
                }
                return;
            case 2:
                Updatable updatable = (Updatable) this.F;
                updatable.update();
                return;
            case 3:
                PasswordField passwordField = (PasswordField) this.F;
                TextView textView = passwordField.textView;
                if (textView != null) {
                    // Read the cursor before swapping the transformation method so it can be put
                    // back after the swap.
                    int selectionEnd = textView.getSelectionEnd();
                    TextView textView2 = passwordField.textView;
                    // Anything not already masked gets masked; only a masked field is unmasked.
                    if (textView2 == null || !(textView2.getTransformationMethod() instanceof PasswordTransformationMethod)) {
                        passwordField.textView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    } else {
                        passwordField.textView.setTransformationMethod(null);
                    }
                    // A negative selection end means there was no cursor, so nothing is restored.
                    if (selectionEnd >= 0) {
                        passwordField.textView.setSelection(selectionEnd);
                    }
                    passwordField.notifyToggled();
                    return;
                }
                return;
            case 4:
                int aboutFlag = AboutActivity.DEFAULT_FLAG;
                AboutActivity aboutActivity = (AboutActivity) this.F;
                Intrinsics.checkNotNullParameter(aboutActivity, "this$0");
                aboutActivity.finish();
                return;
            case 5:
                PhotoCaptureLayer photoCaptureLayer = (PhotoCaptureLayer) this.F;
                Intrinsics.checkNotNullParameter(photoCaptureLayer, "this$0");
                ImageCapturer imageCapturer = photoCaptureLayer.camera;
                if (imageCapturer == null) {
                    Log.w("SampleAssistantApp", "快门按下了，但相机还没就绪（imageCapture 为空），这一下丢掉");
                    return;
                }
                // The shutter is disabled before capturing, so repeated taps cannot start
                // overlapping captures.
                photoCaptureLayer.setShutterEnabled(false);
                // A failure of the shutter sound is only logged; the capture still goes ahead.
                try {
                    new MediaActionSound().play(0);
                } catch (Exception e) {
                    Log.d("SampleAssistantApp", "快门音: " + e.getMessage());
                }
                View flashView = photoCaptureLayer.flash;
                flashView.setAlpha(1.0f);
                flashView.setVisibility(0);
                flashView.animate().alpha(0.0f).setDuration(220L).withEndAction(new ActionRunnable(28, photoCaptureLayer)).start();
                int shotNumber = photoCaptureLayer.openCount;
                Context context = photoCaptureLayer.activity;
                File photosDir = new File(context.getCacheDir(), "photos");
                photosDir.mkdirs();
                // Remove every cached photo except the previous shot
                String previousShotPrefix = "shot_" + (shotNumber - 1);
                // listFiles returns null if the directory cannot be read; cleanup is then skipped
                // and capture continues.
                File[] photos = photosDir.listFiles();
                if (photos != null) {
                    for (File photo : photos) {
                        String photoName = photo.getName();
                        Intrinsics.checkNotNullExpressionValue(photoName, "getName(...)");
                        // Prefix match, not exact name: with shotNumber 5 the prefix is "shot_4",
                        // which keeps shot_4.jpg but also any name starting with it, such as
                        // shot_40.jpg. Every other file, including an older shot_5.jpg, is
                        // deleted.
                        if (!TextUtilsKt.startsWith(photoName, previousShotPrefix, false)) {
                            photo.delete();
                        }
                    }
                }
                // The file is named after the shot number, so shot 5 is written to shot_5.jpg.
                File file = new File(photosDir, StringFormatter.concat("shot_", shotNumber, ".jpg"));
                imageCapturer.takePicture(new FileOutput(file), ExecutorProvider.forContext(context), new CaptureCallback(shotNumber, photoCaptureLayer, file));
                return;
            case 6:
                int settingsFlag = SettingsActivity.DEFAULT_FLAG;
                SettingsActivity settingsActivity = (SettingsActivity) this.F;
                Intrinsics.checkNotNullParameter(settingsActivity, "this$0");
                settingsActivity.finish();
                return;
            // Any E other than 0 to 6 runs cleanup.
            default:
                Cleanup cleanup = (Cleanup) this.F;
                cleanup.clean();
                return;
        }
    }
}
