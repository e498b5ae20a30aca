package org.tellanor.map;

/**
 * Draws the tiles of a Zoomify layer, each over the extent of its record.
 */
public class RendererImageCatalog extends Renderer {

	public RendererImageCatalog(LayerZoomify layer) {
		super(layer);
	}

	public void paintRecord(Record r, boolean selected, DisplayContext dc) {
		RendererImage.drawImage(dc, ((LayerZoomify) layer).getImage(r.index, r), r.getRecordExtent());
	}
}
