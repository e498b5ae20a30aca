package org.tellanor.map;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;

/**
 * Java 2D objects of the symbols, kept apart so that the rest works without Java 2D.
 */
class Load2D
{
  /**
   * A texture of the image, repeated every anchor.
   */
  static Object getTexturePaint(Image img, int w, int h, Rectangle anchor)
  {
    BufferedImage bi = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();
    return new TexturePaint(bi, anchor);
  }

  /**
   * Whether the font lacks a glyph of the text.
   */
  static boolean isInvalidFont(Font font, String test)
  {
    return test != null && font.canDisplayUpTo(test) >= 0;
  }
}
