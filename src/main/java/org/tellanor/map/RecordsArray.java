package org.tellanor.map;

import java.io.Serializable;

/**
 * Indexes of records of one data storage, such as a selection or a search result.
 */
public class RecordsArray implements Serializable
{
  private DataStorage dataStorage;
  private int[] indexes = new int[8];
  /** Number of indexes held. */
  public int count = 0;

  public RecordsArray(DataStorage dataStorage)
  {
    this.dataStorage = dataStorage;
  }

  public void add(int index)
  {
    if (count == indexes.length)
    {
      int[] grown = new int[count * 2];
      System.arraycopy(indexes, 0, grown, 0, count);
      indexes = grown;
    }
    indexes[count++] = index;
  }

  public int get(int i)
  {
    return indexes[i];
  }

  public int size()
  {
    return count;
  }

  public int[] getArray()
  {
    int[] array = new int[count];
    System.arraycopy(indexes, 0, array, 0, count);
    return array;
  }

  public Record getRecord(int i)
  {
    return getRecord(i, 0);
  }

  /**
   * @param whatNeed 0 attributes and geometry, 1 attributes, 2 geometry
   */
  public Record getRecord(int i, int whatNeed)
  {
    return dataStorage.getRecord(indexes[i], whatNeed);
  }

  /**
   * Union of the extents of the records, or null when none has one.
   */
  public FloatRectangle getExtent()
  {
    FloatRectangle ext = null;
    for (int i = 0; i < count; i++)
    {
      Record rec = getRecord(i, 2);
      FloatRectangle recExt = rec == null ? null : rec.getRecordExtent();
      if (recExt == null)
        continue;
      if (ext == null)
        ext = new FloatRectangle(recExt);
      else
        ext.union(recExt);
    }
    return ext;
  }

  /**
   * Marks a hit that holds no record, such as a raster layer under the point: the array gets
   * the index -1, which reads as no record.
   */
  public void setNotEmpty()
  {
    if (count == 0)
      add(-1);
  }
}
