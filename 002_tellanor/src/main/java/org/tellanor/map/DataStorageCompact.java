package org.tellanor.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.sql.Types;

import org.tellanor.util.ExDate;
import org.tellanor.util.Readers;
import org.tellanor.util.Writers;

/*****************************************************************
 * Compact thematic data storage by indexes
******************************************************************/
public class DataStorageCompact extends DataStorage
{
	protected byte[] spatialData = null;
	protected int[] spatialIndex = null;

	protected byte[] attributeData = null;
	protected int[] attributeIndex = null;

	private ByteArrayInputStream bis = null;
	private DataInputStream is = null;

	private ByteArrayInputStream bisa = null;
	private DataInputStream isa = null;

	private ByteArrayOutputStream bos = null;
	private DataOutputStream os = null;

	private ByteArrayOutputStream bosa = null;
	private DataOutputStream osa = null;

	private RecordsArray tempIndexS = null;
	private RecordsArray tempIndexA = null;

	public DataStorageCompact()
	{
	}

	public DataStorageCompact(Layer layer)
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
		return spatialIndex == null ? 0 : spatialIndex.length;
	}

	/**
     * Save position of record in the data storage
     */
	private void saveDataStorageIndex(int index)
	{
		if(tempIndexA == null)
		{
			spatialIndex[index] = os.size();
			if(osa != null)
				attributeIndex[index] = osa.size();
		}
		else
		{
			tempIndexS.add(os.size());
			tempIndexA.add(osa.size());
		}
	}

	/**
     * Save spatial objects in the data storage
     */
	private void saveDataStorageCoords(Record rec) throws IOException
	{
		if(getObjectType() == 1) //single point per record
		{
			Shape shp = rec.getShape(0);
			os.writeFloat((float) shp.xCoords[0]);
			os.writeFloat((float) shp.yCoords[0]);
		}
		else
		{
			int len = rec.getShapeCount();
			Writers.writeInt4(os, len);
			for (int j = 0; j < len; j++)
			{
				Shape shp = rec.getShape(j);
				int ptCount = shp.xCoords.length;
				os.write(shp.typeFill);
				Writers.writeInt4(os, ptCount);
				for (int k = 0; k < ptCount; k++)
				{
					os.writeFloat((float) shp.xCoords[k]);
					os.writeFloat((float) shp.yCoords[k]);
				}
			} //for j
		}
	}

	/**
     * Save object in the data storage
     */
	@Override
    public void saveDataStorageRec(Record rec, boolean isBoth) throws IOException
	{
		saveDataStorageIndex(rec.index);
		saveDataStorageCoords(rec);
		
		if(isBoth)
		{
			for (int j = 0; j < fieldOriginalCount; j++)
				Writers.writeObject(osa, rec.getField(j), fieldDefs[j].type);
		}

		rec = null;
	}
	
	/**
     * Prepare data storage (initialize ByteArrayOutputStream and DataOutputStream)
     */
	@Override
    public void openDataStorageSave(boolean isTempIndex)
	{
		bos = new ByteArrayOutputStream();
		os = new DataOutputStream(bos);
		
		bosa = new ByteArrayOutputStream();
		osa = new DataOutputStream(bosa);

		if(isTempIndex)
		{
			tempIndexS = new RecordsArray(null);
			tempIndexA = new RecordsArray(null);
		}
	}
	
	/**
     * Prepare data storage (initialize ByteArrayOutputStream and DataOutputStream)
     */
	@Override
    public void openDataStorageSaveCoordinates()
	{
		bos = new ByteArrayOutputStream();
		os = new DataOutputStream(bos);
	}

	/**
     * Save data in data storages (byte[]), close streams.
     */
	@Override
    public void closeDataStorageSave()
	{
		try
		{
			if(bos != null)
			{
				spatialData = bos.toByteArray();
				bos.close();
			}
			
			if(bosa != null)
			{
				attributeData = bosa.toByteArray();
				bosa.close();
			}
			
			if(tempIndexA != null)
			{
				spatialIndex = tempIndexS.getArray();
				attributeIndex = tempIndexA.getArray();
				tempIndexS = null;
				tempIndexA = null;
			}
			
			if(os != null)
				os.close();
			
			if(osa != null)
				osa.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			os = null;
			bos = null;
			
			osa = null;
			bosa = null;
		}
	}
	
	/**
	 * Prepare data storage to reading (create ByteArrayInputStream and DataInputStream)
	 */
	@Override
    public void openDataStorage(boolean withAttributes)
	{
		if(spatialData != null && spatialData.length > 0)
		{
			bis = new ByteArrayInputStream(spatialData);
			is = new DataInputStream(bis);
			
			if(withAttributes)
			{
				bisa = new ByteArrayInputStream(attributeData);
				isa = new DataInputStream(bisa);
			}
		}
	}

	/**
	 * Close input streams
	 */
	@Override
    public void closeDataStorage()
	{
		try
		{
			if(is != null)
				is.close();
			
			if(bis != null)
				bis.close();
			
			if(isa != null)
				isa.close();

			if(bisa != null)
				bisa.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			is = null;
			bis = null;
			
			isa = null;
			bisa = null;
		}
	}
	
	/**
	 * Skip the record with the given index in the attribute data storage
	 */
	@Override
    public void skipAttribute(int index) throws IOException
	{
		if(index < attributeIndex.length - 1)
			isa.skipBytes(attributeIndex[index + 1] - attributeIndex[index]);
	}

	/**
	 * Skip the bytes between two records in the attribute data storage
	 */
	protected void skipAttribute2(int index1, int index2) throws IOException
	{
			int skipB = attributeIndex[index1] - attributeIndex[index2];
			isa.skipBytes(skipB);
	}

	/**
	 * Skip the record with the given index in the spatial data storage
	 */
	protected void skipSpatial(int index) throws IOException
	{
		if(index < spatialIndex.length - 1)
			is.skipBytes(spatialIndex[index + 1] - spatialIndex[index]);
	}

	/**
	 * Skip the bytes between two records in the spatial data storage
	 */
	protected void skipSpatial2(int index1, int index2) throws IOException
	{
			int skipB = spatialIndex[index1] - spatialIndex[index2];
			is.skipBytes(skipB);
	}
	
	/**
     * Read attributes are written in a data stream
     */
	@Override
    public void readRecAttribute(Record rec) throws IOException
	{
		for(int i = 0; i < fieldOriginalCount; i++)
		{
			switch (fieldDefs[i].type)
			{
				case Types.BIT:
				case Types.TINYINT:
				{
					rec.setField(i, new Byte(isa.readByte()));
					break;
				}
				case Types.BIGINT:
				{
					rec.setField(i, new Long(isa.readLong()));
					break;
				}
				case Types.LONGVARCHAR:
				case Types.CHAR:
				case Types.VARCHAR:
				{
					String s = new String(isa.readUTF());
					rec.setField(i, s);
					break;
				}
				case Types.NUMERIC:
				case Types.DECIMAL:
				case Types.FLOAT:
				case Types.REAL:
				{
					rec.setField(i, new Float(isa.readFloat()));
					break;
				}
				case Types.INTEGER:
				{
					rec.setField(i, new Integer(isa.readInt()));
					break;
				}
				case Types.SMALLINT:
				{
					rec.setField(i, new Short(isa.readShort()));
					break;
				}
				case Types.DOUBLE:
				{
					rec.setField(i, new Double(isa.readDouble()));
					break;
				}
				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
				{
					rec.setField(i, new ExDate(isa.readDouble()));
					break;
				}
				default:
					rec.setField(i, "");
			}
		}
	}

	/**
     * Read coordinates are written in a data stream
     */
	@Override
    public boolean readRecCoords(Record rec, FloatRectangle extent) throws IOException
	{
		boolean isOk = false;
		if(getObjectType() == 1) //single point per record
		{
			float xp = is.readFloat();
			float yp = is.readFloat();
			
			isOk = extent == null || extent.isZero() || extent.contain(xp, yp);
			
			if(isOk)
			{
				Shape shp = rec.newShape(1);
				shp.setVertex(0, xp, yp);
			}
		}
		else
		{
			//Read shapes
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			double minX = Double.POSITIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;

			int shpCount = Readers.readInt(is);

			rec.initShapes(shpCount);
			
			for (int i = 0; i < shpCount; i++)
			{
				Shape shp = new Shape();
				shp.typeFill = (byte) is.read();

				//Read shape points
				int pointCount = Readers.readInt(is);
				shp.xCoords = new double[pointCount];
				shp.yCoords = new double[pointCount];

				for (int j = 0; j < pointCount; j++)
				{
					float xp = is.readFloat();
					float yp = is.readFloat();

					if (maxX < xp) maxX = xp;
					if (minX > xp) minX = xp;
					if (maxY < yp) maxY = yp;
					if (minY > yp) minY = yp;

					shp.xCoords[j] = xp;
					shp.yCoords[j] = yp;
				}
				
				rec.setShape(i, shp);
			}

			FloatRectangle recExt = new FloatRectangle(minX, minY, maxX, maxY);
			rec.setRecordExtent(recExt);
			
			isOk = extent == null || extent.intersects(recExt);
		}

		return isOk;
	}

	/**
	 * Create a new record with the given index
	 */
	@Override
    public Record newRecord(int index)
	{
		Record rec = new Record(fieldOriginalCount);
		rec.index = index;
		return rec;
	}
	
	/**
	 * Get a record from data storage
	 */
	@Override
    public synchronized Record getARecord(int ind)
	{
		Record rec = null;
		try
		{
			bisa = new ByteArrayInputStream(attributeData);
			isa = new DataInputStream(bisa);
			
			try
			{
				isa.skipBytes(attributeIndex[ind]);
				rec = new Record(fieldOriginalCount);
				rec.index = ind;
				readRecAttribute(rec);
			}
			finally
			{
				if(isa != null)
					isa.close();
				
				if(bisa != null)
					bisa.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			isa = null;
			bisa = null;
		}
		
		return rec;
	}

	/**
	 * Get a record from data storage, reading only the parts requested by whatNeed
	 */
	@Override
    public Record getRecord(int ind, int whatNeed)
	{
		Record rec = null;
		if(ind >= 0 && ind < size())
		{
			synchronized(this)
			{
				try
				{
					openDataStorage(whatNeed < 2);
					
					if(whatNeed < 2)
					{
						rec = new Record(fieldOriginalCount);
						isa.skipBytes(attributeIndex[ind]);
						readRecAttribute(rec);
					}
					else //if just spatial
					{
						rec = new Record();
					}					

					rec.index = ind;
					
					if(whatNeed != 1) //if not just attribute
					{
						is.skipBytes(spatialIndex[ind]);
						readRecCoords(rec, null);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					rec = null;
				}
				finally
				{
					closeDataStorage();
				}
			}
		}

		return rec;
	}

	/**
	 * Clear data storage
	 */
	@Override
    public void clear()
	{
		 spatialData = null;
		 spatialIndex = null;
		 attributeData = null;
		 attributeIndex = null;
	}

	/**
	 * Copy the data storage
	 */
	@Override
    public DataStorage copy()
	{
		DataStorageCompact ds = new DataStorageCompact();
		ds.spatialData = spatialData == null ? null : spatialData.clone();
		ds.spatialIndex = spatialIndex == null ? null : spatialIndex.clone();
		ds.attributeData = attributeData == null ? null : attributeData.clone();
		ds.attributeIndex = attributeIndex == null ? null : attributeIndex.clone();
		ds.fieldOriginalCount = fieldOriginalCount;
		return ds;
	}
	
	/**
	 * Delete a record with rec.index.
	 */
	@Override
    public void deleteRecord(Record rec)
	{
		int recordSize = 0;
		int recordASize = 0;
		
		if(rec.index == spatialIndex.length - 1) //if it's the last record
		{
			recordSize = spatialData.length - spatialIndex[rec.index];
			recordASize = attributeData.length - attributeIndex[rec.index];
		}
		else
		{
			recordSize = spatialIndex[rec.index + 1] - spatialIndex[rec.index];
			recordASize = attributeIndex[rec.index + 1] - attributeIndex[rec.index];
		}
		
		//Change spatialData and attributeData
		byte[] spatialDataNew = new byte[spatialData.length - recordSize];
		byte[] attributeDataNew = new byte[attributeData.length - recordASize];

		if(spatialIndex[rec.index] > 0)
			System.arraycopy(spatialData, 0, spatialDataNew, 0, spatialIndex[rec.index]);
		
		if(rec.index != spatialIndex.length - 1) //if it's not the last record
			System.arraycopy(spatialData, spatialIndex[rec.index + 1], spatialDataNew, spatialIndex[rec.index], spatialData.length - spatialIndex[rec.index + 1]);

		if(attributeIndex[rec.index] > 0)
			System.arraycopy(attributeData, 0, attributeDataNew, 0, attributeIndex[rec.index]);
		
		if(rec.index != attributeIndex.length - 1) //if it's not the last record
			System.arraycopy(attributeData, attributeIndex[rec.index + 1], attributeDataNew, attributeIndex[rec.index], attributeData.length - attributeIndex[rec.index + 1]);
	
		//Change spatialIndex
		for(int i = rec.index + 1; i < spatialIndex.length; i++)
		{
			spatialIndex[i] = spatialIndex[i] - recordSize;
			attributeIndex[i] = attributeIndex[i] - recordASize;
		}
		
		int[] spatialIndexNew = new int[spatialIndex.length - 1];
		int[] attributeIndexNew = new int[attributeIndex.length - 1];
		if(rec.index > 0)
		{
			System.arraycopy(spatialIndex, 0, spatialIndexNew, 0, rec.index);
			System.arraycopy(attributeIndex, 0, attributeIndexNew, 0, rec.index);
		}
		
		if(rec.index != attributeIndex.length - 1) //if it's not the last record
		{
			System.arraycopy(spatialIndex, rec.index + 1, spatialIndexNew, rec.index, spatialIndex.length - rec.index - 1);
			System.arraycopy(attributeIndex, rec.index + 1, attributeIndexNew, rec.index, attributeIndex.length - rec.index - 1);
		}
		
		clear();
		spatialData = spatialDataNew;
		spatialIndex = spatialIndexNew;
		attributeData = attributeDataNew;
		attributeIndex = attributeIndexNew;
	}
	
	/**
	 * Change the record with rec.index
	 * If rec.index is negative -- add it
	 */
	@Override
    public void changeRecord(Record rec, int whatNeed)
	{
		if(bos != null) //open to save data
		{
			try
			{
				saveDataStorageRec(rec, true);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			return;
		}
		
		byte[] newData = null;
		byte[] newAtrData = null;
		
		//Save a new record in a byte[] (after open data storage to save coordinates and attributes)
		try
		{
			if(whatNeed != 1) //if not just attribute
			{
				bos = new ByteArrayOutputStream();
				os = new DataOutputStream(bos);
				
				saveDataStorageCoords(rec);
				
				newData = bos.toByteArray();

				if(os != null)
					os.close();
			}
			
			if(whatNeed != 2) //if not just spatial
			{
				bosa = new ByteArrayOutputStream();
				osa = new DataOutputStream(bosa);
				
				for (int j = 0; j < fieldOriginalCount; j++)
					Writers.writeObject(osa, rec.getField(j), fieldDefs[j].type);
				
				newAtrData = bosa.toByteArray();

				if(osa != null)
					osa.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		finally
		{
			os = null;
			bos = null;
			
			osa = null;
			bosa = null;
		}
		
		if(newData != null)
		{
			boolean isEditRecord = rec.index > -1;
		
			if(spatialIndex == null)
			{
				spatialIndex = new int[0];
				spatialData = new byte[0];
			}
	
			int recordStart = isEditRecord ? spatialIndex[rec.index] : spatialData.length; //where a new record and old record should start
	
			int oldDataSize = 0; //old record size
	
			if(rec.index == spatialIndex.length - 1) //if it's the last record
				oldDataSize = spatialData.length - recordStart;
			else
			if(isEditRecord)
				oldDataSize = spatialIndex[rec.index + 1] - recordStart;
	
			int delta = newData.length - oldDataSize; //new size - old size, used to shift the following indexes
	
			if(delta == 0) //just replace
			{
				System.arraycopy(newData, 0, spatialData, recordStart, newData.length);
			}
			else
			{
				//Change spatialData
				byte[] spatialDataNew = new byte[spatialData.length + delta];
		
				//data before the edited record
				if(recordStart > 0)
					System.arraycopy(spatialData, 0, spatialDataNew, 0, recordStart);
		
				//add new record
				System.arraycopy(newData, 0, spatialDataNew, recordStart, newData.length);
		
				//data after the edited record
				if(isEditRecord && rec.index != spatialIndex.length - 1) //if it's not the last record
					System.arraycopy(spatialData, spatialIndex[rec.index + 1], spatialDataNew, recordStart + newData.length, spatialData.length - spatialIndex[rec.index + 1]);
		
				if(isEditRecord) //if it's not add
				{
					//Change spatialIndex
					for (int i = rec.index + 1; i < spatialIndex.length; i++)
						spatialIndex[i] = spatialIndex[i] + delta;
				}
				else //if adding
				{
					int[] spatialIndexNew = new int[spatialIndex.length  + 1];
					System.arraycopy(spatialIndex, 0, spatialIndexNew, 0, spatialIndex.length);
					spatialIndexNew[spatialIndex.length] = spatialData.length;
					spatialIndex = null;
					spatialIndex = spatialIndexNew;
				}
		
				spatialData = null;
				spatialData = spatialDataNew;
			}
		}
		
		if(newAtrData != null)
		{
			boolean isEditRecord = rec.index > -1;
		
			if(attributeIndex == null)
			{
				attributeIndex = new int[0];
				attributeData = new byte[0];
			}
	
			int recordStart = isEditRecord ? attributeIndex[rec.index] : attributeData.length; //where a new record and old record should start
	
			int oldDataSize = 0; //old record size
	
			if(rec.index == attributeIndex.length - 1) //if it's the last record
				oldDataSize = attributeData.length - recordStart;
			else
			if(isEditRecord)
				oldDataSize = attributeIndex[rec.index + 1] - recordStart;
	
			int delta = newAtrData.length - oldDataSize; //new size - old size, used to shift the following indexes
	
			if(delta == 0 && isEditRecord) //just replace
			{
				System.arraycopy(newAtrData, 0, attributeData, recordStart, newAtrData.length);
			}
			else
			{
				//Change attributeData
				byte[] attributeDataNew = new byte[attributeData.length + delta];
		
				//data before the edited record
				if(recordStart > 0)
					System.arraycopy(attributeData, 0, attributeDataNew, 0, recordStart);
		
				//add new record
				System.arraycopy(newAtrData, 0, attributeDataNew, recordStart, newAtrData.length);
		
				//data after the edited record
				if(isEditRecord && rec.index != attributeIndex.length - 1) //if it's not the last record
					System.arraycopy(attributeData, attributeIndex[rec.index + 1], attributeDataNew, recordStart + newAtrData.length, attributeData.length - attributeIndex[rec.index + 1]);
		
				if(isEditRecord) //if it's not add
				{
					//Change attributeIndex
					for (int i = rec.index + 1; i < attributeIndex.length; i++)
						attributeIndex[i] = attributeIndex[i] + delta;
				}
				else //if adding
				{
					int[] attributeIndexNew = new int[attributeIndex.length  + 1];
					System.arraycopy(attributeIndex, 0, attributeIndexNew, 0, attributeIndex.length);
					rec.index = attributeIndex.length;
					attributeIndexNew[rec.index] = attributeData.length;
					attributeIndex = null;
					attributeIndex = attributeIndexNew;
				}
		
				attributeData = null;
				attributeData = attributeDataNew;
			}
		}
	}
	
	/**
	 * Add a data storage ds to the end of a current data storage 
	 * (another data storage ds should have the same the field (attribute) list
	 */
	@Override
    protected void unionStorages(DataStorage ds2)
	{
		DataStorageCompact dataStorage2 = (DataStorageCompact) ds2;
		if(spatialData == null) //if it's empty - just copy parts
		{
			spatialData = dataStorage2.spatialData;
			spatialIndex = dataStorage2.spatialIndex;
			attributeData = dataStorage2.attributeData;
			attributeIndex = dataStorage2.attributeIndex;
		}
		else //add parts of data storages to each other
		{
			//Change data storages
			byte[] spatialDataNew = new byte[spatialData.length + dataStorage2.spatialData.length];
			byte[] attributeDataNew = new byte[attributeData.length + dataStorage2.attributeData.length];

			//First data
			System.arraycopy(spatialData, 0, spatialDataNew, 0, spatialData.length);
			System.arraycopy(attributeData, 0, attributeDataNew, 0, attributeData.length);

			//Second data
			System.arraycopy(dataStorage2.spatialData, 0, spatialDataNew, spatialData.length, dataStorage2.spatialData.length);
			System.arraycopy(dataStorage2.attributeData, 0, attributeDataNew, attributeData.length, dataStorage2.attributeData.length);

			//Change indexes of the second data storage
			int count = dataStorage2.spatialIndex.length;
			int spShift = spatialData.length;
			int atShift = attributeData.length;
			
			for(int i = 0; i < count; i++)
			{
				dataStorage2.spatialIndex[i] += spShift;
				dataStorage2.attributeIndex[i] += atShift;
			}

			//Change indexes
			int[] spatialIndexNew = new int[spatialIndex.length + dataStorage2.spatialIndex.length];
			int[] attributeIndexNew = new int[attributeIndex.length + dataStorage2.attributeIndex.length];

			System.arraycopy(spatialIndex, 0, spatialIndexNew, 0, spatialIndex.length);
			System.arraycopy(attributeIndex, 0, attributeIndexNew, 0, attributeIndex.length);

			System.arraycopy(dataStorage2.spatialIndex, 0, spatialIndexNew, spatialIndex.length, dataStorage2.spatialIndex.length);
			System.arraycopy(dataStorage2.attributeIndex, 0, attributeIndexNew, attributeIndex.length, dataStorage2.attributeIndex.length);

			clear();
			spatialData = spatialDataNew;
			spatialIndex = spatialIndexNew;
			attributeData = attributeDataNew;
			attributeIndex = attributeIndexNew;
		}
	}

	/**
      * Write a data storage to a ByteArrayOutputStream
      */
	@Override
    public void write(ByteArrayOutputStream bos) throws IOException
	{
		ObjectOutputStream objOut = new ObjectOutputStream(bos);
		objOut.writeObject(spatialData);
		objOut.writeObject(spatialIndex);
		objOut.writeObject(attributeData);
		objOut.writeObject(attributeIndex);
		objOut.close();
	}

	/**
     * Read a data storage from a InputStream
     */
	@Override
    public void read(InputStream bis) throws Exception
	{
		ObjectInputStream objIn = new ObjectInputStream(bis)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				if(!"[B".equals(name) && !"[I".equals(name))
					throw new InvalidClassException(name, "Unexpected class in data storage stream");
				return super.resolveClass(desc);
			}
		};
		spatialData = (byte[]) objIn.readObject();
		spatialIndex = (int[]) objIn.readObject();

		attributeData = (byte[]) objIn.readObject();
		attributeIndex = (int[]) objIn.readObject();

		objIn.close();
	}

}
