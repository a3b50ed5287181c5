/*
 * Checks a view's first start through EngineHost: settings made before start reach the engine's
 * initialise, scroll and proxy calls, surface changes are passed on, and a second host's view
 * started while the engine runs does not initialise it again. A second test expects a load before
 * any start to throw. Each host reads the engine log only from its own creation on, so the second
 * host sees just its own lines.
 */
package com.sytevel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/** Job 1: the engine's first start, its surface, and a second view while it runs. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

  @Test
  public void startsTheEngineOnceAndAttachesLaterViews() {
    EngineHost host = new EngineHost();
    SytevelView view = new SytevelView(host.mActivity);
    view.setConfigFile("/data/app.cfg");
    view.addPreloadedPlugin("application/x-one");
    view.addPreloadedPlugin("application/x-two");
    view.setScrollingBehaviour(SytevelView.ScrollingBehaviour.NO_SCROLLING);
    view.setHTTPProxy("http://proxy.test:3128");
    host.start(view);

    String dataDir = host.mActivity.getApplicationInfo().dataDir;
    int dpi = host.mActivity.getResources().getDisplayMetrics().densityDpi;
    // The initialise line joins with spaces a null first argument, the config file, the preloaded
    // plugin types comma-joined in the order they were added, the external storage path, the app's
    // lib directory and the screen density.
    assertEquals("initialiseEngineNative null /data/app.cfg application/x-one,application/x-two "
        + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + dataDir + "/lib " + dpi,
        host.lastLog("initialiseEngineNative"));
    // NO_SCROLLING is logged as 1.
    assertEquals("onSetScrollBehaviourNative 1", host.lastLog("onSetScrollBehaviourNative"));
    assertEquals("onSetHTTPProxyNative http://proxy.test:3128", host.lastLog("onSetHTTPProxyNative"));

    FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
    holder.emitSurfaceChanged(0, 320, 240);
    // Destroy and then create go to the first registered callback only.
    holder.getCallbacks().iterator().next().surfaceDestroyed(holder);
    holder.getCallbacks().iterator().next().surfaceCreated(holder);
    host.assertLogged("onSizeChangedNative 320 240", "onSurfaceDestroyedNative", "onSurfaceCreatedNative null");

    // A new host reads the log from here on, so the lines checked below come from the second view
    // alone.
    EngineHost second = new EngineHost();
    second.start(new SytevelView(second.mActivity));
    assertTrue(second.log().contains("isEngineRunningNative true"));
    // null means no initialise line since the second host was made.
    assertEquals(null, second.lastLog("initialiseEngineNative"));
  }

  @Test
  public void callsBeforeStartThrow() {
    SytevelView view = new SytevelView(new EngineHost().mActivity);
    try {
      view.loadUrl("file:///page.html");
      fail();
    } catch (RuntimeException e) {
      assertEquals("Sytevel platform thread not started", e.getMessage());
    }
  }
}
