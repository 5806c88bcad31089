package app.voice;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.camera.view.PreviewView;

/**
 * 拍照层：相机预览 + 快门 + 闪光，覆盖在主界面之上。
 */
public final class PhotoCaptureLayer {
    public final e.g activity;
    public final View layer;
    public final PreviewView preview;
    public final ImageView shutter;
    public final View flash;
    public final D1.l_2 loadingCallback;
    public final D1.l_2 resultCallback;
    public androidx.camera.lifecycle.c_2 cameraProvider;

    public w.z_2 camera;

    /** 开层批次号，随相机就绪回调一起传递。 */
    public int openCount;

    public PhotoCaptureLayer(e.g activity, View layer, PreviewView preview, ImageView shutter, View flash, CaptureCallback loadingCallback, CaptureCallback resultCallback) {
        E1.e_2.f(activity, "activity");
        E1.e_2.f(layer, "layer");
        E1.e_2.f(preview, "preview");
        E1.e_2.f(shutter, "shutter");
        E1.e_2.f(flash, "flash");
        this.activity = activity;
        this.layer = layer;
        this.preview = preview;
        this.shutter = shutter;
        this.flash = flash;
        this.loadingCallback = loadingCallback;
        this.resultCallback = resultCallback;
        shutter.setOnClickListener(new com.google.android.material.datepicker.m_2(5, this));
        layer.setOnClickListener(new LayerClickListener());
    }

    /**
     * Visibility 8 is View.GONE. Errors from provider.c() are only logged, so camera is still set
     * to null and the layer stays hidden.
     */
    public final void hide() {
        this.layer.setVisibility(8);
        Boolean valueOf = Boolean.FALSE;
        this.loadingCallback.c(valueOf);
        setShutterEnabled(false);
        try {
            androidx.camera.lifecycle.c_2 provider = this.cameraProvider;
            if (provider != null) {
                provider.c();
            }
        } catch (Exception e) {
            Log.d("ChatDemo", "unbindAll: " + e.getMessage());
        }
        this.camera = null;
    }

    public final void show() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Each open gets the next openCount value. That number and the start time are captured
        // here and handed to the ready listener for this open.
        int i = this.openCount + 1;
        this.openCount = i;
        this.layer.setVisibility(0);
        this.loadingCallback.c(Boolean.TRUE);
        // The shutter stays disabled for the rest of show; nothing here enables it.
        setShutterEnabled(false);
        Log.d("ChatDemo", "打开拍照层，等相机就绪…");

        e.g activity = this.activity;
        androidx.camera.lifecycle.c_2 provider = androidx.camera.lifecycle.c_2.e;
        Object lock = provider.a;
        N.l_2 initFuture;
        // 相机初始化只做一次，之后复用同一个 future
        synchronized (lock) {
            initFuture = provider.b;
            if (initFuture == null) {
                w.q_2 cameraConfig = new w.q_2(activity);
                initFuture = W1.l_2.m(new J.t_2(provider, 1, cameraConfig));
                provider.b = initFuture;
            }
        }
        B.f providerFunction = new B.f(7, activity);
        A.a_2 executor = A.i_2.u();
        B.e_2 providerFuture = B.i_2.f(initFuture, new B.d_2(1, providerFunction), executor);
        providerFuture.a(new q.h_2(providerFuture, this, i, elapsedRealtime, 1), X.f.d(this.activity));
    }

    public final void setShutterEnabled(boolean z) {
        this.shutter.setEnabled(z);
        // A disabled shutter is dimmed to 35% opacity as well as made unclickable.
        this.shutter.setAlpha(z ? 1.0f : 0.35f);
    }
}
