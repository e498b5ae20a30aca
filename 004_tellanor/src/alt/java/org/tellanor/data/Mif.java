/*
 * Reads MapInfo-style MIF geometry, one object at a time, and pairs each object with its attribute
 * row. That row comes from a Dbf when one is given, otherwise from the next line of the companion
 * MID stream. A MifHeader owns both readers and the column metadata. Each call to readNextObject
 * advances those readers and overwrites header.type with the kind of object just read.
 * loadFromStream runs that loop to fill a LayerVector. An instance instead exposes the same reader
 * and the MIF column metadata to callers that pull records themselves.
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

public class Mif {
	private final static String REGION = "REGION ";
	private final static String PLINE_MULTIPLE = "PLINE MULTIPLE ";
	private final static String PLINE = "PLINE ";
	private final static String POINT = "POINT ";
	private final static String LINE = "LINE ";
	private final static String EMPTY = "";
	
	/**
	 * Codes written to header.type and passed to the layer's object type: 1 point, 2 line or
	 * polyline, 3 region.
	 */
	private static final int MIF_POINT = 1;
	private static final int MIF_LINE = 2;
	private static final int MIF_POLYGON = 3;
		
	/**
	 * Shared cursor state: every readNextObject call on this instance continues from where the
	 * previous one left its MIF and MID readers.
	 */
	private MifHeader header;
	
	/**
	 * Without a MID stream the column section is never parsed, so the field getters below return
	 * their not-found defaults.
	 */
	public Mif(InputStream _istream, Dbf _dbf) {
		header = new MifHeader(_istream, null, _dbf, -1);
	}

	public Mif(InputStream _istream, InputStream _istreamMid, Dbf _dbf) {
		header = new MifHeader(_istream, _istreamMid, _dbf, -1);
	}

	public int getObjectType(){
		return header.type;
	}
	
	/**
	 * Without a Dbf, the layer's field definitions are built from the MIF column names and types,
	 * then given the parsed lengths and decimals. Storage is opened before reading and closed in
	 * finally even on failure; any exception is printed and gives false.
	 */
	public static boolean loadFromStream(InputStream istream, InputStream istreamQT,
			Dbf dbf, LayerVector layer) {
		MifHeader header = new MifHeader(istream, istreamQT, dbf, layer.fi_id);
		 // se non c'è .DBF, i campi vengono presi dal mif
		if (dbf == null) {
			Csv.resolveCsvFields(header.fieldNames, header.fieldsType, layer);
			for (int i = 0; i < header.fieldsType.length; i++) {
				FieldDef fieldDef = layer.getFieldDef(i);
				fieldDef.fieldlen = header.fieldLens[i];
				fieldDef.fieldnumdec = header.fieldNumDec[i];
			}
		}

		layer.dataStorage.openDataStorageSave(true);
		try {
			Record rec = null;
			while ((rec = readNextObject(header)) != null) {
				// Keeps an object only if the layer accepts any type (-1) or the type of the
				// object just read.
				if (layer.isObjectType(-1) || layer.isObjectType(header.type)) {
					layer.addRecord(rec);
				}
				rec = null;
			}
			// declare the real object type
			layer.dataStorage.setObjectType(header.type);
			// header.type now holds the type of the last object read, which becomes the storage's
			// type.
			layer.metadata.maxExtent = layer.getLayerExtent();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			layer.dataStorage.closeDataStorageSave();
		}

		// Success is judged from header.objectNumber, not from the number of records added.
		return header.objectNumber > 0;
	}

	public Record readNextObject() throws IOException {
		return readNextObject(header);
	}

	private static Record readNextObject(MifHeader header) throws IOException {
		Record record = null;

		Dbf dbf = header.dbf;
		BufferedReader in = header.reader;
		
		int fieldcount;
		if (dbf != null) {
			fieldcount = dbf.getNumFields();
		} else {
			fieldcount = header.fieldCountMid;
		}

		String line;
		// Lines that match none of the keywords leave record null and are skipped, so the loop
		// ends only at a new object or at end of stream.
		while((line = in.readLine()) != null) {
			StringBuffer lineBuffer = new StringBuffer(line.toUpperCase());			
			// rimuove gli spazi
			Strings.deleteSpaces(lineBuffer);
			String lineUpper = lineBuffer.toString();
			
			if (lineUpper.startsWith(REGION) || lineUpper.startsWith(PLINE_MULTIPLE) || lineUpper.startsWith(PLINE)) {
				int pointnum;
				boolean pline = false;
				String prefix;
				if (lineUpper.startsWith(REGION)) {
					header.type = MIF_POLYGON;
					prefix = REGION;
				} else {//PLINE
					// PLINE MULTIPLE must be tested before PLINE, because "PLINE " is also a
					// prefix of "PLINE MULTIPLE ".
					if (lineUpper.startsWith(PLINE_MULTIPLE)) { //MULTIPLE
						prefix = PLINE_MULTIPLE;
					} else { //SINGLE
						prefix = PLINE;
						pline = true;
					}
					header.type = MIF_LINE;
				}
				// The text after the keyword is the part count for REGION and PLINE MULTIPLE, but
				// the vertex count for a single PLINE.
				pointnum = Integer.parseInt(lineUpper.substring(prefix.length()).trim());
				
				// For example, "PLINE 3" gives one part of 3 vertices. "REGION 2" gives two parts,
				// each starting with its own vertex-count line.
				int cicli = pointnum;// numero di parti geom <variabile di spinta sul pointnum>
				if (pline == true) {
					pointnum = cicli;
					cicli = 1;
				}
				
				record = new Record(fieldcount);
				for (int cc = 0; cc < cicli; cc++) {
					if (pline == false) { 
						// si legge la prima riga, con la lunghezza del segmento di parte corrente
						pointnum = Integer.parseInt(in.readLine().trim());
					}
					// Each part becomes another shape on the same record, so a region or
					// multi-polyline is one record with several shapes.
					Shape geom = record.newShape(pointnum);
					
					for (int i = 0; i < pointnum; i++) {
						StringBuffer pointBuffer = new StringBuffer(in.readLine());
						Strings.deleteSpaces(pointBuffer);
						String point = pointBuffer.toString();   

						// A vertex line is split at its first space: x before it, y after it.
						int spaceIndex = point.indexOf(' ', 0);
						geom.xCoords[i] = MapUtils.toDouble(point.substring(0, spaceIndex));
						geom.yCoords[i] = MapUtils.toDouble(point.substring(spaceIndex + 1));
					}
				}				
				prefix = null;
			} else if (lineUpper.startsWith(POINT)) {
				header.type = MIF_POINT;
				lineUpper = lineUpper.substring(POINT.length());
				int spaceIndex = lineUpper.indexOf(' ', 0);
				double x = MapUtils.toDouble(lineUpper.substring(0, spaceIndex));
				double y = MapUtils.toDouble(lineUpper.substring(spaceIndex + 1));
				record = new Record(fieldcount);
				Shape geom = record.newShape(1);
				geom.setVertex(0, x, y);
			} else if (lineUpper.startsWith(LINE)) {
				header.type = MIF_LINE;
				lineUpper = lineUpper.substring(LINE.length());
				// LINE carries both endpoints on one line, split on spaces or tabs into x1 y1 x2
				// y2.
				StringTokenizer spaceTokenizer = new StringTokenizer(lineUpper, " \t");
				record = new Record(fieldcount);
				Shape geom = record.newShape(2);
				geom.setVertex(0, MapUtils.toDouble(spaceTokenizer.nextToken()), MapUtils.toDouble(spaceTokenizer.nextToken()));
				geom.setVertex(1, MapUtils.toDouble(spaceTokenizer.nextToken()), MapUtils.toDouble(spaceTokenizer.nextToken()));
			}
			if (record != null) {
				if (dbf != null) {
					// The Dbf supplies its next row in order, so DBF rows must line up one-to-one
					// with MIF objects.
					dbf.parseNextDbfRecord(record);
				} else {
					Integer inull = new Integer(0);
					Double dnull = new Double(0.0);
					// legge una riga dal mifqt e aggiorna il record
					Record csvrecord = Csv.ParseCsvRecord(GrabNextMidRec(header).toString(), EMPTY, fieldcount);
					// MifHeader only assigns 'C', 'I' or 'F'. Numbers that fail to parse become
					// 0.0 or 0, and a type code with no case leaves the field unset.
					for (int i = 0; i < fieldcount; i++) {
						switch (header.fieldsType[i]) {
							case 'C' :
							case 'D' :
							case 'L' :
								record.setField(i, csvrecord.getField(i));
								break;
							case 'F' :
							case 'N' :
								{
									try {
										record.setField(i, Double.valueOf((String)csvrecord.getField(i)));
									} catch (NumberFormatException e) {
										record.setField(i, dnull);
									}
								} 
								break;
							case 'I' :
								{
									try {
										// Integer.decode also reads "0x" hex and leading-zero
										// octal, so "010" becomes 8.
										record.setField(i, Integer.decode((String)csvrecord.getField(i)));
									} catch (NumberFormatException e) {
										record.setField(i, inull);
									}
								} 
								break;
						}
					}
				}
				return record;
			}
		}
		// End of the MIF stream: no further object.
		return null;
	}

	/**
	 * Exactly one MID line is consumed per object, so the MID file must hold one row per MIF
	 * object, in order.
	 */
	private static StringBuffer GrabNextMidRec(MifHeader header) throws IOException {
		String buffer = header.readerMid.readLine();
		StringBuffer sb = new StringBuffer(buffer);
		Strings.deleteSpaces(sb);
		buffer = null;
		return sb;
	}

	public int getFieldCount() {
		// Counts come from the MIF column section, not from any Dbf; -1 means no column section
		// was read.
		return header != null ? header.fieldCountMid : -1;
	}

	public String getFieldName(int i) {
		if (header != null && i >= 0 && i < header.fieldCountMid) {
			return header.fieldNames[i];
		}
		return null;
	}

	public char getFieldType(int i) {
		if (header != null && i >= 0 && i < header.fieldCountMid) {
			return header.fieldsType[i];
		}
		return (char) 0;
	}

	public int getFieldLen(int i) {
		if (header != null && i >= 0 && i < header.fieldCountMid) {
			return header.fieldLens[i];
		}
		return 0;
	}

	public int getFieldNumDec(int i) {
		if (header != null && i >= 0 && i < header.fieldCountMid) {
			return header.fieldNumDec[i];
		}
		return 0;
	}

	public int getFieldNumber(String name) {
		if (header != null) {
			for (int i = 0; i < header.fieldCountMid; i++) {
				if (name.equalsIgnoreCase(header.fieldNames[i])) {
					return i;
				}
			}
		}
		return -1;
	}
}
