package org.tellanor.map;

/**
 * Paints records with the symbol that their value in one field selects: with equal 0 the symbol
 * of the same value; with equal 1 the one of the greatest value below the field's, with -1 the
 * one of the least value above it. Without a field, the first symbol whose filter expression
 * accepts the record.
 */
public class RendererGrad extends Renderer {
	/** Field whose values select the symbols. */
	public String fieldName = null;
	int fieldIndex = -1;

	public RendererGrad(Layer layer) {
		super(layer);
	}

	protected void prepare() throws Exception {
		FieldDef fd = layer.getFieldDef_(layer.getFieldIndex(fieldName));
		fieldIndex = (fd != null) ? fd.index : -1;
		if (fieldName != null && fieldIndex < 0)
			throw new Exception("  Renderer: " + name + "  " + fieldName);
		prepareSymbols(fd);
		if (symbols == null || symbols.length == 0)
			throw new Exception("  Renderer: " + name + "  " + "No Symbols");
		isPrepared = true;
	}

	Symbol findSymbol(Record rec) {
		Symbol sl = null;
		if (fieldIndex < 0) {
			for (int i = 0; i < symbols.length; i++) {
				Symbol s = symbols[i];
				if (s.value != null && (s.value.equals("") || ((FilterRecords) s.value).checkRecord(rec)))
					return s;
			}
			return null;
		}
		Object fieldValue = layer.getFieldValue(rec, fieldIndex);
		if (fieldValue == null)
			return null;
		for (int i = 0; i < symbols.length; i++) {
			Symbol s = symbols[i];
			if (MapUtils.compare(fieldValue, s.value) == equal) {
				if (sl == null || MapUtils.compare(s.value, sl.value) == equal)
					sl = s;
				if (equal == 0)
					break;
			}
		}
		return sl;
	}

	public void paintRecord(Record r, boolean selected, DisplayContext dc) {
		RendererDef.paintSymbol(this, r, findSymbol(r), selected, dc);
	}
}
