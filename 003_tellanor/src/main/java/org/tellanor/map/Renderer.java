package org.tellanor.map;

import java.io.Serializable;
import java.util.Vector;

/**
 *         This is an abstract class of layer renderers. Renderers are
 *         aggregated in a layer and draw its records.
 */

public abstract class Renderer implements Serializable {
	public static final int RT_DEFAULT = 0;
	public static final int RT_GRADUATED_COLOR = 1;
	public static final int RT_LABEL = 4;
	public static final int RT_CHART = 5;
	public Layer layer = null;
	public Vector themes = new Vector();
	public boolean withinZoom = false;
	public float zmin, zmax;
	public int equal = 0;
	public String name;
	public String label;
	public boolean legendVisible = true;
	public boolean enabled = true;
	public boolean allowToggle = false;
	protected Symbol[] symbols = null;
	protected boolean isPrepared = false;
	public Vector symbolsUnprepared = null;
	boolean useDefault = false;
	public int sampleHeight = 0;
	public int rendLabelHeight = 0;
	public boolean drawMarker = false;
	// draw order levels
	static final int RL_LOWEST = 10;
	static final int RL_IMAGE = 20;
	static final int RL_POLYGON = 20;
	static final int RL_LINE = 30;
	static final int RL_POINT = 40;
	static final int RL_FEATURE = 50;
	static final int RL_LABEL = 60;

	public Renderer(Layer layer) {
		this.layer = layer;
	}

	public Layer getLayer() {
		return layer;
	}

	/**
	 * Called before the records of a paint pass are painted; selected tells the selection pass.
	 */
	public void beforePaint(boolean selected, DisplayContext dc) {
	}

	/**
	 * Called after the records of a paint pass are painted.
	 */
	public void afterPaint(boolean selected, DisplayContext dc) {
	}

	/**
	 * Checks whether the renderer is prepared and visible. This test can be
	 * performed for specified display context, or for the default context,
	 * which is the context of the renderer layer container. The context is
	 * used to check the zoom and thematic map.
	 * 
	 * @param context
	 *            - a target display context or null if we need to check it
	 *            against default context (usually, for the layer's map)
	 */
	public boolean isRendererVisible(DisplayContext context) {
		if (context == null)
			context = layer.parentMap;
		return isPrepared && isVisible(context);
	}

	/**
	 * @return false by default. This method returns true if this renderer will
	 *         draw data clusters on the fly
	 */
	public boolean isDynamic() {
		return false;
	}

	/**
	 * May be overloaded to provide additional criteria for rendering
	 * 
	 */
	public boolean isVisible(DisplayContext context) {
		if (context == null)
			context = layer.parentMap;
		if (context == null)
			return false;
		if (withinZoom) {
			// draw whether within zoom
			double minzoom = context.getDistance(context.getLastExtent());
			int inzoom = (zmin > 0 && zmin > minzoom) ? -1 : ((zmax > 0 && minzoom > zmax) ? 1 : 0);
			if (inzoom != 0)
				return false;
		}
		String curtheme = layer.style;
		if (curtheme == null)
			curtheme = context.getThematicMap();
		if (themes.size() == 0 || curtheme == null
				|| themes.indexOf(curtheme) >= 0)
			return true;
		return false;
	}

	/**
	 * This method paints the record
	 */
	public abstract void paintRecord(Record r, boolean selected,
			DisplayContext context);

	protected void prepare() throws Exception {
		isPrepared = true;
	}

	public int getSymbolCount() {
		return (symbols == null) ? 0 : symbols.length;
	}

	public Symbol getSymbol(int index) {
		return (symbols == null || index < 0 || index >= symbols.length) ? null
				: symbols[index];
	}

	// prepares symbols provided by renderer
	protected void prepareSymbols(FieldDef fd) throws Exception {
		if (symbolsUnprepared == null)
			return;
		int size = symbolsUnprepared.size();
		int count = 0;
		// calculate count of valid symbols
		for (int i = 0; i < size; i++) {
			Symbol s = (Symbol) symbolsUnprepared.elementAt(i);
			s.prepare(layer);
			if (fd == null && s.valueStr == null) {
				if ((s.offsetMin != 0 || s.offsetMax != 0)
						&& layer instanceof LayerVector) // timestamp filtered
															// layer
				{
					s.value =  new FilterTime((LayerVector) layer);
					count++;
				} else {
					s.value = "";
					count++;
					break;
				}
			} else {
				int type = -1;
				if (fd != null)
					type = fd.type;
				try {
					s.setValue(s.valueStr, type, layer);
					count++;
				} catch (Exception ex) {
					System.out.println(">>. " + ex.getMessage());
					s.value = null;
				}
				s.valueStr = null;
			}
		}
		// create symbols
		symbols = new Symbol[count];
		count = 0;
		for (int i = 0; i < size; i++) {
			Symbol s = (Symbol) symbolsUnprepared.elementAt(i);
			if (s.value != null) {
				s.loadSymbolImages(layer);
				symbols[count++] = s;
			}
		}
		symbolsUnprepared.removeAllElements();
		symbolsUnprepared = null;
	}

	int getLevel() {
		int level = 100 * (layer.drawOrder + 1);
		if (layer instanceof LayerVector) {
			// 1 - points, 2 - lines, otherwise polygons
			switch (drawMarker ? 1 : layer.objectType) {
			case 1:
				return level + RL_POINT;
			case 2:
				return level + RL_LINE;
			default:
				return level + RL_POLYGON;
			}
		} else {
			return level + RL_LOWEST;
		}
	}

	/**
	 * Calculates the natural logarithm of x + 1.
	 * 
	 * @param x
	 *            double
	 * @return float, or -15000 when x + 1 is zero
	 */
	private float lg(double x) {
		double result = x + 1;
		return (result != 0) ? ((float) Math.log(result)) : -15000F;
	}

	/**
	 * Draws given record from renderer's layer onto display context (projection
	 * as context!) using given symbol.
	 */
	protected void defaultPaintRecord(Record rr, Symbol s, DisplayContext dc) {
		int shapesCount = rr.shapes.size();
		int objectType = ((LayerVector) layer).objectType;
		Projection p = dc.getProjection();
		// --- get size field value if need
		if (s.sizeFieldIndex >= 0) {
			Object sizeValue = layer.getFieldValue(rr, s.sizeFieldIndex);
			if (sizeValue != null && sizeValue instanceof Number)
				s.size = -((Number) sizeValue).intValue();
		} else if (s.useZoom) { // check whether zoom must be applied
			int dlt = s.maxSize - s.minSize;
			double k = dlt / (Math.log(p.minzoom) - Math
					.log(p.maxzoom));
			s.size = s.minSize + (int) Math.abs(Math.round(k
					* (Math.log(p.zoom) - Math.log(p.maxzoom))));
			if (s.size < s.minSize)
				s.size = s.minSize;
		}
		// --- get rotation field value if need
		if (s.rotationFieldIndex >= 0) {
			Object rotValue = layer.getFieldValue(rr, s.rotationFieldIndex);
			if (rotValue != null && rotValue instanceof Number)
				s.rotation = ((Number) rotValue).floatValue() / 180 * (float) Math.PI;
		}
		//
		if (s.drawMarker) {
			Shape.drawPoint(dc.getDrawToGraphics(), s, (int) ((rr.centroid.x + p.shift.x) * p.zoom), (int) (( - rr.centroid.y + p.shift.y) * p.zoom));
			return;
		}
		//
		if (rr.isHasHole && s.outline) { // only for polygons
			// fill the merged shape without outline, then draw the rings
			// without fill
			boolean alllowOutline = s.outline;
			if (s.fill) {
				s.outline = false;
				for (int i = 0; i < shapesCount; i++) {
					Shape currentShape = (Shape) rr.shapes.elementAt(i);
					currentShape.paintShape(dc.getDrawToGraphics(), p,
							s, objectType, dc.getSize());
				}
				s.outline = alllowOutline;
			}
			boolean allowFill = s.fill;
			s.fill = false;
			shapesCount = rr.outline_shapes.size();
			for (int i = 0; i < shapesCount; i++) {
				Shape currentShape = (Shape) rr.outline_shapes
						.elementAt(i);
				currentShape.paintShape(dc.getDrawToGraphics(), p,
						s, objectType, dc.getSize());
			}
			s.fill = allowFill;
		} else {
			for (int i = 0; i < shapesCount; i++) {
				Shape currentShape = (Shape) rr.shapes.elementAt(i);
				currentShape.paintShape(dc.getDrawToGraphics(), p, s,
						objectType, dc.getSize());
			}
		}
	}
}
