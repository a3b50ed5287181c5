package com.sytevel.engine;

/**
 * The exception that is thrown for general engine errors.
 */
public class SytevelException extends Exception {

  /**
   * Constructs a {@code SytevelException} with a detail message.
   *
   * @param detailMessage  A detailed message describing the exception.
   */  
  public SytevelException(String detailMessage) {
    // The message is kept as the detail message and returned by getMessage().
    super(detailMessage);
  }
}
