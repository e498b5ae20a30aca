package org.tellanor.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import org.tellanor.util.ExDate;
import org.tellanor.util.Readers;
import org.tellanor.util.XmlUtils;

public class Record implements Serializable {
	public FloatRectangle extent = new FloatRectangle();
	public FloatPoint centroid;
	public Vector shapes = new Vector(); // vector of Shape objects
	public Vector outline_shapes = new Vector();
	// set when a polygon contains a clockwise ring (a hole)
	public boolean isHasHole = false;
	public byte figType = 0;
	Object[] fields;
	public boolean isNotSent = true;
	public boolean isDownloading = false;
	public ExDate dateLow = null;
	public ExDate dateHigh = null;
	public boolean dateInvalid = false;
	private String id;
	/** Position in the layer's data storage; -1 until the record is stored. */
	public int index = -1;

	public Record() {
	}

	public Record(int fields_count) {
		if (fields_count > 0)
			fields = new Object[fields_count];
	}

	public String getId() {
		return id;
	}

	public void setId(String keyField) {
		this.id = keyField;
	}

	public Object getField(int id) {
		return fields[id];
	}

	public void setField(int id, Object value) {
		fields[id] = value;
	}

	/**
	 * Reads a record from a stream and creates appropriate elements.
	 * 
	 * @return the figure type of the record
	 */
	public int readFromStream(DataInputStream inStream) throws IOException {
		int c = inStream.read();
		int figuruType;
		if (c == 0xff) { // point
			Shape shape = newShape(1);
			shape.setVertex(0, inStream.readFloat(), inStream.readFloat());
			figuruType = 1;
		} else if (c == 0xfe) { // envelope
			Shape shape = newShape(4);
			float left = inStream.readFloat();
			float top = inStream.readFloat();
			float right = inStream.readFloat();
			float bottom = inStream.readFloat();
			shape.xCoords[0] = left;
			shape.yCoords[0] = top;
			shape.xCoords[1] = left;
			shape.yCoords[1] = bottom;
			shape.xCoords[2] = right;
			shape.yCoords[2] = bottom;
			shape.xCoords[3] = right;
			shape.yCoords[3] = top;
			figuruType = 4;
		} else {
			figuruType = c + 1;
			int internalType = Readers.readInt(inStream);
			int shapesQty = Readers.readInt(inStream);
			int verticesQty = 0;
			shapes.removeAllElements();
			if (internalType == 2) {
				for (int shapes_ind = 0; shapes_ind < shapesQty; shapes_ind++) {
					Shape shape = new Shape();
					int shape_points_count = readCount(inStream);
					verticesQty = addCount(verticesQty, shape_points_count); // total vertex count
														// for the merged
														// shape
					shape.xCoords = new double[shape_points_count];
					shape.yCoords = new double[shape_points_count];
					for (int i = 0; i < shape_points_count; ++i) {
						shape.xCoords[i] = Readers.readDouble(inStream);
						shape.yCoords[i] = Readers.readDouble(inStream);
					}
					shapes.addElement(shape);
					if (figuruType == 3) // polygon
						isHasHole |= shape.isClockWise();
				}
			} else if (internalType == 1) {
				// coordinates stored as shorts with per-shape offset and scale
				for (int shapes_ind = 0; shapes_ind < shapesQty; shapes_ind++) {
					Shape shape = new Shape();
					int shape_points_count = readCount(inStream);
					verticesQty = addCount(verticesQty, shape_points_count); // total vertex count
														// for the merged
														// shape
					shape.xCoords = new double[shape_points_count];
					shape.yCoords = new double[shape_points_count];
					float xmin = Readers.readFloat(inStream);
					float ymax = Readers.readFloat(inStream);
					float xscale = Readers.readFloat(inStream);
					float yscale = Readers.readFloat(inStream);
					for (int i = 0; i < shape_points_count; ++i) {
						shape.xCoords[i] = Readers.readShort(inStream)
								* xscale + xmin;
						shape.yCoords[i] = Readers.readShort(inStream)
								* yscale + ymax;
					}
					shapes.addElement(shape);
					if (figuruType == 3) // polygon
						isHasHole |= shape.isClockWise();
				}
			} else {
				for (int shapes_ind = 0; shapes_ind < shapesQty; shapes_ind++) {
					Shape shape = new Shape();
					int shape_points_count = readCount(inStream);
					verticesQty = addCount(verticesQty, shape_points_count); // total vertex count
														// for the merged
														// shape
					shape.xCoords = new double[shape_points_count];
					shape.yCoords = new double[shape_points_count];
					for (int shape_pnt_ind = 0; shape_pnt_ind < shape_points_count; ++shape_pnt_ind) {
						shape.xCoords[shape_pnt_ind] = Readers
								.readFloat(inStream);
						shape.yCoords[shape_pnt_ind] = Readers
								.readFloat(inStream);
					}
					shapes.addElement(shape);
					if (figuruType == 3) // polygon
						isHasHole |= shape.isClockWise();
				}
			}
			// ---- merge all rings into one shape when a hole is present
			if (isHasHole) {
				Shape shape = new Shape();
				shape.typeFill = 1;
				if (shapesQty > 1)
					verticesQty = addCount(verticesQty, shapesQty - 1);
				shape.xCoords = new double[verticesQty];
				shape.yCoords = new double[verticesQty];
				int count = 0;
				double zeroX = 0, zeroY = 0;
				for (int shape_ind = 0; shape_ind < shapesQty; shape_ind++) {
					Shape _shape = (Shape) shapes.elementAt(shape_ind);
					int shape_points_count = _shape.xCoords.length;
					for (int shape_pnt_ind = 0; shape_pnt_ind < shape_points_count; ++shape_pnt_ind) {
						shape.xCoords[shape_pnt_ind + count] = _shape.xCoords[shape_pnt_ind];
						shape.yCoords[shape_pnt_ind + count] = _shape.yCoords[shape_pnt_ind];
					}
					if (shape_ind != 0) {
						shape.xCoords[count + shape_points_count] = zeroX;
						shape.yCoords[count + shape_points_count] = zeroY;
						++count;
					} else if (shape_points_count > 0) {
						zeroX = _shape.xCoords[count + shape_points_count - 1];
						zeroY = _shape.yCoords[count + shape_points_count - 1];
					}
					count += shape_points_count;
				}
				// keep the rings as outlines and use the merged shape for drawing
				XmlUtils.addAll(outline_shapes, shapes);
				shapes.removeAllElements();
				shapes.addElement(shape);
			}
		}
		figType = (byte) figuruType;
		return figuruType;
	}

	private static int readCount(DataInputStream inStream) throws IOException {
		int count = Readers.readInt(inStream);
		if (count < 0)
			throw new IOException("Invalid vertex count: " + count);
		return count;
	}

	private static int addCount(int total, int count) throws IOException {
		long sum = (long) total + count;
		if (sum < 0 || sum > Integer.MAX_VALUE)
			throw new IOException("Invalid vertex count: " + sum);
		return (int) sum;
	}

	public void calculateExtent() {
		Shape shape;
		int shapesQty = shapes.size();
		double exTX1 = 0;
		double exTY1 = 0;
		double exTX2 = 0;
		double exTY2 = 0;
		extent = null;
		// Calculate MBR (based on shapes MBRs)
		for (int i = 0; i < shapesQty; i++) {
			shape = (Shape) shapes.elementAt(i);
			FloatRectangle shapeMBR = shape.calculateExtent();
			if (shapeMBR == null)
				continue;
			if (extent == null) {
				extent = shapeMBR;
				exTX1 = shapeMBR.x;
				exTY1 = shapeMBR.y;
				exTX2 = shapeMBR.x2;
				exTY2 = shapeMBR.y2;
			} else {
				exTX1 = (shapeMBR.x < exTX1) ? shapeMBR.x : exTX1;
				exTX2 = (shapeMBR.x2 > exTX2) ? shapeMBR.x2 : exTX2;
				exTY1 = (shapeMBR.y < exTY1) ? shapeMBR.y : exTY1;
				exTY2 = (shapeMBR.y2 > exTY2) ? shapeMBR.y2 : exTY2;
			}
		}
		if (extent != null) {
			extent.x = exTX1;
			extent.y = exTY1;
			extent.x2 = exTX2;
			extent.y2 = exTY2;
			centroid = new FloatPoint((exTX1 + exTX2) / 2, (exTY1 + exTY2) / 2);
		}
	}

	/**
	 * @return Center of Mass
	 */
	public FloatPoint findCenterOfMass() {
		// ---- calculate CENTEROID based on Java2D coordinate plane
		// (from bottom-left to top-right)
		// this algorithm is applicable only for simple polygons (without holes)
		double area = 0.0;
		// Then to find the position of the center of a polygon: 
		double x = 0;
		double y = 0;
		double cp = 0;
		for (int polygon = 0; polygon < shapes.size(); polygon++) {
			Shape shape = (Shape) shapes.elementAt(polygon);
			int n = shape.xCoords.length;
			for (int i = 0; i < n; i++) {
				int j = (i + 1) % n;
				area += shape.xCoords[i] * shape.yCoords[j]
						- shape.yCoords[i] * shape.xCoords[j];
				cp = shape.xCoords[i] * shape.yCoords[j]
						- shape.xCoords[j] * shape.yCoords[i];
				x += (shape.xCoords[i] + shape.xCoords[j]) * cp;
				y += (shape.yCoords[i] + shape.yCoords[j]) * cp;
			}
		}
		area = area / 2;
		FloatPoint com = new FloatPoint();
		cp = 1 / (6 * area);
		x *= cp;
		y *= cp;
		com.x = x;
		com.y = y;
		return com;
	}

	/**
	 * Adds a new shape to the record. Before start reading shape contents, this
	 * method must be called. The maximum number of the vertexes must be
	 * indicated.
	 * 
	 */
	public Shape newShape(int maxVertices) {
		Shape shape;
		shape = new Shape();
		shape.xCoords = new double[maxVertices];
		shape.yCoords = new double[maxVertices];
		shapes.addElement(shape);
		return shape;
	}

	public void setFieldValues(Object[] fields) {
		this.fields = fields;
	}

	public Object[] getFieldValues() {
		return fields;
	}

	void clear() {
		for (int i = 0, n = shapes.size(); i < n; i++) {
			Shape shape = (Shape) shapes.elementAt(i);
			shape.xCoords = null;
			shape.yCoords = null;
			shape = null;
		}
		for (int i = 0, n = outline_shapes.size(); i < n; i++) {
			Shape shape = (Shape) outline_shapes.elementAt(i);
			shape.xCoords = null;
			shape.yCoords = null;
			shape = null;
		}
		fields = null;
		extent = null;
		centroid = null;
	}

	/**
	 * Shapes as the data storages and readers see them: the rings of a polygon with a hole,
	 * kept in outline_shapes, come first, then the shapes in shapes.
	 */
	public int getShapeCount() {
		return outline_shapes.size() + shapes.size();
	}

	public Shape getShape(int i) {
		int n = outline_shapes.size();
		return (Shape) (i < n ? outline_shapes.elementAt(i) : shapes.elementAt(i - n));
	}

	/**
	 * A fill shape (typeFill 1) set after rings makes them its outlines, as readFromStream does.
	 */
	public void setShape(int i, Shape shape) {
		int n = outline_shapes.size();
		if (i < n) {
			outline_shapes.setElementAt(shape, i);
			return;
		}
		shapes.setElementAt(shape, i - n);
		if (shape.typeFill == 1 && n == 0 && i > 0) {
			for (int k = 0; k < i; k++) {
				outline_shapes.addElement(shapes.elementAt(0));
				shapes.removeElementAt(0);
			}
			isHasHole = true;
		}
	}

	public void initShapes(int count) {
		shapes.removeAllElements();
		outline_shapes.removeAllElements();
		shapes.setSize(count);
		isHasHole = false;
	}

	/**
	 * The extent is calculated from the shapes while it is unset or zero.
	 */
	public FloatRectangle getRecordExtent() {
		if (extent == null || extent.isZero())
			calculateExtent();
		return extent;
	}

	public void setRecordExtent(FloatRectangle extent) {
		this.extent = extent;
	}

	/**
	 * Joins the rings into one fill shape (typeFill 1), each ring after the first followed by a
	 * return to the last point of the first ring, so that even-odd filling leaves the holes
	 * open. Null when no ring has points.
	 */
	private static Shape mergeRings(Vector rings, int totalPoints) {
		int count = rings.size();
		if (count == 0)
			return null;
		Shape shape = new Shape();
		shape.typeFill = 1;
		shape.xCoords = new double[totalPoints + count - 1];
		shape.yCoords = new double[totalPoints + count - 1];
		Shape first = (Shape) rings.elementAt(0);
		double zeroX = first.xCoords[first.xCoords.length - 1];
		double zeroY = first.yCoords[first.yCoords.length - 1];
		int pos = 0;
		for (int k = 0; k < count; k++) {
			Shape ring = (Shape) rings.elementAt(k);
			int n = ring.xCoords.length;
			System.arraycopy(ring.xCoords, 0, shape.xCoords, pos, n);
			System.arraycopy(ring.yCoords, 0, shape.yCoords, pos, n);
			pos += n;
			if (k != 0) {
				shape.xCoords[pos] = zeroX;
				shape.yCoords[pos++] = zeroY;
			}
		}
		return shape;
	}

	/**
	 * Builds the fill shape of a polygon with holes from its rings (all shapes but a fill
	 * shape).
	 */
	public static Shape getDoughnutShape(Record rec) {
		Vector rings = new Vector();
		int total = 0;
		int count = rec.getShapeCount();
		for (int i = 0; i < count; i++) {
			Shape s = rec.getShape(i);
			if (s.typeFill != 1 && s.xCoords != null && s.xCoords.length > 0) {
				rings.addElement(s);
				total += s.xCoords.length;
			}
		}
		return mergeRings(rings, total);
	}

	/**
	 * Turns the shapes of rec, the rings of a polygon with holes holding totalPoints points, into
	 * outlines of one fill shape.
	 */
	public static void addDoughnutShape(Record rec, int totalPoints) {
		Vector rings = new Vector();
		for (int i = 0, n = rec.shapes.size(); i < n; i++) {
			Shape s = (Shape) rec.shapes.elementAt(i);
			if (s.xCoords.length > 0)
				rings.addElement(s);
		}
		Shape shape = mergeRings(rings, totalPoints);
		if (shape == null)
			return;
		rec.outline_shapes = rings;
		rec.shapes = new Vector();
		rec.shapes.addElement(shape);
		rec.isHasHole = true;
	}

	/**
	 * Reads the geometry of a record sent by the map server: the binary form of readFromStream,
	 * or, with isWKB, a little-endian length followed by Well-Known Binary.
	 *
	 * @return the figure type: 1 points, 2 lines, 3 polygons, 4 envelope
	 */
	public static int readFromStream(Record rec, DataInputStream inStream, boolean fixHoles, boolean isWKB)
			throws IOException {
		if (!isWKB)
			return rec.readFromStream(inStream);
		byte[] wkb = new byte[readCount(inStream)];
		inStream.readFully(wkb);
		rec.shapes.removeAllElements();
		int[] total = new int[1];
		int figType = readWKB(rec, ByteBuffer.wrap(wkb), total);
		if (fixHoles && figType == 3 && rec.shapes.size() > 1)
			addDoughnutShape(rec, total[0]);
		rec.figType = (byte) figType;
		return figType;
	}

	/**
	 * Adds the rings, lines or points of one WKB geometry to rec; total[0] counts the points.
	 */
	private static int readWKB(Record rec, ByteBuffer buf, int[] total) throws IOException {
		buf.order(buf.get() == 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		int code = buf.getInt();
		int type = code % 1000;
		int extra = code / 1000 == 3 ? 16 : code / 1000 > 0 ? 8 : 0;
		switch (type) {
			case 1:
				rec.newShape(1).setVertex(0, buf.getDouble(), buf.getDouble());
				buf.position(buf.position() + extra);
				total[0]++;
				return 1;
			case 2:
			case 3:
				int rings = type == 3 ? buf.getInt() : 1;
				for (int r = 0; r < rings; r++) {
					int n = buf.getInt();
					if (n < 0 || n > buf.remaining() / (16 + extra))
						throw new IOException("Invalid vertex count: " + n);
					Shape shape = rec.newShape(n);
					for (int i = 0; i < n; i++) {
						shape.setVertex(i, buf.getDouble(), buf.getDouble());
						buf.position(buf.position() + extra);
					}
					total[0] += n;
				}
				return type;
			case 4:
			case 5:
			case 6:
			case 7:
				int parts = buf.getInt(), figType = type == 7 ? 0 : type - 3;
				for (int p = 0; p < parts; p++)
					figType = Math.max(figType, readWKB(rec, buf, total));
				return figType;
			default:
				throw new IOException("Unknown WKB geometry type: " + type);
		}
	}
}
