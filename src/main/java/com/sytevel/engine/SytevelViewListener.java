package com.sytevel.engine;

import android.graphics.Rect;

/**
 * This listener is used by {@link com.sytevel.engine.SytevelView}
 * to get callbacks from the engine
 */
public interface SytevelViewListener {
  /**
   * This is called back when the engine starts up
   * @param view the Sytevel View that this happened on
   */
  public void onEngineStarted(SytevelView view);
  /**
   * The load callbacks carry a transactionId, and onLoadProgress reports a size against that id.
   */
  public void onLoadStart(SytevelView view, String url, long timestamp, long transactionId);
  public void onLoadProgress(SytevelView view, long transactionId, long size);
  public void onLoadEnd(SytevelView view, String url, long timestamp, long transactionId);
  public void onLoadError(SytevelView view);
  /**
   * Host, port and realm are passed as strings. The port arrives as a String, not a number.
   */
  public void onAuthRequired(SytevelView view,String host, String port, String realm);
  public void onAlert(SytevelView view, String message);
  public void onConfirm(SytevelView view, String message);
  public void onPrompt(SytevelView view, String message, String defaultValue);
  /**
   * The items are the choices offered, and checked is an index into items.
   */
  public void onSelect(SytevelView view, String[] items, int checked);
  public void onConsole(SytevelView view, String message);
  /**
   * Carries a meta element's http-equiv and content, along with its discard and refresh values.
   * onMetaEnd follows it.
   */
  public void onMeta(SytevelView view, String httpEquiv, String content, int discard, int refresh);
  public void onMetaEnd(SytevelView view);
  public void onStatus(SytevelView view, String message);
  public void onTitle(SytevelView view, String title);
  /**
   * The bounds rectangle accompanies the enabled flag and the label.
   */
  public void onInputMethod(SytevelView view, boolean enabled, String label, Rect bounds);

  /**
   * This is called back to handle requests for location information
   * @return the last cached known location. This may be null.
   */
  public SytevelLocation getCachedLocation(SytevelView view);

  /**
   * This is called back to start updates to the last known location.
   */
  public void startLocationUpdates(SytevelView view, boolean enableHighAccuracy);

  /**
   * This is called back to stop updates to the last known location.
   */
  public void stopLocationUpdates(SytevelView view);

  /**
   * Called when media should be played
   */
  public void onPlayMedia(SytevelView view, String url);

}
