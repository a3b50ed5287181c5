/*
 * Drives ExampleActivity from the urls system property. After building the Activity it creates and
 * sizes the view's surface, as EngineHost.start does, and waits for the start callbacks. Each word
 * is then back, forward, or a URL to load. After each word it waits until the listener's count has
 * moved and then stays still.
 */
package com.sytevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The host's part for ExampleActivity, run as: mvn -B -q test -Dtest=ExampleRun -Dneon.config=FILE
 * -Durls="URL ... back forward javascript:..."
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

  /** Runs what is posted until the listener has had a callback and then none for a moment. */
  private static void awaitCallbacks(ExampleActivity activity, int before) throws InterruptedException {
    // Returns once the count has moved from before and stayed still for more than 200 ms. If
    // nothing arrives it gives up after 10 seconds without failing.
    int seen = before;
    long quietSince = System.currentTimeMillis();
    long end = quietSince + 10000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (activity.mCallbacks != seen) {
        seen = activity.mCallbacks;
        quietSince = System.currentTimeMillis();
      } else if (seen != before && System.currentTimeMillis() - quietSince > 200) {
        return;
      }
      Thread.sleep(10);
    }
  }

  @Test
  public void run() throws InterruptedException {
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    FakeSurfaceHolder holder = shadowOf(activity.mView).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
    awaitCallbacks(activity, 0);

    // An unset or empty property splits into one empty word, which is skipped.
    for (String word : System.getProperty("urls", "").trim().split("\\s+")) {
      int before = activity.mCallbacks;
      if (word.equals("back")) {
        System.out.println("back " + activity.mView.back());
      } else if (word.equals("forward")) {
        System.out.println("forward " + activity.mView.forward());
      } else if (!word.isEmpty()) {
        activity.mView.loadUrl(word);
      }
      awaitCallbacks(activity, before);
    }
  }
}
