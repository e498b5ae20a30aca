package org.tellanor.map;

import java.io.Serializable;

/**
 * ColLine
 *
 *
 * No notions  about the restrictions of existence are available - just algebraic operations
 */
class ColLine implements Serializable
  {
  /**
    * the horizontal line (y=const); the array gives the coordinates of the segments
     */
  public double y;

  /**
   * Ascending x pairs; each pair xs[2k]..xs[2k+1] is a covered segment, so the length stays even.
   */
  public double[] xs;


  /**
   * Copies the segments of source onto the line at y.
   */
  ColLine(ColLine source,double y)
  {
    // Copies the array so that later edits leave source untouched.
    xs = new double[source.xs.length];
    System.arraycopy(source.xs, 0, xs, 0, source.xs.length );
    this.y = y;
  }

  ColLine(double x1, double x2, double y)
  {
    xs = new double[2];
    xs[0]=x1;
    xs[1]=x2;
    this.y=y;
  }

  ColLine(double y)
  {
    this.y = y;
    xs = new double[0];
  }

  /**
   * Unites x1..x2 with the segments. An even count of points before x1 means x1 lies outside every
   * segment and opens a new one; the same test on x2 closes it. Example: [0,2,5,7] plus 1..6 gives
   * [0,7].
   */
  void addSegment(double x1, double x2)
  {
    int n =xs.length;
    double[] xs1 = new double[n+2];
    int i = 0;
    int j = 0;

    for(;i<n && xs[i]<x1;)
      xs1[j++]=xs[i++];
    if(i%2==0)
      xs1[j++]=x1;

    for(;i<n && xs[i]<=x2;)
      i++;
    if(i%2==0)
      xs1[j++]=x2;

    for(;i<n;)
      xs1[j++]=xs[i++];

    xs = new double[j];
    System.arraycopy(xs1, 0, xs, 0, j );
  }

  /**
   * Removes x1..x2. The parity test is reversed, so a bound is inserted only where it falls inside
   * a segment. Example: [0,10] minus 3..4 gives [0,3,4,10].
   */
  void subtractSegment(double x1, double x2)
  {
    int n =xs.length;
    double[] xs1 = new double[n+2];
    int i = 0;
    int j = 0;

    for(; i<n && xs[i] < x1; )
      xs1[j++] =xs[i++];
    if(i%2 != 0)
      xs1[j++] = x1;

    for(; i<n && xs[i] <= x2; )
      i++;
    if(i%2 != 0)
      xs1[j++] = x2;

    for(;i<n;)
      xs1[j++] = xs[i++];

    xs = new double[j];
    System.arraycopy(xs1, 0, xs, 0, j );
  }

  /**
   * l must have even length; each of its pairs is removed in turn.
   */
  void subtractLine(ColLine l)
  {
    double[] xs1 = l.xs;
    int n = xs1.length;
    for(int i = 0;i<n;i+=2)
    {
      subtractSegment(xs1[i], xs1[i+1]);
    }
  }
}
