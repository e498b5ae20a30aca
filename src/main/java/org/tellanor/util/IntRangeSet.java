package org.tellanor.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Set of Integer kept as sorted, disjoint ranges, so that runs of frame numbers take one entry.
 * Equality and hash code are those of java.util.Set, so sets with the same members are equal
 * map keys whatever their class.
 */
public class IntRangeSet extends AbstractSet implements Serializable
{
  /** Range bounds, inclusive: starts[i]..ends[i], in ascending order, never touching. */
  private int[] starts = new int[4];
  private int[] ends = new int[4];
  private int ranges = 0;
  private int size = 0;

  /** Index of the range that holds v, or -(insertion point) - 1. */
  private int find(int v)
  {
    int lo = 0, hi = ranges - 1;
    while (lo <= hi)
    {
      int mid = (lo + hi) >>> 1;
      if (ends[mid] < v)
        lo = mid + 1;
      else if (starts[mid] > v)
        hi = mid - 1;
      else
        return mid;
    }
    return -lo - 1;
  }

  public boolean contains(Object o)
  {
    return o instanceof Integer && find(((Integer) o).intValue()) >= 0;
  }

  public boolean add(Object o)
  {
    int v = ((Integer) o).intValue();
    int i = find(v);
    if (i >= 0)
      return false;
    i = -i - 1;
    boolean joinsLeft = i > 0 && ends[i - 1] == v - 1;
    boolean joinsRight = i < ranges && starts[i] == v + 1;
    if (joinsLeft && joinsRight)
    {
      ends[i - 1] = ends[i];
      dropRange(i);
    }
    else if (joinsLeft)
      ends[i - 1] = v;
    else if (joinsRight)
      starts[i] = v;
    else
    {
      if (ranges == starts.length)
      {
        int[] s = new int[ranges * 2], e = new int[ranges * 2];
        System.arraycopy(starts, 0, s, 0, ranges);
        System.arraycopy(ends, 0, e, 0, ranges);
        starts = s;
        ends = e;
      }
      System.arraycopy(starts, i, starts, i + 1, ranges - i);
      System.arraycopy(ends, i, ends, i + 1, ranges - i);
      starts[i] = ends[i] = v;
      ranges++;
    }
    size++;
    return true;
  }

  /** Drops range i, closing the gap. */
  private void dropRange(int i)
  {
    System.arraycopy(starts, i + 1, starts, i, ranges - i - 1);
    System.arraycopy(ends, i + 1, ends, i, ranges - i - 1);
    ranges--;
  }

  public int size()
  {
    return size;
  }

  public Iterator iterator()
  {
    return new Iterator()
    {
      int range = 0, next = ranges > 0 ? starts[0] : 0;

      public boolean hasNext()
      {
        return range < ranges;
      }

      public Object next()
      {
        if (range >= ranges)
          throw new NoSuchElementException();
        int v = next;
        if (v == ends[range] && ++range < ranges)
          next = starts[range];
        else
          next = v + 1;
        return new Integer(v);
      }
    };
  }
}
