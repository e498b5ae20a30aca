package org.tellanor.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.MapUtils;
import org.tellanor.map.StreamCounter;
import org.tellanor.util.AlovMapException;

/**
 * Source of the data of one layer.
 */
public abstract class DataProvider implements Serializable
{
  public Layer layer;

  public DataProvider(Layer layer)
  {
    this.layer = layer;
  }

  /**
   * Opens a file or URL of the layer; relative paths are resolved against the project.
   */
  public StreamCounter openURL(String url) throws IOException
  {
    return MapUtils.openURL(url, null, layer);
  }

  /**
   * Loads the layer's data.
   *
   * @return warnings, or ""
   */
  public abstract String loadComplete() throws AlovMapException;

  /**
   * Writes the records of the layer in rect, as the map server sends one layer's block.
   */
  public void writeGeoStream(Object user, FloatRectangle rect, String params, DataOutputStream out) throws AlovMapException
  {
    throw new AlovMapException(110, layer.getName());
  }
}
