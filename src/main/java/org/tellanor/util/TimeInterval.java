package org.tellanor.util;

import java.io.Serializable;

/**
 * Closed time interval from date1 to date2.
 */
public class TimeInterval implements Serializable
{
  private ExDate date1;
  private ExDate date2;

  public TimeInterval(ExDate date1, ExDate date2)
  {
    this.date1 = date1;
    this.date2 = date2;
  }

  public ExDate date1()
  {
    return date1;
  }

  public ExDate date2()
  {
    return date2;
  }

  /**
   * Where this interval lies against the range min..max (either may be null, no bound): -1 if it
   * ends before min, 1 if it starts after max, 0 if they meet.
   */
  public int inInterval(ExDate min, ExDate max)
  {
    if (min != null && date2.getDays() < min.getDays())
      return -1;
    if (max != null && date1.getDays() > max.getDays())
      return 1;
    return 0;
  }

  public boolean contains(ExDate d)
  {
    return date1.getDays() <= d.getDays() && d.getDays() <= date2.getDays();
  }

  /** Whether the range low..high shares a moment with this interval. */
  public boolean intersects(ExDate low, ExDate high)
  {
    return low.getDays() <= date2.getDays() && high.getDays() >= date1.getDays();
  }
}
