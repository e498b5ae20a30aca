/*
 * Parses the header of a MIF stream and holds the reader state that Mif's object reader continues
 * from. When a MID stream is given, the constructor scans the MIF for the "COLUMNS n" line. It
 * then reads one column definition per line until the DATA line, leaving the MIF reader positioned
 * on the first object. Column names, type codes, lengths and decimals go into parallel arrays
 * indexed by column. Any parse failure in that section is rethrown as an IOException "Invalid MIF
 * header".
 */
package org.tellanor.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.tellanor.util.Strings;

// classe x il controllo della struttura del .mif
class MifHeader {
	private static final String COLUMNS = "COLUMNS ";
	private static final String DATA = "DATA";
	
	private static final String CHAR = "CHAR(";
	private static final String SMALLINT = "SMALLINT";
	private static final String INTEGER = "INTEGER";
	private static final String FLOAT = "FLOAT";
	private static final String DECIMAL = "DECIMAL";
	private static final String DATE = "DATE";
	private static final String LOGICAL = "LOGICAL";
	
	InputStream source;
	InputStream istreamMid = null;
	/**
	 * Stays -1 when no MID stream is given or no COLUMNS line is found; 0 when the count does not
	 * parse.
	 */
	int fieldCountMid = -1;
	char[] fieldsType;
	String[] fieldNames;
	int[] fieldLens;
	int[] fieldNumDec;
	Dbf dbf = null;
	BufferedReader reader;
	BufferedReader readerMid = null;
	
	/**
	 * Overwritten by Mif for each object read: 1 point, 2 line, 3 region; -1 before any object.
	 */
	int type = -1;
	int objectNumber = 0;
	int fi_id = -1;
	
	MifHeader(InputStream _istream, InputStream _istreamMid, Dbf _dbf, int _iId) throws IOException {
		source = _istream;
		istreamMid = _istreamMid;
		dbf = _dbf;
		fi_id = _iId;
		// Both readers decode with the platform default charset.
		InputStreamReader isr = new InputStreamReader(source) ;
		reader = new BufferedReader(isr, 2048);

		if (_istreamMid != null) {
			InputStreamReader isrMid = new InputStreamReader(istreamMid) ;
			readerMid = new BufferedReader(isrMid, 2048);
			
			try {
				setFieldCountMid();
				setFieldTypesMid();
			}catch(Exception ioe) {
				throw new IOException("Invalid MIF header", ioe);
			}
		}
	}
	
	private void setFieldCountMid() throws IOException {
		String buffer;
		// Stops at the first COLUMNS line, so the column definitions are read next by
		// setFieldTypesMid.
		while (fieldCountMid < 0 && (buffer = reader.readLine()) != null) {
			StringBuffer sb = new StringBuffer(buffer.toUpperCase());
			Strings.deleteSpaces(sb);
			String uppercase = sb.toString();
			if (uppercase.startsWith(COLUMNS)) {
				try {
					fieldCountMid = Integer.parseInt(uppercase.substring(COLUMNS.length()).trim()); 
				}catch(Exception nfe) { 
					fieldCountMid = 0;
				}
			}
		}
	}
		
	private void setFieldTypesMid() throws IOException {
		// With fieldCountMid still -1 the array allocation throws, and the constructor wraps that
		// into "Invalid MIF header"; more definition lines than the count overflow the arrays the
		// same way.
		fieldsType = new char[fieldCountMid];
		fieldNames = new String[fieldCountMid];
		fieldLens = new int[fieldCountMid];
		fieldNumDec = new int[fieldCountMid];
		String buffer;
		int i = 0;
		while((buffer = reader.readLine()) != null) {
			StringBuffer bufferSB = new StringBuffer(buffer.toUpperCase());
			Strings.deleteSpaces(bufferSB);
			String uppercase = bufferSB.toString();
			if (uppercase.startsWith(DATA)) {
				break;
			}
            int delimiterIndex = 0;
			int spaceIndex = uppercase.indexOf(' ');
			// A definition is "NAME TYPE(...)": the name is before the first space. For example,
			// "POP DECIMAL(10,2)" gives name POP, type 'F', length 10 and 2 decimals.
			String fieldTypeStr = uppercase.substring(spaceIndex + 1).trim();
			fieldNames[i] = uppercase.substring(0, spaceIndex).trim();
			fieldsType[i] = 'C';
			delimiterIndex = fieldTypeStr.indexOf('(');
			if (delimiterIndex != -1) {
				String tmpstr = fieldTypeStr.substring(delimiterIndex + 1, fieldTypeStr.length() - 1).trim();
				fieldTypeStr = fieldTypeStr.substring(0, delimiterIndex).trim();
				delimiterIndex = tmpstr.indexOf(',');
				if (delimiterIndex != -1) {
					fieldLens[i] = Strings.strToInt(tmpstr.substring(0, delimiterIndex).trim(), -1);
					fieldNumDec[i] = Strings.strToInt(tmpstr.substring(delimiterIndex + 1, tmpstr.length()).trim(), -1);
				} else {
					// "NAME CHAR(30)" gives length 30 with decimals -1; without parentheses,
					// length and decimals keep the array default 0.
					fieldLens[i] = Strings.strToInt(tmpstr, -1);
					fieldNumDec[i] = -1;
				}	
			}
			// Only INTEGER/SMALLINT map to 'I' and FLOAT/DECIMAL to 'F'; every other type, DATE
			// and LOGICAL included, keeps 'C'.
			if (fieldTypeStr.indexOf(INTEGER) >= 0 || fieldTypeStr.indexOf(SMALLINT) >= 0) {
				fieldsType[i] = 'I';
			} else if (fieldTypeStr.indexOf(FLOAT) >= 0 || fieldTypeStr.indexOf(DECIMAL) >= 0) {
				fieldsType[i] = 'F';
			}
			fieldTypeStr = null;
			i++;
		}
	}
}
