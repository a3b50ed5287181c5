/*
 * Checks how NeonSytevelView turns a NeonConfigProvider's settings into engine calls. provider
 * builds one from name and value pairs and throws SytevelConfigException for any other name, so
 * each test's provider holds just the settings the view should find. Settings are given before
 * host.start and checked in the engine log after it, together with the initialise line they shape.
 */
package com.sytevel.neon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sytevel.engine.EngineHost;
import com.sytevel.engine.SytevelConfigException;
import com.sytevel.engine.SytevelView.ScrollingBehaviour;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: Neon settings reach the engine, with the rules that they follow. */
@RunWith(RobolectricTestRunner.class)
public class NeonSytevelViewTest {

  /** A provider of the given settings, which throws for any other, as the interface says. */
  private static NeonConfigProvider provider(String... namesAndValues) {
    Map<String, String> settings = new HashMap<String, String>();
    // Even indexes are names, and the index after each is its value.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      settings.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return name -> {
      if (!settings.containsKey(name)) {
        throw new SytevelConfigException("no " + name);
      }
      return settings.get(name);
    };
  }

  @Test
  public void appliesNeonSettings() {
    EngineHost host = new EngineHost();
    NeonSytevelView view = new NeonSytevelView(host.mActivity);
    // PreloadLegacyGeneric and PreloadJSObjects put their plugin types in the initialise line;
    // only those two types are expected there.
    view.setConfig(provider(
        "NPAPI\\Preloads\\PreloadLegacyGeneric", "1",
        "NPAPI\\Preloads\\PreloadLegacyODAX", "true",
        "NPAPI\\Preloads\\PreloadJSObjects", "1",
        "Navigation\\UserAgent", "Agent/1.0",
        "HTMLStyles\\FontFamily", "Serif",
        "HTMLStyles\\TextSelectionEnabled", "1",
        "Navigation\\ViewportEnabled", "0",
        "http_proxy", "http://proxy.test:80",
        "https_proxy", "http://proxy.test:443",
        "no_proxy", "localhost",
        "Scrolling\\ScrollTechnique", "None",
        "NPAPI\\NPAPIDirectory", "/opt/np",
        "FileLocations\\ICUPath", "/opt/icu"));
    // A later empty ICU path leaves the one before; the proxies are set each time.
    view.setConfig(provider("FileLocations\\ICUPath", "", "http_proxy", "http://proxy.test:80",
        "https_proxy", "http://proxy.test:443", "no_proxy", "localhost"));
    host.start(view);

    String dataDir = host.mActivity.getApplicationInfo().dataDir;
    // Font defaults are logged first, and the settings then override them. The plugin path is the
    // app's lib directory joined to NPAPIDirectory with ':'. ScrollTechnique None becomes 1,
    // ViewportEnabled 0 becomes false, and TextSelectionEnabled 1 becomes true. The initialise
    // line uses sytevel.cfg as the config file and /opt/icu where EngineStartTest had the lib
    // directory.
    host.assertLogged("onSetConfigNative font.path /system/fonts",
        "onSetConfigNative font.default Droid Sans Fallback",
        "onSetConfigNative browser.font.size.minimum 5",
        "onSetConfigNative browser.font.size.logical.minimum 5",
        "onSetConfigNative browser.font.size.fixed.default 22",
        "onSetConfigNative browser.font.size.default 22",
        "onSetConfigNative browser.network.useragent Agent/1.0",
        "onSetConfigNative font.default Serif",
        "onSetConfigNative browser.text.selection.enabled true",
        "onSetConfigNative browser.viewport.configurable false",
        "onSetConfigNative browser.spatialnavigation false",
        "onSetConfigNative plugin.path " + dataDir + "/lib:/opt/np",
        "onSetHTTPProxyNative http://proxy.test:80",
        "onSetHTTPSProxyNative http://proxy.test:443",
        "onSetNoHTTPProxyNative localhost",
        "onSetScrollBehaviourNative 1",
        "initialiseEngineNative null sytevel.cfg application/x-wtg-legacy-generic,application/x-wtg-jsobjects "
            + Environment.getExternalStorageDirectory().getAbsolutePath() + " /opt/icu "
            + host.mActivity.getResources().getDisplayMetrics().densityDpi);
    // No svg.database.path setting is sent.
    assertFalse(host.log().toString().contains("svg.database.path"));
  }

  @Test
  public void onlyNoneStopsScrolling() {
    NeonSytevelView view = new NeonSytevelView(new EngineHost().mActivity);
    view.setConfig(provider("Scrolling\\ScrollTechnique", "none"));
    // Lower-case "none" also gives NO_SCROLLING.
    assertEquals(ScrollingBehaviour.NO_SCROLLING, view.getScrollingBehaviour());
    view.setConfig(provider("Scrolling\\ScrollTechnique", "FingerScroll"));
    // A later FingerScroll leaves the behaviour at NO_SCROLLING.
    assertEquals(ScrollingBehaviour.NO_SCROLLING, view.getScrollingBehaviour());
  }
}
