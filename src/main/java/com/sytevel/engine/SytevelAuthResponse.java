package com.sytevel.engine;

/**
 *  Authentication response holding the credentials for an authentication request.
 */
class SytevelAuthResponse {

  /**
   * The user name provided in response to an authentication request.
   */
  String mUsername;

  /**
   * The password provided in response to an authentication request.
   */
  String mPassword;
  
  /**
   * Credentials are stored exactly as given; either may be null if the caller passes null.
   */
  SytevelAuthResponse(String username, String password) {
    mUsername = username;
    mPassword = password;
  }
}
