/*
 * Fills a Project from a parsed project XML tree, copying attributes onto same-named public fields
 * through reflection. parseProject walks the root's children in document order and adds the
 * extent, themes, radio groups, domains and layers. Each layer is built by loadLayer, which builds
 * its renderers with loadRenderer, and those build their symbols with loadSymbol, all relying on
 * bind for the attribute copy. Radio groups are added to the project as their elements are met, so
 * a layer can only join a group whose element came earlier. A layer that fails to load is reported
 * through the setup and left out, and the remaining elements still load.
 */
package org.tellanor.map;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.data.DataProviderFile;
import org.tellanor.data.DataProviderImg;
import org.tellanor.util.ExDate;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * Reads a project document. Each element fills the object it stands for, each attribute the
 * public field of the same name:
 * <pre>
 * &lt;project name="..." MapUnits="0" startLayer="..." isTimeEnabled="true" startDate="2000-01-01"&gt;
 *   &lt;extent xmin="" ymin="" xmax="" ymax=""/&gt;
 *   &lt;theme name=""/&gt; &lt;radiogroup name=""/&gt;
 *   &lt;domain name="" layerId="" xmin="" ymin="" xmax="" ymax="" minDate="" maxDate=""/&gt;
 *   &lt;LayerVector id="" name="" url="" visible="" themes="a,b" radioGroup=""
 *                f_description="" drawOrder="" ...&gt;  (or LayerRaster, LayerZoomify, and
 *                LayerGroup with controls="id:1,id:0")
 *     &lt;meta key="305"&gt;UTF-8&lt;/meta&gt;
 *     &lt;RendererGrad name="" fieldName="" equal="1" ...&gt;  (or RendererDef, RendererLabel,
 *                RendererChart, RendererDot, RendererAnalysis)
 *       &lt;Symbol fillColor="255:0:0" size="6" valueStr="" label="" .../&gt;
 *       &lt;field name="" color=""/&gt; (chart fields)
 *     &lt;/RendererGrad&gt;
 *   &lt;/LayerVector&gt;
 * &lt;/project&gt;
 * </pre>
 */
class Loader
{
  static void parseProject(Project prj, XmlElement root, LayerSetup setup) throws Exception
  {
    // Root attributes are bound first, so project settings such as the language are in place
    // before any layer reads its localized name.
    bind(prj, root);
    // The root's own extent attributes give the starting extent, and a later extent element
    // replaces it.
    prj.maxExtent = XmlUtils.getRect(root);
    Vector children = root.getChildren();
    int count = children.size();
    for (int i = 0; i < count; i++)
    {
      XmlElement el = (XmlElement) children.elementAt(i);
      String tag = el.getNodeName();
      // Only the layer test below is case-sensitive; these tags match in any case.
      if (tag.equalsIgnoreCase("extent"))
        prj.maxExtent = XmlUtils.getRect(el);
      else if (tag.equalsIgnoreCase("theme"))
      {
        String name = XmlUtils.getString("name", el, "");
        prj.themes.put(name, name);
        // The names string keeps a trailing comma, so themes roads then rivers give
        // "roads,rivers,".
        prj.themesNames += name + ',';
      }
      else if (tag.equalsIgnoreCase("radiogroup"))
      {
        RadioGroup rg = new RadioGroup();
        rg.name = XmlUtils.getString("name", el, null);
        prj.radioGroups.addElement(rg);
      }
      else if (tag.equalsIgnoreCase("domain"))
      {
        Domain d = new Domain();
        bind(d, el);
        d.ext = XmlUtils.getRect(el);
        String name = XmlUtils.getString("name", el, "");
        prj.domains.put(name, d);
        // Domains are keyed by name in the table and also listed in the comma-terminated names
        // string, built the same way as the theme names.
        prj.domainsNames += name + ',';
      }
      else if (tag.startsWith("Layer"))
      {
        // The catch keeps one bad layer from ending the load; it is reported with code 301 and the
        // layer's id attribute, or an empty id.
        try
        {
          prj.layers.addElement(loadLayer(prj, el));
        }
        catch (Exception e)
        {
          setup.addStatusInfo(301, null, "Layer " + XmlUtils.getString("id", el, "") + ". " + e.getMessage());
        }
      }
    }
  }

  private static Layer loadLayer(Project prj, XmlElement el) throws Exception
  {
    // The tag must match a layer class name exactly, and any other tag beginning with Layer
    // throws.
    String type = el.getNodeName();
    Layer lyr;
    if (type.equals("LayerVector"))
      lyr = new LayerVector();
    else if (type.equals("LayerRaster"))
      lyr = new LayerRaster();
    else if (type.equals("LayerZoomify"))
      lyr = new LayerZoomify();
    else if (type.equals("LayerGroup"))
      lyr = new LayerGroup();
    else
      throw new Exception("Unknown layer type " + type);
    // Binding runs before the id check because the id only arrives as an attribute.
    bind(lyr, el);
    if (lyr.id == null)
      throw new Exception("Layer without id");
    if (lyr.datasetId == null)
      lyr.datasetId = lyr.id;
    // The name is read in the project's language, and the layer id stands in when no name is
    // given.
    lyr.setName(XmlUtils.getLangString("name", el, lyr.id, prj.language));
    lyr.setVisible(XmlUtils.getBoolean("visible", el, true));
    // Connection properties are only created when a url attribute is present.
    String url = XmlUtils.getString("url", el, null);
    if (url != null)
    {
      lyr.connectionData = new Properties();
      lyr.connectionData.setProperty("url", url);
    }
    // Raster layers get the image provider, groups get none, and all other layer types get the
    // file provider.
    if (lyr instanceof LayerRaster)
      lyr.provider = new DataProviderImg(lyr);
    else if (!(lyr instanceof LayerGroup))
      lyr.provider = new DataProviderFile(lyr);
    StringTokenizer st = new StringTokenizer(XmlUtils.getString("themes", el, ""), ",");
    while (st.hasMoreTokens())
      lyr.themes.addElement(st.nextToken().trim());
    // Each control is "id:state", with state "1" when no colon is present, so "roads:0,rivers"
    // maps roads to "0" and rivers to "1".
    st = new StringTokenizer(XmlUtils.getString("controls", el, ""), ",");
    while (st.hasMoreTokens())
    {
      String s = st.nextToken().trim();
      int k = s.indexOf(':');
      if (lyr.controlledLayers == null)
        lyr.controlledLayers = new Hashtable();
      lyr.controlledLayers.put(k < 0 ? s : s.substring(0, k), k < 0 ? "1" : s.substring(k + 1));
    }
    // Group membership is recorded on both sides: the layer points at its group, and the group
    // lists the layer.
    RadioGroup rg = prj.getRadioGroupByName(XmlUtils.getString("radioGroup", el, null));
    if (rg != null)
    {
      lyr.radioGroup = rg;
      rg.layers.addElement(lyr);
    }
    Vector children = el.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement child = (XmlElement) children.elementAt(i);
      // A meta element without a key attribute is stored under 0, and its text is trimmed, with no
      // text becoming "".
      if (child.getNodeName().equalsIgnoreCase("meta"))
        lyr.metadata.put(XmlUtils.getInt("key", child, 0), child.value == null ? "" : child.value.trim());
      else if (child.getNodeName().startsWith("Renderer"))
      {
        Renderer rend = loadRenderer(prj, lyr, child);
        // Charts scale by the least and greatest values, which records keep from loading on.
        lyr.hasChart |= rend instanceof RendererChart;
        lyr.renderers.addElement(rend);
      }
    }
    // Zoomify layers come with their own renderer.
    if (lyr.renderers.size() == 0 && lyr instanceof LayerVector && !(lyr instanceof LayerZoomify))
      lyr.renderers.addElement(((LayerVector) lyr).createDefaultRenderer());
    else if (lyr.renderers.size() == 0 && lyr instanceof LayerRaster)
      lyr.renderers.addElement(((LayerRaster) lyr).createDefaultRenderer());
    return lyr;
  }

  private static Renderer loadRenderer(Project prj, Layer lyr, XmlElement el) throws Exception
  {
    String type = el.getNodeName();
    Renderer rend;
    // The renderer class comes from the exact tag name, and any unknown name makes the whole layer
    // fail.
    if (type.equals("RendererDef"))
      rend = new RendererDef(lyr);
    else if (type.equals("RendererGrad"))
      rend = new RendererGrad(lyr);
    else if (type.equals("RendererLabel"))
      rend = new RendererLabel(lyr);
    else if (type.equals("RendererChart"))
      rend = new RendererChart(lyr);
    else if (type.equals("RendererDot"))
      rend = new RendererDot(lyr);
    else if (type.equals("RendererAnalysis"))
    {
      // Analysis parameters are loaded before bind, so attributes bound afterwards override
      // whatever loadParameters set on the same public fields.
      rend = new RendererAnalysis(lyr);
      ((RendererAnalysis) rend).loadParameters(el);
    }
    else
      throw new Exception("Unknown renderer type " + type);
    bind(rend, el);
    // The label keeps the bound or default value when the element has no label for the project
    // language.
    rend.label = XmlUtils.getLangString("label", el, rend.label, prj.language);
    StringTokenizer st = new StringTokenizer(XmlUtils.getString("themes", el, ""), ",");
    while (st.hasMoreTokens())
      rend.themes.addElement(st.nextToken().trim());
    // Symbols are stored unprepared, with images not loaded (loadImages is false), and the
    // renderer prepares them later.
    rend.symbolsUnprepared = new Vector();
    Vector children = el.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement child = (XmlElement) children.elementAt(i);
      if (child.getNodeName().equalsIgnoreCase("Symbol"))
      {
        Symbol sym = new Symbol();
        loadSymbol(sym, lyr, child, true, false);
        // a label's legend sample shows from the start; the renderer sets it anew when it draws
        if (rend instanceof RendererLabel && sym.fontName != null)
          sym.sampleFont = RendererLabel.sampleFont(sym, sym.label);
        rend.symbolsUnprepared.addElement(sym);
      }
      else if (child.getNodeName().equalsIgnoreCase("field") && rend instanceof RendererChart)
      {
        RendererChart chart = (RendererChart) rend;
        // A chart's field elements become FieldDefs through bind, and the list is only created
        // when the first field element appears.
        FieldDef fd = new FieldDef();
        bind(fd, child);
        if (chart.fieldsUnprepared == null)
          chart.fieldsUnprepared = new Vector();
        chart.fieldsUnprepared.addElement(fd);
      }
    }
    return rend;
  }

  /**
   * Fills sym from the attributes of el, keeping its values where el has none.
   *
   * @param withLabel the label is read in the project's language
   * @param loadImages the symbol's images are loaded now; renderers load them when prepared
   */
  static void loadSymbol(Symbol sym, Layer layer, XmlElement el, boolean withLabel, boolean loadImages)
  {
    // With no element, the symbol keeps all its values unchanged.
    if (el == null)
      return;
    bind(sym, el);
    // The label's language here comes from MapUtils, not from a project.
    if (withLabel)
      sym.label = XmlUtils.getLangString("label", el, sym.label, MapUtils.language);
    // A zero sample width falls back to a 16 by 16 legend sample.
    if (sym.sampleSize.width == 0)
      sym.sampleSize = new Dimension(16, 16);
    // Lines and outlines wider than two pixels are drawn with a Java 2D stroke.
    if (sym.size > 2 && Utils2D.have2d())
    {
      sym.g2dStroke = new Vector();
      sym.g2dStroke.addElement(new BasicStroke(sym.size));
      sym.g2dStrokeColours = new Vector();
      sym.g2dStrokeColours.addElement(sym.outlineColor);
    }
    if (loadImages)
      sym.loadSymbolImages(layer);
  }

  /**
   * Sets each public field of target that an attribute of el names.
   */
  static void bind(Object target, XmlElement el)
  {
    // getField finds public fields of the class and its superclasses, so one attribute name can
    // set an inherited field.
    Enumeration names = el.attributes.keys();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      Field f;
      try
      {
        f = target.getClass().getField(name);
      }
      catch (NoSuchFieldException e)
      {
        // Attributes that name no public field are skipped silently, which lets elements carry
        // attributes meant for other code.
        continue;
      }
      // Static and final fields are skipped, so an attribute cannot change shared or constant
      // values.
      if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
        continue;
      Class t = f.getType();
      try
      {
        // The int, float, boolean, Color and Font branches pass the field's current value as the
        // default, while a field of any other type is left untouched.
        if (t == String.class)
          f.set(target, XmlUtils.getString(name, el, null));
        else if (t == Integer.TYPE)
          f.setInt(target, XmlUtils.getInt(name, el, f.getInt(target)));
        else if (t == Float.TYPE)
          f.setFloat(target, XmlUtils.getFloat(name, el, f.getFloat(target)));
        else if (t == Double.TYPE)
          f.setDouble(target, Double.parseDouble(XmlUtils.getString(name, el, "0")));
        else if (t == Boolean.TYPE)
          f.setBoolean(target, XmlUtils.getBoolean(name, el, f.getBoolean(target)));
        else if (t == Color.class)
          f.set(target, XmlUtils.getColor(name, el, (Color) f.get(target)));
        else if (t == Font.class)
          f.set(target, XmlUtils.getFont(name, el, (Font) f.get(target)));
        else if (t == ExDate.class)
          f.set(target, ExDate.parseObject(XmlUtils.getString(name, el, null)));
      }
      catch (Exception e)
      {
        // Any failed conversion is turned into one message naming the attribute, for example a
        // double field given "abc" yields "Invalid value of x: abc".
        throw new IllegalArgumentException("Invalid value of " + name + ": " + XmlUtils.getString(name, el, ""));
      }
    }
  }
}
