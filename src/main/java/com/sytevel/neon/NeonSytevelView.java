package com.sytevel.neon;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.sytevel.engine.SytevelConfigException;
import com.sytevel.engine.SytevelView;

/**
 * The NeonSytevelView which subclasses SytevelView allows config settings 
 * to be passed in that are retrieved from the Neon settings for the engine 
 */
public class NeonSytevelView extends SytevelView {

  private static final String TAG = "NeonSytevelView";

  /**
   * Default and minimum font sizes passed to the engine.
   */
  private static final String DEF_FONT_SIZE ="22";
  private static final String MIN_FONT_SIZE ="5";

  public NeonSytevelView(Context context) {
    super(context);
  }

  public NeonSytevelView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NeonSytevelView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /** 
   * Neon config names, each followed by the engine config name it maps to.
   */
  private static final String [] mConfigSettings =  {
    "WebDB\\WebStorageDBPath","svg.webstorage.database",
    "WebDB\\WebSQLDBQuota","svg.database.maxquota",
    "WebDB\\WebSQLDBPath","svg.database.path",
    "ApplicationCache\\ApplicationCachePath","browser.offlineappcache.path",
    "ApplicationCache\\ApplicationCacheQuota","browser.offlineappcache.quota",
    "Navigation\\UserAgent","browser.network.useragent",
    "Navigation\\VerifyPeerCertificate","ssl.verify",
    "Navigation\\Cafile","ssl.cafile",
    "Navigation\\Capath","ssl.capath", 
    "Navigation\\Cache","browser.cache.capacity", 
    "Navigation\\ViewportWidth","browser.viewport.device.width", 
    "Navigation\\NetworkCookieDatabase","network.cookie.database", 

    "HTMLStyles\\FontFamily","font.default"
  }; 

  /**
   * The legacy plugins that can be pre-loaded. Each entry in this
   * array contains the neon config field name and the plugin type for that plugin.
   */  
  private static final String [] mPreloadablePlugins = {
      "NPAPI\\Preloads\\PreloadLegacyGeneric", "application/x-wtg-legacy-generic",
      "NPAPI\\Preloads\\PreloadLegacyODAX", "application/x-wtg-legacy-odax",
      "NPAPI\\Preloads\\PreloadLegacyNoSIP", "application/x-wtg-legacy-nosip",
      "NPAPI\\Preloads\\PreloadLegacyAirBeam", "application/x-wtg-legacy-airbeam",
      "NPAPI\\Preloads\\PreloadLegacyAPD", "application/x-wtg-legacy-apd",
      "NPAPI\\Preloads\\PreloadJSObjects" , "application/x-wtg-jsobjects",
  };

  /**
   * Fetches a string property with the key being the Neon Settings property.
   * @param provider The provider to fetch the property from.
   * @param item The property to check.
   */
  private  String getNeonConfig(NeonConfigProvider provider, String item) {
    // Returns null when the provider throws. Callers treat null as unset, so a failing item leaves
    // the engine default in place.
    String ret = null;
    try {
      ret = provider.getConfig(item);
    } catch (SytevelConfigException e) {
      Log.e(TAG, "get neon config " + e.getMessage());
    }   
    return ret;
  }

  /**
   * Fetches a boolean property with the key being the Neon settings property.
   * @param provider The provider to fetch the property from.
   * @param item The property to check.
   * @return true if the property was "1".
   */
  private boolean getNeonBooleanConfig(NeonConfigProvider provider, String item) {
    String v = getNeonConfig(provider, item);
    // Only the exact string "1" counts as true. Values such as "true" or "yes" yield false.
    return (v != null && v.equals("1")) ? true : false;
  }

  /**
   * Sets the property on the engine if the value is set for the neon property. 
   * @param key The engine property to set.
   * @param value The neon value to set.
   */
  private void setSytevelConfig(String key, String value) {
    // A null value means the Neon setting is absent, so the engine value is left untouched.
    if (value != null) {
      try {
        super.setConfig(key, value);
      } catch (SytevelConfigException e) {
        Log.e(TAG, "set config " + e.getMessage());
      }
    }
  }

  /** 
   * Set a number of SytevelView config settings from the supplied config provider.
   * @param provider The neon config provider.
   */
  public void setConfig(NeonConfigProvider provider) {
    // The defaults are set before the Neon mappings, so a Neon FontFamily replaces "Droid Sans
    // Fallback".
    setSytevelConfig("font.path", "/system/fonts");
    setSytevelConfig("font.default", "Droid Sans Fallback");
    setSytevelConfig("browser.font.size.minimum",MIN_FONT_SIZE);
    setSytevelConfig("browser.font.size.logical.minimum",MIN_FONT_SIZE);
    setSytevelConfig("browser.font.size.fixed.default",DEF_FONT_SIZE);
    setSytevelConfig("browser.font.size.default",DEF_FONT_SIZE);

    // add preloaded plugins
    for (int i = 0 ; i < mPreloadablePlugins.length ; i+=2) {
      // The index i reads the setting name and i+1 reads the plugin type, so the array must hold
      // complete pairs.
      if (getNeonBooleanConfig(provider, mPreloadablePlugins[i])) {
        addPreloadedPlugin(mPreloadablePlugins[i+1]);
      }
    }

    for (int i = 0 ; i < mConfigSettings.length ; i+=2) {
      setSytevelConfig(mConfigSettings[i+1], getNeonConfig(provider, mConfigSettings[i]));
    }
    // These settings are always written. A missing or non-"1" Neon value explicitly sets "false".
    setSytevelConfig("browser.text.selection.enabled", getNeonBooleanConfig(provider, "HTMLStyles\\TextSelectionEnabled") ? "true" : "false");
    setSytevelConfig("browser.viewport.configurable", getNeonBooleanConfig(provider, "Navigation\\ViewportEnabled") ? "true" : "false");
    setSytevelConfig("browser.spatialnavigation", "false");
    setHTTPProxy(getNeonConfig(provider, "http_proxy"));
    setHTTPSProxy(getNeonConfig(provider, "https_proxy"));
    setNoHTTPProxy(getNeonConfig(provider, "no_proxy"));
        
    String scrollTechnique = getNeonConfig(provider, "Scrolling\\ScrollTechnique");
    // Only "None", ignoring case, changes scrolling. Any other value, or none at all, keeps the
    // current behaviour.
    if ((scrollTechnique != null) && (scrollTechnique.equalsIgnoreCase("None"))) {
      setScrollingBehaviour(ScrollingBehaviour.NO_SCROLLING);
    }

    // we compute the plugin path from our data dir and the neon config
    String path = getContext().getApplicationInfo().dataDir + "/lib";
    String npapi = getNeonConfig(provider, "NPAPI\\NPAPIDirectory");      
    if (npapi != null) {      
      // The app's lib directory comes first in the colon-separated path. For example, a data
      // directory of /data/data/app and an NPAPI directory of /opt/np give
      // "/data/data/app/lib:/opt/np".
      path = path + ':' + npapi;
    }
    setSytevelConfig("plugin.path", path);

    // set icu data path
    String icuPath = getNeonConfig(provider, "FileLocations\\ICUPath");      
    // An empty ICU path is ignored as well as a missing one, so the engine's own path stays in
    // use.
    if ((icuPath != null) && (icuPath.length() > 0)) {      
      super.setICUDataPath(icuPath);
    }    
  }

  @Override
  public void onSizeChanged(int top, int height) { 
    super.onSizeChanged(top, height);
  } 
}
