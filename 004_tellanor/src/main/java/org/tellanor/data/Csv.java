package org.tellanor.data;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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

    private static String   delims        = "\t,;";

	

    protected static Record ParseCsvRecord(String s, String encoding, int length) {
        Record r;
        r = new Record(length);
        String value;
        boolean isQuation = false;
        boolean isValQuoted = false;
        int iof;
        int i;
        s = s == null ? "" : s;
        // Values past length are ignored. If the line runs out early, the remaining fields of the
        // record stay unset.
        for (i = 0; s.length() > 0 && i < length; i++) {
            iof = -1;
            char c;
            // scan to the next delimiter outside of quotes (or to the end of the line)
            do {
                iof++;
                if (iof >= s.length())
                    break;
                c = s.charAt(iof);
                if (c == '\"') {
                    if (isQuation) {
                        isValQuoted = true;
                        isQuation = false;
                    } else
                        isQuation = true;
                }
            } while (isQuation || - 1 == delims.indexOf(c));
            if (isValQuoted) {
                // A closing quote was seen, so the first and last characters before the delimiter
                // are dropped: for "\"ab\",x", iof is 4 and value is "ab".
                value = s.substring(1, iof - 1);
                isValQuoted = false;
            } else
                value = s.substring(0, iof);
            r.setField(i, Readers.Read2Unicode(value,  encoding).trim());
            // No delimiter was found, so this was the last value on the line.
            if(iof + 1 > s.length())
                break;
            s = s.substring(iof + 1, s.length());
        }
        return r;
    }

   

	protected static void resolveCsvFields(String fieldnames[], char fieldTypes[], LayerVector layer){
		if (fieldnames == null)
			return;
		int length = fieldnames.length;
		// metadata 307: visible fields, 312: editable fields
		String fvisible = layer.metadata.getVal(307, MapUtils.language);
		if (!Strings.isNullOrBlank(fvisible))
			fvisible = new StringBuffer().append(",").append(fvisible.toUpperCase()).append(",").toString();
		String fedit = layer.metadata.getVal(312, MapUtils.language);
		if (!Strings.isNullOrBlank(fedit))
			fedit = new StringBuffer().append(",").append(fedit.toUpperCase()).append(",").toString();
		Vector fd = new Vector();
		for (int i = 0; i < length; i++) {
			if (Strings.isNullOrBlank(fieldnames[i]))
				continue;
			FieldDef tfd = new FieldDef();
			
			// Without a type array, every field gets type 12.
			if(fieldTypes==null)
				tfd.type=12;
			else
				switch (fieldTypes[i]) {
					case 'N': // Numeric
						tfd.type = 8;
						break;
					case 'F': // Float
						tfd.type = 8;
						break;
					case 'I': // Int
						tfd.type = 4;
						break;
					case 'C': // Char
					case 'L': // Logical
					case 'D': // Date
						tfd.type = 1;
						break;
					default:
						tfd.type = 0;
				}
			// Blank names are skipped, so indices stay dense in the order fields are added.
			tfd.index = fd.size();
			tfd.name = fieldnames[i];
			tfd.label = layer.metadata.getFieldAlias(tfd.name, MapUtils.language);
			// A blank visible list shows all fields, while a blank edit list makes none editable.
			tfd.visible = Strings.isNullOrBlank(fvisible)
					|| fvisible.indexOf(new StringBuffer().append(",").append(tfd.name.toUpperCase()).append(",")
							.toString()) >= 0;
			tfd.editable = !Strings.isNullOrBlank(fedit)
					&& (fedit.indexOf(new StringBuffer().append(",").append(tfd.name.toUpperCase()).append(",")
							.toString()) >= 0);
			fd.addElement(tfd);
		}
		length = fd.size();
		// Storage must be sized before the field definitions are set.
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
			
			resolveCsvFields(fieldnames, null, layer);
            
			int ix = -1;
			int ix2 = -1;
			int ixa = -1;
			int ixa2 = -1;
			int ix0a = -1;
			int ix02a = -1;

			ix = layer.getFieldIndex(layer.f_x);
			ix0a = layer.getFieldIndex(layer.f_y);
			if (layer.isObjectType(4) || layer.isObjectType(2)) {
				ix = layer.getFieldIndex(layer.f_xmin);
				ix2 = layer.getFieldIndex(layer.f_xmax);
				ixa = layer.getFieldIndex(layer.f_ymin);
				ixa2 = layer.getFieldIndex(layer.f_ymax);
				// The fixed xmin/xmax/ymin/ymax names are tried only when none of the four
				// configured fields exists.
				if (ix < 0 && ix2 < 0 && ixa < 0 && ixa2 < 0) {
					ix = layer.getFieldIndex("xmin");
					ix2 = layer.getFieldIndex("xmax");
					ixa = layer.getFieldIndex("ymin");
					ixa2 = layer.getFieldIndex("ymax");
				}

				if (ix < 0 || ix2 < 0 || ixa < 0 || ixa2 < 0)
					throw new AlovMapException(303, "Coordinate fields not found");
				// Layers of type 4 are stored as type 3 rectangles.
				if (!layer.isObjectType(2))
					layer.dataStorage.setObjectType(3);
			} else {
				layer.dataStorage.setObjectType(1);
				ix = layer.getFieldIndex(layer.f_x);
				ix0a = layer.getFieldIndex(layer.f_y);

				// Each fallback pair is tried only while both coordinate fields are still missing.
				if (ix < 0 && ix0a < 0) {
					ix = layer.getFieldIndex("LONG");
					ix0a = layer.getFieldIndex("LAT");
				}

				if (ix < 0 && ix0a < 0) {
					ix = layer.getFieldIndex("LONGITUDE");
					ix0a = layer.getFieldIndex("LATITUDE");
				}

				if (ix < 0 && ix0a < 0) {
					ix = layer.getFieldIndex("X");
					ix0a = layer.getFieldIndex("Y");
				}

				if (ix < 0 || ix0a < 0)
					throw new AlovMapException(303, "Coordinate fields not found");
			}

			Record r = null;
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
						shape.xCoords[0] = layer.getFieldDouble(r, ix);
						shape.yCoords[0] = layer.getFieldDouble(r, ixa);
						shape.xCoords[1] = shape.xCoords[0];
						shape.yCoords[1] = layer.getFieldDouble(r, ixa2);
						shape.xCoords[2] = layer.getFieldDouble(r, ix2);
						shape.yCoords[2] = shape.yCoords[1];
						shape.xCoords[3] = shape.xCoords[2];
						shape.yCoords[3] = shape.yCoords[0];
					} else if (layer.isObjectType(2)) {
						// prepare line shape
						Shape shape = r.newShape(2);
						shape.xCoords[0] = layer.getFieldDouble(r, ix);
						shape.yCoords[0] = layer.getFieldDouble(r, ixa);
						shape.xCoords[1] = layer.getFieldDouble(r, ix2);
						shape.yCoords[1] = layer.getFieldDouble(r, ixa2);
					} else {
						// prepare point shape
						Shape shape = r.newShape(1);
						shape.xCoords[0] = layer.getFieldDouble(r, ix);
						shape.yCoords[0] = layer.getFieldDouble(r, ix0a);
					}
				} catch (Exception ex) {
					// currentRecord counts added data rows from 1, not file lines; blank lines are
					// not counted.
					throw new AlovMapException(106, "Coordinate field does not contains numeric value. Line#" +currentRecord+". "+ex.getMessage());
				}
				layer.addRecord(r);
				currentRecord++;
			}

		} catch (AlovMapException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new AlovMapException(106, e.getMessage());
		} finally {
			// This runs even on failure, pairing the open call made before the try.
			layer.dataStorage.closeDataStorageSave();
		}

	}

}
