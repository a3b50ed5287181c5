package com.sytevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * The host's part in the tests: an Activity holding the view, the view's surface, a listener that
 * writes down each call it gets, and the engine's log (SYTEVEL_ENGINE_LOG) from this host on.
 */
public class EngineHost implements SytevelViewListener {

  private static final long TIMEOUT_MILLIS = 10000;

  public final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();
  /** The listener's calls, one line each: the call's name, then its arguments. */
  public final List<String> mCalls = new CopyOnWriteArrayList<String>();
  /** What getCachedLocation answers. */
  public SytevelLocation mLocation;

  private final String mLogPath = System.getenv("SYTEVEL_ENGINE_LOG");
  /**
   * The log is read from its length at this moment, so log() sees only what the engine writes
   * after this host is made, and a second host sees only its own part. A missing file counts as
   * length 0. SYTEVEL_ENGINE_LOG must be set, because a null path throws here.
   */
  private final long mLogStart = new java.io.File(mLogPath).length();

  /** Puts the view in the Activity, starts it and creates its surface, as an app and Android do. */
  public <T extends SytevelView> T start(T view) {
    view.setViewListener(this);
    mActivity.setContentView(view);
    view.startEngine();
    // Robolectric's holder does not call its callbacks itself, so the surface is created here and
    // then sized at 480 by 800, in Android's order.
    FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
    }
    holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
    // Tests begin only once the engine reports that it has started.
    await("onEngineStarted");
    return view;
  }

  /** Runs what was posted until the listener has had a call that starts with the given text. */
  public String await(String call) {
    // Each round runs the main looper's posted tasks, checks, then sleeps 10 ms. After 10 s
    // without a match the test fails.
    long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String c : mCalls) {
        // This is a prefix match and the first hit wins: "onLoadEnd" matches "onLoadEnd <url>
        // <id>". Clear mCalls first if an older call could match.
        if (c.startsWith(call)) {
          return c;
        }
      }
      pause();
    }
    fail("no call " + call + " in " + mCalls);
    // fail always throws, so this line is never reached.
    return null;
  }

  /** Runs what was posted until the engine has logged the given line. */
  public void awaitLog(String line) {
    long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      if (log().contains(line)) {
        return;
      }
      pause();
    }
    fail("no line " + line + " in " + log());
  }

  /** The lines that the engine has logged since this host was made. */
  public List<String> log() {
    try (RandomAccessFile file = new RandomAccessFile(mLogPath, "r")) {
      file.seek(mLogStart);
      byte[] bytes = new byte[(int) (file.length() - mLogStart)];
      file.readFully(bytes);
      // The lines are copied into an ArrayList so that callers can remove from them
      // (InputTest.sent does). String.split drops a trailing empty line.
      return new ArrayList<String>(Arrays.asList(new String(bytes, "UTF-8").split("\n")));
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /** Fails unless the engine has logged each of the lines. */
  public void assertLogged(String... lines) {
    List<String> missing = new ArrayList<String>(Arrays.asList(lines));
    // Order is ignored, and one logged line removes every equal expected line.
    missing.removeAll(log());
    // Comparing with an empty list puts the missing lines in the failure message.
    assertEquals("not logged", new ArrayList<String>(), missing);
  }

  /** The last line that the engine has logged for the given native call. */
  public String lastLog(String call) {
    // Stays null when the call was never logged.
    String last = null;
    for (String line : log()) {
      // The space keeps a longer call name from matching. A call logged with no arguments never
      // matches, so lastLog cannot find it.
      if (line.startsWith(call + " ")) {
        last = line;
      }
    }
    return last;
  }

  private static void pause() {
    try {
      Thread.sleep(10);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private void call(Object... parts) {
    StringBuilder line = new StringBuilder();
    for (Object part : parts) {
      // Parts are joined by single spaces. A null part appears as "null".
      line.append(line.length() > 0 ? " " : "").append(part);
    }
    mCalls.add(line.toString());
  }

  public void onEngineStarted(SytevelView view) { call("onEngineStarted"); }
  public void onLoadStart(SytevelView view, String url, long timestamp, long transactionId) { call("onLoadStart", url, transactionId); }
  public void onLoadProgress(SytevelView view, long transactionId, long size) { call("onLoadProgress", transactionId, size); }
  public void onLoadEnd(SytevelView view, String url, long timestamp, long transactionId) { call("onLoadEnd", url, transactionId); }
  public void onLoadError(SytevelView view) { call("onLoadError"); }
  public void onAuthRequired(SytevelView view, String host, String port, String realm) { call("onAuthRequired", host, port, realm); }
  public void onAlert(SytevelView view, String message) { call("onAlert", message); }
  public void onConfirm(SytevelView view, String message) { call("onConfirm", message); }
  public void onPrompt(SytevelView view, String message, String defaultValue) { call("onPrompt", message, defaultValue); }
  public void onSelect(SytevelView view, String[] items, int checked) { call("onSelect", String.join(",", items), checked); }
  public void onConsole(SytevelView view, String message) { call("onConsole", message); }
  public void onMeta(SytevelView view, String httpEquiv, String content, int discard, int refresh) { call("onMeta", httpEquiv, content, discard, refresh); }
  public void onMetaEnd(SytevelView view) { call("onMetaEnd"); }
  public void onStatus(SytevelView view, String message) { call("onStatus", message); }
  public void onTitle(SytevelView view, String title) { call("onTitle", title); }
  public void onInputMethod(SytevelView view, boolean enabled, String label, Rect bounds) { call("onInputMethod", enabled, label, bounds.toShortString()); }
  /**
   * The call is recorded before mLocation is returned, and mLocation may be null.
   */
  public SytevelLocation getCachedLocation(SytevelView view) { call("getCachedLocation"); return mLocation; }
  public void startLocationUpdates(SytevelView view, boolean enableHighAccuracy) { call("startLocationUpdates", enableHighAccuracy); }
  public void stopLocationUpdates(SytevelView view) { call("stopLocationUpdates"); }
  public void onPlayMedia(SytevelView view, String url) { call("onPlayMedia", url); }
}
