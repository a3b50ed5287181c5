package com.sytevel.engine;

/**
 * The exception that is thrown when there is a problem setting a config setting using {@link SytevelView#setConfig setConfig}
 */
public class SytevelConfigException extends Exception {

  /**
   * Constructs a {@code SytevelConfigException} with a detail message.
   *
   * @param detailMessage  A detailed message describing the exception.
   */  
  public SytevelConfigException(String detailMessage) {
    // Passes the message to Exception so that getMessage() returns it, as the Neon view's error
    // logging relies on.
    super(detailMessage);
  }
}
