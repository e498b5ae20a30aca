package org.tellanor.map;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Log;

/**
 * Layer of vector records: points, lines or polygons with attributes.
 */
public class LayerVector extends Layer
{
  /** Link template of the attribute request. */
  public String linkInfo = null;
  /** Filter the map server applies to the dataset. */
  public String serverFilter = null;

  /** Index of the id field, or -1; the record index is the id then. */
  public int fi_id = -1;
  public String f_id = null;
  public boolean f_id_istext = false;
  public String f_description = null;
  /** Coordinate fields of point layers read from tables. */
  public String f_x = null, f_y = null;
  /** Extent fields of rectangle and line layers read from tables. */
  public String f_xmin = null, f_xmax = null, f_ymin = null, f_ymax = null;
  /** Geometry column of WFS datasets. */
  public String f_geoblob = null;
  /** Dataset name on a WFS server. */
  public String tableName = null;
  /** 1: dates range from f_dateLow to f_dateHigh, 2: one date in f_dateLow. */
  public int dateType = 0;
  public String f_dateLow = null, f_dateHigh = null;

  public LayerVector()
  {
  }

  public Renderer createDefaultRenderer()
  {
    return new RendererDef(this);
  }

  /**
   * A time-varying layer gets the filter of the map's time interval once its fields are known.
   */
  public void prepareLayer()
  {
    if (timeVarying && filters != null)
    {
      FilterTime time = new FilterTime(this);
      time.setTimeInterval(parentMap == null ? null : parentMap.getTimeInterval());
      filters.put(FILTER_TIME, time);
    }
    super.prepareLayer();
  }

  /**
   * Also finds the description field, once the fields are known: from the map server they come
   * with the metadata; the file loaders find it again when they have read the fields.
   */
  public void resolveMetadata() throws AlovMapException
  {
    super.resolveMetadata();
    fi_description = getFieldIndex(f_description);
  }

  /**
   * Whether the record passes every active filter of the layer.
   */
  public boolean applyFilters(Record rec)
  {
    if (filters == null)
      return true;
    Enumeration e = filters.elements();
    while (e.hasMoreElements())
    {
      FilterRecords filter = (FilterRecords) e.nextElement();
      if (filter.isActive() && !filter.checkRecord(rec))
        return false;
    }
    return true;
  }

  public String getId(Record rec)
  {
    if (fi_id >= 0)
      return getFieldString(rec, fi_id);
    return rec.getId() != null ? rec.getId() : String.valueOf(rec.index);
  }

  public Record findById(String id)
  {
    if (id == null)
      return null;
    int count = dataStorage.size();
    for (int i = 0; i < count; i++)
    {
      Record rec = dataStorage.getRecord(i, 0);
      if (rec != null && id.equals(getId(rec)))
        return rec;
    }
    return null;
  }

  /**
   * Records whose description field, or any field when the layer has none, holds text,
   * ignoring case.
   */
  public RecordsArray findBySearchField(String text)
  {
    RecordsArray result = new RecordsArray(dataStorage);
    if (text == null)
      return result;
    String sought = text.trim().toUpperCase();
    int count = dataStorage.size();
    int fieldCount = getFieldCount();
    for (int i = 0; i < count; i++)
    {
      Record rec = dataStorage.getRecord(i, 1);
      if (rec == null || !applyFilters(rec))
        continue;
      for (int f = fi_description >= 0 ? fi_description : 0; f < fieldCount; f++)
      {
        if (getFieldString(rec, f).toUpperCase().indexOf(sought) >= 0)
        {
          result.add(i);
          break;
        }
        if (fi_description >= 0)
          break;
      }
    }
    return result;
  }

  /**
   * Records for which the expression, in the grammar of ValueParser, is true. A malformed
   * expression or an unknown field is logged under code 305 and finds nothing.
   */
  public RecordsArray findByExpression(String expression)
  {
    RecordsArray result = new RecordsArray(dataStorage);
    FilterExpression filter;
    try
    {
      filter = new FilterExpression(expression, this);
    }
    catch (Exception e)
    {
      Log.addMessage(305, parentMap != null ? parentMap.getName() : null, this, e.getMessage());
      return result;
    }
    int count = dataStorage.size();
    for (int i = 0; i < count; i++)
    {
      Record rec = dataStorage.getRecord(i, 1);
      if (rec != null && filter.checkRecord(rec) && applyFilters(rec))
        result.add(i);
    }
    return result;
  }

  public void paintRecords(Vector records, Renderer rend, boolean fill, DisplayContext dc, int type)
  {
    if (records == null)
      return;
    int count = records.size();
    for (int i = 0; i < count; i++)
      rend.paintRecord((Record) records.elementAt(i), fill, dc);
  }

  /**
   * Paints the records that lie in the extent of dc and pass the filters, and returns them.
   */
  public RecordsArray paintRecords2(Renderer rend, DisplayContext dc, int type)
  {
    RecordsArray painted = new RecordsArray(dataStorage);
    FloatRectangle ext = dc.getLastExtent();
    synchronized (dataStorage)
    {
      dataStorage.openDataStorage(true);
      try
      {
        int count = dataStorage.size();
        for (int i = 0; i < count; i++)
        {
          Record rec = newRecord(i);
          if (dataStorage.readRecCoords(rec, ext))
          {
            dataStorage.readRecAttribute(rec);
            if (applyFilters(rec))
            {
              rend.paintRecord(rec, false, dc);
              painted.add(i);
            }
          }
          else
            dataStorage.skipAttribute(i);
        }
      }
      catch (IOException e)
      {
        Log.addMessage(309, parentMap != null ? parentMap.getName() : null, this, e.getMessage());
      }
      finally
      {
        dataStorage.closeDataStorage();
      }
    }
    return painted;
  }

  public RecordsArray findWithinRect(FloatRectangle rect, boolean isSingle)
  {
    Shape area = new Shape(new double[] {rect.x, rect.y, rect.x2, rect.y, rect.x2, rect.y2, rect.x, rect.y2});
    return find(area, null, 0, false, isSingle);
  }

  public RecordsArray findWithinShape(Shape shape, boolean isInside, boolean isSingle)
  {
    return find(shape, null, 0, isInside, isSingle);
  }

  public RecordsArray findWithinCircle(FloatPoint center, double radius, boolean isInside, boolean isSingle)
  {
    return find(null, center, radius, isInside, isSingle);
  }

  /**
   * Records inside, or with isInside false also crossing, the area polygon or, when area is
   * null, the circle; with isSingle only the first one found.
   */
  private RecordsArray find(Shape area, FloatPoint center, double radius, boolean isInside, boolean isSingle)
  {
    RecordsArray result = new RecordsArray(dataStorage);
    int count = dataStorage.size();
    for (int i = 0; i < count && !(isSingle && result.size() > 0); i++)
    {
      Record rec = dataStorage.getRecord(i, 0);
      if (rec != null && applyFilters(rec) && hits(rec, area, center, radius, isInside))
        result.add(i);
    }
    return result;
  }

  private boolean hits(Record rec, Shape area, FloatPoint center, double radius, boolean isInside)
  {
    int type = dataStorage.getObjectType();
    int shapeCount = rec.getShapeCount();
    // a point lies in the polygon that containsPoint puts it in, also on a shared border
    boolean point = area == null && radius == 0 && type != 1 && type != 2;
    for (int s = 0; s < shapeCount && !point; s++)
    {
      Shape shape = rec.getShape(s);
      int n = shape.xCoords == null || shape.typeFill == 1 ? 0 : shape.xCoords.length;
      for (int i = 0; i < n; i++)
      {
        boolean in = area != null ? Shape.containsPoint(area, shape.xCoords[i], shape.yCoords[i])
            : MapUtils.sqr(shape.xCoords[i] - center.x) + MapUtils.sqr(shape.yCoords[i] - center.y) <= MapUtils.sqr(radius);
        if (in != isInside)
          return !isInside;
        // an edge of a line or polygon crossing the area
        int j = i + 1 < n ? i + 1 : (type == 2 ? -1 : 0);
        if (!isInside && type != 1 && j >= 0 && n > 1)
        {
          FloatPoint p1 = new FloatPoint(shape.xCoords[i], shape.yCoords[i]);
          FloatPoint p2 = new FloatPoint(shape.xCoords[j], shape.yCoords[j]);
          if (area != null ? MapUtils.intersectShape(p1, p2, area) : MapUtils.intersectCircle(p1, p2, center, radius))
            return true;
        }
      }
    }
    if (isInside)
      return shapeCount > 0 && !point;
    // an area lying wholly in a polygon
    if (type != 1 && type != 2)
    {
      double x = area != null ? area.xCoords[0] : center.x;
      double y = area != null ? area.yCoords[0] : center.y;
      for (int s = 0; s < rec.shapes.size(); s++)
        if (Shape.containsPoint((Shape) rec.shapes.elementAt(s), x, y))
          return true;
    }
    return false;
  }
}
