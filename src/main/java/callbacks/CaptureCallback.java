/*
 * Receives the outcome of one takePicture call started by the shutter listener. shot is the
 * layer's openCount when the capture began. A saved photo is handed to resultCallback only while
 * that count still matches; an error re-enables the shutter and shows a toast.
 */
package callbacks;

import android.util.Log;
import android.widget.Toast;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import app.voice.PhotoCaptureLayer;

import java.io.File;

/**
 * 一次拍照的结果：存好且拍照层还是这一次打开的，就收起拍照层并把照片文件交出去；失败就放开快门并告诉用户。
 */
public final class CaptureCallback implements ImageCapture.OnImageSavedCallback {
    public final int shot;
    public final PhotoCaptureLayer layer;
    public final File file;

    public CaptureCallback(int shot, PhotoCaptureLayer layer, File file) {
        this.shot = shot;
        this.layer = layer;
        this.file = file;
    }

    @Override
    public final void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
        // A shot from an earlier open arriving late is dropped.
        if (shot != layer.openCount) {
            return;
        }
        // The layer is closed before the result handler receives the file.
        layer.hide();
        layer.resultCallback.invoke(file);
    }

    @Override
    public final void onError(ImageCaptureException exception) {
        Log.e("ChatDemo", "拍照失败", exception);
        layer.setShutterEnabled(true);
        Toast.makeText(layer.activity, "没拍成，再按一下试试", Toast.LENGTH_SHORT).show();
    }
}
