package org.tellanor.map;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/*****************************************************************
 * Fast for manual editing thematic data storage from objects
******************************************************************/
public class DataStorageFast extends DataStorage
{
	protected Vector data = new Vector();

	public DataStorageFast()
	{
	}

	public DataStorageFast(Layer layer)
	{
		super(layer);
	}

	@Override
    public void afterDeserialization() {
		super.afterDeserialization();
	}

	/**
     * Size of the data storage
     */
	@Override
    public int size()
	{
		return data.size();
	}

	/**
     * Save object in the data storage
     */
	@Override
    public void saveDataStorageRec(Record rec, boolean isBoth) throws IOException
	{
		if(!data.contains(rec))
			data.addElement(rec);
	}
	
	/**
     * Nothing to prepare: records are kept as objects
     */
	@Override
    public void openDataStorageSave(boolean isTempIndex)
	{
	}
	
	/**
     * Nothing to prepare: records are kept as objects
     */
	@Override
    public void openDataStorageSaveCoordinates()
	{
	}

	/**
     * Nothing to close: records are kept as objects
     */
	@Override
    public void closeDataStorageSave()
	{
	}
	
	/**
	 * Nothing to prepare: records are kept as objects
	 */
	@Override
    public void openDataStorage(boolean withAttributes)
	{
	}

	/**
	 * Nothing to close: records are kept as objects
	 */
	@Override
    public void closeDataStorage()
	{
	}
	
	/**
	 * Nothing to skip: records are kept as objects
	 */
	@Override
    public void skipAttribute(int index) throws IOException
	{
	}

	/**
	 * Nothing to skip: records are kept as objects
	 */
	protected void skipAttribute2(int index1, int index2) throws IOException
	{
	}

	/**
	 * Nothing to skip: records are kept as objects
	 */
	protected void skipSpatial(int index) throws IOException
	{
	}

	/**
	 * Nothing to skip: records are kept as objects
	 */
	protected void skipSpatial2(int index1, int index2) throws IOException
	{
	}
	
	/**
     * Attributes are already held by the record object
     */
	@Override
    public void readRecAttribute(Record rec) throws IOException
	{
	}

	/**
     * Check whether the record extent intersects the given extent
     */
	@Override
    public boolean readRecCoords(Record rec, FloatRectangle extent) throws IOException
	{
		return extent == null || extent.intersects(rec.getRecordExtent());
	}

	/**
	 * Return the stored record with the given index or create a new one
	 */
	@Override
    synchronized public Record newRecord(int index)
	{
		Record rec;
		if(index >= 0 && index < data.size())
		{
			rec = (Record) data.elementAt(index);
		}
		else
		{
			rec = new Record(fieldOriginalCount);
			rec.index = index;
		}

		return rec;
	}

	/**
	 * Get a record from data storage
	 */
	@Override
    public Record getARecord(int ind)
	{
		return (Record) data.elementAt(ind);
	}
	
	/**
	 * Get a record from data storage
	 */
	@Override
    synchronized public Record getRecord(int ind, int whatNeed)
	{
		if(ind >= 0 && ind < data.size())
		{
			return (Record) data.elementAt(ind);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Clear data storage
	 */
	@Override
    public void clear()
	{
		int count = data.size();
		for (int i = 0; i < count; i++)
		{
			Record rec = (Record) data.elementAt(i);
			rec = null;
		}
		data.removeAllElements();
	}

	/**
	 * Copy the data storage
	 */
	@Override
    public DataStorage copy()
	{
		DataStorageFast ds = new DataStorageFast();
		ds.data = (Vector) data.clone();
		ds.fieldOriginalCount = fieldOriginalCount;
		return ds;
	}
	
	/**
	 * Delete a record with rec.index.
	 */
	@Override
    public void deleteRecord(Record rec)
	{
		data.removeElementAt(rec.index);
		int count = data.size();
		
		for(int i = rec.index; i < count; i++)
		{
			Record rec2 = (Record) data.elementAt(i);
			rec2.index--;
		}
	
		rec = null;
	}
	
	/**
	 * Change the record with rec.index
	 * If rec.index >= size of the data storage -- add it
	 */
	@Override
    public void changeRecord(Record rec, int whatNeed)
	{
		int count = data.size();

		if (rec.index >= 0 && rec.index < count)
		{
			data.setElementAt(rec, rec.index);
		}
		else //add
		{
			data.addElement(rec);
			rec.index = count;
		}
	}
	
	/**
	 * Add a data storage ds to the end of a current data storage 
	 * (another data storage ds should have the same the field (attribute) list
	 */
	@Override
    protected void unionStorages(DataStorage ds2)
	{
		int count = ds2.size();
		for(int i = 0; i < count; i++)
		{
			Record rec = ds2.getRecord(i, 0);
			data.addElement(rec);
			rec.index = data.size() - 1;
		}
	}

	/**
      * Write a data storage to a ByteArrayOutputStream
      */
	@Override
    public void write(ByteArrayOutputStream bos) throws IOException
	{
		ObjectOutputStream objOut = new ObjectOutputStream(bos);
		objOut.writeObject(data);
		objOut.close();
	}

	/**
     * Read a data storage from a InputStream
     */
	@Override
    public void read(InputStream bis) throws Exception
	{
		ObjectInputStream objIn = new ObjectInputStream(bis);
		data = (Vector) objIn.readObject();
		objIn.close();
	}

}
