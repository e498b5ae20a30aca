/*
 * Shows a Swing window that paints sample shapes, and on button clicks sends drawing calls through
 * FlashGraphics to produce a Flash movie file. Both the screen paint and btnStart_actionPerformed
 * go through drawSamples, so the same calls reach either an ordinary Graphics2D or a FlashGraphics
 * that records them into a FlashFile. The constructor loads an image and turns it into the fill
 * paint before jbInit lays out the window with two buttons, each wired through a small listener
 * class. Each export sets background and size, draws, closes frames with showFrame, adds a
 * ShapeGluer preprocessor, writes the file and then calls clean in a finally block.
 */
package org.tellanor.fg3;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import org.tellanor.flashapi.FlashFile;
import org.tellanor.flashapi.FlashGraphics;
import org.tellanor.flashapi.LineClipper;
import org.tellanor.flashapi.ShapeGluer;

public class MainFrame extends JFrame {

    /**
     * Canvas size in pixels; it sizes the window and, multiplied by TWIP_SIZE, the movie, and it
     * bounds the border rectangle drawn at the end of drawSamples.
     */
    public static final int CANVAS_WIDTH = 500;
    public static final int CANVAS_HEIGHT = 500;
    /**
     * White darkened twice gives the gray used for the window, the content pane, the movie
     * background and the border drawn over the Flash output.
     */
    public static final Color CANVAS_BACKGROUND = Color.white.darker().darker();


    /**
     * Branch selectors for drawSamples; a DRAW_MODE other than these three falls to the default
     * branch, which paints the Start button twice at translated positions.
     */
    public static final int
            VECTOR_TEST = 0,
            IMAGE_TEST = 1,
            SIMPLE_TEST = 2;


    /**
     * Fixed choice of branch in drawSamples; with VECTOR_TEST the screen and the Start export both
     * get the round rectangles, arcs, polygons and text.
     */
    public static final int DRAW_MODE = VECTOR_TEST;

    private Image image;
    private Font myFont;
    private JPanel contentPane;
    private JButton btnStart = new JButton();
    /**
     * Fill for the filled round rectangle in the vector branch; the constructor replaces it with a
     * texture when the image loads.
     */
    private Paint paint = new Color(0, 0, 255, 128);
    /**
     * Five-pixel stroke that is swapped in around single draws and then restored.
     */
    private Stroke stroke = new BasicStroke(5);
    private JButton jButton1 = new JButton();

    public MainFrame()
    {
        // Makes processWindowEvent receive window events, which is where WINDOW_CLOSING ends the
        // process.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try
        {
            myFont = new Font("Arial", Font.BOLD, 14);
            image = Toolkit.getDefaultToolkit().createImage("E:\\projects\\images\\zipsfx.gif");
            // Blocks until the image has finished loading or failed, so the width check below sees
            // the final size.
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(image, 0);
            tracker.waitForID(0);
            // An image that did not load (width -1) leaves the half-transparent blue paint.
            if (image.getWidth(this) > 0)
            {
                // TexturePaint needs a BufferedImage, so the image is copied into an ABGR buffer;
                // the 100 by 100 anchor rectangle sets the tile size, so each copy of the image is
                // scaled to 100 pixels square whatever its real size.
                BufferedImage textureImage = new BufferedImage(image.getWidth(this), image.getHeight(this), BufferedImage.TYPE_4BYTE_ABGR);
                Graphics graphics = textureImage.getGraphics();
                graphics.drawImage(image, 0, 0, this);
                graphics.dispose();
                paint = new TexturePaint(textureImage, new Rectangle(0, 0, 100, 100));
            }
            jbInit();
        }
        catch (Exception e)
        {
            // An exception before jbInit skips the layout; the trace is printed and the
            // constructor still returns normally.
            e.printStackTrace();
        }
    }

    public static void main(String[] args)
    {
        new MainFrame().setVisible(true);
    }

    /**
     * Paints the Swing children first, then draws the samples on top of them.
     */
    public void paint(Graphics graphics)
    {
        super.paint(graphics);
        drawSamples((Graphics2D) graphics);
    }

    /**
     * The null layout means each button keeps exactly the absolute bounds set here.
     */
    private void jbInit() throws Exception
    {
        contentPane = (JPanel) this.getContentPane();
        btnStart.setBounds(new Rectangle(5, 5, 100, 30));
        btnStart.setActionCommand("acStart");
        btnStart.setText("Start");
        btnStart.addActionListener(new StartActionListener(this));
        contentPane.setLayout(null);
        this.setSize(new Dimension(CANVAS_WIDTH, CANVAS_HEIGHT));
        this.setBackground(CANVAS_BACKGROUND);
        contentPane.setBackground(CANVAS_BACKGROUND);
        this.setTitle("Flash Generator 3");
        this.addWindowListener(new WindowCloseListener(this));
        jButton1.setBounds(new Rectangle(113, 6, 79, 27));
        jButton1.setText("jButton1");
        jButton1.addActionListener(new Button1ActionListener(this));
        contentPane.add(btnStart, null);
        contentPane.add(jButton1, null);
    }

    /**
     * Calls super first so registered listeners still get the event before System.exit ends the
     * JVM on WINDOW_CLOSING.
     */
    protected void processWindowEvent(WindowEvent e)
    {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING)
        {
            System.exit(0);
        }
    }

    /**
     * Issues the same calls to any Graphics2D; when the target is a FlashGraphics, the endShape
     * calls close the shape being recorded at chosen points, such as before each drawImage and
     * once after the switch.
     */
    private void drawSamples(Graphics2D graphics)
    {
        switch (DRAW_MODE)
        {
            case IMAGE_TEST:
                graphics.setColor(Color.blue);

                // Saving and restoring the stroke keeps the wide stroke to this one rectangle.
                Stroke stroke = graphics.getStroke();
                graphics.setStroke(this.stroke);
                graphics.drawRect(50, 100, 50, 50);
                graphics.setStroke(stroke);


                if (graphics instanceof FlashGraphics)
                    ((FlashGraphics) graphics).endShape();

                graphics.drawImage(image, 50, 100, this);
                graphics.setColor(Color.red);
                // Starts at x = -100, so part of this rectangle lies outside the canvas.
                graphics.drawRect(-100, 400, 400, 80);

                graphics.setColor(Color.red);
                graphics.drawRect(50, 200, 100, 100);

                if (graphics instanceof FlashGraphics)
                    ((FlashGraphics) graphics).endShape();
                // Scales the top-left 32 by 32 source pixels into the 100 by 100 area from
                // (50,200) to (150,300).
                graphics.drawImage(image, 50, 200, 150, 300,
                        0, 0, 32, 32,
                        this);
                break;

            case VECTOR_TEST:
                graphics.setColor(new Color(255, 255, 0, 255));
                graphics.drawRoundRect(100, 100, 200, 100, 50, 20);
                graphics.drawRect(200, 150, 200, 100);

                // Both are saved so the textured or blue paint and the wide stroke apply only to
                // the filled round rectangle below.
                Paint oldPaint = graphics.getPaint();
                Stroke oldStroke = graphics.getStroke();
                graphics.setPaint(paint);
                graphics.setStroke(this.stroke);
                graphics.fillRoundRect(50, 50, 200, 100, 50, 20);
                graphics.setPaint(oldPaint);
                graphics.setStroke(oldStroke);

                graphics.setColor(new Color(0, 255, 0, 100));
                graphics.fillRect(250, 200, 200, 100);

                graphics.setColor(new Color(0, 255, 0, 180));
                // The wedge runs from 100 to 130 degrees; the outline arc uses a box 10 pixels
                // larger on every side, so it sits just outside the filled wedge.
                graphics.fillArc(50, 120, 100, 100, 100, 30);
                graphics.drawArc(40, 110, 120, 120, 100, 30);

                graphics.setColor(new Color(0, 255, 255, 200));
                graphics.drawLine(20, 200, 300, 50);
                graphics.drawLine(310, 30, 300, 320);

                graphics.setColor(new Color(0, 128, 255, 100));
                graphics.drawOval(50, 300, 300, 100);

                graphics.setColor(new Color(0, 255, 128, 100));
                graphics.fillOval(70, 320, 300, 100);

                // drawPolygon closes the outline back to the first point; drawPolyline on the
                // filled polygon's points below leaves out the closing edge from (400,300) to
                // (100,100).
                int[] xInt = new int[]{10, 40, 200, 450};
                int[] yInt = new int[]{450, 40, 200, 450};
                graphics.setColor(new Color(0, 128, 128, 255));
                graphics.drawPolygon(xInt, yInt, xInt.length);
                xInt = new int[]{100, 150, 200, 400};
                yInt = new int[]{100, 200, 100, 300};
                graphics.setColor(new Color(0, 255, 0, 255));
                graphics.fillPolygon(xInt, yInt, xInt.length);
                graphics.setColor(new Color(100, 0, 255, 255));
                graphics.drawPolyline(xInt, yInt, xInt.length);


                graphics.setFont(myFont);
                // With a height of 500 the text baseline is at y=455; the orange verticals at x=33
                // and x=53 run from y=450 to the bottom edge, and the horizontal line sits at
                // y=446.
                graphics.drawString("TeSt", 30, CANVAS_HEIGHT - 45);
                graphics.setColor(Color.orange);
                graphics.drawLine(33, CANVAS_HEIGHT - 50, 33, CANVAS_HEIGHT);
                graphics.drawLine(53, CANVAS_HEIGHT - 50, 53, CANVAS_HEIGHT);
                graphics.drawLine(33, CANVAS_HEIGHT - 54, 100, CANVAS_HEIGHT - 54);

                break;
            default:
                // Translations add up, so the first button copy is drawn at (200,100) and the
                // second at (100,150).
                graphics.translate(200, 100);
                btnStart.paint(graphics);
                graphics.translate(-100, 50);
                btnStart.paint(graphics);
                break;
            case SIMPLE_TEST:
                // An open path (20,100) to (120,170) to (50,30) is clipped against the square from
                // (50,100) to (100,150); the rectangle, the original in red and the clipped result
                // in yellow are drawn over each other for comparison.
                GeneralPath shape = new GeneralPath();
                shape.moveTo(20, 100);
                shape.lineTo(120, 170);
                shape.lineTo(50, 30);
                Rectangle rect = new Rectangle(50, 100, 50, 50);
                Shape result = LineClipper.clipShape(shape, rect);
                graphics.setColor(Color.blue);
                graphics.draw(rect);
                graphics.setColor(Color.red);
                graphics.draw(shape);
                graphics.setColor(Color.yellow);
                graphics.draw(result);
                graphics.setColor(Color.green);
                // Fills the quarter circle from 90 to 180 degrees, the upper-left quadrant of its
                // box.
                graphics.fillArc(200,50, 100, 100, 90, 90);
                break;
        }
        // After whichever branch ran, this closes the last recorded shape and draws a
        // background-colored rectangle from (-1,-1), 502 by 502, one pixel outside each canvas
        // edge.
        if (graphics instanceof FlashGraphics)
        {
            ((FlashGraphics) graphics).endShape();
            graphics.setColor(CANVAS_BACKGROUND);
            graphics.drawRect(-1, -1, CANVAS_WIDTH + 2, CANVAS_HEIGHT + 2);
        }
    }

    /**
     * Exports the samples as a single-frame movie: drawSamples records into FlashGraphics,
     * beforeWrite runs after all drawing and before the single showFrame, and the number of
     * recorded characters is printed.
     */
    void btnStart_actionPerformed(ActionEvent e) {
        FlashFile flashFile = new FlashFile();
        try {
            flashFile.setBackground(CANVAS_BACKGROUND);
            // movie size is given in twips (20 per pixel)
            flashFile.setSize(CANVAS_WIDTH * FlashFile.TWIP_SIZE, CANVAS_HEIGHT * FlashFile.TWIP_SIZE);
            FlashGraphics flashGraphics = new FlashGraphics(flashFile, true);

            drawSamples(flashGraphics);
            flashGraphics.beforeWrite();
            flashFile.showFrame();
            System.out.println("Shape count: " + flashFile.getCharacterCount());

            // The inner finally closes the stream even if write fails; an IOException from opening
            // or writing ends in the outer catch, which prints it and does not rethrow.
            FileOutputStream fileOutputStream = new FileOutputStream("E:\\Temp\\fg3.swf");
            try {
                flashFile.addPreprocessor(new ShapeGluer());
                flashFile.write(fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        }
        catch (IOException e1) {
            System.out.println("Can't use dump: " + e1.getMessage());
        }
        finally {
            // Runs on success, on IOException and on any other exception, which still propagates
            // afterwards.
            flashFile.clean();
        }
    }

    void this_windowClosed(WindowEvent e)
    {
        // Requests garbage collection when the window is closed.
        System.gc();
    }

    /**
     * Builds a five-frame movie directly on one FlashGraphics: each showFrame closes a frame, the
     * middle frames redraw the red, black-outlined and cyan squares with varying extra colored
     * squares, and the last frame holds only a magenta square.
     */
    void jButton1_actionPerformed(ActionEvent e) {
        FlashFile flashFile = new FlashFile(true, false);
        try {
            flashFile.setBackground(CANVAS_BACKGROUND);
            // movie size is given in twips (20 per pixel)
            flashFile.setSize(CANVAS_WIDTH * FlashFile.TWIP_SIZE, CANVAS_HEIGHT * FlashFile.TWIP_SIZE);
            flashFile.setDelay(1);
            FlashGraphics flashGraphics = new FlashGraphics(flashFile, true);

            // The font must be set before the first drawString so the text uses it.
            flashGraphics.setFont(myFont);

            flashGraphics.setColor(Color.red);
            flashGraphics.drawString("Test", 10, 20);
            flashGraphics.fillRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.black);
            flashGraphics.drawRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.cyan);
            flashGraphics.fillRect(60, 60, 40, 40);
            flashGraphics.drawImage(image,300,300,this);
            flashFile.showFrame();

            flashGraphics.setColor(Color.green);
            flashGraphics.fillRect(130, 30, 100, 100);
            flashGraphics.setColor(Color.red);
            flashGraphics.drawString("Test", 10, 20);
            flashGraphics.fillRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.black);
            flashGraphics.drawRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.cyan);
            flashGraphics.fillRect(60, 60, 40, 40);
            flashGraphics.drawImage(image,300,300,this);
            flashFile.showFrame();

            flashGraphics.setColor(Color.red);
            flashGraphics.drawString("Test", 10, 20);
            flashGraphics.fillRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.black);
            flashGraphics.drawRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.cyan);
            flashGraphics.fillRect(60, 60, 40, 40);
            flashGraphics.setColor(Color.green);
            flashGraphics.fillRect(130, 30, 100, 100);
            flashGraphics.setColor(Color.blue);
            flashGraphics.fillRect(130, 130, 100, 100);
            // The third frame draws the image scaled to 64 by 64; the fourth and fifth frames draw
            // no image.
            flashGraphics.drawImage(image,300,300,64,64,this);
            flashFile.showFrame();

            flashGraphics.setColor(Color.yellow);
            flashGraphics.fillRect(30, 130, 100, 100);
            flashGraphics.setColor(Color.red);
            flashGraphics.drawString("Test", 10, 20);
            flashGraphics.fillRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.black);
            flashGraphics.drawRect(30, 30, 100, 100);
            flashGraphics.setColor(Color.cyan);
            flashGraphics.fillRect(60, 60, 40, 40);
            flashGraphics.setColor(Color.blue);
            flashGraphics.fillRect(130, 130, 100, 100);
            flashGraphics.setColor(Color.green);
            flashGraphics.fillRect(130, 30, 100, 100);
            flashFile.showFrame();


            flashGraphics.setColor(Color.magenta);
            flashGraphics.fillRect(30, 30, 100, 100);
            flashFile.showFrame();


            // Counted after all five frames, so this is the total across the movie.
            System.out.println("Shape count: " + flashFile.getCharacterCount());

            // Same output path as btnStart_actionPerformed, so whichever button runs last replaces
            // the other's file.
            FileOutputStream fileOutputStream = new FileOutputStream("E:\\Temp\\fg3.swf");
            try {
                flashFile.addPreprocessor(new ShapeGluer());
                flashFile.write(fileOutputStream);
            } finally {
                fileOutputStream.close();
            }
        }
        catch (IOException e1) {
            System.out.println("Can't use dump: " + e1.getMessage());
        }
        finally {
            flashFile.clean();
        }
    }
}
