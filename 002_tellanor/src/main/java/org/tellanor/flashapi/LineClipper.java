/*
 * Rebuilds a shape's outline keeping only the parts of straight segments that lie in a clip
 * rectangle. clipShape walks the path, tracking the pen and the start of the current subpath; move
 * emits a moveTo only for points inside the clip, and line trims each segment to the rectangle,
 * starting a new subpath wherever the trimmed start is not at the pen. A close becomes an explicit
 * line back to the subpath start, and curves raise UnsupportedOperationException.
 */
package org.tellanor.flashapi;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class provides facilities for clipping lines from shape.
 * <p>
 * If shape was closed by closePath operator, it is closed, whatever anchors
 * go. A starting point of the shape is hold and after all move to start 
 * position, it makes line from current position to the start. 
 */
public class LineClipper {

    /** Don't let to instantiate this class. */
    private LineClipper() {
    }
    
    /**
     * Perform MOVE_TO operation with clipping checking.
     */
    private static void move(GeneralPath result, Rectangle2D clip, 
                             Point2D.Float position) {

        // A start outside the clip is dropped; line later moves to the clipped start of the next
        // segment instead.
        if (clip.contains(position.x, position.y)) {
            result.moveTo(position.x, position.y);
        }
    }
    
    /**
     * Perform LINE_TO operation with clipping checking.
     */
    private static void line(GeneralPath result, Rectangle2D clip, 
                             Line2D.Float line) {

        // Only a line that intersects the clip area is kept
        if (clip.intersectsLine(line)) {
            float x1 = line.x1;
            float y1 = line.y1;
            float x2 = line.x2;
            float y2 = line.y2;

            // First move pointer to intersaction of rectangle and line
            for (int i = 0; i < 2; i++) {
                // Slides the start onto the rectangle edge along the line, with two passes because
                // a point beyond a corner can need one side and then the other. With clip
                // 0,0,10,10 and a line from (-5,5) to (5,5), OUT_LEFT gives (0,5) and the next
                // outcode is 0.
                int outcode = clip.outcode(x1, y1);
                if (outcode == 0) {
                    break;
                }
                if ((outcode & Rectangle2D.OUT_LEFT) != 0) {
                    float x = (float)clip.getX();
                    y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
                    x1 = x;
                } else if ((outcode & Rectangle2D.OUT_RIGHT) != 0) {
                    float x = (float)(clip.getX() + clip.getWidth());
                    y1 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
                    x1 = x;
                } else if ((outcode & Rectangle2D.OUT_TOP) != 0) {
                    float y = (float)clip.getY();
                    x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    y1 = y;
                } else if ((outcode & Rectangle2D.OUT_BOTTOM) != 0) {
                    float y = (float)(clip.getY() + clip.getHeight());
                    x1 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    y1 = y;
                }
            }
            Point2D pos = result.getCurrentPoint();
            // A new subpath starts only when the clipped start differs from the pen, so joined
            // inside segments stay joined; the pen is null before any moveTo.
            if (pos == null || pos.getX() != x1 || pos.getY() != y1) {
                result.moveTo(x1, y1);
            }

            // Second draw the line to other intersection
            for (int i = 0; i < 2; i++) {
                // Trims the end the same way, interpolating from the clipped start, which lies on
                // the same line.
                int outcode = clip.outcode(x2, y2);
                if (outcode == 0) {
                    break;
                }
                if ((outcode & Rectangle2D.OUT_LEFT) != 0) {
                    float x = (float)clip.getX();
                    y2 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
                    x2 = x;
                } else if ((outcode & Rectangle2D.OUT_RIGHT) != 0) {
                    float x = (float)(clip.getX() + clip.getWidth());
                    y2 = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
                    x2 = x;
                } else if ((outcode & Rectangle2D.OUT_TOP) != 0) {
                    float y = (float)clip.getY();
                    x2 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    y2 = y;
                } else if ((outcode & Rectangle2D.OUT_BOTTOM) != 0) {
                    float y = (float)(clip.getY() + clip.getHeight());
                    x2 = x1 + (y - y1) * (x2 - x1) / (y2 - y1);
                    y2 = y;
                }
            }
            pos = result.getCurrentPoint();
            // The pen is set by now; a segment that clips to one point adds no line.
            if (pos.getX() != x2 || pos.getY() != y2) {
                result.lineTo(x2, y2);
            }
        }
    }
    
    /**
     * Clips shape by rectangle.
     */
    public static Shape clipShape(Shape shape, Rectangle2D clip) {
        
        GeneralPath result = new GeneralPath();
        // Six slots fit the largest segment a PathIterator reports.
        float[] coords = new float[6];
        
        float startX = 0;
        float startY = 0;
        float curX = 0;
        float curY = 0;
        
        // A null transform reads the path in the shape's own coordinates.
        for (PathIterator path = shape.getPathIterator(null); !path.isDone(); 
                path.next()) {
            switch (path.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    float x = coords[0];
                    float y = coords[1];
                    move(result, clip, new Point2D.Float(x, y));
                    // The subpath start is kept for SEG_CLOSE.
                    curX = startX = x;
                    curY = startY = y;
                    break;

                case PathIterator.SEG_LINETO:
                    x = coords[0];
                    y = coords[1];
                    line(result, clip, new Line2D.Float(curX, curY, x, y));
                    curX = x;
                    curY = y;
                    break;
                    
                case PathIterator.SEG_CLOSE:
                    // The closing edge is clipped like any other line.
                    line(result, clip, new Line2D.Float(curX, curY, startX, 
                                                        startY));
                    curX = startX;
                    curY = startY;
                    break;

                default:
                    // Quad and cubic segments are not clipped.
                    throw new UnsupportedOperationException(
                            "Line segments are only supported");
            }
        }
        return result;
    }
}
