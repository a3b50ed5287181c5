package com.sytevel.neon;

import com.sytevel.engine.SytevelConfigException;

/**
 * This provides access to the Neon config settings.
 * @see NeonSytevelView#setConfig 
 */
public interface NeonConfigProvider {
  /**
   * Gets config data from the Neon platform. The first part of the name up to the 
   * '\' separator is the config file and the rest is the name of the config
   * item to retrieve. e.g. Scrolling\ScrollTechnique.
   * @see com.sytevel.neon.NeonSytevelView#setConfig
   */
  public String getConfig(String name) throws SytevelConfigException;
}
