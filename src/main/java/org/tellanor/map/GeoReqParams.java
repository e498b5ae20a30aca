package org.tellanor.map;

import java.io.InputStream;
import java.net.URL;

/**
 * State of one data request while the proxy builds it and reads the answer.
 */
class GeoReqParams
{
  ProxyRequest req;
  Project project;
  /** Extent asked for, and the part of it that some layer has not loaded yet. */
  FloatRectangle rect, newRect = null;
  StringBuffer getReq = new StringBuffer();
  /** Datasets asked for, comma-separated, and a get-mode digit for each. */
  String lyrList = "", getMode = "";
  boolean hasImage = false;
  URL url;
  InputStream input;
  StreamCounter counter;
  int errorCode = 0, layerCount = 0, k = 0;

  GeoReqParams(Project project, ProxyRequest req, FloatRectangle rect)
  {
    this.project = project;
    this.req = req;
    this.rect = rect;
  }
}
