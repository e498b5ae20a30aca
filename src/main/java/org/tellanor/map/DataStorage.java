package org.tellanor.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Keeps the records of a layer: their attributes, described by the field definitions, and their
 * geometry. A storage is filled between openDataStorageSave and closeDataStorageSave, and read in
 * sequence between openDataStorage and closeDataStorage.
 */
public abstract class DataStorage implements Serializable
{
  /** Number of fields read from the data; later field definitions are computed. */
  public int fieldOriginalCount = 0;
  protected FieldDef[] fieldDefs = null;
  /** Layer whose records these are; its objectType is the type of the storage. */
  protected transient Layer layer = null;
  /** Object type when no layer is known: 1 points, 2 lines, 3 polygons. */
  private int objectType = 0;

  public DataStorage()
  {
  }

  public DataStorage(Layer layer)
  {
    this.layer = layer;
  }

  public FieldDef[] getFields()
  {
    return fieldDefs;
  }

  /**
   * Makes room for count field definitions, all read from the data.
   */
  public FieldDef[] initFields(int count)
  {
    fieldDefs = new FieldDef[count];
    fieldOriginalCount = count;
    return fieldDefs;
  }

  public void assignFields(FieldDef[] defs)
  {
    fieldDefs = defs;
  }

  public int getObjectType()
  {
    return layer != null ? layer.objectType : objectType;
  }

  public void setObjectType(int type)
  {
    objectType = type;
    if (layer != null)
      layer.objectType = type;
  }

  public void afterDeserialization()
  {
  }

  public abstract int size();

  public abstract void saveDataStorageRec(Record rec, boolean isBoth) throws IOException;

  public abstract void openDataStorageSave(boolean isTempIndex);

  public abstract void openDataStorageSaveCoordinates();

  public abstract void closeDataStorageSave();

  public abstract void openDataStorage(boolean withAttributes);

  public abstract void closeDataStorage();

  public abstract void skipAttribute(int index) throws IOException;

  protected abstract void skipAttribute2(int index1, int index2) throws IOException;

  protected abstract void skipSpatial(int index) throws IOException;

  protected abstract void skipSpatial2(int index1, int index2) throws IOException;

  public abstract void readRecAttribute(Record rec) throws IOException;

  /**
   * Reads the geometry of the next record into rec; true when it lies in extent (null: anywhere).
   */
  public abstract boolean readRecCoords(Record rec, FloatRectangle extent) throws IOException;

  public abstract Record newRecord(int index);

  public abstract Record getARecord(int index);

  /**
   * @param whatNeed 0 attributes and geometry, 1 attributes, 2 geometry
   */
  public abstract Record getRecord(int index, int whatNeed);

  public abstract DataStorage copy();

  public abstract void clear();

  public abstract void deleteRecord(Record rec);

  public abstract void changeRecord(Record rec, int whatNeed);

  protected abstract void unionStorages(DataStorage ds2);

  public abstract void write(ByteArrayOutputStream bos) throws IOException;

  public abstract void read(InputStream bis) throws Exception;
}
