package org.tellanor.util;

/**
 * Error of the map engine. The code is the number the log shows as ERROR#code (0 when none is
 * given); the message stays as given, so it can be passed on with its code.
 */
public class AlovMapException extends Exception
{
  private int code = 0;

  public AlovMapException(String msg)
  {
    super(msg);
  }

  public AlovMapException(int code, String msg)
  {
    super(msg);
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }
}
