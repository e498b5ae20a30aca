/*
 * Describes a figure as horizontal ColLines sorted by increasing y, each holding sorted start and
 * end pairs of x; a line gives the cross-section from its y down to the next line, and a line with
 * no segments ends a band. combineRect adds a rectangle in place, rectSubtract returns the
 * rectangle minus the figure, and getExtent bounds it. Adding an empty figure and a rectangle from
 * x 0 to 10, y 0 to 5 gives a line at y 0 with segment 0..10 and an empty line at y 5.
 */
package org.tellanor.map;

import java.io.Serializable;

class ComplexFigure implements Serializable
{
  ColLine[] lines;

  ComplexFigure()
  {
    lines = new ColLine[0];
  }

  ComplexFigure(ColLine[] lines)
  {
    this.lines = lines;
  }

  /**
   * Создание целого
   *
   * @param i FloatRectangle
   */
  void combineRect(FloatRectangle i)
  {
    int i1 = 0;
    int i2 = 0;
    int n = lines.length;
    // At most two lines are added, one at the rectangle top and one at its bottom.
    ColLine[] lines1 = new ColLine[lines.length + 2];
    ColLine t = null;
    //до прямоугольника
    while(i1 < n && lines[i1].y <= i.y)
     lines1[i2++] = t = lines[i1++]; 
      
    if(t == null){
      lines1[i2++] = new ColLine(i.x, i.x2, i.y);
    }
    else if(i.y != t.y){//last line lies above the rectangle
      lines1[i2] = new ColLine(t, i.y);
      lines1[i2++].addSegment(i.x, i.x2);
    }
    else//a line lies exactly at the rectangle top
    {
      // A copy is widened so the original line object is left unchanged.
      lines1[i2 - 1] = new ColLine(t, t.y);
      lines1[i2 - 1].addSegment(i.x, i.x2);
    }


    //внутри прямоугольника
    while(i1 < n && lines[i1].y < i.y2)
    {
      (lines1[i2++] = new ColLine(t = lines[i1++], t.y)).addSegment(i.x, i.x2);
    }
    //после прямоугольника
    if(t == null){//means unconditional addition of new rectangle
      lines1[i2++] = new ColLine(i.y2);
      while(i1 < n)
        lines1[i2++] = lines[i1++];
    }
    else//exists
      if(i1 < n)
      {
        // A line exactly at the bottom is kept; otherwise a copy of t, the original line last
        // seen, restores the figure's own cross-section below the rectangle.
        if(lines[i1].y == i.y2)
        {
          lines1[i2++] = lines[i1++];
        }
        else
          lines1[i2++] = new ColLine(t, i.y2);
        while(i1 < n)
          lines1[i2++] = lines[i1++];
      }
      else//no lines below the rectangle
        lines1[i2++] = new ColLine(i.y2);

    lines = new ColLine[i2];
    System.arraycopy(lines1, 0, lines, 0, i2 );
  }

  /**
   * Starts with the rectangle's span at its top, minus the last figure line at or above it; each
   * figure line inside gets the rectangle span minus that line, and an empty line closes the band
   * at the bottom.
   */
  ComplexFigure rectSubtract(FloatRectangle i)
  {
    int i1 = 0;
    int i2 = 0;
    int n = lines.length;
    ColLine[] lines1 = new ColLine[lines.length + 2];
    ColLine t = null;
    //до прямоугольника
    lines1[i2++] = new ColLine(i.x,i.x2,i.y);

    while(i1<n && lines[i1].y <= i.y)
    {
      t = lines[i1++];

    }
    if(t!=null) lines1[i2-1].subtractLine(t);//there exist one line
    //внутри прямоугольника
    while(i1<n && lines[i1].y < i.y2)
    {
      (lines1[i2++] = new ColLine(i.x,i.x2,lines[i1].y)).subtractLine(lines[i1++]);
    }
    //после прямоугольника
    lines1[i2++] = new ColLine(i.y2);

    ColLine[] lines2 = new ColLine[i2];
    System.arraycopy(lines1, 0, lines2, 0, i2 );

    return new ComplexFigure(lines2);
  }

  /**
   * The y range runs from the first to the last line, empty or not, while x takes the lowest first
   * and highest last endpoint of the lines with segments; null when there are no lines or no
   * segments.
   */
  FloatRectangle getExtent()
  {
    int n = lines.length;
    if(n == 0)
      return null;

    double y1 = lines[0].y;
    double y2 = lines[n - 1].y;
    double x1=0,x2=0;
    boolean null_inter = true;
    for(int i=0;i<n;i++)
    {
      double[] xs = lines[i].xs;
      int j = xs.length-1;
      if(j>=0)
      if(null_inter)
      {
        x1=xs[0];
        x2=xs[j];
	      null_inter = false;//first not null entries
      }
      else
      {
        if(x1>xs[0]) x1=xs[0];
        if(x2<xs[j]) x2=xs[j];
      }
    }
    if(null_inter)
      return null;//no segments
    
    return new FloatRectangle(x1,y1,x2,y2);
  }
}
