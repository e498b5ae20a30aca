/*
 * Checked exception for WFS handling that can carry a numeric code and a wrapped throwable.
 */
package org.tellanor.serv.wfs;

public class WfsException extends Exception {
  /**
   * Kept in this field only; it is not handed to Exception as the cause.
   */
  public Throwable parent;
  /**
   * Stays 0 unless a code constructor sets it.
   */
  public int              code; 

  public WfsException(Throwable e) {
    this(e.getMessage());
    parent = e;
  }

  public WfsException(String s) {
    super(s);
  }

  public WfsException(int code, String s) {
    super(s);
    this.code = code;
  }

  public WfsException(int code, String s, Throwable e) {
    this(code, s);
    this.parent = e;
  }
}
