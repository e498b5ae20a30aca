package org.tellanor.stub;

import java.io.File;
import java.net.InetAddress;

import org.tellanor.map.TestHost;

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
  public TestHost host(String project) throws Exception
  {
    TestHost host = new TestHost(project, 400, 400);
    host.params.put("servlet", servlet);
    return host;
  }
}
