package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.tellanor.util.Log;
import org.tellanor.util.Strings;

/**
 * The Class LayerZoomify. A layer with images and URLs provided in the layer file for
 * fast visualization of photographic images stored in HDDs or on remote web servers. 
 */
public class LayerZoomify extends LayerVector {
	
	/** We use this id as a filter name where we keep information about zoom level */
	private static final String FILTER_LEVEL = "level";
	
	/** We use this id as a filter name where we keep information about zero zoom level */
	private static final String FILTER_ZEROLEVEL = "zerolevel";

	/** X dimension of the layer */
	double geoWidth;

	/** Y dimension of the layer */
	double geoHeight;

	/** Width of the original image, in pixels */
	double imageWidth;

	/** Height of the original image, in pixels */
	double imageHeight;

	/** Tile size in pixels */
	double tileSize;

	/** Number of pyramid levels */
	int levelCount = 0;

	/**
	 * Vectors of filters used for selection of desired level of zoomify pyramid
	 * on each zoom step
	 */
	private Vector levelFilters = new Vector();
	
	/**
	 * The images hashtable maps record index to the loaded image data
 	 */
	private Hashtable images = new Hashtable();

	/** Index of the field that keeps the names of image tiles */
	private int fieldIndex = -1;

	/** User-defined color where images must be transparent */
	public Color transparentColor = null;

	/**
	 * User-defined Transparency level: 0 - no transparency, 1..254 - partially
	 * transparent, 255 - fully transparent
	 */
	public int transparency = -1;

	/** Max screen raster pixel size in the original image pixels */
	public double maxPixelSize = 2;

	/**
	 * Instantiates a new zoomify layer
	 */
	public LayerZoomify() {
		dataStorage = new DataStorageFast();
		Renderer renderer = createDefaultRenderer();
		renderer.enabled = true;
		renderers.addElement(renderer);
	    dataStorage.setObjectType(4);
	}

	/**
	 * Sets basic characteristics
	 * @param geoWidth the geo width
	 * @param geoHeight the geo height
	 * @param imageWidth the image width
	 * @param imageHeight the image height
	 * @param tileSize the tile size
	 * @param levelCount the level count
	 */
	public void setDimensions(double geoWidth, double geoHeight,
			double imageWidth, double imageHeight, double tileSize, int levelCount) {
		this.geoWidth = geoWidth;
		this.geoHeight = geoHeight;
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.tileSize = tileSize;
		this.levelCount = levelCount;
		levelFilters.removeAllElements();
		try {
			// levelFilters.elementAt(i) selects records whose level equals i. The list is rebuilt
			// on each call.
			for (int i = 0; i < levelCount; ++i) {
				levelFilters.addElement(new FilterExpression("(level=" + i + ")", this)); //$NON-NLS-1$
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	} // setDimensions()

	/**
	 * Sets the resolution level
	 * 
	 * @param dc
	 *            the current display context
	 */
	private void setResolutionLevel(DisplayContext dc) {
		if (dc == null || levelCount < 1)
			return;

		FloatRectangle extent = dc.getLastExtent();
		Dimension mapSize = dc.getSize();

		if (extent == null || mapSize == null)
			return;

		double extLength = Math.abs(extent.x2 - extent.x);

		// the screen pixels per geographical units
		double pixelsPerUnit = mapSize.width / (extent.x2 - extent.x);
		double coeff = 1.;
		// The layer stays at the finest level when even full resolution is magnified by
		// maxPixelSize or more.
		int level = levelCount - 1; // Default
		// Walks from the finest level, halving the image resolution per step, and keeps the
		// coarsest level where one image pixel covers fewer than maxPixelSize screen pixels. For
		// example, an 8000 px image over 1000 units and an 800 px map over 100 units give 8 screen
		// pixels per unit. Level 3 of 4 yields 1.0 and is kept, and level 2 yields 2.0 and stops
		// the walk.
		for (int i = levelCount - 1; i >= 0; i--) {
			// number of image pixels per geographical unit at this level
			double imagePixelsPerUnit = (imageWidth / geoWidth) * coeff;
			double pixelsPerImagePixel = pixelsPerUnit / imagePixelsPerUnit;
			if (pixelsPerImagePixel >= maxPixelSize)
				break;
			level = i;
			coeff *= 0.5;
		}
		if (level >= levelCount) {
			level = levelCount-1;
		}
		if (level < 0)
			level = 0;

		// This replaces the previous level filter, so records of only one level pass.
		filters.put(FILTER_LEVEL, (FilterExpression) levelFilters
				.elementAt(level));
		return;
	} // setResolutionLevel()

	/** {@inheritDoc} */
	public boolean isVisibleNow(DisplayContext dc) {
		boolean result = super.isVisibleNow(dc);

		// Key map layers get their level set even when not visible.
		if (isKeyMap || result)
			setResolutionLevel(dc);
		return result;
	} // isVisibleNow()
	
	/**
	 * Loads the tile images of the records within the given extent
	 * which were not loaded yet
	 * @param extent the current window
	 */
	public void loadZoomifyImages(FloatRectangle extent) {
		// Without the image field nothing can be loaded. prepareLayer() sets this index.
		if(fieldIndex < 0)
			return; // we don`t know image path
		if(dataStorage.size() == 0)
			return; // no records
		boolean bNeedRepaint = false;
		// load image only within current cursor and update the canvas
		synchronized (dataStorage) {
			dataStorage.openDataStorage(true);
			try {
				int count = dataStorage.size();
				for(int i = 0; i < count; i++) {
					Record rec = newRecord(i);
					if (dataStorage.readRecCoords(rec, extent)) {
						if(applyFilters(rec)) {
							Integer key = new Integer(i);
							// Tiles already loaded are skipped. A failed load stores nothing, so
							// it is tried again on the next call, yet it still requests a repaint.
							if(!images.containsKey(key)) {
								String imgUrl = (String) rec.getField(fieldIndex);
								if(imgUrl == null)
									continue;
								try {
									setImageData(i, MapUtils.loadImageToByteArray(this, imgUrl));
								} catch(Exception e) {
									if (parentMap instanceof Carte) {
										Log.addMessage(306, parentMap.getName(), this,
												"Can't load raster image " + imgUrl + "  " + e.getMessage());									
									}
								}
								bNeedRepaint = true;
							}
						}
					} else {
						// Records outside the extent have their attributes skipped instead of
						// read.
						dataStorage.skipAttribute(i);
					}
					rec = null;
				}
			}catch(IOException e) {
				e.printStackTrace();
			} finally {
				dataStorage.closeDataStorage();
		    }
		}
		// if it took time to reload images, update the map
		if(bNeedRepaint) {
			if(parentMap instanceof Carte) {
				((Carte)parentMap).updateMap();
			}
		}
	}

	/** {@inheritDoc} */
	public void clear(boolean bComplete) {
		Enumeration e = images.keys();  
		while (e.hasMoreElements()) {
			byte[] img = (byte[])images.get((Integer)e.nextElement());
			img = null;
		}
		// Clearing the table releases all tile data.
		images.clear();
		super.clear(bComplete);
	}
	
	/**
	 * Stores the image data of a record
	 * @param recIndex the record index number
	 * @param imageData the image data
	 */
	protected void setImageData(int recIndex, byte[] imageData) {
	   images.put(new Integer(recIndex), imageData);
    } 
		
	/**
	 * Gets the image data of a record
	 * @param recIndex the record index number
	 * @return The image data
	 */
	protected byte[] getImageData(int recIndex) {
		return (byte[])images.get(new Integer(recIndex));
	} 
	
	/**
	 * Gets the image of the current layer
	 * @param recIndex the record index number
         * @param rec the record containing the image
         * @return The image
	 */
	protected Image getImage(int recIndex, Record rec) {
		return getImage(recIndex, rec, null); 
	}

	/**
	 * Gets the image of the current layer
	 * @param recIndex the record index number
         * @param rec the record containing the image
         * @param interest the image rectangle of interest
         * @return The image
	 */
	protected Image getImage(int recIndex, Record rec, Rectangle interest) {
		Image img = null;
		try {
			// Tiles are decoded from bytes on every call, and no Image is cached.
			img = MapUtils.createImageFromBytes(getImageData(recIndex));
			if (img != null && 
				(transparentColor != null || (transparency >= 0 && transparency < 255))
				) {
				// Transparency from 0 to 254 becomes alpha 255 - transparency.
				img = MapUtils.makeColorTransparent(img, transparentColor, 255 - transparency);
			} 
		} catch(Exception e) {
			System.out.println(">>>" + e.getMessage()); //$NON-NLS-1$
		} 
		return img;
	}
	
	/** {@inheritDoc} */
	public void prepareLayer() {
		super.prepareLayer();
		// find the field that keeps the image path
		String sName = metadata.getVal((short) 310);
		if (Strings.isNullOrBlank(sName)) {
			sName = "image"; // default field name
		}
		fieldIndex = getFieldIndex(sName);
		// A missing field leaves fieldIndex at -1, which makes loadZoomifyImages() return at once.
		if (fieldIndex < 0) {
			Log.addMessage(303, 
					parentMap.getName(),
					this,
					"Field with Image path not found. " + sName);
		}
	}

	/**
	 * Sets the transparency level
	 * @param transparency the transparency
	 */
	public void applyRasterFilters( int transparency ) {
		// This takes effect on the next getImage(), because tiles are decoded each time.
		this.transparency = transparency;
	}
	
	/** {@inheritDoc} */
	public Renderer createDefaultRenderer() {		
		return new RendererImageCatalog(this);
	}

}
