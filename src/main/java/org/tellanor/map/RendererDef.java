package org.tellanor.map;

import java.awt.Color;

/**
 * Paints every record of a layer with one symbol.
 */
public class RendererDef extends Renderer {

	public RendererDef(Layer layer) {
		super(layer);
	}

	protected void prepare() throws Exception {
		prepareSymbols(null);
		// A layer without a symbol of its own is drawn in the default one.
		if (symbols == null || symbols.length == 0) {
			Symbol s = new Symbol();
			s.label = layer.getName();
			s.prepare(layer);
			symbols = new Symbol[] { s };
		}
		isPrepared = true;
	}

	public void paintRecord(Record r, boolean selected, DisplayContext dc) {
		paintSymbol(this, r, symbols[0], selected, dc);
	}

	/**
	 * Paints a record with its symbol; a selected record gets a red outline, over its own fill
	 * when it is a point, so that a selected area does not hide what lies on it.
	 */
	static void paintSymbol(Renderer rend, Record r, Symbol s, boolean selected, DisplayContext dc) {
		if (s == null || !s.visible)
			return;
		if (selected) {
			boolean point = s.drawMarker || rend.layer.objectType == 1;
			Symbol sel = new Symbol(s.fillColor, Color.red, s.fill && point, true, s.size + 2);
			sel.style = s.style;
			sel.drawMarker = s.drawMarker;
			s = sel;
		}
		rend.defaultPaintRecord(r, s, dc);
	}
}
