package org.tellanor.stub;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.io.File;
import java.net.InetAddress;

import org.tellanor.map.Carte;
import org.tellanor.map.CarteHost;
import org.tellanor.map.LayerVector;
import org.tellanor.map.RecordsArray;

/**
 * The WFS and map server stand-ins on free loopback ports, serving stubs/wfs and stubs/mapserv.
 */
public class StandIns
{
  private WfsServerStub wfs;
  private MapServerStub server;
  /** URL of the map server, as the viewer's parameter servlet takes it. */
  public String servlet;

  public StandIns() throws Exception
  {
    String host = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
    wfs = new WfsServerStub(new File("stubs/wfs"));
    String wfsUrl = host + wfs.start(0) + "/wfs";
    server = new MapServerStub(new File("stubs/mapserv"), wfsUrl);
    servlet = host + server.start(0) + "/mapserv";
  }

  public void stop()
  {
    server.stop();
    wfs.stop();
  }

  /**
   * A host of one map of a project of the map server, keeping what it was asked to show.
   */
  public static class Host implements CarteHost
  {
    public Carte map;
    public LayerVector shownLayer;
    public RecordsArray shownRecords;
    private String project, servlet;

    public Host(StandIns standIns, String project)
    {
      this.project = project;
      servlet = standIns.servlet;
      map = new Carte(this);
    }

    public void showAttributes(LayerVector layer, RecordsArray records)
    {
      shownLayer = layer;
      shownRecords = records;
    }

    public String getParameter(String name, String defaultValue)
    {
      return name.equals("project") ? project : name.equals("servlet") ? servlet : defaultValue;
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
}
