/*
 * Base for the map projections. It holds the ellipsoid constants and a Properties bag that
 * subclasses read in prepare(). Its bulk helpers apply the subclass's point transform to vectors,
 * arrays, records, whole layers and rectangles. Callers must set the ellipsoid and the properties
 * and then call prepare() before transforming, because subclasses cache constants derived from
 * both. A null point result means the point cannot be mapped: vectors keep a null entry, arrays
 * keep the old value, records drop the point and rectangles fall back to a diagonal search.
 */
package org.tellanor.projections;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.tellanor.map.DataStorage;
import org.tellanor.map.FloatPoint;
import org.tellanor.map.FloatRectangle;
import org.tellanor.map.Layer;
import org.tellanor.map.LayerVector;
import org.tellanor.map.Record;
import org.tellanor.map.Shape;

public abstract class Operation
{
	// Ellipsoid parameters
	protected double a = 0.0;
	/**
	 * Before setEllipsoidParams runs, a is 0 and e, es and e1 are 1. MercatorOperation.prepare()
	 * rejects that a.
	 */
	protected double e = 1.0;
	protected double es = e*e;
	protected double e1 = 1.0;
	protected double e1s = e1*e1;
	protected double esp = 1.0;
	
	public void setEllipsoidParams(double semi_major_axis, double inv_flattening, double semi_minor_axis)
	{
		a = semi_major_axis;
		// Inverse flattening takes priority: 300 gives f ≈ 0.0033333 and es ≈ 0.0066556. If
		// neither value is positive, es keeps its previous value, and e, esp and e1 are recomputed
		// from it.
		if(inv_flattening > 0) {
			es = 2.0/inv_flattening - 1.0/inv_flattening/inv_flattening;
		} else
		if(semi_minor_axis > 0) {
			es = 1.0 - semi_minor_axis*semi_minor_axis/a/a;
		}
		e = Math.sqrt(es);
		esp = es / (1.0 - es);
		e1 = (1.0 - Math.sqrt(1.0 - es))/(1.0 + Math.sqrt(1.0 - es));
		e1s = e1*e1;
	}
	
	protected Properties properties;
	
	public Operation() {
		properties = new Properties();
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public abstract boolean prepare();
	
	double toRadians(double angdeg) {
		return angdeg * 0.01745329251994329444444444444444;
	}
	
	double toDegrees(double angrad) {
		return angrad * (180.0/Math.PI);
	}
	
	public FloatPoint transform(FloatPoint sourceData) {
        return null != sourceData ? transform(sourceData.x, sourceData.y) : null;
   }
	
	public abstract FloatPoint transform(double x, double y);
   
   public FloatPoint inverseTransform(FloatPoint sourceData) {
        return null != sourceData ? inverseTransform(sourceData.x, sourceData.y) : null;
   }
	
	public abstract FloatPoint inverseTransform(double x, double y);
	
	/**
	 * Returns a new Vector of the same size, with a null entry wherever a point was null or could
	 * not be mapped. A null input gives null.
	 */
	public Vector transform(Vector sourceData, boolean inverse) {
		Vector result = null;
		if(null != sourceData) {
			int count = sourceData.size();
			result = new Vector();
			result.setSize(count);
			for(int i = 0; i < count; i++)
				result.set(i, !inverse ? transform((FloatPoint)sourceData.elementAt(i)) : inverseTransform((FloatPoint)sourceData.elementAt(i)));
		}
		return result;
	}
	
	/**
	 * Works in place. y must be at least as long as x, and points the operation cannot map keep
	 * their original coordinates.
	 */
	public void transform(double[] x, double[] y, boolean inverse) {
		int count = x.length;
		FloatPoint fpTransform = null;
		for(int i = 0; i < count; i++) {
			fpTransform = !inverse ? transform(x[i], y[i]) : inverseTransform(x[i], y[i]);
			if(fpTransform != null) {
				x[i] = fpTransform.x;
				y[i] = fpTransform.y;
			}
		}
	}
	
	/**
	 * Transform record
	 */
	public void transform(Record record, int figType, boolean inverse) {
		if(null == record) return;
		int shapesCount = record.getShapeCount();
		FloatPoint fp = null;
		int fillIndex = -1;
		int pntTotals = 0;
		boolean bNeedGenPoints = false;
		for(int i = 0; i < shapesCount; i++) {
			Shape shape = record.getShape(i);
			if(shape.xCoords == null && shape.yCoords == null)
				continue;
			int len = shape.xCoords.length;
			Vector visiblePoints = new Vector(len);
			// Points the projection cannot map are left out, so the shape keeps only the mapped
			// points, in their original order.
			for(int j = 0; j < len; j++) {
				fp = !inverse ? transform(shape.xCoords[j], shape.yCoords[j]) : inverseTransform(shape.xCoords[j], shape.yCoords[j]);
				if(fp != null) {
					if(bNeedGenPoints) {
						bNeedGenPoints = false;
					}
					visiblePoints.add(fp);
				} else {
						if(visiblePoints.size() > 0) bNeedGenPoints = true;
				}
			}
			// Shapes with typeFill 1 are emptied and their index remembered. Only the last such
			// index survives, and that slot later receives the shape from Record.getDoughnutShape.
			if(shape.typeFill == 1) {
				visiblePoints.clear();
				fillIndex = i;
			} else
				pntTotals += visiblePoints.size();
			int size = visiblePoints.size();
			// Minimum points by figType: 1 needs one, 2 needs two, 3 and 4 need three. Shapes
			// below the minimum get null coordinates, so later calls skip them.
			if (( size > 0 && figType == 1) || 
				( size > 1 && figType == 2) ||
				( size > 2 && (figType == 3 || figType == 4))
			) {
				Enumeration enum1 = visiblePoints.elements();
				// The arrays are reallocated only when the point count changed. Otherwise the
				// mapped points overwrite the existing arrays.
				if(shape.xCoords.length != size) {
					shape.xCoords = new double[size];
					shape.yCoords = new double[size];
				}
				int j = 0;
				while(enum1.hasMoreElements()) {
					fp = (FloatPoint)enum1.nextElement();
					shape.xCoords[j] = fp.x;
					shape.yCoords[j++] = fp.y;
				}
			} else {
				shape.xCoords = null;
				shape.yCoords = null;
			}
		}
		
		if(fillIndex >= 0) {
			Shape shape = null; 
			shape = Record.getDoughnutShape(record);
			if(shape != null) 
				record.setShape(fillIndex, shape);
		}
		record.setRecordExtent(null);
		record.getRecordExtent();
	}
	
	/**
	 * Transform Layer
	 */
	public void transform2(LayerVector layer, Boolean inverse) {
		transform(layer, inverse.booleanValue());
	}
	public void transform(Layer layer, boolean inverse) {
		if(null == layer) return;
		// Records are read from a copy of the storage while the layer's own storage is opened for
		// saving, and each record is written back as soon as it is transformed.
		DataStorage dsTemp = layer.dataStorage.copy();
		dsTemp.openDataStorage(false);
		try {
			int count = layer.dataStorage.size();
			byte figType = (byte)layer.dataStorage.getObjectType();
			double xmin = 0.0;
			double ymin = 0.0;
			double xmax = 0.0;
			double ymax = 0.0;
			// Save coordinates temporarly 
			if(count > 0) layer.dataStorage.openDataStorageSaveCoordinates();
			for(int i = 0; i < count; i++) {
				Record rec = dsTemp.newRecord(i);
				dsTemp.readRecCoords(rec, null);
				transform(rec, figType, inverse);
				layer.dataStorage.saveDataStorageRec(rec, false);
				FloatRectangle extent = rec.getRecordExtent();
				// The first record seeds the bounds, with infinities clamped to ±Double.MAX_VALUE.
				// Later records widen them, ignoring infinite edges. With no records the extent
				// stays (0, 0, 0, 0).
				if(i == 0) {
					xmin = removeInfinity(extent.x);
					ymin = removeInfinity(extent.y);
					xmax = removeInfinity(extent.x2);
					ymax = removeInfinity(extent.y2);
				} else {
					if(!isInfinity(extent.x) && extent.x < xmin) xmin = extent.x;
					if(!isInfinity(extent.x2) && extent.x2 > xmax) xmax = extent.x2;
					if(!isInfinity(extent.y) && extent.y < ymin) ymin = extent.y;
					if(!isInfinity(extent.y2) && extent.y2 > ymax) ymax = extent.y2;
				}
				rec = null;
			}
			FloatRectangle rect = new FloatRectangle(xmin, ymin, xmax, ymax); 
			layer.setLayerExtent(rect);
			layer.metadata.maxExtent = rect;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			dsTemp.closeDataStorage();
			layer.dataStorage.closeDataStorageSave();
			dsTemp.clear();
			dsTemp = null;
		}
	}

	/**
	 * Maps ±infinity to ±Double.MAX_VALUE and returns every other value, NaN included, unchanged.
	 */
	private static double removeInfinity(double d) {
		if(d == Double.POSITIVE_INFINITY) {
			d = Double.MAX_VALUE;
		} else
		if(d == Double.NEGATIVE_INFINITY) {
			d = -Double.MAX_VALUE;
		}
		return d;
	}
	private static boolean isInfinity(double d) {
		if(d == Double.POSITIVE_INFINITY || d == Double.NEGATIVE_INFINITY)
			return true;
		else
			return false;
	}
	
	public FloatRectangle transform(FloatRectangle rect) {
		FloatPoint fp = null; 
		FloatPoint fp2 = null;
		double fStep = 0.2;
		fp = transform(rect.x, rect.y);
		fp2 = transform(rect.x2, rect.y2);
		if(fp != null && fp2 != null)
			return new FloatRectangle(fp.x, fp.y, fp2.x, fp2.y);
		else 
		if(fp2 == null && fp == null)
			return null;
		else {
			// Search along the diagonal for a point that can be transformed
			if(fp != null) {
				// Only the first corner was mapped, so the far end slides back along the diagonal
				// toward it in 0.2 steps (alfa 0.8, 0.6, …, about 0). The first mapped point
				// becomes the opposite corner.
				for(double fAlfa = 1 - fStep; fAlfa >= 0.0; fAlfa -= fStep) {
					if( (fp2 = transform(rect.x * (1 - fAlfa) + rect.x2 * (fAlfa),
							 rect.y * (1 - fAlfa) + rect.y2 * (fAlfa))) != null )
						return new FloatRectangle(fp.x, fp.y, fp2.x, fp2.y);
				}
			} else {
				// Only the second corner was mapped, so the near end moves toward it starting at
				// alfa 0.2.
				for(double fAlfa = fStep; fAlfa <= 1; fAlfa += fStep) {
					if( (fp = transform(rect.x * (1 - fAlfa) + rect.x2 * (fAlfa),
							 rect.y * (1 - fAlfa) + rect.y2 * (fAlfa))) != null )
						return new FloatRectangle(fp.x, fp.y, fp2.x, fp2.y);
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike transform(FloatRectangle), there is no fallback search: if either corner fails, the
	 * result is null.
	 */
	public FloatRectangle inverseTransform(FloatRectangle rect) {
		FloatPoint fp1 = inverseTransform(rect.x, rect.y);
		FloatPoint fp2 = inverseTransform(rect.x2, rect.y2);
		return (fp1 != null && fp2 != null) ? new FloatRectangle(fp1.x, fp1.y, fp2.x, fp2.y) : null;
	}
	

}
