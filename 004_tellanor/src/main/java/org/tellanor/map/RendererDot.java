/*
 * Scatters random dots inside each record's shapes, one dot per dotSize units of a numeric field,
 * and draws them as markers with the first symbol; prepare resolves the field and falls back to a
 * black symbol.
 */
package org.tellanor.map;

import java.awt.Color;

/**
 * Рисует для каждой записи точки в количестве = значению в поле, делённому на dotSize
 *
 */
public class RendererDot extends Renderer {
	public int fieldIndex;
	public String fieldName;
	public float dotSize;

	public RendererDot(Layer layer) {
		super(layer);
	}

	// отрисовываем запись
	public void paintRecord(Record rec, boolean selected, DisplayContext dc) {
		if(fieldIndex<0){
			return;
		}
		// Truncates, so a value of 25 with dotSize 10 gives 2 dots, and values below dotSize give
		// none.
		int dotCount=(int)(layer.getFieldDouble(rec, fieldIndex)/dotSize);
		if(!(dotSize>0) || dotCount<=0){
			return;
		}
		int shapeCount=rec.getShapeCount();
		FloatRectangle extent=rec.getRecordExtent();
		if(shapeCount==0 || !(extent.x2>extent.x) || !(extent.y2>extent.y)){
			return;
		}
		double[] xDotArray=new double[dotCount];
		double[] yDotArray=new double[dotCount];
		int i=0;
		while(i<dotCount){
			boolean inRecord=false;
			double dotX=0;
			double dotY=0;
			// Each dot is found by rejection sampling: random points in the record extent are
			// tried until one falls inside any of its shapes.
			int tries=0;
			while(!inRecord){
				// shapes that enclose no area never take a dot
				if(++tries>100000){
					return;
				}
				dotX=(extent.x2-extent.x)*Math.random() +extent.x;
				dotY=(extent.y2-extent.y)*Math.random()+extent.y;
				for(int j=0;j<shapeCount;j++){
					if(Shape.containsPoint(rec.getShape(j),dotX,dotY)){
						inRecord=true;
						break;
					}
				}
			}
			xDotArray[i]=dotX;
			yDotArray[i]=dotY;
			i++;
		}
		i=0;
		while(i<dotCount){
			Projection projection=null;
			int x;
			int y;
			projection = dc.getProjection();
			// Converts to pixels, flipping y because screen y grows downward.
			x = (int) ((xDotArray[i] + projection.shift.x) * projection.zoom);
			y = (int) ((-yDotArray[i] + projection.shift.y) * projection.zoom);
			Shape.drawPoint(dc.getDrawToGraphics(),symbols[0],x,y);
			i++;
		}

	}

	protected void prepare() throws Exception {
		FieldDef fd = layer.getFieldDef_(layer.getFieldIndex(fieldName));
		fieldIndex = fd == null ? -1 : fd.index;
		if (fieldIndex < 0 && fieldName != null) {
			throw new Exception("  Renderer: " + name + "  " +
								fieldName);
		}
		prepareSymbols(null);
		if(symbols==null || symbols.length==0){
			symbols = new Symbol[1];
			symbols[0] = new Symbol(Color.black, Color.black, true, false, 3);
		}
		// Forces marker drawing so each dot is painted as a point symbol, whatever symbol was
		// configured.
		symbols[0].drawMarker=true;
		isPrepared = true;
	}
}
