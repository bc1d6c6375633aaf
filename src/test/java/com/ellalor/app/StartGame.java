/*
 * Builds the game's activity under Robolectric, waits for the game view to run a queued task, then
 * draws one screen and saves it as a PNG.
 */
package com.ellalor.app;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Starts the game under Robolectric, its host here, and writes its first screen to target/screen.png
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
    @Test
    public void start() throws Exception {
        // Storage is marked mounted before setup, so the activity sees it as available while
        // starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AndroidActivity activity = Robolectric.buildActivity(AndroidActivity.class).setup().get();
        // The game view must be the first child of the content frame, or this cast fails.
        GameView view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only when the view runs this task, after any events queued before it.
        view.queueEvent(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            view.renderer.drawScreen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
