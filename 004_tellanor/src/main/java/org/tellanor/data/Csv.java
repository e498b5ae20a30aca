/*
 * Loads delimited text into a vector map layer. loadFromStream reads the first non-blank line as
 * field names, and resolveCsvFields turns them into field definitions on the layer. Each later
 * non-blank line is split by ParseCsvRecord and given a point, line or rectangle shape, built from
 * coordinate fields found by name. The header and the records share one delimiter set. Layer
 * storage is opened for saving before reading and closed in the finally block whatever the
 * outcome.
 */
package org.tellanor.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.map.FieldDef;
import org.tellanor.map.LayerVector;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;

public class Csv {

    /**
     * Tab, comma and semicolon all act as separators, and one line may mix them.
     */
    private static String   delims        = "\t,;";

	

    /**
     * Splits one line into at most length fields; columns beyond length are ignored, and if the
     * line runs out early the remaining fields are left untouched. Each value goes through
     * Readers.Read2Unicode with the given encoding and is then trimmed.
     */
    protected static Record ParseCsvRecord(String s, String encoding, int length) {
        Record r;
        r = new Record(length);
        String value;
        // Each quote toggles inQuotes, so delimiters inside a quoted pair stay in the value; an
        // unmatched quote makes the scan run to the end of the line.
        boolean inQuotes = false;
        boolean isValQuoted = false;
        int delimiterPos;
        int i;
        s = s == null ? "" : s;
        for (i = 0; s.length() > 0 && i < length; i++) {
            delimiterPos = -1;
            char c;
            // scan to the next delimiter outside of quotes (or to the end of the line)
            do {
                delimiterPos++;
                if (delimiterPos >= s.length())
                    break;
                c = s.charAt(delimiterPos);
                if (c == '\"') {
                    if (inQuotes) {
                        isValQuoted = true;
                        inQuotes = false;
                    } else
                        inQuotes = true;
                }
            } while (inQuotes || - 1 == delims.indexOf(c));
            if (isValQuoted) {
                // A closing quote was seen, so the first and last characters before the delimiter
                // are dropped: for "\"ab\",x", delimiterPos is 4 and value is "ab".
                value = s.substring(1, delimiterPos - 1);
                isValQuoted = false;
            } else
                value = s.substring(0, delimiterPos);
            r.setField(i, Readers.Read2Unicode(value,  encoding).trim());
            // Stops when the scan hit the end of the line: for "a,b" the second pass leaves
            // delimiterPos at 1, equal to the length of "b", so 2 > 1 ends the loop.
            if(delimiterPos + 1 > s.length())
                break;
            // Drops the field and its delimiter; for "a," this leaves "", and the loop condition
            // then ends parsing, so no empty second field is set.
            s = s.substring(delimiterPos + 1, s.length());
        }
        return r;
    }

   

	/**
	 * Blank names are skipped, so FieldDef indices count only kept names and are packed without
	 * gaps.
	 */
	protected static void resolveCsvFields(String fieldnames[], char fieldTypes[], LayerVector layer){
		if (fieldnames == null)
			return;
		int length = fieldnames.length;
		// metadata 307: visible fields, 312: editable fields
		String fvisible = layer.metadata.getVal(307, MapUtils.language);
		// The lists are uppercased and wrapped in commas so indexOf matches whole names only:
		// field B matches ",A,B," through ",B,", but field A does not match ",AB,".
		if (!Strings.isNullOrBlank(fvisible))
			fvisible = new StringBuffer().append(",").append(fvisible.toUpperCase()).append(",").toString();
		String fedit = layer.metadata.getVal(312, MapUtils.language);
		if (!Strings.isNullOrBlank(fedit))
			fedit = new StringBuffer().append(",").append(fedit.toUpperCase()).append(",").toString();
		Vector fd = new Vector();
		for (int i = 0; i < length; i++) {
			if (Strings.isNullOrBlank(fieldnames[i]))
				continue;
			FieldDef def = new FieldDef();
			
			// Without a type array, every field gets type VARCHAR.
			if(fieldTypes==null)
				def.type=Types.VARCHAR;
			else
				switch (fieldTypes[i]) {
					case 'N': // Numeric
						def.type = Types.DOUBLE;
						break;
					case 'F': // Float
						def.type = Types.DOUBLE;
						break;
					case 'I': // Int
						def.type = Types.INTEGER;
						break;
					case 'C': // Char
					case 'L': // Logical
					case 'D': // Date
						def.type = Types.CHAR;
						break;
					default:
						def.type = Types.NULL;
				}
			def.index = fd.size();
			def.name = fieldnames[i];
			def.label = layer.metadata.getFieldAlias(def.name, MapUtils.language);
			// A field is visible when no visible list is set, but editable only when the edit list
			// names it.
			def.visible = Strings.isNullOrBlank(fvisible)
					|| fvisible.indexOf(new StringBuffer().append(",").append(def.name.toUpperCase()).append(",")
							.toString()) >= 0;
			def.editable = !Strings.isNullOrBlank(fedit)
					&& (fedit.indexOf(new StringBuffer().append(",").append(def.name.toUpperCase()).append(",")
							.toString()) >= 0);
			fd.addElement(def);
		}
		// Storage is sized to the kept fields before each definition is set; the description and
		// id indices are looked up only afterwards, since they depend on the definitions.
		length = fd.size();
		layer.dataStorage.initFields(length);
		for (int i = 0; i < length; i++)
			layer.setFieldDef(i, (FieldDef) fd.elementAt(i));
		layer.fi_description = layer.getFieldIndex(layer.f_description);

		layer.fi_id = layer.getFieldIndex(layer.f_id);
		if (layer.fi_id >= 0)
			layer.f_id_istext = true;
		
		layer.prepareLayer();
	}

	

	public static void loadFromStream(InputStream inputStream, LayerVector layer, String encoding) throws AlovMapException {
		
		// Paired with closeDataStorageSave in the finally block.
		layer.dataStorage.openDataStorageSave(true);
		try {
			InputStreamReader isr = new InputStreamReader(inputStream);
			BufferedReader rd = new BufferedReader(isr, 2048);
			String s;
			String fieldnames[] = null;
			int length = 0;
			while ((s = rd.readLine()) != null) {
				if (Strings.isNullOrBlank(s))
					continue;
				// parse header to get field names
				StringTokenizer fieldTokens = new StringTokenizer(s, delims);
				length = fieldTokens.countTokens();
				fieldnames = new String[length];
				int i = 0;
				while (fieldTokens.hasMoreTokens()) {
					s = fieldTokens.nextToken();
					if (s.startsWith("\"") && s.endsWith("\""))
						s = s.substring(1, s.length() - 1);
					fieldnames[i++] = s.trim();
				}
				break;
			}
			
			// Passing no type array makes every column VARCHAR.
			resolveCsvFields(fieldnames, null, layer);
            
			int xIndex = -1;
			int xmaxIndex = -1;
			int yminIndex = -1;
			int ymaxIndex = -1;
			int yIndex = -1;

			xIndex = layer.getFieldIndex(layer.f_x);
			yIndex = layer.getFieldIndex(layer.f_y);
			// Types 4 and 2 need four bound fields, from the layer's configured names or else
			// xmin/xmax/ymin/ymax. If any one is missing, loading fails with 303. Type 4 is stored
			// as type 3.
			if (layer.isObjectType(4) || layer.isObjectType(2)) {
				xIndex = layer.getFieldIndex(layer.f_xmin);
				xmaxIndex = layer.getFieldIndex(layer.f_xmax);
				yminIndex = layer.getFieldIndex(layer.f_ymin);
				ymaxIndex = layer.getFieldIndex(layer.f_ymax);
				if (xIndex < 0 && xmaxIndex < 0 && yminIndex < 0 && ymaxIndex < 0) {
					xIndex = layer.getFieldIndex("xmin");
					xmaxIndex = layer.getFieldIndex("xmax");
					yminIndex = layer.getFieldIndex("ymin");
					ymaxIndex = layer.getFieldIndex("ymax");
				}

				if (xIndex < 0 || xmaxIndex < 0 || yminIndex < 0 || ymaxIndex < 0)
					throw new AlovMapException(303, "Coordinate fields not found");
				if (!layer.isObjectType(2))
					layer.dataStorage.setObjectType(3);
			} else {
				layer.dataStorage.setObjectType(1);
				xIndex = layer.getFieldIndex(layer.f_x);
				yIndex = layer.getFieldIndex(layer.f_y);

				// Each fallback pair is tried only while both indices are missing, so one found
				// and one missing falls through to the 303 failure.
				if (xIndex < 0 && yIndex < 0) {
					xIndex = layer.getFieldIndex("LONG");
					yIndex = layer.getFieldIndex("LAT");
				}

				if (xIndex < 0 && yIndex < 0) {
					xIndex = layer.getFieldIndex("LONGITUDE");
					yIndex = layer.getFieldIndex("LATITUDE");
				}

				if (xIndex < 0 && yIndex < 0) {
					xIndex = layer.getFieldIndex("X");
					yIndex = layer.getFieldIndex("Y");
				}

				if (xIndex < 0 || yIndex < 0)
					throw new AlovMapException(303, "Coordinate fields not found");
			}

			Record r = null;
			// Counts added data records from 1, not file lines, since blank lines are skipped
			// without counting; this number is used in error messages.
			int currentRecord = 1;
			if(Strings.isNullOrBlank(encoding)) 
				encoding=Readers.ENCODING;
			while ((s = rd.readLine()) != null) {
				if (Strings.isNullOrBlank(s))
					continue;
				r = ParseCsvRecord(s, encoding, length);
				
				if (r == null)
					continue;
				try {
					if (layer.isObjectType(3)) {
						// prepare rectangle shape
						Shape shape = r.newShape(4);
						shape.xCoords[0] = layer.getFieldDouble(r, xIndex);
						shape.yCoords[0] = layer.getFieldDouble(r, yminIndex);
						shape.xCoords[1] = shape.xCoords[0];
						shape.yCoords[1] = layer.getFieldDouble(r, ymaxIndex);
						shape.xCoords[2] = layer.getFieldDouble(r, xmaxIndex);
						shape.yCoords[2] = shape.yCoords[1];
						shape.xCoords[3] = shape.xCoords[2];
						shape.yCoords[3] = shape.yCoords[0];
					} else if (layer.isObjectType(2)) {
						// prepare line shape
						Shape shape = r.newShape(2);
						shape.xCoords[0] = layer.getFieldDouble(r, xIndex);
						shape.yCoords[0] = layer.getFieldDouble(r, yminIndex);
						shape.xCoords[1] = layer.getFieldDouble(r, xmaxIndex);
						shape.yCoords[1] = layer.getFieldDouble(r, ymaxIndex);
					} else {
						// prepare point shape
						Shape shape = r.newShape(1);
						shape.xCoords[0] = layer.getFieldDouble(r, xIndex);
						shape.yCoords[0] = layer.getFieldDouble(r, yIndex);
					}
				} catch (Exception ex) {
					// Any failure reading a coordinate stops the whole load and reports the
					// 1-based data record number.
					throw new AlovMapException(106, "Coordinate field does not contains numeric value. Line#" +currentRecord+". "+ex.getMessage());
				}
				layer.addRecord(r);
				currentRecord++;
			}

		} catch (AlovMapException e) {
			// Rethrown unchanged so codes 303 and 106 reach the caller; other exceptions, such as
			// I/O errors, are wrapped as 106.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AlovMapException(106, e.getMessage());
		} finally {
			layer.dataStorage.closeDataStorageSave();
		}

	}

}
