package org.tellanor.map;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.util.Hashtable;

/**
 * A host for a map without a window, keeping what the map hands it.
 */
public class TestHost implements CarteHost
{
  public Hashtable params = new Hashtable();
  public Carte map;
  public LayerVector shownLayer;
  public RecordsArray shownRecords;

  /**
   * A map of the project, set up as the viewer's start sets it up, and its size.
   */
  public TestHost(String project, int width, int height) throws Exception
  {
    MapUtils.codeBase = new File("").getAbsoluteFile().toURI().toURL().toString();
    params.put("project", project);
    map = new Carte(this);
    map.setSize(width, height);
  }

  public void showAttributes(LayerVector layer, RecordsArray records)
  {
    shownLayer = layer;
    shownRecords = records;
  }

  public void showURL(String url, String target)
  {
  }

  public Image getImage(String name)
  {
    return null;
  }

  public Carte getMap()
  {
    return map;
  }

  public Carte getMapByName(Object name)
  {
    return map;
  }

  public void refreshLayout()
  {
  }

  public boolean isApplication()
  {
    return true;
  }

  public String getParameter(String name, String defaultValue)
  {
    String s = (String) params.get(name);
    return s == null ? defaultValue : s;
  }

  public Component findComponent(String name)
  {
    return null;
  }

  public Object findByClass(String className)
  {
    return null;
  }

  public Frame getFrame()
  {
    return null;
  }
}
