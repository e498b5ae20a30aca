package org.tellanor.util;

import java.io.Serializable;

/**
 * Calls its listener every period on a daemon thread from construction until stop(). It is
 * Serializable because layers keep one; a deserialized timer no longer runs.
 */
public class SimpleTimer implements Runnable, Serializable
{
  private long period;
  private TimerListener listener;
  private volatile boolean running = true;
  private transient Thread thread;

  public SimpleTimer(long period, TimerListener listener)
  {
    this.period = period;
    this.listener = listener;
    thread = new Thread(this, "SimpleTimer");
    thread.setDaemon(true);
    thread.start();
  }

  public void run()
  {
    while (running)
    {
      try
      {
        Thread.sleep(period);
      }
      catch (InterruptedException e)
      {
      }
      if (running)
        listener.timerTick();
    }
  }

  public void stop()
  {
    running = false;
    if (thread != null)
      thread.interrupt();
  }
}
