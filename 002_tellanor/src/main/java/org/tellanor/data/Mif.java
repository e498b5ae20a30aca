/*
 * Reads MapInfo MIF geometry objects and pairs each with its attributes from a DBF file or from
 * the matching MID line. A MifHeader is built first and holds the readers, the field definitions
 * and the running object type. readNextObject then scans the MIF text for the next REGION, PLINE,
 * POINT or LINE object, builds one Record, reads one attribute row and returns. loadFromStream
 * repeats this until the end of the file to fill a layer, while an instance keeps its header so
 * callers can pull records one at a time and query the field definitions.
 */
package org.tellanor.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import org.tellanor.map.FieldDef;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.Strings;

/**
 * This class supports operations with MiF-file (MapInfo format).
 */
public class Mif {
    /** predefined strings in MapInfo file*/
    private static final String REGION = "REGION ";
    private static final String PLINE_MULTIPLE = "PLINE MULTIPLE ";
    private static final String PLINE = "PLINE ";
    private static final String POINT = "POINT ";
    private static final String LINE = "LINE ";
    private static final String EMPTY = "";
    //MIF FILE TYPE SYMBOL
    private static final int MIF_POINT = 1;
    /**
     * Values stored in header.type and returned by getObjectType.
     */
    private static final int MIF_LINE = 2;
    private static final int MIF_POLYGON = 3;
    //MIF Header Information class
    private MifHeader header;

    /** Initialization with the MIF-file stream
     * @param is InputStream of MIF-file
     * @param dbf DBF file
     */
    public Mif (InputStream is, Dbf dbf) throws IOException {
        header = new MifHeader(is, null, dbf, -1);
    }       
    
    /** Initialization 2 th inputStream (MIF and MId files)
     * @param inp stream to MIF-file
     * @param istreamMid stream to MID-file
     * @param dbf DBF file
     */
    public Mif (InputStream inp, InputStream istreamMid, Dbf dbf) throws IOException {
        header = new MifHeader(inp, istreamMid, dbf, -1);
    }

    /**
     * Type of the last object read, as one of the MIF_ constants.
     */
    public int getObjectType(){
        return header.type;
    }

    public static boolean loadFromStream(InputStream is, InputStream istreamMid, Dbf dbf, LayerVector layer ) throws IOException {
        // The header is read from the start of the streams before any object.
        MifHeader header = new MifHeader(is, istreamMid, dbf, layer.fi_id);
        if(dbf  == null) { // CSV
            Csv.resolveCsvFields(header.fieldNames, header.fieldsType, layer);
            // Lengths and decimal counts are copied by index onto the layer's field defs, which
            // were resolved from the same header arrays just above.
            for(int i = 0; i < header.fieldsType.length; i++) {
                FieldDef fd = layer.getFieldDef(i);
                fd.fieldlen = header.fieldLens[i];
                fd.fieldnumdec = header.fieldNumDec[i];
            }
        }
        // Opened for the whole read and closed in finally, including after a failure.
        layer.dataStorage.openDataStorageSave(true);
        try {
            Record rec;
            while( (rec = Mif.readNextObject(header)) != null) {
                // -1 means the layer type is not yet known
                if(layer.isObjectType(-1)||
                   layer.isObjectType(header.type)){
                    layer.addRecord(rec);
                }
                else {
                    // An object of a type other than the layer's has already been read together
                    // with its DBF or MID row, so the streams stay in step; it is simply not kept.
                    rec = null;
                }
            }
            // header.type now holds the type of the last object read, dropped ones included.
            layer.dataStorage.setObjectType(header.type);
            layer.metadata.maxExtent = layer.getLayerExtent();
        } catch(Exception e) {
            // A failure while reading objects ends the load with false instead of an exception; a
            // failure while reading the header still throws.
            e.printStackTrace();
            return false;
        } finally {
            layer.dataStorage.closeDataStorageSave();
        }
        // Success is judged by the header's object count, not by the number of records added.
        return header.objectNumber > 0;
    }

    /** Get next Record from MIF-file
     * @return Record The next record from mif file
     */
    public Record readNextObject() throws IOException {
        return readNextObject(header);
    }

    /** Get next Record from MIF-file
     * @param header MIF Header Information
     * @return Record The next record from mif file
     */
    private static Record readNextObject(MifHeader header) throws IOException{
        Record rec = null;
        Dbf dbf=header.dbf;
        BufferedReader reader = header.reader;
        int fieldCount;
        // The attribute count comes from the DBF when present, and otherwise from the MID header.
        if(dbf!= null) {
            fieldCount = dbf.getNumFields();
        }
        else {
            fieldCount = header.fieldCountMid;
        }
        String lineStr;
        while((lineStr = reader.readLine()) != null) { // Loop over file lines
            int count = 0;
            // Keywords are matched after uppercasing and Strings.deleteSpaces, and each prefix
            // includes a trailing space.
            StringBuffer line = new StringBuffer(lineStr.toUpperCase());
            Strings.deleteSpaces(line);
            lineStr = line.toString();
            // PLINE MULTIPLE is tested before PLINE because it also starts with PLINE followed by
            // a space.
            if (lineStr.startsWith(REGION) || lineStr.startsWith(PLINE_MULTIPLE) || lineStr.startsWith(PLINE)) {
                boolean pline = false;
                String figureName;
                if (lineStr.startsWith(REGION)) {
                    header.type = MIF_POLYGON;
                    figureName=REGION;
                } else {
                    if (lineStr.startsWith(PLINE_MULTIPLE)){
                        figureName=PLINE_MULTIPLE;
                    } else {
                        figureName=PLINE;
                        pline = true; //polyline
                    }
                    header.type = MIF_LINE;
                }
                // For REGION and PLINE MULTIPLE this number is the part count, and each part
                // starts with its own point-count line. For plain PLINE it is the vertex count of
                // its single part. For example, PLINE 3 gives one part of 3 vertices, and REGION 2
                // gives two rings.
                count = Integer.parseInt(lineStr.substring(figureName.length()).trim());
                int ptCount = 0;
                if(pline){
                    ptCount = count;
                    count = 1;
                }
                rec = new Record(fieldCount);
                for (int i = 0; i < count; i++) {
                    if(!pline) ptCount = Integer.parseInt(reader.readLine().trim());
                    // A negative count stops reading with an IOException, which loadFromStream
                    // turns into false.
                    if(ptCount < 0) throw new IOException("Invalid point count: " + ptCount);
                    // Arrays grow with the vertices actually read from the file
                    double[] xs = new double[Math.min(ptCount, 64)];
                    double[] ys = new double[xs.length];
                    for (int j = 0; j < ptCount; j++) {
                        line = new StringBuffer((String)reader.readLine());
                        Strings.deleteSpaces(line);
                        lineStr = line.toString();
                        // x and y are split at the first space of the vertex line.
                        int space = lineStr.indexOf(' ', 0);
                        if(j >= xs.length) {
                            // Capacity doubles but never goes beyond ptCount, and it is computed
                            // in long so the doubling cannot overflow. For example, 200 points
                            // grow the arrays 64, 128, 200.
                            int capacity = (int)Math.min((long)ptCount, 2L * xs.length);
                            xs = grow(xs, capacity);
                            ys = grow(ys, capacity);
                        }
                        xs[j]=MapUtils.toDouble(lineStr.substring(0, space));
                        ys[j]=MapUtils.toDouble(lineStr.substring(space + 1));
                    }
                    // Each part becomes one shape of the record, sized to the declared count, and
                    // the vertices read are copied into it.
                    Shape shp = rec.newShape(ptCount);
                    if(ptCount > 0) {
                        System.arraycopy(xs, 0, shp.xCoords, 0, ptCount);
                        System.arraycopy(ys, 0, shp.yCoords, 0, ptCount);
                    }
                }
            } else if (lineStr.startsWith(POINT)) {
                // A point line carries its coordinates after the keyword, for example POINT 10 20.
                header.type = MIF_POINT;
                lineStr = lineStr.substring(POINT.length());
                int space = lineStr.indexOf(' ', 0);
                double x=MapUtils.toDouble(lineStr.substring(0, space));
                double y=MapUtils.toDouble(lineStr.substring(space + 1));
                rec = new Record(fieldCount);
                Shape shp = rec.newShape(1);
                shp.setVertex(0, x, y);
            } else if (lineStr.startsWith(LINE)) {
                header.type = MIF_LINE;
                lineStr = lineStr.substring(LINE.length());
                // LINE carries four numbers on the same line: the two end points.
                StringTokenizer stok = new StringTokenizer(lineStr, " \t");
                rec = new Record(fieldCount);
                Shape shp = rec.newShape(2);
                shp.setVertex(0, MapUtils.toDouble(stok.nextToken()), MapUtils.toDouble(stok.nextToken()));
                shp.setVertex(1, MapUtils.toDouble(stok.nextToken()), MapUtils.toDouble(stok.nextToken()));
            } else {
                // Any other line is skipped until a known object starts.
                continue;
            }
            if(rec != null) {
                if(dbf != null) {
                    // Exactly one attribute row is consumed per object, which keeps MIF objects
                    // and DBF or MID rows in step.
                    dbf.parseNextDbfRecord(rec);
                } else {
                /* Analyze the next Mid object */
                    Integer I = new Integer(0);
                    Double F = new Double(0);
                    StringBuffer midLine = GrabNextMidRec(header);
                    // The MID line is split as CSV, and each value is then converted by its
                    // declared field type.
                    Record csvRec = Csv.ParseCsvRecord(midLine.toString(), EMPTY, fieldCount);
                    for(int i=0; i< fieldCount; i++) {
                        switch(header.fieldsType[i]) {
                            // Integer fields that do not parse fall back to 0, and float or
                            // numeric ones to 0.0. Character, date and logical values stay as
                            // text, and any other type code leaves the field unset.
                            case 'I':
                                try {
                                    rec.setField(i, Integer.valueOf((String)csvRec.getField(i)));
                                }
                                catch (NumberFormatException nfe){
                                    rec.setField(i,I);
                                }
                                break;
                            case 'F':
                            case 'N':
                                try {
                                    rec.setField(i, Double.valueOf((String)csvRec.getField(i)));
                                }
                                catch (NumberFormatException nfe){
                                    rec.setField(i, F);
                                }
                                break;
                            case 'C':
                            case 'D':
                            case 'L':
                                rec.setField(i, csvRec.getField(i));
                                break;
                        }
                    }
                }
                // One object per call: the loop ends after the first object is built. At end of
                // file, rec stays null.
                break; // Definitely finish all parsing efforts and return the result
            }
        }
        return rec;
    }

    /**
     * Copies all of a into a new array of length len, which must be at least a.length.
     */
    private static double[] grow(double[] a, int len) {
        double[] b = new double[len];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    /** Returns Grab the next Record from MID-file
     * @param header MIF Header Information
     * @return StringBuffer The next record from mif file
     */
    private static StringBuffer GrabNextMidRec (MifHeader header) throws IOException{
        // Reads one MID line per object, with the same space handling as the MIF lines.
        String lineStr = header.readerMid.readLine();
        StringBuffer line = new StringBuffer(lineStr);
        Strings.deleteSpaces(line);
        return line;
    }

    /**  Returns the number of fields in MIF file
     * @return int the number of fields
     */
    public int getFieldCount() {
        // This and the getters below return -1, null, a zero char or 0 when there is no header or
        // the index is outside the MID field count.
        return header != null? header.fieldCountMid: -1;
    }

    /**
     * Returns name of field
     * @param i index field
     * @return String name of field
     */
    public String getFieldName(int i) {
        if(header != null  &&  i >= 0  &&  i < header.fieldCountMid)
            return header.fieldNames[i];
        else return null;
    }

    public char getFieldType(int i) {
        if(header != null  &&  i >= 0  &&  i < header.fieldCountMid)
            return header.fieldsType[i];
        else return '\0';
    }

    public int getFieldLen(int i) {
        if(header != null  &&  i >= 0  &&  i < header.fieldCountMid)
            return header.fieldLens[i];
        else return 0;
    }

    public int getFieldNumDec(int i) {
        if(header != null  &&  i >= 0  &&  i < header.fieldCountMid)
            return header.fieldNumDec[i];
        else return 0;
    }

    /**
     * Case-insensitive name match; the first match wins, and the result is -1 when there is no
     * match or no header.
     */
    public int getFieldNumber(String name) {
        if(header != null) {
            for(int i = 0; i < header.fieldCountMid; i++)
                if(name.equalsIgnoreCase(header.fieldNames[i])) return i;
        }
        return -1;
    }
}
