/*
 * Plays a raw resource video on a TextureView, muted and looping, scaled to fill the view without
 * distortion. The constructor registers this object as the view's surface listener. When a surface
 * becomes available, a MediaPlayer is built, bound to it and prepared asynchronously, and
 * VideoPreparedListener then sizes the video and starts it. Size changes re-run fitVideoAspect,
 * and surface destruction releases the player, which is null whenever nothing is playing.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;
import kotlin.io.CloseableKt;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * 循环静音播放 raw 资源视频，居中铺满（按视频比例缩放、不拉伸）。
 */
public final class LoopVideoPlayer implements android.view.TextureView.SurfaceTextureListener {
    public final TextureView textureView;
    public final int rawResId;
    /**
     * Set before the data source is opened, so the failure path in onSurfaceTextureAvailable can
     * release a half-built player through releasePlayer.
     */
    public MediaPlayer player;

    public LoopVideoPlayer(TextureView textureView, int resId) {
        Intrinsics.checkNotNullParameter(textureView, "view");
        this.textureView = textureView;
        this.rawResId = resId;
        textureView.setSurfaceTextureListener(this);
    }

    public final void fitVideoAspect(int videoW, int videoH) {
        if (videoW <= 0 || videoH <= 0) return;
        TextureView textureView = this.textureView;
        // Before layout the view is 0 wide or high, so the transform is skipped; a later
        // onSurfaceTextureSizeChanged can apply it once the player exists.
        if (textureView.getWidth() == 0 || textureView.getHeight() == 0) return;

        float viewRatio = (float) textureView.getWidth() / textureView.getHeight();
        float videoRatio = (float) videoW / videoH;
        Matrix matrix = new Matrix();
        // The TextureView stretches the frame to its bounds, so one axis is scaled back up around
        // the centre. Example: a 1080x1920 view (0.5625) with a 1920x1080 video (1.778) gets x
        // scale 1.778/0.5625 ≈ 3.16 and y scale 1, and the sides are cropped.
        if (videoRatio > viewRatio) {
            // 视频更宽：按竖向铺满，横向裁掉（没有任何留边）
            matrix.setScale(videoRatio / viewRatio, 1f,
                    textureView.getWidth() / 2f, textureView.getHeight() / 2f);
        } else {
            matrix.setScale(1f, viewRatio / videoRatio,
                    textureView.getWidth() / 2f, textureView.getHeight() / 2f);
        }
        textureView.setTransform(matrix);
    }

    public final void releasePlayer() {
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            try {
                // Any exception from stop is only logged, so release still runs and the field is
                // still cleared.
                mediaPlayer.stop();
            } catch (Exception e) {
                Log.d("ChatDemo", "stop: " + e.getMessage());
            }
            mediaPlayer.release();
        }
        this.player = null;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        int resId = this.rawResId;
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            this.player = mediaPlayer;
            AssetFileDescriptor fd = this.textureView.getContext().getResources().openRawResourceFd(resId);
            try {
                // If setDataSource throws, the descriptor is closed with that error attached and
                // the error is rethrown to the outer catch.
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(fd, th);
                    throw th2;
                }
            }
            // The descriptor can be closed once setDataSource has returned.
            CloseableKt.closeFinally(fd, null);
            mediaPlayer.setSurface(new Surface(surfaceTexture));
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.0f, 0.0f);
            mediaPlayer.setOnPreparedListener(new VideoPreparedListener(this));
            // prepareAsync returns at once and playback begins in VideoPreparedListener. On
            // failure the new player is released and the error is logged.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            Log.e("ChatDemo", "人物动画启动失败 res=" + resId, e);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        releasePlayer();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            fitVideoAspect(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        }
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Intrinsics.checkNotNullParameter(surfaceTexture, "st");
    }
}
