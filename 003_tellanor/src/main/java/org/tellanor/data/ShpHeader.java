/*
 * Reads and checks the 100-byte main header of a shape stream, then carries the state Shp shares
 * across record reads: stream, Dbf, hole option, id field index, position in 16-bit words, record
 * counter and a reusable part buffer.
 */
package org.tellanor.data;

import java.io.DataInputStream;

import org.tellanor.util.AlovMapException;
import org.tellanor.util.Readers;

class ShpHeader
{
  int length;
  int version;
  int type;
  int position;
  int objectNumber = 0;

  double xmin;
  double ymin;
  double xmax;
  double ymax;
  double zmin;
  double zmax;
  double mmin;
  double mmax;
  int[] tempArray=null;
  DataInputStream dataInput;
  Dbf dbf;
  boolean fixHoles;
  int fi_id;

  ShpHeader(DataInputStream dataInput, Dbf dbf, boolean fixHoles, int fi_id) throws Exception
  {
    this.dataInput = dataInput;
    this.dbf = dbf;

    this.fi_id = fi_id;
    this.fixHoles = fixHoles;

    // The first int must equal 9994, or error 321 is thrown.
    if(dataInput.readInt() != 9994)
      throw new AlovMapException(321, "");

    dataInput.readInt();
    dataInput.readInt();
    dataInput.readInt();
    dataInput.readInt();
    dataInput.readInt();

    // The file length, read big-endian, counts 16-bit words, the unit position uses.
    length = dataInput.readInt();
    version =  Readers.readInt(dataInput);

    // Any version other than 1000 gives error 322 carrying the version read.
    if( version != 1000)
        throw new AlovMapException(322, String.valueOf(version));
 
    type =  Readers.readInt(dataInput);
    // Z types become their base type so records of either kind are accepted later.
    switch(type)
    {
      case Shp.SHP_POINTZ:
        type = Shp.SHP_POINT;
      break;
      case Shp.SHP_POLYLINEZ:
        type = Shp.SHP_POLYLINE;
      break;
      case Shp.SHP_POLYGONZ:
        type = Shp.SHP_POLYGON;
      break;
      case Shp.SHP_MULTIPOINTZ:
        type = Shp.SHP_MULTIPOINT;
      break;
    }

    if(type != Shp.SHP_POINT && type != Shp.SHP_MULTIPOINT  &&
       type != Shp.SHP_POLYLINE  && type != Shp.SHP_POLYGON )
      throw new AlovMapException(323, 
                                 "Unrecognized shape type" );


    //values are in LITTLE_ENDIAN
    xmin =  Readers.readDouble(dataInput);
    ymin =  Readers.readDouble(dataInput);
    xmax =  Readers.readDouble(dataInput);
    ymax =  Readers.readDouble(dataInput);
    zmin =  Readers.readDouble(dataInput);
    zmax =  Readers.readDouble(dataInput);
    mmin =  Readers.readDouble(dataInput);
    mmax =  Readers.readDouble(dataInput);

    // Seven ints, two more ints and eight doubles make 28 + 8 + 64 = 100 bytes, which is 50 words.
    position = 50;
  }
}
