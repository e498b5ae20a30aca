package org.tellanor.map;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * Draws the image of a raster layer over its extent, or at its fixed screen position.
 */
public class RendererImage extends Renderer {

	public RendererImage(LayerRaster layer) {
		super(layer);
	}

	public void paintRecord(Record r, boolean selected, DisplayContext dc) {
		LayerRaster raster = (LayerRaster) layer;
		Image img = raster.getImage();
		if (img == null)
			return;
		if (raster.fixedPosition != null)
			dc.getDrawToGraphics().drawImage(img, raster.fixedPosition.x, raster.fixedPosition.y,
					MapUtils.getGlobalImageObserver());
		else
			drawImage(dc, img, raster.getLayerExtent());
	}

	/**
	 * Draws img stretched over the map rectangle ext, once it is produced: a filtered image (a
	 * transparent raster) is produced only as it is drawn.
	 */
	static void drawImage(DisplayContext dc, Image img, FloatRectangle ext) {
		if (img == null || ext == null)
			return;
		if (dc.getComponent() != null) {
			MediaTracker tracker = new MediaTracker(dc.getComponent());
			tracker.addImage(img, 0);
			try {
				tracker.waitForID(0);
			} catch (InterruptedException e) {
			}
		}
		Projection p = dc.getProjection();
		Graphics g = dc.getDrawToGraphics();
		int x = (int) ((ext.x + p.shift.x) * p.zoom);
		int y = (int) ((-ext.y2 + p.shift.y) * p.zoom);
		int x2 = (int) ((ext.x2 + p.shift.x) * p.zoom);
		int y2 = (int) ((-ext.y + p.shift.y) * p.zoom);
		g.drawImage(img, x, y, x2 - x, y2 - y, MapUtils.getGlobalImageObserver());
	}
}
