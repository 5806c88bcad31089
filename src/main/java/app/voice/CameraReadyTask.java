/*
 * Finishes opening the camera once the provider future is done. It binds a preview and an
 * ImageCapture on the back camera to the layer's activity, then stores the provider and the
 * capture on the PhotoCaptureLayer. openCount is compared with the layer's current count, so a
 * stale run never enables the shutter. Any failure closes the layer.
 */
package app.voice;

import android.os.SystemClock;
import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * 相机提供者就绪时运行：绑定预览和拍照到活动的生命周期，只有还是这一次开层时才放开快门。
 */
public final class CameraReadyTask implements Runnable {
    public final ListenableFuture<ProcessCameraProvider> future;
    public final PhotoCaptureLayer layer;
    public final int openCount;
    public final long startMillis;
    public final int kind;

    public CameraReadyTask(ListenableFuture<ProcessCameraProvider> future, PhotoCaptureLayer layer, int openCount, long startMillis, int kind) {
        this.future = future;
        this.layer = layer;
        this.openCount = openCount;
        this.startMillis = startMillis;
        this.kind = kind;
    }

    @Override
    public final void run() {
        PhotoCaptureLayer layer = this.layer;
        try {
            ProcessCameraProvider provider = future.get();
            layer.cameraProvider = provider;
            // Clearing earlier bindings first stops use cases from an earlier open staying bound
            // next to the new ones.
            provider.unbindAll();
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(layer.preview.getSurfaceProvider());
            ImageCapture capture = new ImageCapture.Builder().build();
            provider.bindToLifecycle(layer.activity, CameraSelector.DEFAULT_BACK_CAMERA, new UseCase[]{preview, capture});
            // Set only after binding succeeds; until then a shutter tap finds camera null and is
            // dropped.
            layer.camera = capture;
            // A layer closed and opened again meanwhile belongs to a newer open, which enables its
            // own shutter.
            if (openCount == layer.openCount) {
                layer.setShutterEnabled(true);
            }
            // startMillis is an elapsedRealtime value, so the logged figure is the time from
            // opening to readiness.
            Log.d("ChatDemo", "相机就绪，用了 " + (SystemClock.elapsedRealtime() - startMillis) + "ms");
        } catch (Exception e) {
            Log.e("ChatDemo", "相机打不开", e);
            layer.hide();
        }
    }
}
