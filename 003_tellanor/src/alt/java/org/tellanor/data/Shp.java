/*
 * Reads shape records from a binary stream into Record objects. It can read all of them into a
 * LayerVector through loadFromStream, or one at a time through an instance's readNextShape. Both
 * routes first build a ShpHeader, which checks the main header and then carries the stream, the
 * Dbf, the read position and the counters that each record read updates. Records must be read in
 * order with ids counting from 1, and each record read consumes one Dbf row, so the two files stay
 * aligned.
 */
package org.tellanor.data;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Const;
import org.tellanor.util.Readers;
import org.tellanor.util.Utils;
import org.tellanor.util.XmlUtils;

public
class Shp implements Const
  {
      /**
       * Shape type codes as stored in each record; the Z variants carry extra Z and M values,
       * which readNextShape reads and discards.
       */
      public static final int SHP_NULL   = 0;
      public static final int SHP_POINT   = 1;
      public static final int SHP_POLYLINE   = 3;
      public static final int SHP_POLYGON   = 5;
      public static final int SHP_MULTIPOINT   = 8;
      public static final int SHP_POINTZ   = 11;
      public static final int SHP_POLYLINEZ   = 13;
      public static final int SHP_POLYGONZ   = 15;
      public static final int SHP_MULTIPOINTZ   = 18;

      /**
       * Parse state shared with readNextShape; its position grows with every record and decides
       * where reading stops.
       */
      ShpHeader header = null;
      private DataInputStream dataInput = null;

  public Shp(InputStream in, Dbf dbf) throws Exception
  {
    this(in, dbf, null);
  }

  /**
   * Reads the main header at once, so the stream must be at its start; fixHoles is off and the id
   * field index is -1, so record ids come from a running counter.
   */
  public Shp(InputStream in, Dbf dbf, LayerVector vector) throws Exception
  {
    if(in == null)
      throw new Exception("Trying to instantiate Shp with InputStream == null");
    dataInput = new DataInputStream(in);

    header = new ShpHeader(dataInput, dbf, false, -1);
    if(vector!=null)
      setLayerParameters(vector, header);
  }
  /**
   * Buffers the stream in 64 KB chunks and reads records until the header position reaches the
   * file length, adding each non-null record to the layer; record numbers start at 1 and rise by
   * one per call. AlovMapException passes through unchanged, and any other failure is printed and
   * rethrown as error 324.
   */
  public static void loadFromStream(InputStream in, Dbf dbf,
                                    LayerVector layer,
                                    boolean fixHoles ) throws AlovMapException
  {
    try{
      BufferedInputStream stream = new BufferedInputStream(in, 1024*64);

      DataInputStream dataInput = new DataInputStream(stream);

      ShpHeader header = new ShpHeader(dataInput, dbf, fixHoles, layer.fi_id);
      setLayerParameters(layer, header);

      // Only when Utils.isJava14 is set: refuses the load if free memory minus the header length
      // would fall below 20% of Utils.MaxMem.
      if(Utils.isJava14  &&  Utils.getFreeMemorySpace() - header.length <
              0.2f *  Utils.MaxMem)
          throw new AlovMapException("Shape exceeding threshold size " +
                                  "(would use 80% of available memory)");
      for(int i = 1; header.position<header.length;)
      {
        Record rec = readNextShape(header, i++);
        if(rec != null)
        {
          layer.addRecord(rec);
          rec.figType = (byte) layer.objectType;
        }
      }
    }
    catch(AlovMapException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      e.printStackTrace();
      throw new AlovMapException(324, e.getMessage());
    }
  }
  private static void setLayerParameters(Layer layer, ShpHeader header)
  {
    // ShpHeader has already turned Z types into their base type and rejected all others, so one
    // case always matches.
    switch(header.type)
    {
      case SHP_POINT:
      case SHP_MULTIPOINT:
        layer.objectType = 1;
      break;
      case SHP_POLYLINE:
        layer.objectType = 2;
      break;
      case SHP_POLYGON:
        layer.objectType = 3;
      break;
    }
    layer.metadata.maxExtent = new FloatRectangle(header.xmin, header.ymin, header.xmax, header.ymax);
  }

/**
 * The caller must pass ids in sequence from 1; any other id makes the record be skipped and null
 * returned.
 */
public Record readNextShape( int id ) throws Exception
{
  return readNextShape(header, id);
}
  /**
   * DataInputStream.skipBytes may skip fewer bytes than asked, even none; reading one byte then
   * forces progress, and at end of stream readByte throws EOFException instead of looping.
   */
  private static void skipBytes(DataInputStream in, int n) throws IOException
  {
    while(n > 0){
      int skipped = in.skipBytes(n);
      if(skipped <= 0){
        in.readByte();
        skipped = 1;
      }
      n -= skipped;
    }
  }
  /**
   * Returns null for a null shape, for a record whose number differs from id and for a line or
   * polygon with no parts; each of these still consumes its Dbf row.
   */
  private static Record readNextShape( ShpHeader header, final int id) throws Exception
  {
    if( header.position >= header.length)
      throw new Exception("Trying to read past end of Shape file");
      Dbf dbf = header.dbf;
      boolean fixHoles = header.fixHoles;
    Record rec = null;
    DataInputStream dataInput = header.dataInput;
    // Record number and content length are read with DataInputStream.readInt, which is big-endian.
    if(id != dataInput.readInt() ){
      int skipWords = dataInput.readInt();
      if(skipWords < 0 || skipWords > header.length - header.position - 4)
        throw new Exception("Invalid record length in Shape file");
      // Position and length count 16-bit words, hence 4 for the 8-byte record header and twice the
      // words in bytes: a 10-word record moves position by 14 and skips 20 bytes.
      header.position += 4 + skipWords;
      skipBytes(dataInput, 2 * skipWords);
      if(dbf != null)
        dbf.ParseNextDbfRecord(null);
      return null;
    }

    int nWords = dataInput.readInt();
    if(nWords < 0 || nWords > header.length - header.position - 4)
      throw new Exception("Invalid record length in Shape file");

    int nItemType = Readers.readInt( dataInput);

    int numFields = 0;
    if(dbf != null)
      numFields = dbf.getNumFields();

    // The position covers the whole record before parsing; the content is then consumed by the
    // reads below, not by a skip.
    header.position += 4 + nWords;

    switch( nItemType )
      {
        case SHP_NULL:
          if(dbf != null)
            dbf.ParseNextDbfRecord(null);
          break;
        default:
        if(   nItemType != header.type   && ! (SHP_POINT == header.type && nItemType == SHP_POINTZ  )
             && ! (SHP_MULTIPOINT == header.type && nItemType == SHP_MULTIPOINTZ  )
             && ! (SHP_POLYLINE == header.type && nItemType == SHP_POLYLINEZ  )
             && ! (SHP_POLYGON == header.type && nItemType == SHP_POLYGONZ  )
           )
              throw new AlovMapException(323, 
                                         "Shape type doesn't correspond with header type" );

          rec = new Record( numFields);
          Shape shape = null;
          int nShapeParts;
          int npoints;
          int i;
          switch( nItemType )
            {
              case SHP_POINT:
              case SHP_POINTZ:
                shape = rec.newShape(1);
                shape.xCoords[0] =  Readers.readDouble(dataInput);
                shape.yCoords[0] =  Readers.readDouble(dataInput);
                // The Z variant stores two more doubles after x and y, which are read and
                // discarded.
                if(SHP_POINTZ == nItemType){
                   Readers.readDouble(dataInput);
   		             Readers.readDouble(dataInput);
                 
                }
                break;

              case SHP_POLYLINE:
              case SHP_POLYGON:
              case SHP_POLYLINEZ:
              case SHP_POLYGONZ:
                rec.extent =  Readers.readRectangleLittle(dataInput);

                nShapeParts =  Readers.readInt(dataInput);
                npoints =  Readers.readInt(dataInput);

                if( nShapeParts < 1)
                {
                  // type, bounding box and the two counts take 44 bytes
                  skipBytes(dataInput, 2 * nWords - 44);
                  if(dbf != null)
                    dbf.ParseNextDbfRecord(null);
                  return null;
                }
                // each part index takes 4 bytes and each point 16 bytes of the record content
                if( npoints < 0 || 4L * nShapeParts + 16L * npoints > 2L * nWords)
                  throw new Exception("Invalid number of parts or points in Shape record");
                // The buffer lives in the header and is reused across records, growing only when
                // needed, so slots past nShapeParts hold old values.
                int[] butes = header.tempArray;
                if( butes == null ||  butes.length < nShapeParts){
                   butes = new int[nShapeParts];
                   header.tempArray = butes;
                }
                int size = 0;
                         
    							// Since size starts at 0, the first start index is not used; with
    							// starts 0, 4, 9 and 12 points the lengths become 4, 5 and 3.
    							Readers.readInt(dataInput);//skip
                // part start indices are turned into part lengths
                for( i = 0; i < nShapeParts -1; i++){
                	
                  butes[i] = Readers.readInt(dataInput) - size;
                  size += butes[i];
                }
                if(nShapeParts > 0)
                  butes[nShapeParts-1] =  npoints - size;
                
                // One junction slot per part after the first: 3 parts with 12 points need 14
                // slots.
                shape = new Shape();
                int shapesSize =  npoints;
                int totalPoints = npoints;

                if(nShapeParts > 1)
                  shapesSize += nShapeParts - 1;//to add jonction points

                shape.xCoords = new double[ shapesSize ];
                shape.yCoords=new double[ shapesSize ];

                int added = 0;
                int nPointsInShape = 0;

                double addedX = 0;
                double addedY = 0;
                for( i = 0; i < nShapeParts; i++){
                  nPointsInShape = butes[i];
                  // Each part length is clamped between 0 and the points not yet assigned.
                  if(nPointsInShape < 0)
                    nPointsInShape = 0;
                  else if(nPointsInShape > npoints)
                    nPointsInShape = npoints;
                    
                  npoints -= nPointsInShape;
                  if(i == nShapeParts -1 && npoints  > 0)
                    nPointsInShape = npoints;

                  Shape part = new Shape();
                  part.xCoords = new double[nPointsInShape];
                  part.yCoords=new double[nPointsInShape];

                  for( int j = 0; j < nPointsInShape; j ++){
                    part.xCoords[ j ] = Readers.readDouble(dataInput);
                    part.yCoords[ j ] = Readers.readDouble(dataInput);

                    shape.xCoords[ j + added] = part.xCoords[ j ];
                    shape.yCoords[ j + added] = part.yCoords[ j ];
                  }

                  // With parts A, B, C of 4, 5 and 3 points the outline reads A0..A3, B0..B4, A3,
                  // C0..C2, A3.
                  if( 0 == i ){
                    if(nPointsInShape > 0){
                      addedX = part.xCoords[nPointsInShape-1];
                      addedY = part.yCoords[nPointsInShape-1];
                    }
                  }
                  else{
                    // every later part is joined back to the last point of the first part
                    shape.xCoords[added+nPointsInShape] = addedX;
                    shape.yCoords[added+nPointsInShape] = addedY;
                    added++;
                  }
                  added += nPointsInShape;
                  
                  rec.shapes.addElement(part);

                  // With fixHoles set, one clockwise polygon part marks the record as having a
                  // hole.
                  if( fixHoles
                      && ! rec.isHasHole
                      && ((SHP_POLYGON == nItemType )||(SHP_POLYGONZ == nItemType ))
                             && part.isClockWise())
                    rec.isHasHole = true;
                }

              // With a hole, the separate parts move to outline_shapes and the joined outline
              // becomes the only shape; otherwise the joined outline is dropped.
              if(rec.isHasHole){
                  XmlUtils.addAll(rec.outline_shapes, rec.shapes);

                  rec.shapes.removeAllElements();
                  rec.shapes.addElement(shape);
              }
              // totalPoints is used because npoints was counted down while the parts were read.
              if(SHP_POLYGONZ == nItemType  ||  SHP_POLYLINEZ == nItemType  ){
            	Readers.readDouble(dataInput);//min Z
  		        Readers.readDouble(dataInput);//max Z

                for( i = 0; i < (totalPoints); i++)
                	Readers.readDouble(dataInput);

             	Readers.readDouble(dataInput);//min M
    	        Readers.readDouble(dataInput);//max M

                for( i = 0; i < (totalPoints); i++)
                	Readers.readDouble(dataInput);
              }
              break;

            case SHP_MULTIPOINT:
            case SHP_MULTIPOINTZ:
              rec.extent =  Readers.readRectangleLittle(dataInput);
              npoints =  Readers.readInt(dataInput);
              if( npoints < 0 || 16L * npoints > 2L * nWords)
                throw new Exception("Invalid number of points in Shape record");
              shape = rec.newShape(npoints);

                for( i = 0; i < npoints; i++){
                  shape.xCoords[ i ] = Readers.readDouble(dataInput);
                  shape.yCoords[ i ] = Readers.readDouble(dataInput);
                }
                if(SHP_MULTIPOINTZ == nItemType){
               	Readers.readDouble(dataInput);//min Z
   		        Readers.readDouble(dataInput);//max Z
                  for( i = 0; i < npoints; i++)
                  	Readers.readDouble(dataInput);

               	Readers.readDouble(dataInput);//min M
   		        Readers.readDouble(dataInput);//max M
                  for( i = 0; i < npoints; i++)
                  	Readers.readDouble(dataInput);
                }
              break;

        }
          // The Dbf row is read after the geometry so both land in the same record.
          if(dbf != null)
            dbf.ParseNextDbfRecord(rec);

          // With fi_id below 0 the id counts the records built so far; otherwise it is the string
          // form of that Dbf field.
          rec.setId( (header.fi_id < 0) ?
                  Integer.toString(++header.objectNumber):
                  rec.getField(header.fi_id).toString() );
      }

    switch( nItemType )
    {
      case SHP_POINTZ:
      case SHP_POINT:
        break;
      case SHP_POLYGONZ:
      case SHP_POLYGON:
        break;
      case SHP_POLYLINEZ:
      case SHP_POLYLINE:
        break;

      case SHP_MULTIPOINTZ:
      case SHP_MULTIPOINT:
        break;
    }

    return rec;
  }
}
