/*
 * Loads a layer's data from the URL in its connection property "url", guided by the layer
 * metadata, which is loaded first because it can redirect the URL and supplies the text encoding
 * and the field lists. A zip archive has its members read into memory and sorted by suffix;
 * otherwise sibling files (.xml, .dbf, .mid) are opened next to the main file. The bytes or
 * streams then go to the Shp, Mif, Dbf, Csv or Gml loaders. For a .dbf table, resolveFields
 * defines the layer fields before any geometry is read, so shapes can carry attributes. Zoomify
 * layers take a separate path that builds one rectangle record per image tile from an
 * ImageProperties.xml descriptor.
 */
package org.tellanor.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tellanor.map.FieldDef;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.LayerZoomify;
import org.tellanor.map.MapUtils;
import org.tellanor.map.Meta;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.map.StreamCounter;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

public class DataProviderFile extends DataProvider {
	/**
	 * Attribute table of the load in progress: set inside loadComplete and read by resolveFields;
	 * the finally block clears it and sets it to null, so it never outlives one call. transient
	 * keeps it out of Java serialization.
	 */
	transient Dbf dbf = null;
	/**
	 * Passed unchanged to Shp.loadFromStream on both the zip and the plain-file paths.
	 */
	public boolean fixHoles = true;

	public DataProviderFile(Layer lyr) {
		super(lyr);
	}

	/**
	 * Fills the whole array by looping, because a single read may return fewer bytes. For example,
	 * with a 100-byte array, reads of 60 and then 40 bytes complete it. An end of stream before
	 * the array is full raises EOFException.
	 */
	private static void readZip(byte b[], ZipInputStream is) throws IOException {
		int len = b.length;
		int pos = 0;
		while (len > 0) {
			int l = is.read(b, pos, len);
			if (l < 0)
				throw new EOFException();
			pos += l;
			len -= l;
		}
	}

	/**
	 * Reads the current zip entry until read reports -1, which marks the end of that entry, in 8
	 * KB chunks, so the entry size need not be known in advance.
	 */
	private static byte[] readZipEntry(ZipInputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[8192];
		int l;
		while ((l = is.read(buf, 0, buf.length)) != -1)
			out.write(buf, 0, l);
		return out.toByteArray();
	}

	/**
	 * Returns "" on success and reports failures as AlovMapException codes. A JVM Error clears the
	 * layer before it is rethrown, and an OutOfMemoryError becomes code 313.
	 */
	public String loadComplete() throws AlovMapException {

		try {
			String xmlUrl = null;
			String sUrl = null;
			if (layer.connectionData != null)
				sUrl = layer.connectionData.getProperty("url");
			if (sUrl==null)
				throw new AlovMapException(105, layer.getName());
			// Tries a .tmm metadata file beside the data URL and ignores any failure, so the
			// metadata may stay unloaded. xmlUrl takes the URL the stream reports, so relative
			// paths resolve against it.
			if(layer.metadata.isNotLoaded) {
				try {
					xmlUrl = Strings.changeSuffix(sUrl, ".tmm");
					StreamCounter fxmlIS = openURL(xmlUrl);
					xmlUrl = fxmlIS.url;
					layer.metadata.loadMetadata(fxmlIS);
				} catch (Exception ex) {
				}
			}

			// get path to the tiles
			if(!layer.metadata.isNotLoaded) {
				String s = null;
				// With metadata present, key 43 (or key 123 for Zoomify) gives a path resolved
				// against the metadata file's directory, and it replaces the data URL.
				s = layer.metadata.getVal(43);
				if(layer instanceof LayerZoomify && s==null)
					s = layer.metadata.getVal(123);
				if (s!=null && xmlUrl!=null)
					sUrl = Strings.getAbsPath(Strings.extractDir(xmlUrl), s);
				if(layer instanceof LayerZoomify && s==null && xmlUrl!=null)
					sUrl = Strings.getAbsPath(Strings.extractDir(xmlUrl), "ImageProperties.xml");	// no path given - use ImageProperties.xml beside the metadata
			}
			// A non-zip URL gets its suffix from the type name under metadata key 34. An
			// unrecognised type leaves the suffix unchanged.
			if(!Strings.checkSuffix(sUrl, ".zip")) {
				String sType = layer.metadata.getStr(34);
				if (sType.equalsIgnoreCase("shapefile")){
					sUrl = Strings.changeSuffix(sUrl, ".shp");
				}else if(sType.equalsIgnoreCase("mifmid")){
					sUrl = Strings.changeSuffix(sUrl, ".mif");
				}else if(sType.equalsIgnoreCase("dbase")){
					sUrl = Strings.changeSuffix(sUrl, ".dbf");
				}else if(sType.equalsIgnoreCase("csv")){
					sUrl = Strings.changeSuffix(sUrl, ".csv");
				}else if(sType.equalsIgnoreCase("txt")){
					sUrl = Strings.changeSuffix(sUrl, ".txt");
				}else if(sType.equalsIgnoreCase("gml")){
					sUrl = Strings.changeSuffix(sUrl, ".gml");
				}
			}
			if (Strings.checkSuffix(sUrl, ".tmm") || Strings.checkSuffix(sUrl, ""))
				sUrl = Strings.changeSuffix(sUrl, ".shp");

			// A Zoomify layer must point at ImageProperties.xml and otherwise fails with code 314.
			// A .dbf URL instead continues through the normal loading path.
			if(layer instanceof LayerZoomify && !Strings.checkSuffix(sUrl, ".dbf")) {
				if(sUrl.endsWith("ImageProperties.xml")) {
					loadZoomify(sUrl);
					return "";
				} else {
					throw new AlovMapException(314, "Can't load Zoomify file "+sUrl);
				}
			}

			InputStream input = null;
			byte xmlBytes[] = null;
			byte dbfBytes[] = null;
			byte midBytes[] = null;
			byte shpBytes[] = null;
			byte mifBytes[] = null;
			byte csvBytes[] = null;
			byte b[] = null;
			InputStream is = null;
			InputStream dBaseIs = null;

			ZipInputStream zip;
			ByteArrayInputStream bis;
			try {
				try {
					input = openURL(sUrl);
				} catch (Exception e) {
					throw new AlovMapException(308, "Can't load file " + sUrl);
				}
				if (input != null) {

					String sEncoding = null;
					Meta meta = layer.metadata;

					// Archive entries are scanned in order, and only the first .dbf, .mid and
					// metadata entry is kept. Once a .shp or .mif has been taken, .shp, .mif, .csv
					// and .txt entries are no longer examined.
					if (Strings.checkSuffix(sUrl,".zip")) {
						zip = new ZipInputStream(input);
						while (true) {
							ZipEntry ze = zip.getNextEntry();
							b = null;
							if (ze != null) {
								String fName = ze.getName();
								if (dbfBytes == null && Strings.checkSuffix(fName, ".dbf")) {
									dbfBytes = readZipEntry(zip);
									b = dbfBytes;
								} else if (midBytes == null && Strings.checkSuffix(fName, ".mid")) {
									midBytes = readZipEntry(zip);
									b = midBytes;
								} else if (xmlBytes == null && (Strings.checkSuffix(fName, ".xml") || Strings.checkSuffix(fName, ".tmm"))) {
									xmlBytes = readZipEntry(zip);
									b = xmlBytes;
								} else if (shpBytes == null && mifBytes == null) {
									if (Strings.checkSuffix(fName, ".shp")) {
										shpBytes = readZipEntry(zip);
										b = shpBytes;
									} else if (Strings.checkSuffix(fName, ".mif")) {
										mifBytes = readZipEntry(zip);
										b = mifBytes;
									} else if (Strings.checkSuffix(fName, ".csv") || Strings.checkSuffix(fName, ".txt")) {
										csvBytes = readZipEntry(zip);
										b = csvBytes;
									}
								}
							}

							// The scan stops as soon as geometry plus a table (.shp/.mif with
							// .dbf, or .mif with .mid) and metadata have all been found, or when
							// the archive ends. For example, entries a.shp, a.dbf, a.xml stop
							// after the third; without an .xml entry the whole archive is read.
							if (((((shpBytes != null || mifBytes != null) && dbfBytes != null)
									|| (mifBytes != null && midBytes != null))
									&& (xmlBytes != null))
									|| (ze == null)) {
								break;
							}
						}

						zip.close();

						// Metadata from the archive is used only if nothing was loaded earlier. An
						// AlovMapException keeps its code, and any other failure is ignored.
						if (xmlBytes != null && meta.isNotLoaded) {
							bis = new ByteArrayInputStream(xmlBytes);
							try {
								meta.loadMetadata(bis);
	 						} catch(AlovMapException e) {
	 							throw new AlovMapException(e.getCode(), e.getMessage());
	 						} catch (Exception e) {
							}
							bis.close();
						}
						((LayerVector) layer).resolveMetadata();
						sEncoding = meta.getStr(305);

						// The table is parsed before the geometry so that resolveFields has set up
						// the layer fields before Shp or Mif attach attribute values.
						if (dbfBytes != null) {
							bis = new ByteArrayInputStream(dbfBytes);
							dbf = new Dbf(bis, sEncoding);
							bis.close();
							resolveFields();
						}

						// Priority is .shp first, then .mif (using the .dbf table in preference to
						// .mid), then the .dbf table alone, then .csv/.txt.
						if (shpBytes != null) {
							bis = new ByteArrayInputStream(shpBytes);
							Shp.loadFromStream(bis, dbf, (LayerVector) layer, fixHoles);
							bis.close();
						} else if (mifBytes != null) {
							// MIF loading requires MapUtils.isMIF_Enabled(); otherwise it fails
							// with code 111.
							if(MapUtils.isMIF_Enabled()) {
								bis = new ByteArrayInputStream(mifBytes);
								if (dbf != null)
									Mif.loadFromStream(bis, null, dbf, (LayerVector) layer);
								else if (midBytes != null) {
									ByteArrayInputStream bisMid = new ByteArrayInputStream(midBytes);
									Mif.loadFromStream(bis, bisMid, null, (LayerVector) layer);
									bisMid.close();
								    bisMid = null;
								}
								bis.close();
							} else {
								throw new AlovMapException(111, "MIF loader is not found.");
							}
						} else if (dbf != null) {
							dbf.loadToLayer((LayerVector) layer);
						} else if (csvBytes != null) {
							bis = new ByteArrayInputStream(csvBytes);
							Csv.loadFromStream(bis, (LayerVector) layer, sEncoding);
							bis.close();
						}
					} else {
						// For plain files, unloaded metadata is tried from a sibling .xml. Only
						// AlovMapException failures propagate.
						if (layer.metadata.isNotLoaded) {
							xmlUrl = Strings.changeSuffix(sUrl, ".xml");
							try {
								meta.loadMetadata(openURL(xmlUrl));
	 						} catch(AlovMapException e) {
	 							throw new AlovMapException(e.getCode(), e.getMessage());
	 						} catch (Exception e) {
							}
						}
						((LayerVector) layer).resolveMetadata();
						sEncoding = meta.getStr(305);
						if (Strings.checkSuffix(sUrl, ".gml")) {
							// Class.forName makes a missing Gml class produce code 111; any other
							// failure produces code 310 with Gml's message. Fields are resolved
							// after parsing because their names come from Gml.f_names.
							try {
								// make sure the GML loader is present
								String gmlClass = "org.tellanor.data.Gml";
								Class.forName(gmlClass);
								Gml.loadToLayer(input, (LayerVector) layer);
								resolveGmlFields();
							} catch(ClassNotFoundException cnf) {
								throw new AlovMapException(111, "GML loader is not found.");
							} catch (Exception e) {
								throw new AlovMapException(310, Gml.err_message);
							}
						} else if (Strings.checkSuffix(sUrl, ".csv") || Strings.checkSuffix(sUrl, ".txt")) {
							Csv.loadFromStream(input, (LayerVector)layer, sEncoding);
						} else {
							// For .shp, a missing sibling .dbf is fatal (code 308). For .mif, the
							// loader falls back to a .mid and fails only when neither can be
							// opened.
							boolean isExistDbfFile = true;
							String sDbfUrl = Strings.changeSuffix(sUrl, ".dbf");
							try {
								dBaseIs = openURL(sDbfUrl);
							} catch (Exception e) {
								isExistDbfFile = false;
								if(Strings.checkSuffix(sUrl, ".shp")) {
									throw new AlovMapException(308, "Can't load file "+sDbfUrl);
								}
							}

							if (!isExistDbfFile && Strings.checkSuffix(sUrl, ".mif")) {
								String sMidUrl = Strings.changeSuffix(sUrl, ".mid");
								try {
									is = openURL(sMidUrl);
								} catch (Exception e) {
									throw new AlovMapException(308, "Can't load file "+sDbfUrl+" or "+sMidUrl);
								}
							}

							if (dBaseIs != null && isExistDbfFile) {
								// Unlike the zip path, which reads from a byte array, this passes
								// the open stream with a third argument of true.
								dbf = new Dbf(dBaseIs, sEncoding, true);
								resolveFields();
							}

							if (Strings.checkSuffix(sUrl, ".shp")) {
								Shp.loadFromStream(input, dbf, (LayerVector)layer, fixHoles);
							} else if (Strings.checkSuffix(sUrl, ".mif")) {
								if (isExistDbfFile)
									Mif.loadFromStream(input, null, dbf, (LayerVector)layer);
								else if (is != null)
									Mif.loadFromStream(input, is, null, (LayerVector)layer);
							} else if (Strings.checkSuffix(sUrl, ".dbf")) {
								dbf.loadToLayer((LayerVector) layer);
							} else {
								// Any other suffix is rejected with code 110 and the URL.
								throw new AlovMapException(110, sUrl);
							}
						}
					}
				} // input != null
				// Reached only without an exception, including the case where openURL returned
				// null.
				layer.setLoadComplete(true);
			} catch (IOException e) {
				e.printStackTrace();
				throw new AlovMapException(309, "Can't load file " + sUrl);

			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
					}
				}
				// Runs whether loading succeeded or failed: it closes every opened stream,
				// ignoring close errors, and clears the dbf table.
				input = null;
				bis = null;
				Shp shp = null;
				if (dbf != null)
					dbf.clear();
				dbf = null;
				xmlBytes = null;
				dbfBytes = null;
				midBytes = null;
				shpBytes = null;
				mifBytes = null;
				csvBytes = null;
				b = null;
				zip = null;
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
				is = null;
				if (dBaseIs != null) {
					try {
						dBaseIs.close();
					} catch (IOException e) {
						dBaseIs = null;
					}
					dBaseIs = null;
				}
			}

		} catch (Error err) {
			layer.clear(false);
			if (err instanceof OutOfMemoryError) {
				throw new AlovMapException(313, "Not enough memory");
			}
			throw err;
		}
		return "";
	} // loadComplete

	/**
	 * Requires metadata keys 142 and 143 (origin) and keys 144 and 145 (pixel sizes, with Y
	 * negated) as numbers, and rejects zero pixel sizes with code 301. A descriptor that cannot be
	 * read or parsed gives code 308. The method returns null in every case.
	 */
	public String loadZoomify(String sUrl) throws AlovMapException {
		String err = "";
		InputStream input = null;
		boolean res = false;
		int numImages = -1;
		int numTiles = -1;
		double largeW = -1, largeH = -1, tileSize = -1;
		double imageGeoX = 59.0, imageGeoY = 38.0, imageGeoW = 75.0 - imageGeoX, imageGeoH = imageGeoY - 28.0;

		try {
			imageGeoX = Double.valueOf(layer.metadata.getVal(142));
			imageGeoY = Double.valueOf(layer.metadata.getVal(143));
			imageGeoW = Double.valueOf(layer.metadata.getVal(144));
			imageGeoH = -Double.valueOf(layer.metadata.getVal(145));
		} catch (Exception ex) {
			err = "Missed or wrong image registration parameters";
			throw new AlovMapException(301, err);
		}
		if(imageGeoW == 0.0) {
			err = "X pixel size is zero";
			throw new AlovMapException(301, err);
		}
		if(imageGeoH == 0.0) {
			err = "Y pixel size is zero";
			throw new AlovMapException(301, err);
		}

		try {

            input = openURL(sUrl);
			XmlElement root = XmlUtils.parseStream(input, null);			
			input.close();
			if (root != null) {
				String val = root.getAttributeValue("NUMIMAGES");
				numImages = Integer.parseInt(val);
				val = root.getAttributeValue("NUMTILES");
				numTiles = Integer.parseInt(val);
				val = root.getAttributeValue("WIDTH");
				largeW = Integer.parseInt(val);
				val = root.getAttributeValue("HEIGHT");
				largeH = Integer.parseInt(val);
				val = root.getAttributeValue("TILESIZE");
				tileSize = Integer.parseInt(val);
				res = true;
			}
		} catch (Exception e) {
			err = "Can't load file " + sUrl;
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}
			throw new AlovMapException(308, err);
		}

		// Moves the origin half a pixel to the image corner, then multiplies the pixel sizes by
		// the pixel counts to get the full extent. For example, X 100, pixel width 0.5 and width
		// 1000 give X 99.75 and W 500.
		imageGeoX -= (imageGeoW / 2);
		imageGeoY += (imageGeoH / 2);
		imageGeoW *= largeW;
		imageGeoH *= largeH;

		if (!res)
			return null;

		// Edge of the image: the last column and row of tiles are clipped to these limits, with Y
		// decreasing downward from imageGeoY.
		double limX = imageGeoX + imageGeoW;
		double limY = imageGeoY - imageGeoH;

		double realTileSize = tileSize;
		int x, y, l = 0;
		int numlevels = 1;

		// Doubles the tile size until one tile covers the whole image, counting levels. For
		// example, with 256-pixel tiles and a 1000x600 image, 256, 512 and 1024 give 3 levels.
		while (realTileSize < largeW || realTileSize < largeH) {
			realTileSize *= 2;
			numlevels++;
		}

		int iDirCount = 0;
		int iImageCount = 0;
		String strMainGroupDir = Strings.extractDir(sUrl);
		strMainGroupDir += "TileGroup";

		int recCount = 0;

		FieldDef fldLevel = new FieldDef();
		fldLevel.index = 0;
		fldLevel.name = "level";
		fldLevel.type = Types.INTEGER;
		FieldDef fldPicture = new FieldDef();
		fldPicture.index = 1;
		fldPicture.name = "image";
		fldPicture.type = Types.VARCHAR;

		layer.dataStorage.initFields(2);
		layer.dataStorage.assignFields(new FieldDef[]{fldLevel, fldPicture});
		layer.objectType = 3;

		int levelCount = 0;
		layer.dataStorage.openDataStorageSave(true);

		try {
			// Level 0 is the coarsest, and the tile size halves on each pass. In the example, 1024
			// px gives a 1x1 grid, 512 px gives 2x2 (ceil(600/512)=2), and 256 px gives 4x3.
			while (l < numlevels) {

				int imgCountX = (int) (Math.ceil(largeW / realTileSize) + 0.01);
				int imgCountY = (int) (Math.ceil(largeH / realTileSize) + 0.01);

				// Geographic size of one full tile at this level, proportional to its share of the
				// image's pixels.
				double realImageGeoW = imageGeoW * (realTileSize / largeW);
				double realImageGeoH = imageGeoH * (realTileSize / largeH);

				double realX = imageGeoX;
				double realY = imageGeoY;

				y = 0;
				while (y < imgCountY) {

					double h = realImageGeoH;
					// Clips the last row so it ends at the image edge. In the example at level 1,
					// the second row covers only the remaining 88 pixels of height.
					if ((realY - h) < limY)
						h = realY - limY;
					realX = imageGeoX;
					x = 0;
					while (x < imgCountX) {

						double w = realImageGeoW;
						if ((realX + w) > limX)
							w = limX - realX;

						// Records are numbered consecutively across all levels. Each is a
						// rectangle starting at the top-left and holds the level and the tile
						// image path.
						Record rec = layer.newRecord(recCount);
						Shape shp = rec.newShape(4);

						shp.xCoords = new double[] { realX, realX + w, realX + w, realX };
						shp.yCoords = new double[] { realY, realY, realY - h, realY - h };

						// The path is TileGroup<n>/level-x-y.jpg. The group number advances after
						// every 256 images, counted in creation order across all levels.
						String fName = strMainGroupDir + iDirCount + "/" + l + "-" + x + "-" + y + ".jpg";

						rec.setFieldValues(new Object[] { new Integer(l), fName });
						recCount++;
						layer.addRecord(rec);

						if (++iImageCount > 0xff) {
							iDirCount++;
							iImageCount = 0;
						}
						realX += realImageGeoW;
						x++;
					} // while x
					realY -= realImageGeoH;
					y++;
				} // while y
				levelCount++;
				realTileSize /= 2;
				l++;
			} //while levels
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			layer.dataStorage.closeDataStorageSave();
		}

		LayerZoomify lz = (LayerZoomify) layer;
		// The layer receives the full geographic extent, the pixel size, the tile size and the
		// number of levels generated.
		lz.setDimensions(imageGeoW, imageGeoH, largeW, largeH, tileSize, levelCount);

		layer.objectType = 3;
		layer.setLoadComplete(true);
        layer.metadata.isNotLoaded = false;
        layer.metadata.loadFailed = false;
        layer.prepareLayer();
		layer.setLoadComplete(true);
		return null;
	}

	/**
	 * Each non-blank name in Gml.f_names becomes a VARCHAR field. Indexes stay contiguous because
	 * blank names are skipped. The visible list from key 307 is upper-cased and wrapped in commas
	 * so it matches whole names: "name,pop" becomes ",NAME,POP,", which matches POP but not PO. A
	 * blank list makes every field visible.
	 */
	private void resolveGmlFields() {
		if( Gml.f_names == null)
			return;
		int numFields = Gml.f_names.length;
		String sVisible = layer.metadata.getVal(307, MapUtils.language);
		if (!Strings.isNullOrBlank(sVisible))
			sVisible = ',' + sVisible.toUpperCase() + ',';
		Vector fldDefVector = new Vector();
		for (int i = 0; i < numFields; i++) {
			if(Strings.isNullOrBlank(Gml.f_names[i]))
				continue;
			FieldDef fld = new FieldDef();
			fld.type = Types.VARCHAR;
			fld.index = fldDefVector.size();
			fld.name = Gml.f_names[i];
			fld.label = layer.metadata.getFieldAlias(fld.name, MapUtils.language);
			fld.visible = (
					Strings.isNullOrBlank(sVisible)
					||
					(sVisible.indexOf("," + fld.name.toUpperCase() + ",") >= 0)
					);
			fldDefVector.addElement(fld);
		}
		numFields = fldDefVector.size();
		layer.dataStorage.initFields(numFields);
		for (int i = 0; i < numFields; i++) {
			layer.setFieldDef(i, (FieldDef) fldDefVector.elementAt(i));
		}
		LayerVector lyr = (LayerVector)layer;
		// The description and id field indexes are looked up again for the new field set, and the
		// id's text flag follows its type.
		lyr.fi_description = lyr.getFieldIndex(lyr.f_description);
		lyr.fi_id = lyr.getFieldIndex(lyr.f_id);
		if(lyr.fi_id >= 0)
			lyr.f_id_istext = SQLConst.isText(lyr.getFieldDef(lyr.fi_id).type);
		layer.prepareLayer();
	}

	private void resolveFields() {
		int numFields = dbf == null ? 0: dbf.getNumFields();
		String sVisible = layer.metadata.getVal(307, MapUtils.language);
		if (!Strings.isNullOrBlank(sVisible))
			sVisible = ',' + sVisible.toUpperCase() + ',';
		String sEditable = layer.metadata.getVal(312, MapUtils.language);
		if (!Strings.isNullOrBlank(sEditable))
			sEditable = ',' + sEditable.toUpperCase() + ',';

		Vector fldDefVector = new Vector();
		for (int i = 0; i < numFields; i++) {
			char ctype = dbf.getFieldType(i);

			int type = Types.NULL;
			switch (ctype) {
				case 'D':
				case 'L':
				case 'C':
					type = Types.CHAR;
					break;
				case 'F':
					// Float
				case 'N':
					type = Types.DOUBLE;
					break;
				case 'I':
					type = Types.INTEGER;
					break;
			}

			if (SQLConst.isAllowedType(type)) {
				FieldDef fld = new FieldDef();
				fld.type = type;
				fld.index = fldDefVector.size();
				fld.name = dbf.getFieldName(i).toString();
				fld.label = layer.metadata.getFieldAlias(fld.name, MapUtils.language);
				fld.visible = (
						Strings.isNullOrBlank(sVisible)
						||
						(sVisible.indexOf("," + fld.name.toUpperCase() + ",") >= 0)
						);
				fld.editable = !Strings.isNullOrBlank(sEditable)
						&& (sEditable.indexOf("," + fld.name.toUpperCase() + ",") >= 0);
				// Length and decimals are read with the dbf column index i, while fld.index is the
				// position among the kept fields.
				fld.fieldlen = dbf.fielddef[i].fieldlen;
				fld.fieldnumdec = dbf.fielddef[i].fieldnumdec;
				fldDefVector.addElement(fld);
			}
		}

		numFields = fldDefVector.size();
		// Fields are installed only after filtering, so the storage is sized to the kept count,
		// and prepareLayer runs once all definitions are set.
		layer.dataStorage.initFields(numFields);
		for (int i = 0; i < numFields; i++) {
			layer.setFieldDef(i, (FieldDef) fldDefVector.elementAt(i));
		}
		LayerVector lyr = (LayerVector)layer;
		lyr.fi_description = lyr.getFieldIndex(lyr.f_description);
		lyr.fi_id = lyr.getFieldIndex(lyr.f_id);
		if(lyr.fi_id >= 0)
			lyr.f_id_istext = SQLConst.isText(lyr.getFieldDef(lyr.fi_id).type);
		layer.prepareLayer();
	}

}
