package org.tellanor.viewer;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteAttribute;
import org.tellanor.map.CarteHost;
import org.tellanor.map.CarteHostListener;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.RecordsArray;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

/**
 * The map viewer: a window built from a layout document, holding the map, its tools and its
 * plug-ins. Start it with the project's path or URL and optional name=value parameters.
 * <p>
 * In the layout each element stands for a component: class names its class, name its name,
 * align its place in a FrameAlign parent (top, bottom, left, right, client), bounds
 * "x,y,width,height" its size, label its text, columns a text field's width; children become its
 * children, and windows open apart. The plug-ins read their other attributes.
 */
public class Viewer extends FrameAlign implements CarteHost
{
  private Hashtable parameters = new Hashtable();
  private Vector maps = new Vector();
  private Vector windows = new Vector();
  private Vector listeners = new Vector();
  private Vector animations = new Vector();

  public Viewer(XmlElement layout, Hashtable parameters) throws Exception
  {
    this.parameters = parameters;
    setLayout(null);
    setTitle(XmlUtils.getString("title", layout, "Map"));
    build(this, layout);
    setBounds(parseBounds(XmlUtils.getString("bounds", layout, "0,0,900,650")));
    // Plug-ins are set up once every component stands, and before the project loads.
    for (int i = 0; i < listeners.size(); i += 2)
      ((CarteHostListener) listeners.elementAt(i)).setParameters(this, (XmlElement) listeners.elementAt(i + 1));
    // The busy animations have no set-up: they listen to their map's loading (codes 10 and 11).
    for (int i = 0; i < animations.size(); i += 2)
      getMapByName(animations.elementAt(i + 1)).statusListeners.addElement(animations.elementAt(i));
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        stop();
      }
    });
  }

  private static Rectangle parseBounds(String s)
  {
    StringTokenizer st = new StringTokenizer(s, ",");
    return new Rectangle(Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()),
        Integer.parseInt(st.nextToken().trim()), Integer.parseInt(st.nextToken().trim()));
  }

  /**
   * Creates the components of the children of el in parent.
   */
  private void build(Container parent, XmlElement el) throws Exception
  {
    Vector children = el.getChildren();
    for (int i = 0; i < children.size(); i++)
    {
      XmlElement child = (XmlElement) children.elementAt(i);
      Class c = Class.forName(XmlUtils.getString("class", child, "java.awt.Panel"));
      Component comp;
      try
      {
        Constructor ctor = c.getConstructor(new Class[] {CarteHost.class});
        comp = (Component) ctor.newInstance(new Object[] {this});
      }
      catch (NoSuchMethodException e)
      {
        comp = (Component) c.newInstance();
      }
      String name = XmlUtils.getString("name", child, null);
      comp.setName(name);
      String label = XmlUtils.getString("label", child, null);
      if (label != null)
      {
        if (comp instanceof Button)
          ((Button) comp).setLabel(label);
        else if (comp instanceof Label)
          ((Label) comp).setText(label);
        else if (comp instanceof Checkbox)
          ((Checkbox) comp).setLabel(label);
        else if (comp instanceof TextComponent)
          ((TextComponent) comp).setText(label);
        else if (comp instanceof Frame)
          ((Frame) comp).setTitle(label);
      }
      if (comp instanceof TextField)
        ((TextField) comp).setColumns(XmlUtils.getInt("columns", child, 0));
      if (comp instanceof Choice)
      {
        StringTokenizer st = new StringTokenizer(XmlUtils.getString("items", child, ""), ",");
        while (st.hasMoreTokens())
          ((Choice) comp).add(st.nextToken());
      }
      String bounds = XmlUtils.getString("bounds", child, null);
      if (bounds != null)
      {
        comp.setBounds(parseBounds(bounds));
        if (comp instanceof FrameAlign)
          ((FrameAlign) comp).bounds = comp.getBounds();
      }
      String align = XmlUtils.getString("align", child, null);
      if (align != null && parent instanceof FrameAlign && name != null)
        ((FrameAlign) parent).alignL.put(name, align);
      if (comp instanceof Carte)
        maps.addElement(comp);
      if (comp instanceof Window)
      {
        if (comp instanceof FrameAlign)
          ((Container) comp).setLayout(null);
        windows.addElement(comp);
      }
      else
        parent.add(comp);
      if (comp instanceof Container)
        build((Container) comp, child);
      if (comp instanceof Animation)
      {
        ((Animation) comp).setImage(getImage(XmlUtils.getString("image", child, null)), comp.getWidth(), comp.getHeight());
        ((Animation) comp).hideAnimation();
        animations.addElement(comp);
        animations.addElement(child);
      }
      if (comp instanceof CarteHostListener)
      {
        listeners.addElement(comp);
        listeners.addElement(child);
      }
    }
  }

  /**
   * Loads the project of every map.
   */
  public void loadProjects()
  {
    for (int i = 0; i < maps.size(); i++)
      ((Carte) maps.elementAt(i)).loadProject();
  }

  public void stop()
  {
    for (int i = 0; i < listeners.size(); i += 2)
      ((CarteHostListener) listeners.elementAt(i)).stop();
    for (int i = 0; i < windows.size(); i++)
      ((Window) windows.elementAt(i)).dispose();
    dispose();
  }

  // ---- CarteHost

  public void showAttributes(LayerVector layer, RecordsArray recordsArray)
  {
    Vector targets = new Vector(windows);
    targets.addElement(this);
    for (int i = 0; i < targets.size(); i++)
    {
      Component c = (Component) targets.elementAt(i);
      if (c instanceof CarteAttribute)
        ((CarteAttribute) c).showAttributes(layer, recordsArray);
    }
  }

  public void showURL(String url, String target)
  {
    try
    {
      URL u = new URL(new URL(MapUtils.codeBase), url);
      if (Desktop.isDesktopSupported())
        Desktop.getDesktop().browse(new URI(u.toString()));
      else
        getMap().log.addStatusInfo(0, getMap().getName(), null, "Link: " + u);
    }
    catch (Exception e)
    {
      getMap().log.addStatusInfo(0, getMap().getName(), null, "Link: " + url + ". " + e.getMessage());
    }
  }

  /**
   * An image of the program's images folder; null for no name or no such image.
   */
  public Image getImage(String name)
  {
    URL u = name == null ? null : Viewer.class.getResource("images/" + name);
    return u == null ? null : Toolkit.getDefaultToolkit().getImage(u);
  }

  public Carte getMap()
  {
    return maps.size() == 0 ? null : (Carte) maps.elementAt(0);
  }

  /**
   * The map that a layout element names in its attribute map, else the first map.
   */
  public Carte getMapByName(Object name)
  {
    String s = name instanceof XmlElement ? XmlUtils.getString("map", (XmlElement) name, null) : (String) name;
    for (int i = 0; s != null && i < maps.size(); i++)
      if (s.equalsIgnoreCase(((Carte) maps.elementAt(i)).getName()))
        return (Carte) maps.elementAt(i);
    return getMap();
  }

  public void refreshLayout()
  {
    alignControls(this, alignL);
    validate();
  }

  public boolean isApplication()
  {
    return true;
  }

  public String getParameter(String name, String defaultValue)
  {
    String s = (String) parameters.get(name.toLowerCase());
    return s == null ? defaultValue : s;
  }

  /**
   * The component of this name, in the main window or another window of the layout.
   */
  public Component findComponent(String name)
  {
    Component c = MapUtils.findComp(this, name);
    for (int i = 0; c == null && i < windows.size(); i++)
    {
      Container w = (Container) windows.elementAt(i);
      c = name.equalsIgnoreCase(w.getName()) ? w : MapUtils.findComp(w, name);
    }
    return c;
  }

  /**
   * The first window or component of the class.
   */
  public Object findByClass(String className)
  {
    for (int i = 0; i < windows.size(); i++)
      if (windows.elementAt(i).getClass().getName().equals(className))
        return windows.elementAt(i);
    return findClass(this, className);
  }

  private static Component findClass(Container cont, String className)
  {
    for (int i = 0; i < cont.getComponentCount(); i++)
    {
      Component c = cont.getComponent(i);
      if (c.getClass().getName().equals(className))
        return c;
      if (c instanceof Container && (c = findClass((Container) c, className)) != null)
        return c;
    }
    return null;
  }

  public Frame getFrame()
  {
    return this;
  }

  /**
   * Starts the viewer: java org.tellanor.viewer.Viewer project [name=value ...]. The parameter
   * layout names another layout document than the one shipped.
   */
  public static void main(String[] args) throws Exception
  {
    Hashtable params = new Hashtable();
    for (int i = 0; i < args.length; i++)
    {
      int k = args[i].indexOf('=');
      if (k > 0)
        params.put(args[i].substring(0, k).toLowerCase(), args[i].substring(k + 1));
      else
        params.put("project", args[i]);
    }
    MapUtils.isApplication = true;
    MapUtils.isRunFromDisk = true;
    MapUtils.codeBase = new File("").getAbsoluteFile().toURI().toURL().toString();
    String layout = (String) params.get("layout");
    InputStream is = layout == null ? Viewer.class.getResourceAsStream("layout.xml") : MapUtils.openURL(layout);
    final Viewer viewer;
    try
    {
      viewer = new Viewer(XmlUtils.parseStream(is, null), params);
    }
    finally
    {
      is.close();
    }
    viewer.addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent e)
      {
        System.exit(0);
      }
    });
    viewer.setVisible(true);
    new Thread(new Runnable()
    {
      public void run()
      {
        viewer.loadProjects();
      }
    }, "Project loading").start();
  }
}
