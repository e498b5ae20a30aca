package org.tellanor.util;

/**
 * Receiver of log lines. level is -1 for errors and 0 for information.
 */
public interface Logger
{
  public void log(int level, String message);
}
