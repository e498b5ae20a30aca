package org.tellanor.map;

import java.io.InputStream;
import java.util.StringTokenizer;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;

/**
 * Proxy of a project kept in files: reads the project document named by the map's "project"
 * parameter and loads each layer's data through its DataProvider. ProxyServer overrides the
 * package-private steps to do the same through the map server.
 */
public class ProxyLocal implements Proxy, LayerSetup
{
  Carte map;
  String projectURL, projectId;
  int sessionUser = 0, sessionMagic = 0;
  /** A search that finds one object shows it selected on the map instead of in a window. */
  boolean zoomToOneResult = true;

  public void setupProxy(Carte map)
  {
    this.map = map;
    projectId = map.getParameter("project", null);
    projectURL = MapUtils.getRealPath(projectId);
    zoomToOneResult = !"false".equalsIgnoreCase(map.getParameter("zoomtoone", "true"));
    if (projectURL != null)
      MapUtils.projectBase = Strings.extractDir(projectURL);
    setProjectURLServer();
  }

  /**
   * A local project is read from its own URL.
   */
  void setProjectURLServer()
  {
  }

  /**
   * Checks the answer of the server before the project document; a file needs no check.
   */
  void loadProjectServer(InputStream is) throws Exception
  {
  }

  public void loadProject()
  {
    try
    {
      map.broadcastMessage(StatusListener.SP_PROJECTLOAD, projectURL);
      InputStream is = MapUtils.openURL(projectURL);
      Project prj = new Project();
      try
      {
        loadProjectServer(is);
        prj.load(is, this);
      }
      finally
      {
        is.close();
      }
      map.setProject(prj);
      hasPasswords();
      doGeoRequest(new ProxyRequest(ProxyRequest.GEO, null, null, null));
      map.afterProjectLoaded(true);
    }
    catch (Exception e)
    {
      addStatusInfo(e instanceof AlovMapException ? ((AlovMapException) e).getCode() : 201, null,
          "Can't load project " + projectURL + ". " + e.getMessage());
      map.afterProjectLoaded(false);
    }
  }

  public Layer hasPasswords()
  {
    return null;
  }

  public void addStatusInfo(int code, Layer layer, String message)
  {
    map.log.addStatusInfo(code, map.getName(), layer, message);
  }

  public void handleRequest(ProxyRequest req) throws Exception
  {
    if (req.type == ProxyRequest.GEO)
    {
      doGeoRequest(req);
      return;
    }
    GeoReqParams params = new GeoReqParams(map.getProject(), req, req.extent);
    if (req.type != ProxyRequest.SELECTION && searchQuery(params) == 0)
      processGeoResponse(params);
    doAttribRequest(req);
  }

  /**
   * Loads the data that the request's extent needs, of one layer or all.
   */
  public void doGeoRequest(ProxyRequest req) throws Exception
  {
    Project prj = map.getProject();
    if (prj == null)
      return;
    GeoReqParams params = new GeoReqParams(prj, req, req.extent != null ? req.extent : map.getLastExtent());
    if (processGeoRequest(params) == 0)
      processGeoResponse(params);
  }

  /**
   * Loads every layer (or the requested one) whose data is not loaded yet.
   *
   * @return 0 when a server request was built, -1 otherwise
   */
  int processGeoRequest(GeoReqParams params) throws Exception
  {
    int count = params.project.getLayerCount();
    for (int i = 0; i < count; i++)
    {
      Layer lyr = params.project.getLayerByIndex(i);
      if (params.req.layerId != null && !params.req.layerId.equals(lyr.id))
        continue;
      if (!lyr.isLoadComplete() && !lyr.metadata.loadFailed)
        loadDirect(params, lyr);
      else if (lyr instanceof LayerZoomify && lyr.isLoadComplete() && lyr.isSomethingVisible(map))
        ((LayerZoomify) lyr).loadZoomifyImages(params.rect);
    }
    return -1;
  }

  /**
   * Reads the answer of the server request built by processGeoRequest; nothing locally.
   */
  void processGeoResponse(GeoReqParams params) throws Exception
  {
  }

  /**
   * Builds the server request of a search; local layers are searched where they are.
   */
  int searchQuery(GeoReqParams params)
  {
    return -1;
  }

  /**
   * Loads the data of a layer through its provider.
   */
  public void loadDirect(GeoReqParams params, Layer lyr)
  {
    if (lyr.provider == null)
      return;
    map.broadcastMessage(StatusListener.SP_NET_START, null);
    try
    {
      String warning = lyr.provider.loadComplete();
      if (!Strings.isNullOrBlank(warning))
        addStatusInfo(0, lyr, "WARNING#" + warning);
      params.project.setSameLayers(lyr, this);
      params.project.sortRenderersByLevels();
      addStatusInfo(0, lyr, "Loaded " + lyr.dataStorage.size() + " records");
      FloatRectangle ext = lyr.getLayerExtent();
      if (ext != null)
        map.addExtent(ext);
      if (lyr instanceof LayerZoomify)
        ((LayerZoomify) lyr).loadZoomifyImages(params.rect);
    }
    catch (AlovMapException e)
    {
      lyr.metadata.loadFailed = true;
      map.broadcastMessage(StatusListener.SP_LOADERROR, lyr.getName());
      addStatusInfo(e.getCode(), lyr, e.getMessage());
    }
    finally
    {
      map.broadcastMessage(StatusListener.SP_NET_STOP, null);
    }
  }

  /**
   * Finds the records a search or the selection request names and shows them.
   */
  void doAttribRequest(ProxyRequest req) throws Exception
  {
    Layer layer = req.layerId == null ? null : map.getProject().getLayerById(req.layerId);
    if (!(layer instanceof LayerVector) || !layer.canSearch)
      return;
    LayerVector lyr = (LayerVector) layer;
    RecordsArray records;
    if (req.type == ProxyRequest.SELECTION)
      records = lyr.getSelection();
    else if (req.type == ProxyRequest.SEARCH)
      records = lyr.findBySearchField(req.query);
    else if (req.type > ProxyRequest.SEARCH)
      records = lyr.findByExpression(req.query);
    else
    {
      records = new RecordsArray(lyr.dataStorage);
      StringTokenizer st = new StringTokenizer(req.query == null ? "" : req.query, ",");
      while (st.hasMoreTokens())
      {
        Record rec = lyr.findById(st.nextToken().trim());
        if (rec != null)
          records.add(rec.index);
      }
    }
    if (req.type != ProxyRequest.SELECTION)
    {
      map.broadcastMessage(records.size() == 0 ? StatusListener.TPM_NOTHING_FOUND : StatusListener.TPM_FOUND,
          String.valueOf(records.size()));
      lyr.setSelection(records);
    }
    if (records != null && records.size() == 1 && zoomToOneResult && req.type == ProxyRequest.SEARCH)
      map.selectObjects(lyr, records);
    else
    {
      map.updateMap();
      map.host.showAttributes(lyr, records);
    }
  }
}
