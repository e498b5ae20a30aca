package org.tellanor.flashapi;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tellanor.flashapi.bitmaps.DefineBitsLossless2;
import org.tellanor.flashapi.shapes.DefineShape;
import org.tellanor.flashapi.shapes.FillStyle;
import org.tellanor.flashapi.shapes.LineStyle;
import org.tellanor.flashapi.shapes.ShapeWithStyle;
import org.tellanor.flashapi.shapes.StyleChangeRecord;
import org.tellanor.flashapi.util.FlashFileListener;

/**
 * Graphics2D that draws into a Flash movie. Everything drawn goes into one pending DefineShape
 * (strokes as line styles, fills as solid or bitmap fill styles, text as glyph outlines, images as
 * DefineBitsLossless2 bitmap fills), which endShape defines and places above what was drawn
 * before. The movie ends the pending shape itself when it shows a frame and before it is written.
 * Clip and composite are kept as state only; they do not change what is drawn.
 */
public class FlashGraphics extends Graphics2D implements FlashFileListener, Cloneable {

    /** Measures fonts and answers the device configuration, a display being not needed. */
    private static final Graphics2D SCRATCH = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private FlashFile file;
    private boolean clearFrames;

    /** The instance that holds the pending shape and listens to the movie; copies share it. */
    private FlashGraphics root = this;
    private DefineShape shape;
    /** Depths placed in the current frame and in the frame before. */
    private List placed = new ArrayList();
    private List shown = new ArrayList();

    private AffineTransform transform = new AffineTransform();
    /** In device space, so that later transforms do not move it; null for no clip. */
    private Shape clip;
    private Color color = Color.black;
    private Paint paint = color;
    private Color background = Color.white;
    private Stroke stroke = new BasicStroke();
    private Font font = new Font("Dialog", Font.PLAIN, 12);
    private Composite composite = AlphaComposite.SrcOver;
    private RenderingHints hints = new RenderingHints(null);

    /**
     * Creates a graphics that draws into the movie.
     *
     * @param file the movie
     * @param clearFrames if true, every frame starts blank: showing a frame removes what the frame
     * before showed
     */
    public FlashGraphics(FlashFile file, boolean clearFrames) {
        this.file = file;
        this.clearFrames = clearFrames;
        file.addListener(this);
    }

    ///////////////////////////////////////////////////////////////////////////
    // The movie

    /**
     * Defines the pending shape, if anything was drawn into it, and places it at the next depth.
     */
    public void endShape() {
        DefineShape shape = root.shape;
        root.shape = null;
        if (shape == null || shape.isEmpty()) {
            return;
        }
        shape.setCharacterID(file.getNextCharId());
        file.addTag(shape);
        PlaceObject place = new PlaceObject(shape.getCharacterID(), file.getNextDepth());
        file.addTag(place);
        root.placed.add(new Integer(place.getDepth()));
    }

    public void frameSizeChanged(int w, int h) {
    }

    /**
     * Ends the pending shape, so that it shows in this frame; with clearFrames, removes what the
     * frame before showed.
     */
    public void showingFrame() {
        endShape();
        if (clearFrames) {
            Iterator iter = root.shown.iterator();
            while (iter.hasNext()) {
                file.addTag(new RemoveObject2(((Integer)iter.next()).intValue()));
            }
        }
        root.shown = root.placed;
        root.placed = new ArrayList();
    }

    public void beforeWrite() {
        endShape();
    }

    /**
     * Adds the outline of s, in user space, to the pending shape with the given styles. Quadratic
     * segments are kept; each cubic one becomes two quadratics, one per half.
     */
    private void add(Shape s, FillStyle fill, LineStyle line) {
        if (root.shape == null) {
            root.shape = new DefineShape(DefineShape.DEFINE_SHAPE3);
        }
        ShapeWithStyle sws = root.shape.getShape();
        int fs = fill == null ? 0 : sws.getStyle().getFillStyles().addFillStyle(fill);
        int ls = line == null ? 0 : sws.getStyle().getLineStyles().addLineStyle(line);
        int state = StyleChangeRecord.STATE_FILL_STYLE0 | StyleChangeRecord.STATE_LINE_STYLE;
        int startX = 0, startY = 0;
        double[] c = new double[14];
        for (PathIterator iter = s.getPathIterator(twips()); !iter.isDone(); iter.next()) {
            double x = sws.getCurrentX(), y = sws.getCurrentY();
            switch (iter.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    sws.changeStyle(state | StyleChangeRecord.STATE_MOVE_TO, startX = round(c[0]),
                                    startY = round(c[1]), fs, 0, ls);
                    state = 0;
                    break;
                case PathIterator.SEG_LINETO:
                    sws.lineTo(round(c[0]), round(c[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    sws.curveTo(round(c[2]), round(c[3]), round(c[0]), round(c[1]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    System.arraycopy(c, 0, c, 2, 6);
                    c[0] = x;
                    c[1] = y;
                    CubicCurve2D.subdivide(c, 0, c, 0, c, 6);
                    for (int i = 0; i <= 6; i += 6) {
                        // The quadratic meets the cubic half at both ends and in the middle.
                        sws.curveTo(round(c[i + 6]), round(c[i + 7]),
                                    round((3 * (c[i + 2] + c[i + 4]) - c[i] - c[i + 6]) / 4),
                                    round((3 * (c[i + 3] + c[i + 5]) - c[i + 1] - c[i + 7]) / 4));
                    }
                    break;
                case PathIterator.SEG_CLOSE:
                    if (x != startX || y != startY) {
                        sws.lineTo(startX, startY);
                    }
            }
        }
    }

    private static int round(double v) {
        return (int)Math.round(v);
    }

    /** Returns the transform from user space to twips. */
    private AffineTransform twips() {
        AffineTransform t = AffineTransform.getScaleInstance(FlashFile.TWIP_SIZE, FlashFile.TWIP_SIZE);
        t.concatenate(transform);
        return t;
    }

    /**
     * Defines the bitmap and returns a fill of it whose pixels at maps into user space.
     */
    private FillStyle bitmapFill(DefineBitsLossless2 bitmap, AffineTransform at, int type) {
        bitmap.setCharacterID(file.getNextCharId());
        file.addTag(bitmap);
        FillStyle fill = new FillStyle(type);
        fill.setBitmapID(bitmap.getCharacterID());
        AffineTransform t = twips();
        t.concatenate(at);
        double[] m = new double[6];
        t.getMatrix(m);
        Matrix matrix = new Matrix();
        matrix.setMatrix(m);
        fill.setBitmapMatrix(matrix);
        return fill;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Drawing

    public void draw(Shape s) {
        float width = stroke instanceof BasicStroke ? ((BasicStroke)stroke).getLineWidth() : 1;
        double scale = Math.sqrt(Math.abs(transform.getDeterminant()));
        add(s, null, new LineStyle(Math.max(1, round(width * scale * FlashFile.TWIP_SIZE)), color));
    }

    /**
     * Fills with the colour, or with the image of a TexturePaint. The area's outline is filled,
     * so that subpaths are closed and the winding rule holds.
     */
    public void fill(Shape s) {
        FillStyle fill;
        if (paint instanceof TexturePaint) {
            BufferedImage image = ((TexturePaint)paint).getImage();
            Rectangle2D r = ((TexturePaint)paint).getAnchorRect();
            fill = bitmapFill(DefineBitsLossless2.createFromImage(image),
                              new AffineTransform(r.getWidth() / image.getWidth(), 0, 0,
                                                  r.getHeight() / image.getHeight(), r.getX(), r.getY()),
                              FillStyle.REPEATING_BITMAP);
        } else {
            fill = new FillStyle(FillStyle.SOLID);
            fill.setColor(color);
        }
        add(new Area(s), fill, null);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    public void drawRect(int x, int y, int width, int height) {
        draw(new Rectangle(x, y, width, height));
    }

    public void fillRect(int x, int y, int width, int height) {
        fill(new Rectangle(x, y, width, height));
    }

    public void clearRect(int x, int y, int width, int height) {
        Paint paint = this.paint;
        Color color = this.color;
        setColor(background);
        fillRect(x, y, width, height);
        this.paint = paint;
        this.color = color;
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
    }

    public void drawOval(int x, int y, int width, int height) {
        draw(new Ellipse2D.Float(x, y, width, height));
    }

    public void fillOval(int x, int y, int width, int height) {
        fill(new Ellipse2D.Float(x, y, width, height));
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
    }

    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        GeneralPath path = new GeneralPath();
        for (int i = 0; i < nPoints; i++) {
            if (i == 0) {
                path.moveTo(xPoints[i], yPoints[i]);
            } else {
                path.lineTo(xPoints[i], yPoints[i]);
            }
        }
        draw(path);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        draw(new Polygon(xPoints, yPoints, nPoints));
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        fill(new Polygon(xPoints, yPoints, nPoints));
    }

    public void drawString(String str, int x, int y) {
        drawString(str, (float)x, (float)y);
    }

    /** Fills the outline of the glyphs of the font. */
    public void drawString(String str, float x, float y) {
        drawGlyphVector(font.createGlyphVector(getFontRenderContext(), str), x, y);
    }

    public void drawString(AttributedCharacterIterator iterator, int x, int y) {
        drawString(iterator, (float)x, (float)y);
    }

    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        fill(new TextLayout(iterator, getFontRenderContext()).getOutline(AffineTransform.getTranslateInstance(x, y)));
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        fill(g.getOutline(x, y));
    }

    /**
     * Draws the source rectangle of the image into the destination rectangle, as a
     * DefineBitsLossless2 bitmap filling that rectangle.
     */
    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                             Color bgcolor, ImageObserver observer) {
        if (sx1 == sx2 || sy1 == sy2) {
            return true;
        }
        int sx = Math.min(sx1, sx2), sy = Math.min(sy1, sy2);
        double kx = (dx2 - dx1) / (double)(sx2 - sx1), ky = (dy2 - dy1) / (double)(sy2 - sy1);
        AffineTransform at = new AffineTransform(kx, 0, 0, ky, dx1 + (sx - sx1) * kx, dy1 + (sy - sy1) * ky);
        DefineBitsLossless2 bitmap = DefineBitsLossless2.createFromImage(
            img, sx, sy, sx + Math.abs(sx2 - sx1), sy + Math.abs(sy2 - sy1), bgcolor, observer);
        Shape area = at.createTransformedShape(new Rectangle(bitmap.getBitmapWidth(), bitmap.getBitmapHeight()));
        add(area, bitmapFill(bitmap, at, FillStyle.CLIPPED_BITMAP), null);
        return true;
    }

    public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2,
                             ImageObserver observer) {
        return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null, observer);
    }

    /** Returns false, drawing nothing, while the size of the image is not known. */
    public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
        int w = img.getWidth(observer), h = img.getHeight(observer);
        return w >= 0 && h >= 0 && drawImage(img, x, y, x + width, y + height, 0, 0, w, h, bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
        return drawImage(img, x, y, width, height, null, observer);
    }

    public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
        return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
    }

    public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
        return drawImage(img, x, y, null, observer);
    }

    public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
        AffineTransform saved = getTransform();
        transform(xform);
        boolean result = drawImage(img, 0, 0, obs);
        setTransform(saved);
        return result;
    }

    public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
        drawImage(op == null ? img : op.filter(img, null), x, y, null);
    }

    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        BufferedImage image = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.createGraphics().drawRenderedImage(img, new AffineTransform());
        drawImage(image, xform, null);
    }

    public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
        drawRenderedImage(img.createDefaultRendering(), xform);
    }

    /** Areas of a movie cannot be copied; draws nothing. */
    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    }

    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        if (onStroke) {
            s = stroke.createStrokedShape(s);
        }
        return transform.createTransformedShape(s).intersects(rect);
    }

    ///////////////////////////////////////////////////////////////////////////
    // State

    /** Returns a copy that draws into the same pending shape of the same movie. */
    public Graphics create() {
        try {
            FlashGraphics copy = (FlashGraphics)clone();
            copy.transform = new AffineTransform(transform);
            copy.hints = (RenderingHints)hints.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public void dispose() {
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color c) {
        if (c != null) {
            color = c;
            paint = c;
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        if (paint instanceof Color) {
            setColor((Color)paint);
        } else if (paint != null) {
            this.paint = paint;
        }
    }

    /** XOR drawing cannot be expressed in a movie; the paint mode stays. */
    public void setPaintMode() {
    }

    public void setXORMode(Color c1) {
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color color) {
        background = color;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke s) {
        stroke = s;
    }

    public Composite getComposite() {
        return composite;
    }

    public void setComposite(Composite comp) {
        composite = comp;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        if (font != null) {
            this.font = font;
        }
    }

    public FontMetrics getFontMetrics(Font f) {
        return SCRATCH.getFontMetrics(f);
    }

    /** Unhinted outlines at fractional positions, as the movie scales them anyway. */
    public FontRenderContext getFontRenderContext() {
        return new FontRenderContext(null, true, true);
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return SCRATCH.getDeviceConfiguration();
    }

    public Object getRenderingHint(RenderingHints.Key hintKey) {
        return hints.get(hintKey);
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        hints.put(hintKey, hintValue);
    }

    public void setRenderingHints(Map hints) {
        this.hints.clear();
        this.hints.putAll(hints);
    }

    public void addRenderingHints(Map hints) {
        this.hints.putAll(hints);
    }

    public RenderingHints getRenderingHints() {
        return (RenderingHints)hints.clone();
    }

    public void translate(int x, int y) {
        transform.translate(x, y);
    }

    public void translate(double tx, double ty) {
        transform.translate(tx, ty);
    }

    public void rotate(double theta) {
        transform.rotate(theta);
    }

    public void rotate(double theta, double x, double y) {
        transform.rotate(theta, x, y);
    }

    public void scale(double sx, double sy) {
        transform.scale(sx, sy);
    }

    public void shear(double shx, double shy) {
        transform.shear(shx, shy);
    }

    public void transform(AffineTransform Tx) {
        transform.concatenate(Tx);
    }

    public void setTransform(AffineTransform Tx) {
        transform = new AffineTransform(Tx);
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public Shape getClip() {
        try {
            return clip == null ? null : transform.createInverse().createTransformedShape(clip);
        } catch (NoninvertibleTransformException e) {
            return null;
        }
    }

    public Rectangle getClipBounds() {
        Shape clip = getClip();
        return clip == null ? null : clip.getBounds();
    }

    public void setClip(Shape clip) {
        this.clip = clip == null ? null : transform.createTransformedShape(clip);
    }

    public void setClip(int x, int y, int width, int height) {
        setClip(new Rectangle(x, y, width, height));
    }

    public void clip(Shape s) {
        if (clip == null || s == null) {
            setClip(s);
        } else {
            Area area = new Area(clip);
            area.intersect(new Area(transform.createTransformedShape(s)));
            clip = area;
        }
    }

    public void clipRect(int x, int y, int width, int height) {
        clip(new Rectangle(x, y, width, height));
    }
}
