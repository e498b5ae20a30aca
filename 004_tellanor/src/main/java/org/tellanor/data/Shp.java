/*
 * Reads shapefile geometry records into Record objects and fills each record's attributes from a
 * Dbf reader kept in step with it. Both entry points first parse the header through ShpHeader,
 * which also holds the stream, the read position, the record counter and a reused part-size
 * buffer. setLayerParameters then copies the header's type and bounds onto a layer. loadFromStream
 * reads the whole stream into a layer's data storage. The constructor instead keeps the header, so
 * that readNextShape(int) can pull records one at a time, each call passing the expected record
 * number.
 */
package org.tellanor.data;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Const;
import org.tellanor.util.Readers;

public class Shp implements Const{
    ShpHeader header = null;
    private DataInputStream dataInput= null;

    /**
     * Shape type codes used both in the header and in each record. A Z variant is accepted only in
     * a file whose header has the matching base type.
     */
    public static final int SHP_NULL = 0;
    public static final int SHP_POINT = 1;
    public static final int SHP_POLYLINE = 3;
    public static final int SHP_POLYGON = 5;
    public static final int SHP_MULTIPOINT = 8;
    public static final int SHP_POINTZ = 11;
    public static final int SHP_POLYLINEZ = 13;
    public static final int SHP_POLYGONZ = 15;
    public static final int SHP_MULTIPOINTZ = 18;

    public Shp(InputStream inputStream, Dbf dbf) throws Exception {
        this(inputStream, dbf, null);
    }

    /**
     * Parses only the header, with hole fixing off and -1 where loadFromStream passes the layer's
     * fi_id. Records are then read on demand through readNextShape(int).
     */
    public Shp(InputStream inputStream, Dbf dbf, LayerVector layer) throws Exception {
        if (inputStream != null) {
            this.dataInput = new DataInputStream(inputStream);
            this.header = new ShpHeader(this.dataInput, dbf, false, -1);
            if (layer != null) {
                setLayerParameters(layer, this.header);
                return;
            }
            return;
        }
        throw new Exception("Trying to instantiate Shp with InputStream == null");
    }

    /**
     * Loads every record into the layer's storage; z turns on hole fixing for polygons. Expected
     * record numbers start at 1, as in the shapefile standard. Records that readNextShape skips
     * come back null and are not added. Any failure other than an AlovMapException is wrapped with
     * code 324, and the storage is closed in every case, even when the header read fails.
     */
    public static void loadFromStream(InputStream inputStream, Dbf dbf, LayerVector layer, boolean z) throws AlovMapException {
        try {
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(inputStream, 65536));
            ShpHeader shpHeader = new ShpHeader(dataInputStream, dbf, z, layer.fi_id);
            setLayerParameters(layer, shpHeader);
            layer.dataStorage.openDataStorageSave(true);
            int i = 1;
            // Stops at the header's length, counted in the same 16-bit words as the position, or
            // when the stream runs dry.
            while (shpHeader.position < shpHeader.length && dataInputStream.available() > 0) {
                int next = i + 1;
                Record record = readNextShape(shpHeader, i);
                if (record != null) {
                    layer.addRecord(record);
                }
                i = next;
            }
        } catch (AlovMapException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new AlovMapException(324, e.getMessage());
        } finally {
            Object obj = null;
            Object obj2 = null;
            Object obj3 = null;
            layer.dataStorage.closeDataStorageSave();
        }
    }

    /**
     * Points and multipoints map to object type 1, polylines to 2 and polygons to 3. Z header
     * types and any other type leave the storage's object type untouched. The header bounds always
     * become the layer's maximum extent.
     */
    private static void setLayerParameters(Layer layer, ShpHeader shpHeader) {
        switch (shpHeader.type) {
            case SHP_POINT:
            case SHP_MULTIPOINT:
                layer.dataStorage.setObjectType(1);
                break;
            case SHP_POLYLINE:
                layer.dataStorage.setObjectType(2);
                break;
            case SHP_POLYGON:
                layer.dataStorage.setObjectType(3);
                break;
        }
        layer.metadata.maxExtent = new FloatRectangle(shpHeader.xmin, shpHeader.ymin, shpHeader.xmax, shpHeader.ymax);
    }

    public Record readNextShape(int i) throws Exception {
        return readNextShape(this.header, i);
    }

    /**
     * Reads one record from the header's stream. It returns null when the record number differs
     * from i, when the shape type is null, or when a polyline or polygon has no parts; in each
     * case it consumes the record and advances the Dbf with null so the attributes stay aligned.
     * It throws when the type disagrees with the header or when the counts cannot fit the content
     * length.
     */
    private static Record readNextShape(ShpHeader shpHeader, int i) throws Exception {
        if (shpHeader.position >= shpHeader.length) {
            throw new Exception("Trying to read past end of Shape file");
        }
        Dbf dbf = shpHeader.dbf;
        boolean fixHoles = shpHeader.fixHoles;
        Record result = null;
        DataInputStream dataInputStream = shpHeader.dataInput;
        // Record header fields are big-endian and read with DataInputStream; the content that
        // follows is little-endian and is read through Readers.
        int recordNumber = dataInputStream.readInt();
        if (i != recordNumber) {
            int skippedLength = dataInputStream.readInt();
            // Content length counts 16-bit words, so the byte count is twice it; the extra 4 added
            // to the position covers the 8-byte record header.
            dataInputStream.readFully(new byte[skippedLength * 2]);
            shpHeader.position += skippedLength + 4;
            if (dbf != null) {
                dbf.parseNextDbfRecord(null);
            }
            return null;
        }
        int contentLength = dataInputStream.readInt();
        int shapeType = Readers.readInt(dataInputStream);
        int numFields = dbf != null ? dbf.getNumFields() : 0;
        shpHeader.position += contentLength + 4;
        if (shapeType != 0) {
            // Accepts the header's own type or, for a base-type header, its Z variant; a Z header
            // does not accept base-type records.
            if (shapeType == shpHeader.type || (SHP_POINT == shpHeader.type && shapeType == SHP_POINTZ) || ((SHP_MULTIPOINT == shpHeader.type && shapeType == SHP_MULTIPOINTZ) || ((SHP_POLYLINE == shpHeader.type && shapeType == SHP_POLYLINEZ) || (SHP_POLYGON == shpHeader.type && shapeType == SHP_POLYGONZ)))) {
                int pointCount;
                Record record = new Record(numFields);
                // index numbers only the records that are returned, while i counts every record in
                // the file.
                record.index = shpHeader.objectNumber;
                Shape shape;
				int totalPoints;
				int remainingPoints;
				Shape part;
				int numParts;
				int index;
                switch (shapeType) {
                    case SHP_POINT:
                    case SHP_POINTZ:
                        shape = record.newShape(1);
                        shape.xCoords[0] = Readers.readDouble(dataInputStream);
                        shape.yCoords[0] = Readers.readDouble(dataInputStream);
                        // PointZ carries Z and M after X and Y; they are read and dropped.
                        if (SHP_POINTZ == shapeType) {
                            Readers.readDouble(dataInputStream);
                            Readers.readDouble(dataInputStream);
                            break;
                        }
                        break;
                    case SHP_POLYLINE:
                    case SHP_POLYGON:
                    case SHP_POLYLINEZ:
                    case SHP_POLYGONZ:
                        // The record's bounding box is read only to move past it.
                        Readers.readRectangleLittle(dataInputStream);
                        numParts = Readers.readInt(dataInputStream);
                        totalPoints = Readers.readInt(dataInputStream);
                        remainingPoints = totalPoints;
                        pointCount = remainingPoints;
                        if (numParts < 1) {
                            // type, bounding box and the two counts take 44 bytes
                            dataInputStream.readFully(new byte[contentLength * 2 - 44]);
                            if (dbf != null) {
                                dbf.parseNextDbfRecord(null);
                            }
                            return null;
                        }
                        // Each part index takes 4 bytes and each point 16, so counts above content
                        // bytes / 4 or / 16 cannot fit. The long cast keeps contentLength * 2 from
                        // overflowing.
                        if (numParts > (long) contentLength * 2 / 4) {
                            throw new Exception("Shp corrupted. Invalid number of parts : " + numParts);
                        }
                        if (totalPoints < 0 || totalPoints > (long) contentLength * 2 / 16) {
                            throw new Exception("Shp corrupted. Invalid number of points : " + totalPoints);
                        }
                        // The buffer is kept on the header and reused across records, and is
                        // reallocated only when a record has more parts than it holds.
                        int[] partSizes = shpHeader.tempArray;
                        if (partSizes == null || partSizes.length < numParts) {
                            partSizes = new int[numParts];
                            shpHeader.tempArray = partSizes;
                        }
                        int offset = 0;
                        // the first part index is skipped, part sizes are derived from the following indices
                        Readers.readInt(dataInputStream);
                        // Part sizes are the differences between successive start indices: with 10
                        // points and starts 0, 4 and 7, the loop gives 4 and 3, and the last part
                        // gets 10 - 7 = 3.
                        for (index = 0; index < numParts - 1; index++) {
                            partSizes[index] = Readers.readInt(dataInputStream) - offset;
                            offset += partSizes[index];
                        }
                        if (numParts > 0) {
                            partSizes[numParts - 1] = remainingPoints - offset;
                        }
                        record.initShapes(numParts);
                        int hasHoles = 0;
                        totalPoints = 0;
                        for (int partIndex = 0; partIndex < numParts; partIndex++) {
                            int partSize = partSizes[partIndex];
                            // Sizes from corrupt indices are clamped to the range 0 to the
                            // remaining points, so the parts together read no more than the
                            // record's point count.
                            if (partSize < 0) {
                                partSize = 0;
                            } else if (partSize > remainingPoints) {
                                partSize = remainingPoints;
                            }
                            remainingPoints -= partSize;
                            if (partIndex == numParts - 1 && remainingPoints > 0) {
                                partSize = remainingPoints;
                            }
                            part = new Shape();
                            part.xCoords = new double[partSize];
                            part.yCoords = new double[partSize];
                            for (int j = 0; j < partSize; j++) {
                                part.xCoords[j] = Readers.readDouble(dataInputStream);
                                part.yCoords[j] = Readers.readDouble(dataInputStream);
                                totalPoints++;
                            }
                            record.setShape(partIndex, part);
                            // With fixHoles on, the flag is set by the first polygon part that
                            // Shape.isClockWise reports as clockwise, and it stays set; polylines
                            // never set it.
                            if (fixHoles && (hasHoles != 0 || ((SHP_POLYGON == shapeType || SHP_POLYGONZ == shapeType) && Shape.isClockWise(part)))) {
                                hasHoles = 1;
                            }
                        }
                        if (hasHoles != 0) {
                            // totalPoints now counts the points actually read, not the header
                            // count.
                            Record.addDoughnutShape(record, totalPoints);
                        }
                        if (SHP_POLYLINEZ == shapeType || SHP_POLYGONZ == shapeType) {
                            // skip the Z and M data
                            Readers.readDouble(dataInputStream);
                            Readers.readDouble(dataInputStream);
                            // The Z range and Z values, then the M range and M values, are skipped
                            // using the record's own point count, not the clamped count.
                            for (index = 0; index < pointCount; index++) {
                                Readers.readDouble(dataInputStream);
                            }
                            Readers.readDouble(dataInputStream);
                            Readers.readDouble(dataInputStream);
                            for (index = 0; index < pointCount; index++) {
                                Readers.readDouble(dataInputStream);
                            }
                            break;
                        }
                        break;
                    case SHP_MULTIPOINT:
                    case SHP_MULTIPOINTZ:
                        Readers.readRectangleLittle(dataInputStream);
                        pointCount = Readers.readInt(dataInputStream);
                        // Same bound as for polylines: 16 bytes per point.
                        if (pointCount < 0 || pointCount > (long) contentLength * 2 / 16) {
                            throw new Exception("Shp corrupted. Invalid number of points : " + pointCount);
                        }
                        shape = record.newShape(pointCount);
                        totalPoints = pointCount;
                        for (index = 0; index < totalPoints; index++) {
                            shape.xCoords[index] = Readers.readDouble(dataInputStream);
                            shape.yCoords[index] = Readers.readDouble(dataInputStream);
                        }
                        if (SHP_MULTIPOINTZ == shapeType) {
                            // skip the Z and M data
                            Readers.readDouble(dataInputStream);
                            Readers.readDouble(dataInputStream);
                            index = 0;
                            while (index < totalPoints) {
                                Readers.readDouble(dataInputStream);
                                index++;
                            }
                            Readers.readDouble(dataInputStream);
                            Readers.readDouble(dataInputStream);
                            index = 0;
                            while (index < totalPoints) {
                                Readers.readDouble(dataInputStream);
                                index++;
                            }
                            break;
                        }
                        break;
                }
                // Attributes are read into the record only after its geometry is complete, one Dbf
                // record per shp record.
                if (dbf != null) {
                    dbf.parseNextDbfRecord(record);
                }
                shpHeader.objectNumber++;
                result = record;
            } else {
                throw new AlovMapException(323, "Shape type doesn't correspond with header type");
            }
        } else if (dbf != null) {
            dbf.parseNextDbfRecord(null);
        }
        switch (shapeType) {
            case SHP_POINTZ: {
                int baseType = SHP_POINT;
                break;
            }
            case SHP_POLYLINEZ: {
                int baseType = SHP_POLYLINE;
                break;
            }
            case SHP_POLYGONZ: {
                int baseType = SHP_POLYGON;
                break;
            }
            case SHP_MULTIPOINTZ: {
                int baseType = SHP_MULTIPOINT;
                break;
            }
        }
        return result;
    }
}
