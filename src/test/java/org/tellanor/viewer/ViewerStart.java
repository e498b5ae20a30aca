package org.tellanor.viewer;

import java.awt.Button;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

import org.tellanor.map.Carte;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.util.XmlUtils;

/**
 * The viewer as it starts: the shipped layout with the example project, shown. The tests of the
 * plug-ins drive it through their widgets and synthetic mouse events.
 */
public class ViewerStart
{
  public final Viewer viewer;
  public final Carte map;

  /**
   * Builds and shows the viewer; load() then loads its projects.
   */
  public ViewerStart() throws Exception
  {
    this(Viewer.class.getResource("/example/project.xml").toString());
  }

  public ViewerStart(String project) throws Exception
  {
    Hashtable params = new Hashtable();
    params.put("project", project);
    MapUtils.codeBase = new File("").getAbsoluteFile().toURI().toURL().toString();
    InputStream is = Viewer.class.getResourceAsStream("layout.xml");
    viewer = new Viewer(XmlUtils.parseStream(is, null), params);
    is.close();
    viewer.setVisible(true);
    map = viewer.getMap();
  }

  public static ViewerStart loaded() throws Exception
  {
    ViewerStart v = new ViewerStart();
    v.viewer.loadProjects();
    return v;
  }

  public Component find(String name)
  {
    return viewer.findComponent(name);
  }

  public LayerVector layer(String id)
  {
    return (LayerVector) map.getLayer(id);
  }

  /** The screen point of a map point. */
  public Point at(double x, double y)
  {
    return map.mapToScreen(new FloatPoint(x, y));
  }

  public static void mouse(Component c, int id, Point p, int clicks)
  {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, p.x, p.y, clicks, false,
        MouseEvent.BUTTON1));
  }

  public static void click(Component c, Point p)
  {
    mouse(c, MouseEvent.MOUSE_PRESSED, p, 1);
    mouse(c, MouseEvent.MOUSE_RELEASED, p, 1);
  }

  /** Presses a Button or an ImageButton. */
  public static void press(Component c)
  {
    if (c instanceof Button)
      c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, c.getName()));
    else
      click(c, new Point(1, 1));
  }

  /** A private field of a plug-in, for what it only draws. */
  public static Object field(Object o, String name) throws Exception
  {
    for (Class c = o.getClass(); ; c = c.getSuperclass())
      try
      {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      }
      catch (NoSuchFieldException e)
      {
        if (c.getSuperclass() == null)
          throw e;
      }
  }

  public void stop()
  {
    viewer.stop();
  }
}
