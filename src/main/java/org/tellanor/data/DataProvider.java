package org.tellanor.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.RecordsArray;
import org.tellanor.map.Shape;
import org.tellanor.map.StreamCounter;
import org.tellanor.serv.UOCache;
import org.tellanor.serv.UserInfo;
import org.tellanor.serv.Utils;
import org.tellanor.serv.Writers;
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
   * Writes the block of one vector layer in the map server's GetMap answer, from the error code
   * on, as ProxyServer reads it: the loaded records that the user has not got yet and that the
   * query in params finds (q, with t "query" an expression, "id" a list of ids, else text of the
   * description field), or else lie in rect, or else all of them; the last are marked complete.
   *
   * @param user the UserInfo whose cache holds the ids sent
   */
  public void writeGeoStream(Object user, FloatRectangle rect, String params, DataOutputStream out) throws AlovMapException
  {
    if (!(layer instanceof LayerVector))
      throw new AlovMapException(110, layer.getName());
    LayerVector lyr = (LayerVector) layer;
    String query = Utils.getParam(params, "q", null);
    String type = Utils.getParam(params, "t", "s");
    RecordsArray recs = new RecordsArray(lyr.dataStorage);
    if (query != null && type.equals("query"))
      recs = lyr.findByExpression(query);
    else if (query != null && type.equals("id"))
    {
      StringTokenizer st = new StringTokenizer(query, ",");
      while (st.hasMoreTokens())
      {
        Record rec = lyr.findById(st.nextToken().trim());
        if (rec != null)
          recs.add(rec.index);
      }
    }
    else if (query != null)
      recs = lyr.findBySearchField(query);
    else if (rect != null)
      recs = lyr.findWithinRect(rect, false);
    else
      for (int i = 0; i < lyr.dataStorage.size(); i++)
        recs.add(i);

    UOCache cache = ((UserInfo) user).cache;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream os = new DataOutputStream(bos);
    int objectType = lyr.dataStorage.getObjectType();
    int fieldCount = lyr.getFieldOriginalCount();
    int sent = 0;
    String lastId = "";
    try
    {
      for (int i = 0; i < recs.size(); i++)
      {
        Record rec = recs.getRecord(i);
        String id = lyr.getId(rec);
        if (!cache.put(id))
          continue;
        os.writeUTF(id);
        writeGeometry(os, rec, objectType);
        for (int j = 0; j < fieldCount; j++)
          Writers.writeObject(os, rec.getField(j), lyr.getFieldDef(j).type);
        lastId = id;
        sent++;
      }
      Writers.writeInt4(out, 0);
      if (sent > 0)
      {
        os.writeUTF(lastId);
        os.write(query == null && rect == null ? 1 : 0);
        Writers.writeInt4(out, bos.size() + 4);
        Writers.writeInt4(out, sent);
        bos.writeTo(out);
      }
      else
        Writers.writeInt4(out, 0);
    }
    catch (IOException e)
    {
      throw new AlovMapException(209, "Dataset #" + layer.datasetId + ". Can't write data to output stream. " + e.getMessage());
    }
  }

  /**
   * A point as a 0xFF marker and two floats; other records as the object type less one, the int
   * 0 (floats follow), the ring count and each ring's points. Fill shapes are left out, since
   * the reader joins the rings of a polygon with holes again.
   */
  private static void writeGeometry(DataOutputStream os, Record rec, int objectType) throws IOException
  {
    if (objectType == 1)
    {
      Shape shp = rec.getShape(0);
      os.write(0xFF);
      os.writeFloat((float) shp.xCoords[0]);
      os.writeFloat((float) shp.yCoords[0]);
      return;
    }
    Vector rings = new Vector();
    for (int i = 0; i < rec.getShapeCount(); i++)
      if (rec.getShape(i).typeFill != 1)
        rings.addElement(rec.getShape(i));
    os.write(objectType - 1);
    Writers.writeInt4(os, 0);
    Writers.writeInt4(os, rings.size());
    for (int i = 0; i < rings.size(); i++)
    {
      Shape shp = (Shape) rings.elementAt(i);
      Writers.writeInt4(os, shp.xCoords.length);
      for (int k = 0; k < shp.xCoords.length; k++)
      {
        Writers.writeFloat(os, (float) shp.xCoords[k]);
        Writers.writeFloat(os, (float) shp.yCoords[k]);
      }
    }
  }
}
