/*
 * Stores one ring or line of vertices in world coordinates and draws it with a Symbol's style on
 * an AWT Graphics. paintShape projects the vertices to screen pixels. It then sends points to
 * drawPoint, polylines to Utils2D or to drawCustomLine, and polygons to Utils2D. The same arrays
 * also answer geometry queries: bounding extent, point-in-polygon by ray crossing, and winding by
 * signed area.
 */
package org.tellanor.map;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.Serializable;
import java.util.Vector;

public class Shape implements Serializable {
  /**
   * Marker codes are matched against Symbol.style for points. Any unlisted style draws the circle.
   */
  private static final int MARKER_CIRCLE = 0;
  public static final int MARKER_SQUARE = 1;
  public static final int MARKER_TRIANGLE = 2;
  public static final int MARKER_CROSS = 3;
  public static final int MARKER_CHAR = 4;

  private static final int LINE_SOLID = 0;
  private static final int LINE_DASH = 1;
  private static final int LINE_DOT = 2;
  private static final int LINE_DASHDOT = 3;
  private static final int LINE_DASHDOTDOT = 4;
  private static final int LINE_STRIPE = 5;

  public double xCoords[] = null;
  public double yCoords[] = null;
  /** 1 for the fill shape of a polygon with holes (see Record), 0 otherwise. */
  public byte typeFill = 0;

  public Shape() {
  }

  /**
   * coords holds interleaved x, y pairs. A trailing odd value is dropped, so length 5 gives two
   * vertices.
   */
  public Shape(double coords[]) {
    xCoords = new double[coords.length / 2];
    yCoords = new double[coords.length / 2];
    for (int a = 0, k = 0; a < xCoords.length; a++, k += 2) {
      xCoords[a] = coords[k];
      yCoords[a] = coords[k + 1];
    }
  }

  /**
   * Draws the segment, then a copy one pixel over, making it two pixels wide. The line is skipped
   * when all four coordinates are negative.
   */
  public static void drawBoldLine(Graphics g, int startX, int startY, int endX,
      int endY) {
    if (startX < 0 && startY < 0 && endX < 0 && endY < 0) {
      return;
    }
    int px[] = {
        startX, endX};
    int py[] = {
        startY, endY};
    g.drawPolyline(px, py, 2);
    if (endX != startX) {
      // The slope is an integer quotient. A rise of 10 over 3 gives 3 and shifts x, while 5 over 2
      // gives 2 and shifts y.
      if (Math.abs((float) ((endY - startY) / (endX - startX))) > 2.7) {
        startX++;
        endX++;
      } else {
        startY++;
        endY++;
      }
    } else {
      startX++;
      endX++;
    }

    px[0] = startX;
    px[1] = endX;
    py[0] = startY;
    py[1] = endY;
    g.drawPolyline(px, py, 2);
  }

  private static void drawBoldPolyline(Graphics g, int px[], int py[], int n) {
    if (n < 2) {
      return;
    }
    for (int i = 1; i < n; i++) {
      drawBoldLine(g, px[i - 1], py[i - 1], px[i], py[i]);
    }
  }

  /**
   * Solid lines return after one polyline, drawn bold at size 2. Stripe lines also return at size
   * 2. Otherwise each segment is walked in steps of symbol.step along x (along y when the segment
   * is vertical), drawing dashes, dots or ticks.
   */
  private static void drawCustomLine(Graphics g, int xCoords[], int yCoords[],
      Symbol symbol) {
    int n = xCoords.length;
    if (symbol.style == LINE_SOLID || symbol.style == LINE_STRIPE) {
      if (symbol.size == 2) {
        drawBoldPolyline(g, xCoords, yCoords, n);
        return;
      }
      g.drawPolyline(xCoords, yCoords, n);
      if (symbol.style == LINE_SOLID) {
        return;
      }
    }
    // The first mark falls a quarter step in. Later, carry holds how far the last step overran a
    // segment and becomes the first advance on the next segment.
    double carry = symbol.step / 4.0;
    double dist = 0;
    double x = 0, y = 0;
    double k = 0, b = 0;
    double step;
    double d;
    double delta;
    double gap;
    // t tracks the place in a dash-dot cycle and returns to 0 at a dash. t2 counts steps since the
    // last dash. dt grows over zero-length segments, so the next segment starts at the last
    // distinct vertex.
    int t = 0, t2 = 1;
    int dt = 1;
    for (int i = 1; i < n; i++) {
      int xl = (xCoords[i] - xCoords[i - dt]);
      int yl = (yCoords[i] - yCoords[i - dt]);
      double len = Math.sqrt(xl * xl + yl * yl);
      if (len > 0) {
        double ky = yl / len;
        double kx = xl / len;
        if (xl == 0) {
          step = ky * symbol.step;
          d = ky * symbol.step / 2;
          delta = ky * carry;
          k = 0;
        } else {
          k = 1d * yl / xl;
          b = yCoords[i - dt] - k * xCoords[i - dt];
          step = kx * symbol.step;
          d = kx * symbol.step / 2;
          delta = kx * carry;
        }
        int strL = (int) (kx * 3);
        int strH = (int) (ky * 3);

        double sx = xCoords[i - dt];
        double sy = yCoords[i - dt];
        x = xCoords[i - dt];
        y = yCoords[i - dt];
        boolean draw;

        while (true) {
          draw = (symbol.style == LINE_DASH ||
              symbol.style == LINE_DASHDOTDOT || symbol.style == LINE_DASHDOT) &&
              (t2 > 0 && t == 0);
          if (xl == 0) {
            y += delta;
            dist = (y - yCoords[i - dt]) / ky;
          } else {
            x += delta;
            y = k * x + b;
            dist = (x - xCoords[i - dt]) / (kx);
          }

          if (dist > len || len == 0 || dist <= 0) {
            break;
          }

          if (draw) {
            if (symbol.size == 2) {
              drawBoldLine(g, (int) sx, (int) sy, (int) x, (int) y);
            } else {
              g.drawLine((int) sx, (int) sy, (int) x, (int) y);
            }
            t2 = 0;
          } else {
            t2++;
          }
          sx = x;
          sy = y;

          // Swapping the unit direction times 3 gives a tick about 6 pixels long across the line.
          if (symbol.style == LINE_STRIPE) {
            g.drawLine((int) (sx - strH), (int) (sy + strL), (int) (sx + strH),
                       (int) (sy - strL));
          } else if (symbol.style == LINE_DOT || (t == 1) ||
                     (symbol.style == LINE_DASHDOTDOT && t == 2)) {
            if (symbol.size == 2) {
              g.fillRect((int) sx - 1, (int) sy - 1, 2, 2);
            } else {
              g.fillRect((int) sx, (int) sy, 1, 1);
            }
          }

          // The marks after a dash come at half steps. When the cycle ends, t resets and the next
          // advance is a full step.
          if (symbol.style == LINE_DASHDOT && t < 2 ||
              symbol.style == LINE_DASHDOTDOT && t < 3) {
            t2 = 0;
            t++;
            gap = symbol.step / 2;
            delta = d;
          } else {
            t = 0;
            gap = symbol.step;
            delta = step;
          }
        }

        // A dash still open when the segment ends is drawn through to the vertex.
        if (draw) {
          if (symbol.size == 2) {
            drawBoldLine(g, (int) sx, (int) sy, xCoords[i], yCoords[i]);
          } else {
            g.drawLine( (int) sx, (int) sy, xCoords[i], yCoords[i]);
          }
        }
        carry = dist - len;
        dt = 1;
      } else {
        dt++;
      }
    }
  }

  public static void drawPoint(Graphics g, Symbol symbol, int centerX,
                               int centerY) {
    boolean fill = symbol.fill;
    boolean outline = symbol.outline;
    int size = symbol.size;
    int sizeHalf = size / 2;
    int X1 = centerX - sizeHalf;
    int Y1 = centerY - sizeHalf;

    // A loaded image replaces the marker and is centered, with an unknown negative width or height
    // taken as 0.
    if (symbol.image != null) {
      int l = symbol.image.getWidth(null);
      int h = symbol.image.getHeight(null);
      if (l < 0) {
        l = 0;
      }
      if (h < 0) {
        h = 0;
      }
      g.drawImage(symbol.image, centerX - l / 2, centerY - h / 2,
                  MapUtils.getGlobalImageObserver());
      return;
    }

    int px[] = null;
    int py[] = null;
    int n = 3;
    switch (symbol.style) {
      // Square has no break and runs the triangle code with n set to 4.
      case MARKER_SQUARE:
        px = new int[] {
            X1, X1 + size, X1 + size, X1};
        py = new int[] {
            Y1, Y1, Y1 + size, Y1 + size};
        n = 4;
      case MARKER_TRIANGLE:
        if (symbol.style == MARKER_TRIANGLE) {
          px = new int[] {
              X1, centerX, centerX + sizeHalf};
          py = new int[] {
              centerY + sizeHalf, Y1, centerY + sizeHalf};
        }
        MapUtils.rotate_coords(px, py, centerX, centerY, symbol.rotation);
        if (fill) {
          g.setColor(symbol.fillColor);
          g.fillPolygon(px, py, n);
        }
        if (outline) {
          g.setColor(symbol.outlineColor);
          g.drawPolygon(px, py, n);
        }
        break;
      case MARKER_CROSS:
        if (!outline) {
          return;
        }
        px = new int[] {
            X1, centerX + sizeHalf, centerX, centerX};
        py = new int[] {
            centerY, centerY, Y1, centerY + sizeHalf};
        MapUtils.rotate_coords(px, py, centerX, centerY, symbol.rotation);
        g.setColor(symbol.fillColor);
        g.drawLine(px[0], py[0], px[1], py[1]);
        g.drawLine(px[2], py[2], px[3], py[3]);
        break;
      case MARKER_CHAR:
        // The font is created once and cached on the symbol. If creation fails, fontName is
        // cleared, so later calls draw nothing for this marker.
        if (symbol.fontName != null) {
          if (symbol.font == null) {
            symbol.font = MapUtils.createAndVerifyFont(symbol.fontName,
                symbol.fontStyle, symbol.size > 0 ? symbol.size :
                                  MapUtils.defaultPlainFont.getSize(),
                symbol.charMarker);
            if (symbol.font == null) {
              System.out.println("Can't set font " + symbol.fontName +
                                 " for character " + symbol.charMarker);
              symbol.fontName = null;
              return;
            }
          }

          g.setFont(symbol.font);
          g.setColor(symbol.fillColor);
          FontMetrics fm = g.getFontMetrics();
          int w = fm.stringWidth(symbol.charMarker);
          int h = fm.getHeight();
          int X = centerX - w / 2;
          int Y = centerY + h / 2;
          g.drawString(symbol.charMarker, X, Y);
        }
        break;
      default:
        if (fill) {
          g.setColor(symbol.fillColor);
          g.fillOval(X1, Y1, size, size);
        }
        if (outline) {
          g.setColor(symbol.outlineColor);
          g.drawOval(X1, Y1, size, size);
        }
        break;
    }
  }

  /**
   * Screen x is (x + shift.x) * zoom and screen y is (shift.y - y) * zoom, each clamped to ±31999.
   * For example, x 10 with shift.x 5 and zoom 2 gives 30. Any exception silently ends painting.
   */
  public void paintShape(Graphics g, Projection pr, Symbol smb, int geoType,
                         Dimension scrSize) {

    try {
      int n = xCoords.length;

      int Xs[] = new int[xCoords.length]; //screen coordinates
      int Ys[] = new int[yCoords.length]; //screen coordinates

      for (int i = 0; i < n; i++) {
        Xs[i] = (int) ( (xCoords[i] + pr.shift.x) * pr.zoom);
        if (Xs[i] > 31999) {
          Xs[i] = 31999;
        }
        else if (Xs[i] < -31999) {
          Xs[i] = -31999;
        }

        Ys[i] = (int) ( ( -yCoords[i] + pr.shift.y) * pr.zoom);
        if (Ys[i] > 31999) {
          Ys[i] = 31999;
        }
        else if (Ys[i] < -31999) {
          Ys[i] = -31999;
        }
      }

      // 1 = point, 2 = polyline, 3 = polygon
      switch (geoType) {
        // A geoType other than 1, 2 or 3 draws nothing.
        case 1:
          drawPoint(g, smb, Xs[0], Ys[0]);
          break;
        case 2:
          if (!smb.outline) {
            return;
          }
          else if (Utils2D.have2d() && smb.g2dStroke != null) {
            Utils2D.line(g, Xs, Ys, n, smb);
          }
          else {
            g.setColor(smb.outlineColor);
            drawCustomLine(g, Xs, Ys, smb);
          }
          break;
        case 3:
          Utils2D.polygon(g, Xs, Ys, n, smb);
          break;
      }
    }
    catch (Exception e) {}
  }

  /**
   * Needs at least one vertex.
   */
  public FloatRectangle calculateExtent() {
    double xMin = xCoords[0], yMin = yCoords[0];
    double xMax = xMin, yMax = yMin;
    for (int a = 1; a < xCoords.length; a++) {
      if (xMax < xCoords[a]) {
        xMax = xCoords[a];
      }
      else if (xMin > xCoords[a]) {
        xMin = xCoords[a];
      }

      if (yMax < yCoords[a]) {
        yMax = yCoords[a];
      }
      else if (yMin > yCoords[a]) {
        yMin = yCoords[a];
      }
    }

    return new FloatRectangle(xMin, yMin, xMax, yMax);
  }

  public boolean containsPoint(FloatPoint point) {
    return containsPoint(this, point.x, point.y);
  }

  /**
   * Counts crossings of a ray toward increasing x, starting with the closing edge; an odd count
   * means inside. The half-open y test keeps a vertex on the ray from counting twice. For the
   * square (0,0), (2,0), (2,2), (0,2) and the point (1,1), only edge (2,0)-(2,2) counts, so the
   * point is inside.
   */
  public static boolean containsPoint(Shape polygon, double X, double Y) {
    double[] coordsX = polygon.xCoords;
    double[] coordsY = polygon.yCoords;
    int crossings = 0;
    int numberOfCrossingSides = coordsX.length;
    double x1 = coordsX[numberOfCrossingSides - 1];
    double y1 = coordsY[numberOfCrossingSides - 1];

    for (int i = 0; i < numberOfCrossingSides; i++) {
      double x2 = coordsX[i];
      double y2 = coordsY[i];
      if ( (X < x1 || X < x2) &&
          ( (Y < y1 && Y >= y2) || (Y < y2 && Y >= y1))) {
        if (X < x1 && X < x2) {
          crossings++;
        }
        else if ( ( (Y - y1) * (x2 - x1) / (y2 - y1)) + x1 > X) {
          crossings++;
        }
      }
      x1 = x2;
      y1 = y2;
    }
    if ( (crossings & 1) == 0) {
      return false; // Even number of times
    }
    return true; // Odd number of times
  }

  boolean containsPoint(double X, double Y) {
    return containsPoint(this, X, Y);
  }

  /**
   * Returns true when the shoelace sum is zero or more. For the square (0,0), (2,0), (2,2), (0,2)
   * the sum is 8.
   */
  public boolean isClockWise() {
    int n = xCoords.length - 1;
    double area = xCoords[n] * yCoords[0] - xCoords[0] * yCoords[n];
    for (int i = 0; i < n; i++) {
      area += xCoords[i] * yCoords[i + 1] - xCoords[i + 1] * yCoords[i];
    }
    return area >= 0;
  }

  public static boolean isClockWise(Shape shape) {
    return shape.isClockWise();
  }

  public static void paintShape(Shape shape, Graphics g, Projection pr, Symbol smb, int geoType) {
    shape.paintShape(g, pr, smb, geoType, null);
  }

  /**
   * Out-of-range indexes are ignored.
   */
  public void setVertex(int index, double xCoord, double yCoord) {
    if (index >= 0 && index < xCoords.length) {
      xCoords[index] = xCoord;
      yCoords[index] = yCoord;
    }
  }
  /**
   * Builds new FloatPoint objects, so editing the vector leaves the arrays unchanged.
   */
  public Vector getCoordinates() {
    Vector points = new Vector(xCoords.length - 1);
    for (int i = 0; i < xCoords.length; i++) {
      points.addElement(new FloatPoint(xCoords[i], yCoords[i]));
    }
    return points;
  }
}
