/*
 * Holds how one kind of map feature is drawn: fill and outline colors, marker or line style, size,
 * label, an optional image, character marker or texture, and the value that selects its features.
 * setValue turns text into that value. prepare checks the rotation and size attribute names
 * against a layer. loadSymbolImages loads the image and the texture paint. Those results are
 * transient, so they are rebuilt after deserialization.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.tellanor.util.Log;
import org.tellanor.util.Strings;

public class Symbol implements Serializable {
  
  public int style = 0;
  public boolean drawMarker = false;
  public boolean fill;
  public boolean outline;
  public Color fillColor;
  public Color outlineColor;
  int SymType;

  public int size = 0;
  public int minSize;
  public int maxSize;
  public boolean useZoom = false;
  public int step = 20; //in screen coordinates
  public int align = 2;
  public int position = 1;
  public int xOffset = 0, yOffset = 0;
  public boolean legendVisible = true;
  public boolean visible = true;
  
  public Object value = null; //initial filter expression to obtain the theme domain subset
  public String valueStr;
  public String label;
  public String imageUrl = null;
  public String fontName = null;
  public Font font = null;
  public int fontStyle = Font.PLAIN;
  public String charMarker = null; //used with MARKER_CHAR

  public Dimension sampleSize = new Dimension(0, 0); //example:(100, 0) legend
  public String rotationFieldName = null; //atribute
  public String sizeFieldName = null; //atribute

  /**
   * Both stay -1 until prepare stores what the layer's getFieldIndex returns.
   */
  protected int rotationFieldIndex = -1; //atribute
  protected int sizeFieldIndex = -1; //atribute
  /** symbol rotation angle -- degree 0..360*/
  public float rotation = 0.0f;
  Rectangle textureAnchor = null;
  String textureUrl = null;

  /**
   * image may be a transparency-adjusted copy of imageOriginal, which keeps the image as it was
   * loaded.
   */
  public transient Image image = null;
  public transient Image imageOriginal = null;
  public boolean imageAnimated = false;
  public int imageAnimationDelay = 1000;

  public double offsetMin = 0.0;
  public double offsetMax = 0.0;

  // ---- J2D properties -------------------------------------------
  transient Object g2dPaint = null;
  transient Vector g2dStroke = null;
  transient Vector g2dStrokeColours = null;
  transient Object g2dPaintComposite = null;
  transient Object g2dStrokeComposite = null;

  /**
   * Defaults to a white fill and a black outline, both drawn, at size 1.
   */
  public Symbol() {
    this(Color.white, Color.black, true, true, 1);
  }

  public Symbol(Color fillColor, Color outlineColor, boolean fill,
                boolean outline, int size) {
    this.fillColor = fillColor;
    this.outlineColor = outlineColor;
    this.fill = fill;
    this.outline = outline;
    this.size = size;
  }

  /**
   * A negative typ with a layer builds a FilterExpression and, when label is null, copies valueStr
   * into it. A positive typ converts str with Strings.strToObject. A typ of 0, or a negative typ
   * without a layer, leaves value unchanged.
   */
  public void setValue(String str, int typ, Layer layer) throws Exception {
    if (layer != null && typ < 0) {
      this.value = new FilterExpression(str, layer); //for legend editor
      if (label == null) {
        label = valueStr;
      }
    }
    else if (typ > 0) {
      this.value = Strings.strToObject(str, typ);
    }
  }

  /**
   * Throws ClassCastException when the conversion returns something other than a Color.
   */
  public Color getColor(String str) throws Exception {
    Object obj = Strings.strToObject(str, 1004);
    return (Color) obj;
  }

  /**
   * Needs a non-null layer and must run before the index fields are read. A field name that is set
   * but not found aborts with the label and that name.
   */
  protected void prepare(Layer layer) throws Exception {
    rotationFieldIndex = layer.getFieldIndex(rotationFieldName);
    sizeFieldIndex = layer.getFieldIndex(sizeFieldName);

    if (rotationFieldName != null && rotationFieldIndex < 0) {
      throw new Exception("  Symbol: " + label + "  " + rotationFieldName);
    }
    if (sizeFieldName != null && sizeFieldIndex < 0) {
      throw new Exception("  Symbol: " + label + "  " + sizeFieldName);
    }
  }

  protected void loadSymbolImages(Layer layer) {
    if (imageUrl != null) {
      try {
        image = MapUtils.loadImage2(layer, imageUrl);
        imageOriginal = image;

        // The fill color's alpha, read reflectively, sets image transparency: alpha 200 passes 55,
        // and alpha 255 keeps the loaded image. Any failure here is swallowed, leaving image as
        // loaded.
        try {
          // If fill color has 'alpha' value,
          // this will be interpreted as image transparency
          int alpha = ( (Integer)
                       fillColor.getClass().getMethod("getAlpha", null).
                       invoke(fillColor, null)).intValue();
          if (alpha < 255) {
            image = MapUtils.makeColorTransparent(imageOriginal, null,
                255 - alpha);
          }
        }
        catch (Throwable trowable) {}
      }
      catch (Exception e) {
        // Log receives the failure only when the layer belongs to a Carte. Otherwise, as with the
        // null layer after deserialization, it goes to standard output.
        if (layer != null && layer.parentMap instanceof Carte) {
          Log.addMessage(306, "Map", layer,
                         "Can't load raster image " + imageUrl + "  " +
                         e.getMessage());
        }
        else {
          System.out.println("Can't load image " + imageUrl);
          e.printStackTrace();
        }
      }
    }

    if (textureUrl != null) {
      try {
        Image img = MapUtils.loadImage2(layer, textureUrl);
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        // A preset anchor is kept. Otherwise a 32 by 16 texture gives Rectangle(0, 0, 31, 15), and
        // an unknown size (not positive) gives an 8 by 8 rectangle.
        if (textureAnchor == null) {
          if (w > 0 && h > 0) {
            textureAnchor = new Rectangle(0, 0, w - 1, h - 1);
          }
          else {
            textureAnchor = new Rectangle(0, 0, 8, 8);
          }
        }

        g2dPaint = Load2D.getTexturePaint(img, w, h, textureAnchor);
      }
      catch (Exception e) {
        e.printStackTrace();
        if (layer != null) {
          Log.addMessage(306, "Map", layer,
                         "Can't load raster image " + textureUrl + "  " +
                         e.getMessage());
        }
      }

    }
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    in.defaultReadObject();
    // The transient images and texture paint are not serialized, so they are reloaded here with no
    // layer.
    loadSymbolImages(null);
  }

}
