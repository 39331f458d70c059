/*
 * Checked exception pairing a message with a numeric code; ("Invalid Action", 401) reads "Invalid
 * Action (401)".
 */
package com.welvelia.android.upnp;

public class UpnpException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int code;
  private final String message;
  
  public UpnpException(String message, int code) {
    super(message+ " ("+code+')');
    this.code = code;
    this.message = message;
  }

  
}
