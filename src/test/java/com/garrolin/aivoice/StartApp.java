/*
 * Runs MainActivity with native graphics and polls the main looper until the session is IDLE and
 * ready or the deadline passes. It then prints the state, the status and the talk button text,
 * draws the window into a PNG, and destroys the activity.
 */
package com.garrolin.aivoice;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.voice.SessionState;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppTestSupport;

/**
 * The start (README): MainActivity under Robolectric against the stand-in servers. Prints the
 * app's log and what the screen shows, saves a screenshot, and ends once the connection settles
 * or after start.seconds (default 60). Not named *Test, so the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Routes Robolectric's log to standard output for the run; it is reset to null before
        // returning.
        ShadowLog.stream = System.out;
        AppTestSupport.freshApp();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // start.seconds is read in seconds; for example, 60 gives a deadline 60000 ms from now.
        long end = System.currentTimeMillis() + Long.getLong("start.seconds", 60L) * 1000;
        while (System.currentTimeMillis() < end && !(activity.sessionReady && activity.state == SessionState.IDLE)) {
            // Each idle runs queued main-thread work, and the 20 ms sleep gives other threads time
            // to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle, so anything posted during the final sleep reaches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen: state=" + activity.state + " status=「" + activity.binding.statusText.getText()
                + "」 talk button=「" + activity.binding.talkButton.getText() + "」");
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 720 x 1280, so it fills the bitmap
        // drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // start.screenshot overrides the output path; the default is relative to the working
        // directory.
        File png = new File(System.getProperty("start.screenshot", "target/start-screenshot.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
        ShadowLog.stream = null;
        controller.pause().stop().destroy();
    }
}
