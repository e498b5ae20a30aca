package org.tellanor.map;

/**
 * A request the map hands to its proxy. Type 0 asks for the data of the extent (of one layer
 * when layerId is set); 30 shows the attributes of a layer's selection; 32 searches the text
 * query in a layer, 34 and 35 its expression query, and lower types find the records whose ids
 * the query lists.
 */
public class ProxyRequest
{
  public static final int GEO = 0, SELECTION = 30, IDS = 31, SEARCH = 32, QUERY = 34, QUERY_FULL = 35;

  public String layerId;
  public int type;
  public String query;
  public FloatRectangle extent;

  public ProxyRequest(int type, String layerId, String query, FloatRectangle extent)
  {
    this.type = type;
    this.layerId = layerId;
    this.query = query;
    this.extent = extent;
  }
}
