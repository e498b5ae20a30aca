package org.tellanor.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.ExDate;
import org.tellanor.util.Readers;
import org.tellanor.util.Strings;

public class Dbf implements DbfConsts {

	// Dbf header
	private int dbf_id;
	private int last_update_d, last_update_m, last_update_y;
	private int last_rec;
	private int position = -1;
	private int data_offset;
	private int rec_size;

	private StringBuffer[] records = null;

	private boolean hasmemo;
	private int filesize;
	private int numfields;
	private DataInputStream dataInput = null;

	private String encoding = null;

	public DbfFieldDef[] fielddef = null; // array of fields definitions
	
	public Dbf(InputStream _iStream, String encoding)
			throws java.io.IOException {
		this(_iStream, encoding, true);
	}

	public Dbf(InputStream _iStream, String _encoding, boolean _grabData)
			throws java.io.IOException {
		encoding = Strings.isNullOrBlank(_encoding) ? Readers.ENCODING : _encoding ;
		dataInput = new DataInputStream(_iStream);
		init();
		if (_grabData) {
			records = GrabFile();
		}
	}

	public void clear() {
		if (records != null) {
			for (int i = 0; i < records.length; i++) {
				records[i] = null;
			}
			records = null;
		}
		if (fielddef != null) {
			for (int i = 0; i < fielddef.length; i++) {
				fielddef[i] = null;
			}
			fielddef = null;
		}
	}

	public int getLastRec() {
		return last_rec;
	}
	public int getNumFields() {
		return numfields;
	}
	public int getFieldNumber(String fieldname) {
		int k = -1;
		for (int i = 0; i < numfields; i++) {
			if (fieldname.equalsIgnoreCase(fielddef[i].fieldname.toString())) {
				k = i;
				break;
			}
		}
		return k;
	}

	public StringBuffer getFieldName(int k) {
		return fielddef[k].fieldname;
	}

	public char getFieldType(int k) {
		return fielddef[k].fieldtype;
	}

	private void init() throws java.io.IOException {
		// //////////////////////////////////////////////////////////////
		// FILE HEADER:
		new DbfFileHeader(dataInput);
		// //////////////////////////////////////////////////////////////
		// FIELD DESCRIPTOR

		fielddef = new DbfFieldDef[numfields];
		int start = 1;
		for (int i = 0; i < numfields; i++) {
			fielddef[i] = new DbfFieldDef(dataInput, start);
			start += fielddef[i].fieldlen;
		}
		// ora si legge fino alla fine dell'header: finora letti
		// 32+32+numfield*32
		dataInput.skipBytes(1);
		position = -1;
	}

	private StringBuffer grabNextDbfRec() throws java.io.IOException {
		StringBuffer sb = new StringBuffer(rec_size + numfields);
		if (position >= last_rec) {
			return sb;
		}
		long skippedBytes = 1;
		do {
			char z = (char) dataInput.readUnsignedByte();
			if (z == ' ') {
				sb.append(z);
				break;
			}
			skippedBytes = dataInput.skip(rec_size - 1);
			// se è stato già skippato %skippedBytes+1% devo passare al
			// record successivo
			last_rec--;
			if (position == last_rec) {
				// last_rec è stato diminuito di uno perchè non ho letto proprio l'ultimo
				// il vero last_rec rimane memorizzato in filesize
				return sb;
			}
		} while (skippedBytes > 0);

		for (int i = 1; i < rec_size; i++) {
			sb.append((char) dataInput.readUnsignedByte());
		}
		// ora in sb c'è il record

		return sb;
	}

	private StringBuffer[] GrabFile() throws java.io.IOException {
		int count = last_rec;
		List list = new ArrayList();
		position = 0;
		while (position < last_rec) {
			list.add(grabNextDbfRec());
			position++;
		}
		position = -1;
		StringBuffer[] g = new StringBuffer[count];
		list.toArray(g);
		return g;
	}

	
	public void parseNextDbfRecord(Record rec) throws java.io.IOException {
		position++;
		StringBuffer sb = records == null ? grabNextDbfRec() : records[position];

		try {
			if (rec == null) {
				return;
			}
			Integer inull = new Integer(0);
			Double dnull = new Double(0.0);

			String s;
			String recstring = sb == null ? "" : sb.toString();
			if ("&".equals(recstring) || recstring.length() < 1) {
				s = null;// read next rec stringa vuota
				return;
			}

			// & is EOF sign in DBF files
			// the record string varies in length
			int slenght = recstring.length();
			for (int i = 0; i < numfields; i++) {
				if (fielddef[i].fieldstart > slenght) {
					s = "";
				} else {
					s = recstring.substring(fielddef[i].fieldstart, fielddef[i].fieldstart + fielddef[i].fieldlen).trim();
				}
				switch (fielddef[i].fieldtype) {
					case 'C':
						rec.setField(i, Readers.Read2Unicode(s, encoding).trim());
						break;
					case 'D':
						rec.setField(i, ExDate.parseDBFstring(s));
						break;
					case 'F':
					case 'N':
					case 'I':
						// check se il campo è <I> oppure <N> o <F> conLUN decim!=0
						if (fielddef[i].fieldnumdec > 0) {
							try {
								rec.setField(i, Double.valueOf(s));
							} catch (NumberFormatException e) {
								rec.setField(i, dnull);
							}
						} else {
							try {
								rec.setField(i, Integer.valueOf(s));
							} catch (NumberFormatException e) {
								rec.setField(i, inull);
							}
						}

						break;
					case 'L':
						rec.setField(i, s);
						break;
				}
			}
			s = null;
		} finally {
			sb = null;
		}

	}

	/* ************************************* */

	public void loadToLayer(LayerVector _vl) throws AlovMapException {
		_vl.dataStorage.openDataStorageSave(true);
		try {
			int xmin_i = -1;
			int xmax_i = -1;
			int ymin_i = -1;
			int ymax_i = -1;
			int fx_i = -1;
			int fy_i = -1;
			if (_vl.isObjectType(4) || _vl.isObjectType(2)) {
				xmin_i = _vl.getFieldIndex(_vl.f_xmin);
				xmax_i = _vl.getFieldIndex(_vl.f_xmax);
				ymin_i = _vl.getFieldIndex(_vl.f_ymin);
				ymax_i = _vl.getFieldIndex(_vl.f_ymax);

				if (xmin_i < 0 && xmax_i < 0 && ymin_i < 0 && ymax_i < 0) {
					xmin_i = _vl.getFieldIndex("xmin");
					xmax_i = _vl.getFieldIndex("xmax");
					ymin_i = _vl.getFieldIndex("ymin");
					ymax_i = _vl.getFieldIndex("ymax");
				}
				if (xmin_i < 0 || xmax_i < 0 || ymin_i < 0 || ymax_i < 0) {
					throw new AlovMapException(303, "Coordinate fields not found");
				}
				if (!_vl.isObjectType(2)) {
					_vl.dataStorage.setObjectType(3);
				}
			} else { // points
				_vl.dataStorage.setObjectType(1);
				fx_i = _vl.getFieldIndex(_vl.f_x);
				fy_i = _vl.getFieldIndex(_vl.f_y);

				if (fx_i < 0 && fy_i < 0) {
					// prova a vedere se ci sono coordinate con nomi tipici
					fx_i = _vl.getFieldIndex("LONG");
					fy_i = _vl.getFieldIndex("LAT");
				}
				if (fx_i < 0 && fy_i < 0) {
					// prova a vedere se ci sono coordinate con nomi tipici
					fx_i = _vl.getFieldIndex("LONGITUDE");
					fy_i = _vl.getFieldIndex("LATITUDE");
				}
				if (fx_i < 0 && fy_i < 0) {
					// ultimo tentativo di recuperare le coordinate
					// prova a vedere se ce ne sono alcune tipiche
					fx_i = _vl.getFieldIndex("X");
					fy_i = _vl.getFieldIndex("Y");
				}
				if (fx_i < 0 || fy_i < 0) {
					throw new AlovMapException(303, "Coordinate fields not found");
				}
			}

			Record rec = null;
			int recnum = records.length;
			int fields = getNumFields();
			for (int i = 0; i < recnum; i++) {
				rec = new Record(fields);
				parseNextDbfRecord(rec);
				if (records[position] == null || records[position].length() < 1) {
					continue;
				}

				// geom making
				if (_vl.isObjectType(3)) {
					// rectangle from the extent fields
					Shape s = rec.newShape(4);
					s.xCoords[0] = _vl.getFieldDouble(rec, xmin_i);
					s.yCoords[0] = _vl.getFieldDouble(rec, ymin_i);
					s.xCoords[1] = s.xCoords[0];
					s.yCoords[1] = _vl.getFieldDouble(rec, ymax_i);
					s.xCoords[2] = _vl.getFieldDouble(rec, xmax_i);
					s.yCoords[2] = s.yCoords[1];
					s.xCoords[3] = s.xCoords[2];
					s.yCoords[3] = s.yCoords[0];

				} else if (_vl.isObjectType(2)) {
					Shape s = rec.newShape(2);
					s.xCoords[0] = _vl.getFieldDouble(rec, xmin_i);
					s.yCoords[0] = _vl.getFieldDouble(rec, ymin_i);
					s.xCoords[1] = _vl.getFieldDouble(rec, xmax_i);
					s.yCoords[1] = _vl.getFieldDouble(rec, ymax_i);
				} else {
					// punti;
					Shape s = rec.newShape(1);
					s.xCoords[0] = _vl.getFieldDouble(rec, fx_i);
					s.yCoords[0] = _vl.getFieldDouble(rec, fy_i);
				}
				_vl.addRecord(rec);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new AlovMapException(106, e.getMessage());
		} finally {
			_vl.dataStorage.closeDataStorageSave();
		}
	}

	/* ************************************* */

	/*************************************************************************************************
	 CLASS DBFFIELDDEF
	 *************************************************************************************************/
	public class DbfFieldDef  {
		public StringBuffer fieldname = new StringBuffer(11);
		public char fieldtype;
		public int fieldstart, fieldlen, fieldnumdec;

		DbfFieldDef(DataInputStream istr, int start_address) throws java.io.IOException {
			// 000-010 FLD_NAME
			int i = 0;
			boolean in = true;
			while (i < 11) {
				char z = (char) istr.readUnsignedByte();
				if (z <= 0 || !in) {
					if (fieldname.length() > 0) {
						in = false;
					}
				} else {
					fieldname.append(z);
				}
				i++;
			}
			// 011 - FLD_TYPE
			fieldtype = (char) istr.readUnsignedByte();

			// 012 - 015: RESERVED
			fieldstart = start_address;
			istr.skipBytes(4);

			// 016 - FLD_LEN
			// 017 - FLD_NUMDEC
			switch (fieldtype) {
				case 'M': // memo field
				case 'G':
				case 'c':
				case 'C': // character field: lunghezza di caratteri max 255 e
					// numdec 0
				case 'D': // date: sempre 8 caratteri e no decim
				case 'L': // logical : 1 caratt ? c'è spazio per risalire al valore VERO il valore è "Y" o "y" oppure "T" e "t"
					fieldlen = istr.readUnsignedByte();
					fieldnumdec = istr.readUnsignedByte();
					fieldnumdec = 0;
					break;

				case 'f': // numerico con min lenght 10 e no decim
				case 'n': // numerico con min lenght 10
				case 'F': // come il precedente
				case 'N':
					fieldlen = istr.readUnsignedByte();
					fieldnumdec = istr.readUnsignedByte();
					if (fieldnumdec == 0) {
						fieldtype = 'I';
					}
					break;
				default:
					fieldlen = istr.readUnsignedByte();
					fieldnumdec = istr.readUnsignedByte();
					break;
			}

			// 018 - 032: RESERVED
			istr.skipBytes(14);
		}

	}

	class DbfFileHeader {

		DbfFileHeader(DataInputStream istr) throws java.io.IOException {
			getDbfFileHeader(istr);
		}

		private void getDbfFileHeader(DataInputStream istr) throws java.io.IOException {
			/*
			 * 000 Valid dBASE for Windows table file; bit 0-2 indicates version number, bit 3 indicates the presence of a dBASE IV memo file; bit 4-6
			 * indicates the presence of an SQL table; bit 7 indicates the presence of any memo file (either dBASE III PLUS or dBASE IV) 001-003 Last update
			 * (YYMMDD) 004-007 Number of records in file 008-009 Header record length 010-011 Record length 012-013 Reserved, fill with 0 014 Table flags; bit
			 * 0 set on (01H) = file has structural uncompleted .MDX 015 Code page mark; 0 uses the default code page from the driver's INF file 016-031 Reserved,
			 * fill with 0 032-n Field descriptor array; the number of fields in the file determines the number of field descriptor array entries n+1 Database
			 * container; length is specified in the header record length. last byte + 1=1AH
			 */
			dbf_id = istr.readUnsignedByte();
			if (dbf_id == 0x03) {
				hasmemo = true;
			} else {
				hasmemo = false;
			}
			last_update_y = istr.readUnsignedByte();
			last_update_m = istr.readUnsignedByte();
			last_update_d = istr.readUnsignedByte();
			last_rec = Readers.readInt(istr);
			data_offset = Readers.readShort(istr);
			rec_size = Readers.readShort(istr);
			// filesize is the size to read to read all the records
			filesize = rec_size * last_rec + data_offset + 1;// il + 1 è lo zero finale della file region
			numfields = (data_offset - 32 - 1) / 32;
			if (last_rec < 0 || rec_size < 0 || data_offset < 33) {
				throw new IOException("Invalid DBF header");
			}

			istr.skipBytes(20);
		}
	}
}
