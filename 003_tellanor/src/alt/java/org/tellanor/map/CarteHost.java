/*
 * Services a map host offers: showing attributes and URLs, loading images, looking up Carte maps,
 * relayout, parameters with defaults and finding components by id.
 */
package org.tellanor.map;

import java.awt.Component;
import java.awt.Image;
import java.util.Vector;

public
interface CarteHost
{
  public void     showAttributes(LayerVector lyr, Vector attrs);
  public void     showURL(String url, String window);
  public Image    getImage(String imageName);
  public Carte    getMap();
  public Carte    getMapByName(Object map_id);
  public void     refreshLayout();
  public boolean  isApplication();
  public String   getParameter(String name, String defValue);
  public Component findComponent(String compId);
}
