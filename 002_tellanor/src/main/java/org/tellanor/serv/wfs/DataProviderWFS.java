/*
 * Serves a vector layer whose features come from a remote WFS. `loadComplete` fetches the
 * DescribeFeatureType schema, finds the feature's complex type and turns its restricted simple
 * elements into the layer's field definitions. `writeGeoStream` builds a filter from the request
 * parameters, optionally queries the WFS to fill the layer's storage, and then serialises records
 * not yet in the user's cache into one binary packet. The field definitions from `loadComplete`
 * drive both the properties requested from the WFS and the attribute encoding, so it must run
 * first.
 */
package org.tellanor.serv.wfs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.data.DataProvider;
import org.tellanor.data.Gml;
import org.tellanor.map.FieldDef;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;
import org.tellanor.ogcfilter.ComparisonOperation;
import org.tellanor.ogcfilter.Expression;
import org.tellanor.ogcfilter.Filter;
import org.tellanor.ogcfilter.SpatialOperation;
import org.tellanor.serv.OGC_WFS;
import org.tellanor.serv.UOCache;
import org.tellanor.serv.UserInfo;
import org.tellanor.serv.Utils;
import org.tellanor.serv.Writers;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.XmlElement;
import org.tellanor.util.XmlUtils;

public class DataProviderWFS extends DataProvider{
	public DataProviderWFS(Layer layer) {
		super(layer);
	}

	/**
	 * Running total of records written by every `writeGeoStream` call on this provider. It is only
	 * ever increased.
	 */
	private int recordSent = 0;

	/**
	 * Returns an empty string on success, otherwise the exception message, which may be null.
	 * Failures are printed, not thrown.
	 */
	public String loadComplete() throws AlovMapException {
		String sWarnings = "";
		try {
			String dsId = ((LayerVector) layer).tableName;
			URL url = new URL(layer.connectionData.getProperty("url") + "?"
					+ "request=DescribeFeatureType&version=1.0.0&typeName="
					+ dsId);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.setRequestMethod("GET");
			InputStream in = con.getInputStream();
			BufferedInputStream bin = new BufferedInputStream(in, 4 * 1024);
			XmlElement xe;
			try {
				xe = XmlUtils.parseStream(bin, "");
			} finally {
				bin.close();
				in.close();
				con.disconnect();
			}

			Vector fields = new Vector(); // Vector<FieldDef>
			String fieldsVisible = layer.metadata.getVal(307);
			if (!xe.getNodeName().equalsIgnoreCase("schema")) {
				throw new Exception(
						"Invalid WFS output format. XMLSchema required");
			}
			Vector v = xe.getElementsByTagName("element");
			String s = "", n;
			// Finds the top-level element named after the table and keeps its type without prefix.
			// If none matches, `s` is left as the last element's name, or "" when there are none.
			for (int i = 0; i < v.size(); i++) {
				XmlElement el = (XmlElement) v.elementAt(i);
				s = XmlUtils.getString("name", el, "");
				if (s.equalsIgnoreCase(dsId)) {
					s = withoutNamespace(XmlUtils.getString("type", el, ""));
					break;
				}
			}
			Vector cls = xe.getElementsByTagName("complexType");
			XmlElement type = null;
			// Matching ignores case, but an exact-case match ends the search. Otherwise the last
			// case-insensitive match wins.
			for (int y = 0; y < cls.size(); y++) {
				XmlElement el = (XmlElement) cls.elementAt(y);
				n = XmlUtils.getString("name", el, "");
				if (n.equalsIgnoreCase(s)) {
					type = el;
					if (n.equals(s)) {
						break;
					}
				}
			}
			if (type == null)
				throw new Exception("Element type " + s + " not found.");
			XmlElement el = type.getFirstElementByName("complexContent");
			if (el != null) {
				el = el.getFirstElementByName("extension");
				if (el != null) {
					el = el.getFirstElementByName("sequence");
					if (el == null)
						throw new Exception("sequence element missing.");
					v = el.getElementsByTagName("element");
					for (int i = 0; i < v.size(); i++) {
						XmlElement el2 = (XmlElement) v.elementAt(i);
						String sName = XmlUtils.getString("name", el2, "");
						if (sName
								.equalsIgnoreCase(((LayerVector) layer).f_geoblob))
							continue;
						String sType = XmlUtils.getString("type", el2, "");
						// Only elements with no `type` attribute and a `simpleType`/`restriction`
						// child become fields. Elements that carry a `type` attribute are skipped.
						if (Strings.isNullOrBlank(sType)) {
							el2 = el2.getFirstElementByName("simpleType");
							if (el2 != null) {
								el2 = el2.getFirstElementByName("restriction");
								if (el2 != null) {
									String sBase = XmlUtils.getString("base",
											el2, "");
									int t = 12;
									if (sBase.equalsIgnoreCase("integer")) {
										t = 4;
									} else if (sBase.equalsIgnoreCase("float")) {
										t = 6;
									}
									FieldDef def = new FieldDef();
									def.name = sName;
									def.type = t;
									// The index is the field's position among accepted elements,
									// which is also the slot it gets in `setFieldDef`.
									def.index = fields.size();
									fields.add(def);
								}
							}
						}
					}
				} else
					throw new Exception("sequence element missing.");
			} else
				throw new Exception("extension element missing.");
			int fieldCount = fields.size();
			layer.dataStorage.initFields(fieldCount);
			for (int i = 0; i < fieldCount; i++) {
				FieldDef def = (FieldDef) fields.elementAt(i);
				// A field is visible when metadata 307 is blank or contains the field name
				// followed by a comma. So "NAME,AREA," shows AREA, but "NAME,AREA" does not.
				def.visible = Strings.isNullOrBlank(fieldsVisible)
						|| fieldsVisible.toUpperCase().indexOf(def.name.toUpperCase() + ',') >= 0;
				layer.setFieldDef(i, def);
				if (def.name
						.equalsIgnoreCase(((LayerVector) layer).f_description)) {
					layer.fi_description = def.index;
				}
			}
			((LayerVector) layer).fi_id = layer.getFieldIndex(((LayerVector) layer).f_id);
			// Storage has already been initialised with zero fields by the time this is thrown. It
			// ends up as the returned warning.
			if (fieldCount == 0) {
				throw new AlovMapException(
						303, dsId
								+ ": None field to download."
								+ " Not found in table "
								+ ((LayerVector) layer).tableName);
			}
		} catch (Exception e) {
			sWarnings = e.getMessage();
			e.printStackTrace();
		}

		return sWarnings;
	}

	/**
	 * Strips one prefix, so "gml:Road" becomes "Road". A string starting with ':' is returned
	 * unchanged.
	 */
	private static String withoutNamespace(String s) {
		int i = s.indexOf(':');
		return i > 0 ? s.substring(i + 1) : s;
	}

	public void writeGeoStream(Object objUser, FloatRectangle rect,
			String sParams, DataOutputStream oss) throws AlovMapException {
		// Records are buffered because the header written to `oss` needs the packet size and
		// record count first.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(20 * 1024);
		DataOutputStream os = new DataOutputStream(bos);
		int recSent = 0;
		Filter filter;
		String lastId = "";
		WfsQuery wfsQuery;

		String sQuery = Utils.getParam(sParams, "q", null);
		String reqType = Utils.getParam(sParams, "t", "s");
		UserInfo user = (UserInfo) objUser;
		UOCache cache = user.cache;
		LayerVector lyr = (LayerVector) layer;
		filter = null;
		if (sQuery != null) {
			// Parameter `t` selects the filter. The default "s" compares the description field
			// with the raw `q` text, using `%`, `?` and `*` as wildcard, single-character and
			// escape marks.
			if (reqType.equals("s")) {
				filter = new Filter();
				ComparisonOperation op = new ComparisonOperation(206);
				filter.operation = op;
				op.wildCard = '%';
				op.escapeChar = '*';
				op.singleChar = '?';
				op.firstExpression = new Expression(5);
				op.secondExpression = new Expression(6);
				op.firstExpression.propertyName = lyr.f_description;
				op.secondExpression.literal = sQuery;
			} else if (reqType.equals("query")) {
				try {
					filter = SQLParser.getFilter(SQLParser.parse(sQuery));
				} catch (IOException e) {
					throw new AlovMapException(305,
							"Invalid query:" + sQuery);
				}
			} else { // ids
				// Any other `t` treats `q` as comma-separated feature IDs; empty tokens are
				// skipped by `StringTokenizer`.
				filter = new Filter();
				StringTokenizer tok = new StringTokenizer(sQuery, ",");
				while (tok.hasMoreTokens()) {
					String id = tok.nextToken();
					filter.featureIDs.add(id);
				}
			}
		} else if (rect != null) {
			// A bounding-box filter is used only when there is no `q`. The geometry property falls
			// back to GEOBLOB.
			filter = new Filter();
			SpatialOperation op = new SpatialOperation(310, null);
			op.bbox=rect;
			op.propertyName = Strings.isNullOrBlank(lyr.f_geoblob) ? "GEOBLOB"
					: lyr.f_geoblob;
			filter.operation = op;
		}
		if (!layer.isFullLoad) {
			// An empty `q` still builds a filter but sends no query. Query failures are only
			// printed, and whatever the storage already holds is streamed.
			if(!Strings.isNullOrBlank(sQuery)||(rect!=null&&!rect.isZero())) {
				try {
					wfsQuery = new WfsQuery();
					int fieldCount = layer.getFieldCount();
					for (int j = 0; j < fieldCount; j++) {
						wfsQuery.properties.add(layer.getFieldDef(j).name);
					}
					if (filter != null) {
						wfsQuery.filter = filter;
					}
					wfsQuery.dsId = lyr.tableName;
					XmlElement gml = OGC_WFS.queryWFS(layer.connectionData
							.getProperty("url"), wfsQuery);
					Gml.parseGML(gml, lyr);
					layer.dataStorage.setObjectType(Gml.objectType);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Closed again in the `finally` block whatever happens below.
		layer.dataStorage.openDataStorage(true);
		try {
			int count = layer.dataStorage.size();
			int fieldCount = layer.getFieldCount();
			int shpType = layer.dataStorage.getObjectType();
			for (int i = 0; i < count; i++) {
				Record rec = lyr.newRecord(i);
				layer.dataStorage.readRecCoords(rec, null);
				layer.dataStorage.readRecAttribute(rec);
				String sRecId = lyr.getId(rec);
				if (rec.isNotSent) {
					// Only records for which `cache.put` returns true are written, so the id is
					// recorded in the user's cache as it is sent.
					if (cache.put(sRecId)) {
						lastId = sRecId;
						os.writeUTF(sRecId);
						// Each record starts with its UTF id. A point gets the 0xFF marker and two
						// floats from `DataOutputStream`. Other shapes get `shpType-1`, an int 0,
						// the part count, and per part a point count followed by x,y pairs.
						if(shpType==1) {
							Shape shp = rec.getShape(0);
							os.write(0xFF); // point record marker
							os.writeFloat((float)shp.xCoords[0]);//x longitude
							os.writeFloat((float)shp.yCoords[0]); //y latitude
							
						} else {
							os.write(shpType-1);
							Writers.writeInt4(os, 0);
							int len = rec.getShapeCount();
							Writers.writeInt4(os, len);							
							for (int j = 0; j < len; j++) {
								Shape shp = rec.getShape(j);
								int ptCount = shp.xCoords.length;
								Writers.writeInt4(os, ptCount);
								for (int k = 0; k < ptCount; k++) {
									// x longitude
									Writers.writeFloat(os, (float) shp.xCoords[k]);
									// y latitude
									Writers.writeFloat(os, (float) shp.yCoords[k]);
								}
							}
						}
						// Attributes follow in field order, each written according to its field
						// type.
						for (int j = 0; j < fieldCount; j++) {
							Object obj = rec.getField(j);
							int t = layer.getFieldDef(j).type;
							switch (t) {
							case 4:
								// Values of types 4 and 6 are read as strings and parsed before
								// writing; an empty one goes on as null, which is written as 0.
								obj = Strings.isNullOrBlank((String) obj) ? null : Integer.valueOf((String) obj);
								break;
							case 6:
								obj = Strings.isNullOrBlank((String) obj) ? null : Float.valueOf((String) obj);
								break;
							default:
								break;
							}
							Writers.writeObject(os, obj, t);
						}
						recSent++;
						rec.isNotSent = false;
					}
				}
			}
			// A non-empty packet ends with the last id and a zero byte. `oss` receives int 0, the
			// size plus 4 and the record count before the bytes. An empty result sends just two
			// zero ints.
			if (recSent > 0) {
				os.writeUTF(lastId);
				recordSent += recSent;
				os.write(0);
				byte[] bytes = bos.toByteArray();
				int sizePacket = bytes.length;

				Writers.writeInt4(oss, 0);
				Writers.writeInt4(oss, sizePacket + 4);
				Writers.writeInt4(oss, recSent);

				oss.write(bytes, 0, sizePacket);
			} else {
				Writers.writeInt4(oss, 0);
				Writers.writeInt4(oss, 0);
			}
		} catch (IOException e) {
			throw new AlovMapException(209,
					"Dataset #" + layer.datasetId + "  "
							+ layer.metadata.getStr(8)
							+ ". " + "Can't write data to output stream.\n"
							+ e.getMessage());
		} finally {
			layer.dataStorage.closeDataStorage();
		}
	}

}
