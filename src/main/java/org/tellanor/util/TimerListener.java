package org.tellanor.util;

/**
 * Told by a SimpleTimer each time its period has passed.
 */
public interface TimerListener
{
  public void timerTick();
}
