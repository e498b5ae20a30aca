package org.tellanor.map;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.tellanor.data.DataProviderImg;
import org.tellanor.util.AlovMapException;
import org.tellanor.util.Strings;
import org.tellanor.util.Utils;

/**
 * The Class LayerRaster. It contains georeferenced raster image that can be
 * displayed in correspondence with coordinate system
 * 
 */
public class LayerRaster extends Layer {
	
	/** Fixed position on a screen (in pixels) if the layer is fixed */
	public Point fixedPosition = null;
	
	/** The color made transparent */
	public Color transparentColor = null;
	
	/** The transparency level, 0 for opaque image, 255 for transparent, negative if not set */
	public int transparency = -1;
	
	/** The image width, in pixels */
	public int imgWidth = 0;
	
	/** The image height, in pixels */
	public int imgHeight = 0;
	
	/** Max number of levels in resolution pyramid */
	public int resolutionMaxLevel = 0;
	
	/** The current level of resolution */
	public int resolutionLevel = -1;
	
	/** The WMS layers names */
	public String wmsLayers = null;
	
	/** The WMS styles names */
	public String wmsStyles = null;
	
	/** The WMS extra request parameters */
	public String wmsExtraParams = null;

	/**
	 * Image data as loaded from the source, kept in memory and not serialized.
	 */
	private transient byte[] imageBytes = null;
	private transient Image imageRaster = null;

	protected Rectangle loadedRectangle;

	/**
	 * The URL of the image where raster was loaded from, to prevent multiple
	 * loading from the same source
	 */
	public String imageUrl = null;

	/**
	 * Instantiates a new image layer
	 */
	public LayerRaster() {
		// there is no variable to hold selected records, we put null to
		// selectedRecords
		setSelection(null);
	}

	/** {@inheritDoc} */
	public void paintRecords(Vector v, Renderer rend,
			boolean selected, DisplayContext dc, int step) {

		// rend must be a RendererImage. The selected pass paints nothing.
		if (selected) {
			// for raster layers we don`t show selection
		} else {
			((RendererImage) rend).paintRecord(null, selected, dc);
		}
	}

	/** {@inheritDoc} */
	public RecordsArray paintRecords2(Renderer rend, DisplayContext dc, int step) {
		// A projection is required to place the image. The method always returns null because the
		// layer has no records.
		if (dc == null || dc.getProjection() == null || isEmpty()) {
			return null;
		}
		((RendererImage) rend).paintRecord(null, false, dc);

		return null;
	}

	/**
	 * Checks if the layer is empty
	 * 
	 * @return true, if image layer is empty
	 */
	public boolean isEmpty() {
		if (imageBytes != null)
			return false;
		if (imageRaster != null)
			return false;
		return true;
	}

	/** {@inheritDoc} */
	public void resolveMetadata() throws AlovMapException {
		super.resolveMetadata();
		boolean worldfileDefined = false;
		url = connectionData.getProperty("url");
		int xScrn = Strings.strToInt(metadata
				.getVal((short) 138), -1);
		int yScrn = Strings.strToInt(metadata
				.getVal((short) 139), -1);
		// -1 marks a missing value, so a fixed position needs both coordinates and neither can be
		// -1.
		if(xScrn != -1 && yScrn != -1) {
			this.fixedPosition = new Point(xScrn, yScrn);
		}
		// The zero checks throw only to skip setting worldfileDefined. The catch also absorbs
		// failures reading these values, leaving the flag false.
		try {
			// sometimes worldfile does exist but it may be empty. Check it
			if (metadata.getDouble((short) 144) == 0)
				throw (new AlovMapException(301,
						"X pixel size is zero."));

			if (metadata.getDouble((short) 145) == 0)
				throw (new AlovMapException(301,
						"Y pixel size is zero"));

			worldfileDefined = true;

		} catch (Exception e) {
		}
		
		// Without usable pixel sizes the layer needs an explicit extent that is neither all zero
		// nor inverted.
		if (metadata.maxExtent.isZero() && !worldfileDefined) //$NON-NLS-1$
			throw new AlovMapException(
					301,
					getName()
							+ ". Extent of raster image is not defined. You have to define either worldfile, or worldfile or extent metadata elements"); //$NON-NLS-1$
		// Image Width and Image Height
		try {
			String s = metadata.getVal((short) 146);
			if (s != null)
				imgWidth = Integer.parseInt(s);
			s = metadata.getVal((short) 147);
			if (s != null)
				imgHeight = Integer.parseInt(s);
			// resolution
			s = metadata.getVal((short) 148);
			if (s != null)
				resolutionMaxLevel = Integer.parseInt(s);
		} catch (Exception e) {
			// Any unparsable size or level reports only the layer name.
			throw new AlovMapException(301,
					getName());
		}
		// This runs after the sizes are parsed because the extent depends on them.
		calculateExtent();
		//WMS layers
		wmsLayers = metadata.getVal((short) 166);
		// WMS styles
		wmsStyles = metadata.getVal((short) 167);
		// WMS extra request parameters
		wmsExtraParams = metadata.getVal((short) 311);
	}

	/** {@inheritDoc} */
	public void prepareLayer() {
		// For local data the extent comes from metadata, and the load is marked complete before
		// super.prepareLayer() runs.
		if (!isDataOnServer) {
			this.layerExtent = metadata.maxExtent;
			this.setLoadComplete(true); // we check virtual data but it was
										// already loaded
		}
		super.prepareLayer();
	}

	/** {@inheritDoc} */
	public FloatRectangle getLayerExtent() {
		// An all-zero or inverted extent is recomputed on each call until calculateExtent()
		// succeeds.
		if (metadata.maxExtent.isZero()) {
			calculateExtent();
			layerExtent = metadata.maxExtent;
		}
		// For local data, layerExtent always mirrors metadata.maxExtent.
		if (!isDataOnServer)
			layerExtent = metadata.maxExtent;
		return layerExtent;
	}

	/**
	 * Calculate extent from the worldfile data and the image size.
	 */
	private void calculateExtent() {
		double x = metadata.getDouble((short) 142);
		double y = metadata.getDouble((short) 143);
		double sx = metadata.getDouble((short) 144);
		double sy = Math.abs(metadata.getDouble((short) 145));
		// A zero pixel size leaves maxExtent unchanged.
		if (!(sx == 0 || sy == 0)) {
			// The size is read from the image only when neither dimension is known. getWidth(null)
			// and getHeight(null) return -1 while the size is not yet available, which also leaves
			// the extent unchanged.
			if (imgWidth <= 0 && imgHeight <= 0) {
				/*
				 * there is no ImgWidth and ImgHeight attributes. The image must
				 * be already loaded
				 */
				Image img = getImage();
				if (img != null) {
					imgWidth = img.getWidth(null);
					imgHeight = img.getHeight(null);
				}
			}
			if(imgWidth>0 && imgHeight>0) { 
					// The point is taken as the centre of the top-left pixel, so the edges shift
					// by half a pixel, and the sign of the y size is ignored. For example, x =
					// 100, y = 200, pixel sizes 2 and -2 and a 50 x 30 image give left 99, top
					// 201, right 199 and bottom 141.
					metadata.maxExtent = new FloatRectangle(x - sx / 2, // xLeft
							y + sy / 2 - Math.abs((imgHeight * sy)), // yLeft
							x - sx / 2 + (imgWidth * sx), // xRight
							y + sy / 2); // yRight
			}
				
		}
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinRect(FloatRectangle rect, boolean isSingle) {
		// getLayerExtent() also refreshes layerExtent, which the following lines read directly.
		if (getLayerExtent() == null || rect == null) {
			return null;
		}
		boolean bIntersect = false;
		if (layerExtent.intersects(rect) || rect.intersects(layerExtent)) {
			// found rectangle intersects layer rect
			bIntersect = true;
		}
		if (!bIntersect)
			return null;

		// there is no difference if just checking or selecting,
		// since we just return pointer to the layer
		RecordsArray resultVect = new RecordsArray(dataStorage);
		// The result holds no records. Marking it not empty only signals that the layer itself was
		// hit.
		resultVect.setNotEmpty();
		return resultVect;
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinCircle(FloatPoint center, double radius,
			boolean isInside, boolean isSingle) {
		if (getLayerExtent() == null || center == null) {
			return null;
		}
		boolean bIntersect = false;
		// These are the offsets of the extent edges from the centre. Squared distances are
		// compared, so no square roots are needed.
		double d2 = MapUtils.sqr(radius);
		double dx1 = layerExtent.x - center.x;
		double dx2 = layerExtent.x2 - center.x;
		double dy1 = layerExtent.y - center.y;
		double dy2 = layerExtent.y2 - center.y;
		// If all four corners lie within the radius, the whole image lies in the circle.
		if (MapUtils.sqr(dx1) + MapUtils.sqr(dy1) <= d2
				&& MapUtils.sqr(dx2) + MapUtils.sqr(dy1) <= d2
				&& MapUtils.sqr(dx1) + MapUtils.sqr(dy2) <= d2
				&& MapUtils.sqr(dx2) + MapUtils.sqr(dy2) <= d2) {
			/*
			 * Rectangle is inside circle. must be returned in both case
			 * circle.inside and circle.intersects
			 */
			bIntersect = true;
		} else if (isInside) {
			/*
			 * the case of circle.inside and not all rectangle points are inside
			 */
			return null;
		} else if (layerExtent.contain(center.x, center.y)) {
			// The centre lies on the image, so the circle overlaps it even when no corner is
			// inside.
			bIntersect = true;
		} else if (MapUtils.intersectCircle(new FloatPoint(dx1, dy1),
				new FloatPoint(dx2, dy1), radius)
				|| MapUtils.intersectCircle(new FloatPoint(dx2, dy1),
						new FloatPoint(dx2, dy2), radius)
				|| MapUtils.intersectCircle(new FloatPoint(dx2, dy2),
						new FloatPoint(dx1, dy2), radius)
				|| MapUtils.intersectCircle(new FloatPoint(dx1, dy2),
						new FloatPoint(dx1, dy1), radius)) {
			// Edges are passed in centre-relative coordinates, so the circle is tested at the
			// origin.
			bIntersect = true;
		}
		if (!bIntersect)
			return null;

		// there is no difference if just checking or selecting,
		// since we just return pointer to the layer
		RecordsArray resultVect = new RecordsArray(dataStorage);
		resultVect.setNotEmpty();
		return resultVect;
	}

	/** {@inheritDoc} */
	public RecordsArray findWithinShape(Shape shape, boolean isInside, boolean isSingle) {
		if (getLayerExtent() == null || shape == null) {
			return null;
		}
		FloatPoint fpBR = new FloatPoint(layerExtent.x2, layerExtent.y);
		FloatPoint fpBL = new FloatPoint(layerExtent.x, layerExtent.y);
		FloatPoint fpTR = new FloatPoint(layerExtent.x2, layerExtent.y2);
		FloatPoint fpTL = new FloatPoint(layerExtent.x, layerExtent.y2);

		boolean bBR = Shape.containsPoint(shape, fpBR.x, fpBR.y);
		boolean bBL = Shape.containsPoint(shape, fpBL.x, fpBL.y);
		boolean bTR = Shape.containsPoint(shape, fpTR.x, fpTR.y);
		boolean bTL = Shape.containsPoint(shape, fpTL.x, fpTL.y);
		boolean bIntersect = false;
		// Inside mode needs every corner in the shape. Otherwise one corner or one crossed edge is
		// enough.
		if (isInside && bBR && bBL && bTR && bTL) {
			bIntersect = true;
		} else if (!isInside) {
			if (bBR || bBL || bTR || bTL) {
				bIntersect = true;
			} else if (MapUtils.intersectShape(fpBL, fpBR, shape)
					|| MapUtils.intersectShape(fpBR, fpTR, shape)
					|| MapUtils.intersectShape(fpTR, fpTL, shape)
					|| MapUtils.intersectShape(fpTL, fpBL, shape)
					) {
				bIntersect = true;
			}
		}
		if (!bIntersect)
			return null;
		// there is no difference if just checking or selecting,
		// since we just return pointer to the layer
		RecordsArray resultVect = new RecordsArray(dataStorage);
		resultVect.setNotEmpty();
		return resultVect;
	}

	/**
	 * Writes the layer; the image data is transient and not written
	 * @param stream
	 *            the stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}

	/**
	 * Reads the layer and reloads the raster through the data provider
	 * @param stream
	 *            the stream
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws ClassNotFoundException
	 *             the class not found exception
	 */
	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.defaultReadObject();
		// Image data is transient, so it is reloaded through the provider, which must be a
		// DataProviderImg. A load failure is only printed.
		try {
			((DataProviderImg) provider).loadRaster();
		} catch (AlovMapException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the transparency and drops the cached raster so that it is
	 * rebuilt from the image data.
	 */
	public void applyRasterFilters(int alpha) {
		transparency = alpha;
		// Only a raster that can be rebuilt from imageBytes is dropped. A raster given through
		// setRaster() keeps its previous transparency.
		if (imageBytes != null)
			// data were erased. renew imageData later
			imageRaster = null;
	}

	/**
	 * Returns current image
	 * @return the image
	 */
	public Image getImage() {
		return getImage(null);
	}

	/**
	 * Returns current image
	 * @return the image
	 */
	public Image getImage(Rectangle interest) {
		Image img = null;
		try {
			long mm = Utils.getMemoryUsage();
			// Above 51200 the cached raster is dropped, but only when imageBytes can rebuild it.
			// Caching needs usage below 41200, so between the two limits each call decodes again
			// without caching.
			if (mm > 51200) {
				// memory usage is high, drop the cached raster
				if (imageRaster != null && imageBytes != null) {
					imageRaster = null; // clear image raster if exist
					System.gc();
				}
			}

			if (imageRaster != null) {
				img = imageRaster;
			} else {
				if(imageBytes != null) {
					img = MapUtils.createImageFromBytes(imageBytes);
					// Transparency from 0 to 254 becomes alpha 255 - transparency, so 55 gives
					// 200.
					if (transparentColor != null
							|| (transparency >= 0 && transparency < 255)) {
						img = MapUtils.makeColorTransparent(img,
								transparentColor, 255 - transparency);
					}
					// cache the decoded raster only while memory usage is low
					if (mm < 41200)
						imageRaster = img;
				}
			}
		} catch (Exception e) {
			// Decoding errors are printed and the image stays null.
			System.out.println(e.getMessage()); //$NON-NLS-1$
		}
		return img;
	}

	/**
	 * Gets image source - original byte array that is kept in memory
	 * @return the image src
	 */
	public byte[] getImageSrc() {
		return imageBytes;
	}

	/**
	 * Sets raster image in bytes, also removing image raster if one exist
	 * 
	 * @param bytes
	 *            the new image
	 */
	public void setImage(byte[] bytes) {
		imageBytes = bytes;
		// Setting null bytes keeps any existing raster.
		if (bytes != null)
			imageRaster = null; // since we renew raster with new image
	}

	/**
	 * Sets raster image
	 * @param img
	 *            the new raster
	 */
	public void setRaster(Image img) {
		/*
		 * since we set image raster we clear image bytes in purpose to make
		 * proper work of isEmpty()
		 */
		imageBytes = null;
		imageRaster = img;
	}

	/**
	 * Gets image raster without any operations- otherwise call getImage
	 * @return Returns the imageRaster.
	 */
	protected Image getImageRaster() {
		return imageRaster;
	}

	/** {@inheritDoc} */
	public void clear(boolean bComplete) {
		// Both forms of the image are released before the base class clears the rest.
		imageBytes = null;
		imageRaster = null;

		super.clear(bComplete);
	}

	/** {@inheritDoc} */
	public boolean isVisibleNow(DisplayContext dc) {
		boolean res = super.isVisibleNow(dc);
		// A hidden layer drops its decoded raster when the bytes can rebuild it.
		if (!res && imageRaster != null && imageBytes != null) {
			imageRaster = null; // clear image raster if exist
			System.gc();
		}
		return res;
	}

	/** {@inheritDoc} */
	public Renderer createDefaultRenderer() {
		return new RendererImage(this);
	}
}
