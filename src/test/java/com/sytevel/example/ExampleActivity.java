/*
 * Starts a NeonSytevelView as an app would: onCreate reads Neon settings through
 * FileConfigProvider, sets PrintingListener as the listener, puts the view in the Activity and
 * starts the engine. PrintingListener prints each callback as one space-separated line and counts
 * it in mCallbacks, which ExampleRun polls to tell when callbacks have stopped. Dialogs are
 * answered at once inside their callbacks: alerts acknowledged, confirms accepted, prompts given
 * their default, selects their checked item, and auth the user and password system properties.
 * Location requests are answered from the location system property, and media is reported stopped
 * as soon as it is asked to play.
 */
package com.sytevel.example;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.sytevel.engine.SytevelConfigException;
import com.sytevel.engine.SytevelLocation;
import com.sytevel.engine.SytevelView;
import com.sytevel.engine.SytevelViewListener;
import com.sytevel.neon.NeonConfigProvider;
import com.sytevel.neon.NeonSytevelView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * What an app does with the library: a NeonSytevelView with Neon settings from the file named by
 * the system property neon.config (name=value lines), and a listener that prints each callback on
 * one line and answers the page's dialogs.
 */
public class ExampleActivity extends Activity {

  private static final String TAG = "ExampleActivity";

  NeonSytevelView mView;
  /** How many callbacks the listener has had. */
  volatile int mCallbacks;

  /** Neon settings from name=value lines; a name that the file lacks throws. */
  private static class FileConfigProvider implements NeonConfigProvider {
    private final Map<String, String> mSettings = new HashMap<String, String>();

    FileConfigProvider(String path) {
      try {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
          // Split at the first '=': "a = b=c" gives name "a" and value "b=c".
          int equals = line.indexOf('=');
          // A line with no '=' or starting with one is skipped, and a name seen again replaces the
          // earlier value.
          if (equals > 0) {
            mSettings.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
          }
        }
      } catch (IOException e) {
        // An unreadable file leaves no settings, so each getConfig throws; the error goes to both
        // the Android log and stdout.
        Log.e(TAG, "no Neon settings from " + path + ": " + e);
        System.out.println("no Neon settings from " + path + ": " + e);
      }
    }

    public String getConfig(String name) throws SytevelConfigException {
      // Only absence throws; a name given with an empty value returns "".
      if (!mSettings.containsKey(name)) {
        throw new SytevelConfigException("no setting " + name);
      }
      return mSettings.get(name);
    }
  }

  private class PrintingListener implements SytevelViewListener {
    private void print(Object... parts) {
      StringBuilder line = new StringBuilder();
      for (Object part : parts) {
        line.append(line.length() > 0 ? " " : "").append(part);
      }
      System.out.println(line);
      mCallbacks++;
    }

    private SytevelLocation location() {
      // The property reads "lat,lon": "51.5,7.5" gives latitude 51.5 and longitude 7.5. Unset or
      // empty means no location, and null is returned.
      String location = System.getProperty("location");
      if (location == null || location.isEmpty()) {
        return null;
      }
      String[] latLon = location.split(",");
      // Only latitude and longitude are set; the other fields keep the no-argument constructor's
      // values.
      SytevelLocation result = new SytevelLocation();
      result.mLatitude = Double.parseDouble(latLon[0].trim());
      result.mLongitude = Double.parseDouble(latLon[1].trim());
      return result;
    }

    public void onEngineStarted(SytevelView view) { print("onEngineStarted"); }
    public void onLoadStart(SytevelView view, String url, long timestamp, long transactionId) { print("onLoadStart", url); }
    public void onLoadProgress(SytevelView view, long transactionId, long size) { print("onLoadProgress", size); }
    public void onLoadEnd(SytevelView view, String url, long timestamp, long transactionId) { print("onLoadEnd", url); }
    public void onLoadError(SytevelView view) { print("onLoadError"); }
    public void onConsole(SytevelView view, String message) { print("onConsole", message); }
    public void onMeta(SytevelView view, String httpEquiv, String content, int discard, int refresh) { print("onMeta", httpEquiv, content, discard, refresh); }
    public void onMetaEnd(SytevelView view) { print("onMetaEnd"); }
    public void onStatus(SytevelView view, String message) { print("onStatus", message); }
    public void onTitle(SytevelView view, String title) { print("onTitle", title); }
    public void onInputMethod(SytevelView view, boolean enabled, String label, Rect bounds) { print("onInputMethod", enabled, label, bounds.toShortString()); }
    public void stopLocationUpdates(SytevelView view) { print("stopLocationUpdates"); }

    public void onAlert(SytevelView view, String message) {
      print("onAlert", message);
      // The engine waits for this answer before it logs one, so it is given inside the callback.
      view.alertHandled();
    }

    public void onConfirm(SytevelView view, String message) {
      print("onConfirm", message, "-> true");
      view.confirmHandled(true);
    }

    public void onPrompt(SytevelView view, String message, String defaultValue) {
      print("onPrompt", message, "->", defaultValue);
      view.promptHandled(defaultValue);
    }

    public void onSelect(SytevelView view, String[] items, int checked) {
      print("onSelect", Arrays.toString(items), "->", checked);
      view.selectHandled(checked);
    }

    public void onAuthRequired(SytevelView view, String host, String port, String realm) {
      // Only the user is printed; the password is passed on but not shown.
      print("onAuthRequired", host, port, realm, "->", System.getProperty("user"));
      view.authRequestHandled(System.getProperty("user"), System.getProperty("password"));
    }

    public SytevelLocation getCachedLocation(SytevelView view) {
      SytevelLocation location = location();
      print("getCachedLocation ->", location == null ? null : location.mLatitude + "," + location.mLongitude);
      return location;
    }

    public void startLocationUpdates(SytevelView view, boolean enableHighAccuracy) {
      print("startLocationUpdates", enableHighAccuracy);
      SytevelLocation location = location();
      // A location gives one update at once; without one, an error is sent instead.
      if (location != null) {
        view.locationUpdate(location);
      } else {
        view.locationError(SytevelView.LocationErrorCode.POSITION_UNAVAILABLE, "no location");
      }
    }

    public void onPlayMedia(SytevelView view, String url) {
      print("onPlayMedia", url);
      view.mediaStopped();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mView = new NeonSytevelView(this);
    // With neon.config unset the path is empty. Settings come before startEngine because the
    // engine's initialise line carries some of them.
    mView.setConfig(new FileConfigProvider(System.getProperty("neon.config", "")));
    mView.setViewListener(new PrintingListener());
    // The view is placed in the Activity before its engine starts, in the same order as
    // EngineHost.start.
    setContentView(mView);
    mView.startEngine();
  }
}
