package org.tellanor.viewer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.tellanor.map.DisplayContext;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerGroup;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Renderer;
import org.tellanor.map.RendererChart;
import org.tellanor.map.RendererLabel;
import org.tellanor.map.Symbol;
import org.tellanor.tm.MultiAnimation;

/**
 * One layer of the legend: a line with the layer's check box, expand box and name, then, while
 * the layer is expanded, its renderers' samples. A layer of several renderers gives each a line
 * with its own check box above its samples, and the samples of a renderer that is off are left
 * out. Without a legend control (an image of the legend) the boxes are left out.
 */
class LayerControlItem
{
  private static final int BOX = 11, ICON = 16;

  LayerCtlImpl layerCtl;
  /** Blinks while the layer's data are on their way. */
  MultiAnimation animation = null;
  /** Width the item is measured for when it has no size yet; 0: the legend's width. */
  int cwidth = 0;
  /** Background; null: the legend's. */
  Color backColor = null;

  private Layer layer;
  private Rectangle bounds = new Rectangle();
  private int height = 0;
  private LayerItemButton expand = null;
  /** Check boxes of the layer and its renderers, in the item's coordinates. */
  private Vector boxes = new Vector();

  LayerControlItem(Layer layer, LayerCtlImpl layerCtl)
  {
    this.layer = layer;
    this.layerCtl = layerCtl;
  }

  Layer getLayer()
  {
    return layer;
  }

  int getHeight()
  {
    return height;
  }

  Rectangle getBounds()
  {
    return bounds;
  }

  void setLocation(int x, int y)
  {
    bounds.setLocation(x, y);
  }

  void setSize(int w, int h)
  {
    bounds.setSize(w, h);
  }

  /**
   * Measures the item with the fonts of dc's graphics; a layer hidden in the legend takes no
   * room.
   */
  void updateBounds(DisplayContext dc)
  {
    height = layer.isInvisibleInLegend(dc) ? 0 : walk(dc, null, false, false);
  }

  void paint(boolean selected, boolean hasControls, DisplayContext dc)
  {
    Graphics g = dc.getDrawToGraphics();
    if (g != null && height > 0)
      walk(dc, g, selected, hasControls);
  }

  boolean isExpandButton(Point pt)
  {
    return expand != null && expand.rect.contains(pt);
  }

  /**
   * The layer or renderer whose check box is at pt, or null.
   */
  Object getCheckboxObject(Point pt)
  {
    for (int i = 0; i < boxes.size(); i++)
    {
      LayerItemButton b = (LayerItemButton) boxes.elementAt(i);
      if (b.rect.contains(pt))
        return b.object;
    }
    return null;
  }

  void expandClicked()
  {
    layer.setExpanded(!layer.legendExpanded);
  }

  /**
   * Whether the renderer's samples are left out while it is off, so that turning it on or off
   * changes the item's height.
   */
  boolean isNotPaintedRenderer(Renderer rend)
  {
    return layer.legendExpanded && legendRenderers().size() > 1 && sampleHeight(rend) > 0;
  }

  private Vector legendRenderers()
  {
    Vector v = new Vector();
    for (int i = 0; i < layer.renderers.size(); i++)
    {
      Renderer rend = (Renderer) layer.renderers.elementAt(i);
      if (rend.legendVisible)
        v.addElement(rend);
    }
    return v;
  }

  private static int sampleHeight(Renderer rend)
  {
    if (rend instanceof RendererChart)
    {
      RendererChart chart = (RendererChart) rend;
      return chart.fields == null ? 0 : chart.fields.length * 20;
    }
    int h = 0;
    for (int i = 0; i < rend.getSymbolCount(); i++)
    {
      Symbol sym = rend.getSymbol(i);
      if (!sym.legendVisible)
        continue;
      if (rend instanceof RendererLabel)
        h += sym.sampleFont == null ? 0 : sym.sampleSize.height;
      else
        h += Math.max(sym.sampleSize.width, sym.sampleSize.height);
    }
    return h;
  }

  /**
   * Lays the item out from its top and, with g, draws it; returns its height. The boxes are
   * collected while measuring.
   */
  private int walk(DisplayContext dc, Graphics g, boolean selected, boolean hasControls)
  {
    Graphics mg = g != null ? g : dc.getDrawToGraphics();
    boolean controls = layerCtl != null;
    Font bold = controls ? layerCtl.fontBold : MapUtils.defaultBoldFont;
    Font plain = controls ? layerCtl.fontPlain : MapUtils.defaultPlainFont;
    int w = cwidth > 0 ? cwidth : bounds.width > 0 ? bounds.width : controls ? layerCtl.legendWidth : 200;
    int ox = bounds.x, oy = bounds.y;
    if (g == null)
    {
      boxes.removeAllElements();
      expand = null;
    }
    Vector rends = legendRenderers();
    boolean ownLines = rends.size() > 1;
    boolean compact = controls && layerCtl.compactSingleRend && rends.size() == 1
        && ((Renderer) rends.elementAt(0)).getSymbolCount() == 1 && sampleHeight((Renderer) rends.elementAt(0)) > 0;
    int samplesHeight = 0;
    for (int i = 0; i < rends.size(); i++)
    {
      Renderer rend = (Renderer) rends.elementAt(i);
      samplesHeight += rend.enabled || !ownLines ? sampleHeight(rend) : 0;
    }
    boolean canExpand = layer instanceof LayerGroup || ownLines || (samplesHeight > 0 && !compact);
    boolean expanded = layer.legendExpanded;

    mg.setFont(bold);
    int lineH = Math.max(ICON, MapUtils.getCurrentFontHeight(mg) + 2);
    int x = controls ? 2 + BOX + 3 : 2;
    int textX = x + (controls && canExpand ? BOX + 3 : 0);
    Rectangle box = new Rectangle(2, (lineH - BOX) / 2, BOX, BOX);
    Rectangle exp = new Rectangle(x, (lineH - BOX) / 2, BOX, BOX);
    if (g == null && controls)
    {
      boxes.addElement(new LayerItemButton(grow(box), layer));
      if (canExpand)
        expand = new LayerItemButton(grow(exp), layer);
    }
    if (g != null)
    {
      Color back = backColor != null ? backColor : controls ? layerCtl.getBackground() : Color.white;
      g.setColor(back != null ? back : Color.white);
      g.fillRect(ox, oy, w, height);
      if (controls && layer.metadata.networkActivity)
      {
        g.setColor(layerCtl.networkColor);
        g.fillRect(ox, oy, w, lineH);
      }
      if (selected && controls && layerCtl.drawSelection)
      {
        g.setColor(layerCtl.selectionColor);
        g.fillRect(ox + textX - 1, oy, w - textX + 1, lineH);
      }
      if (hasControls)
      {
        drawBox(g, ox + box.x, oy + box.y, layer.isVisible());
        if (canExpand)
          drawExpand(g, ox + exp.x, oy + exp.y, expanded);
      }
      if (compact)
      {
        // the sample alone, before the name: its label is clipped away
        Graphics cg = g.create(ox + textX, oy, ICON, lineH);
        LayerCtl.paintSample(cg, new Rectangle(0, 0, ICON, lineH), (Renderer) rends.elementAt(0));
        cg.dispose();
      }
      drawIcons(g, dc, ox + w - 2, oy + (lineH - ICON) / 2, hasControls);
      g.setFont(bold);
      g.setColor(layer.metadata.loadFailed ? failureColor()
          : layer.isOutOfRange(dc) != 0 || layer.isOutOfExtent(dc) ? disabledColor() : Color.black);
      MapUtils.drawString(g, layer.getName(), ox + textX + (compact ? ICON + 4 : 0), oy, w - textX, lineH, false);
    }
    int y = lineH;
    if (expanded && !compact)
    {
      mg.setFont(plain);
      int rowH = Math.max(BOX + 4, MapUtils.getCurrentFontHeight(mg) + 2);
      for (int i = 0; i < rends.size(); i++)
      {
        Renderer rend = (Renderer) rends.elementAt(i);
        int sx = x;
        if (ownLines)
        {
          Rectangle rbox = new Rectangle(x, y + (rowH - BOX) / 2, BOX, BOX);
          if (g == null && controls)
            boxes.addElement(new LayerItemButton(grow(rbox), rend));
          if (g != null)
          {
            if (hasControls)
              drawBox(g, ox + rbox.x, oy + rbox.y, rend.enabled);
            g.setFont(plain);
            g.setColor(rend.enabled && rend.isVisible(dc) ? Color.black : disabledColor());
            String label = rend.label != null ? rend.label : rend.name;
            MapUtils.drawString(g, label, ox + x + (controls ? BOX + 3 : 0), oy + y, w - x, rowH, false);
          }
          rend.rendLabelHeight = rowH;
          y += rowH;
          sx = x + (controls ? BOX + 3 : 0);
        }
        if (!ownLines || rend.enabled)
        {
          int h = sampleHeight(rend);
          rend.sampleHeight = h;
          if (g != null && h > 0)
          {
            g.setFont(plain);
            g.setColor(Color.black);
            LayerCtl.paintSample(g, new Rectangle(ox + sx, oy + y, w - sx - 2, h), rend);
          }
          y += h;
        }
      }
    }
    if (g != null && controls && layerCtl.drawSeparator)
    {
      g.setColor(disabledColor());
      g.drawLine(ox, oy + y + 1, ox + w, oy + y + 1);
    }
    return y + 3;
  }

  private Color disabledColor()
  {
    return layerCtl != null ? layerCtl.disabledColor : Color.gray;
  }

  private Color failureColor()
  {
    return layerCtl != null ? layerCtl.failureColor : Color.gray;
  }

  private static Rectangle grow(Rectangle r)
  {
    return new Rectangle(r.x - 2, r.y - 2, r.width + 4, r.height + 4);
  }

  private void drawBox(Graphics g, int x, int y, boolean checked)
  {
    Image im = checked ? layerCtl.imageChecked : layerCtl.imageUncheck;
    if (im != null)
    {
      g.drawImage(im, x, y, BOX, BOX, null);
      return;
    }
    g.setColor(Color.white);
    g.fillRect(x, y, BOX, BOX);
    g.setColor(Color.black);
    g.drawRect(x, y, BOX - 1, BOX - 1);
    if (checked)
    {
      g.drawLine(x + 2, y + 5, x + 4, y + 8);
      g.drawLine(x + 4, y + 8, x + 9, y + 2);
      g.drawLine(x + 2, y + 6, x + 4, y + 9);
      g.drawLine(x + 4, y + 9, x + 9, y + 3);
    }
  }

  private static void drawExpand(Graphics g, int x, int y, boolean expanded)
  {
    g.setColor(Color.gray);
    g.drawRect(x, y, BOX - 1, BOX - 1);
    g.setColor(Color.black);
    g.drawLine(x + 2, y + BOX / 2, x + BOX - 3, y + BOX / 2);
    if (!expanded)
      g.drawLine(x + BOX / 2, y + 2, x + BOX / 2, y + BOX - 3);
  }

  /**
   * The state marks of the layer, right-aligned at x: out of zoom range, out of extent, not
   * loaded yet, password needed; while its data load a blinking mark.
   */
  private void drawIcons(Graphics g, DisplayContext dc, int x, int y, boolean hasControls)
  {
    if (layerCtl == null)
      return;
    int range = layer.isOutOfRange(dc);
    Image[] marks = {range > 0 ? layerCtl.imageZoomIn : range < 0 ? layerCtl.imageZoomOut : null,
        layer.isOutOfExtent(dc) ? layerCtl.imageOutExt : null,
        !layer.isLoadComplete() && !layer.metadata.loadFailed ? layerCtl.imageClock : null,
        !layer.isPassResolved() ? layerCtl.imageKey : null};
    for (int i = 0; i < marks.length; i++)
      if (marks[i] != null)
      {
        x -= ICON + 2;
        g.drawImage(marks[i], x, y, ICON, ICON, null);
      }
    if (hasControls && layer.metadata.networkActivity && animation == null)
      animation = MultiAnimation.startAnimation(layerCtl, layerCtl.imageNetwork,
          new Rectangle(x - ICON - 2, y, ICON, ICON), layerCtl.networkColor);
  }
}
