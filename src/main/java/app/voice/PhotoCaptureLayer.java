/*
 * Shows and hides a camera overlay above the main screen. show makes the layer visible, reports
 * loading through loadingCallback, disables the shutter and waits on the camera provider future.
 * CameraReadyTask then runs on the main thread with the open number and the time show began. hide
 * reverses the visible parts and unbinds all camera use cases. resultCallback is only stored here.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.functions.Function1;

/**
 * 拍照层：相机预览 + 快门 + 闪光，覆盖在主界面之上。
 */
public final class PhotoCaptureLayer {
    public final AppCompatActivity activity;
    public final View layer;
    public final PreviewView preview;
    public final ImageView shutter;
    public final View flash;
    public final Function1 loadingCallback;
    public final Function1 resultCallback;
    public ProcessCameraProvider cameraProvider;

    public ImageCapture camera;

    /** 开层批次号，随相机就绪回调一起传递。 */
    public int openCount;

    public PhotoCaptureLayer(AppCompatActivity activity, View layer, PreviewView preview, ImageView shutter, View flash, Function1 loadingCallback, Function1 resultCallback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(layer, "layer");
        Intrinsics.checkNotNullParameter(preview, "preview");
        Intrinsics.checkNotNullParameter(shutter, "shutter");
        Intrinsics.checkNotNullParameter(flash, "flash");
        this.activity = activity;
        this.layer = layer;
        this.preview = preview;
        this.shutter = shutter;
        this.flash = flash;
        this.loadingCallback = loadingCallback;
        this.resultCallback = resultCallback;
        shutter.setOnClickListener(new ScreenClickListener(5, this));
        // Setting a listener makes the layer clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        layer.setOnClickListener(new NoOpClickListener());
    }

    /**
     * Errors from provider.unbindAll() are only logged, so camera is still set to null and the
     * layer stays hidden.
     */
    public final void hide() {
        this.layer.setVisibility(View.GONE);
        this.loadingCallback.invoke(Boolean.FALSE);
        // The shutter is dimmed and disabled before the camera is unbound, so it cannot be pressed
        // during teardown.
        setShutterEnabled(false);
        try {
            ProcessCameraProvider provider = this.cameraProvider;
            if (provider != null) {
                provider.unbindAll();
            }
        } catch (Exception e) {
            Log.d("ChatDemo", "unbindAll: " + e.getMessage());
        }
        this.camera = null;
    }

    public final void show() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Each show gets a new number. That value and the start time are captured here and handed
        // to CameraReadyTask.
        int open = this.openCount + 1;
        this.openCount = open;
        this.layer.setVisibility(View.VISIBLE);
        this.loadingCallback.invoke(Boolean.TRUE);
        // The shutter stays disabled while the provider future is pending.
        setShutterEnabled(false);
        Log.d("ChatDemo", "打开拍照层，等相机就绪…");

        AppCompatActivity activity = this.activity;
        // 相机初始化只做一次，之后复用同一个 future
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(activity);
        providerFuture.addListener(new CameraReadyTask(providerFuture, this, open, elapsedRealtime, 1), ContextCompat.getMainExecutor(this.activity));
    }

    public final void setShutterEnabled(boolean enabled) {
        this.shutter.setEnabled(enabled);
        // A disabled shutter is drawn at 35% opacity.
        this.shutter.setAlpha(enabled ? 1.0f : 0.35f);
    }
}
