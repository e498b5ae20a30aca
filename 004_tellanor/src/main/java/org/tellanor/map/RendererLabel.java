/*
 * Draws text labels for a layer's records. paintRecord joins one or more fields into the label,
 * picks a Symbol by a style field value or by a filter expression, and sizes the font. It then
 * draws the text at the centre of the record's extent, along a line, in a framed or bulb-shaped
 * box, or as bearing and length readouts for each segment. prepare must run first: it turns field
 * names into indexes, fills in missing symbol labels and splits the house-number field list.
 * beforePaint and afterPaint wrap a paint pass and manage the state of the street modes:
 * draw-first keeps the names already drawn, and united mode holds every record until afterPaint,
 * joins same-named pieces whose ends meet, then paints the held records. Overlap avoidance relies
 * on the display context's list of used rectangles.
 */
package org.tellanor.map;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tellanor.util.Strings;

public class RendererLabel extends Renderer {

    /**
     * Layer field indexes whose values, joined by single spaces, make the label text; prepare
     * fills it from labelFieldName and refuses to finish if it ends up empty.
     */
    public int[] labelFieldIndex = null;
    /**
     * Index of the field whose value selects the symbol; prepare sets it to -1 when
     * symbolFieldName has no field definition, and paintRecord then selects symbols by filter
     * expression instead.
     */
    public int symbolFieldIndex = 0;
    /**
     * These four indexes are filled by prepare from houseNumberFieldNames in the order from-left,
     * to-left, from-right, to-right, and paintRecord reads them only when that name list is set.
     */
    public int houseFromLeftFieldIndex = 0;
    public int houseToLeftFieldIndex = 0;
    public int houseFromRightFieldIndex = 0;
    public int houseToRightFieldIndex = 0;

    public String labelFieldName = null;
    public String symbolFieldName = null;
    /**
     * Up to four field names separated by spaces, commas or semicolons giving the house number
     * ranges; null turns house numbers off.
     */
    public String houseNumberFieldNames = null;
    public String rotationFieldName = null;
    public String sizeFieldName = null;

    /**
     * -1 means no layer-wide field; a symbol's own rotation or size field index, when
     * non-negative, takes precedence in paintRecord.
     */
    protected int rotationFieldIndex = -1;
    protected int sizeFieldIndex = -1;

    public boolean drawDefault = false;
    /**
     * When true, needDraw refuses a label whose box meets an already used rectangle and reserves
     * the box of every label it lets through.
     */
    public boolean notOverlap = true;

    /**
     * Compared against Symbol.align and Symbol.style; any align above DRAW_ROTATE draws boxed
     * text, and DRAW_IN_BULB adds a pointer to the box.
     */
    private static final byte DRAW_IN_CENTROID = 0;
    private static final byte DRAW_ALONG_LINE = 1;
    private static final byte DRAW_ROTATE = 2;
    private static final byte DRAW_IN_FRAME = 3;
    private static final byte DRAW_IN_BULB = 4;

    /**
     * Two points closer than this on both axes count as the same point when street pieces are
     * joined.
     */
    static final double UNION_EPS     = 1e-5;
    /**
     * Street modes: ALL labels every record, FIRST labels each name once per paint pass, UNITED
     * holds records back and joins same-named pieces before labelling.
     */
    private static final byte STREETS_DRAW_ALL = 0;
    private static final byte STREETS_DRAW_FIRST = 1;
    private static final byte STREETS_DRAW_UNITED = 2;

    public int streetDrawingMode    = STREETS_DRAW_ALL;


    /**
     * United mode only: records held back during the pass and painted again in afterPaint.
     */
    private Vector recordsToPaint = null;
    /**
     * Triples of record, shape and label text, three entries per held record in the order they
     * were held; the shape slot may be swapped for a joined shape or set to null by prepareStreet.
     */
    private Vector recsAndStreets = null;
    /**
     * True only while afterPaint paints the held records, so paintRecord draws them instead of
     * holding them again.
     */
    private boolean unitedPainting = false;
    /**
     * Draw-first mode only: names drawn this pass, each ending in '\0'; null in the other modes.
     */
    private Vector drawedStreets = null;

    /**
     * Model-unit distances that findHouseXY adds to its caller's offsets: how far house numbers
     * sit from the line, and how far the numbered span is pulled in from each end.
     */
    static final double std_offset_from_line = 20.0;
    static final double std_offset_from_ends = 20.0;

    public RendererLabel(Layer lyr) {
        super(lyr);
    }

    /**
     * Each label field's string is followed by a space and the result is trimmed, so fields "12"
     * and "Oak" give "12 Oak", while a field yielding an empty string in the middle leaves a
     * double space. Needs labelFieldIndex set by prepare.
     */
    private String getLabelString(Record rec) {
        StringBuffer labelFields = new StringBuffer();
        for (int i = 0; i < labelFieldIndex.length; i++) {
            labelFields.append(layer.getFieldString(rec, labelFieldIndex[i])).append(" ");
        }
        return labelFields.toString().trim();
    }

    public void paintRecord(Record rec, boolean drawType, DisplayContext dc) {
        // Labels are drawn only in the pass where drawType is false.
        if (drawType) return;
        Graphics g = dc.getDrawToGraphics();
        int shapeCount = rec.getShapeCount();
        String rec_text = getLabelString(rec);
        // In draw-first mode a name already drawn this pass comes back as "", and the blank check
        // below then skips the record.
        String drawName = getDrawStreetName(rec_text);
        if (g == null || shapeCount == 0 || Strings.isNullOrBlank(drawName)) {
            return;
        }

        // During the normal pass united mode only collects the record; afterPaint calls back here
        // with unitedPainting set, and drawing goes on past this point.
        if (unitedPainting == false && streetDrawingMode == STREETS_DRAW_UNITED){
            recordsToPaint.addElement(rec);
            return;
        }


        int fromLeftHN = 0;
        int toLeftHN = 0;
        int fromRightHN = 0;
        int toRightHN = 0;

        // House numbers come from the fields' double values truncated to int; with no name list
        // all four stay 0 and none is drawn.
        if(houseNumberFieldNames != null){
            fromLeftHN = (int) layer.getFieldDouble(rec, houseFromLeftFieldIndex);
            toLeftHN = (int) layer.getFieldDouble(rec, houseToLeftFieldIndex);
            fromRightHN = (int) layer.getFieldDouble(rec, houseFromRightFieldIndex);
            toRightHN = (int) layer.getFieldDouble(rec, houseToRightFieldIndex);

        }

        Symbol sl = null;

        Symbol[] symbols = this.symbols;
        int i = 0;
        int imax = symbols.length;

        // The first symbol whose value is "" or whose filter expression accepts the record wins;
        // symbols with a null value are skipped.
        if (symbolFieldIndex < 0) {
            // no style field, look for style filter
            for (; i < imax; i++) {
                Symbol s = symbols[i];
                if (s.value != null && (s.value.equals("") || ((FilterExpression) s.value).checkRecord(rec))) {
                    sl = s;
                    break;
                }
            }
        }
        else {
            Object fieldValue = layer.getFieldValue(rec, symbolFieldIndex);

            // equal is the compare result that counts as a match. When it is 0 the first exact
            // match ends the scan. For other values the scan goes on, and a later match replaces
            // sl only if its value stands in that same relation to sl's value.
            for (; i < imax; i++) {
                Symbol s = symbols[i];
                Object symbolValue = s.value;
                int comparationResult = MapUtils.compare(fieldValue, symbolValue);
                if (comparationResult == equal) {
                    if (sl == null || MapUtils.compare(s.value, sl.value) == equal)
                        sl = s;
                    if (equal == 0) break;
                }
            }
        }

        // A missing or hidden symbol, or one without a font name, draws nothing; a font that fails
        // to load clears fontName below, so this check skips that symbol from then on.
        if (sl == null || sl.visible == false || Strings.isNullOrBlank(sl.fontName)) {
            return;
        }

        Projection dp = dc.getProjection();

        int dsize;
        int field = (sl.sizeFieldIndex >= 0) ? sl.sizeFieldIndex : sizeFieldIndex;
        // The font is rebuilt for every record when the size comes from a field or from the zoom,
        // and otherwise only while sl.font is still null.
        if (field >= 0 || sl.useZoom || sl.font == null) { // select font size
            double scaler;

            dsize = sl.size;
            if (field >= 0) {
                // The size is the field value times sl.factor, with dsize handed to objToInt as
                // the fallback.
                double d = sl.factor * Strings.objToInt(layer.getFieldValue(rec, field), dsize);
                dsize = (int)d;
            }
            else if (sl.useZoom) {
                // The size grows linearly with log zoom: at dp.maxzoom it is 0 and at dp.minzoom
                // it is maxSize - minSize, then it is raised to minSize. With minSize 8 and
                // maxSize 20, that gives 8 at maxzoom and 12 at minzoom.
                scaler = (sl.maxSize - sl.minSize) / (Math.log(dp.minzoom) - Math.log(dp.maxzoom));
                dsize = (int) Math.abs(Math.round(scaler * (Math.log(dp.zoom) - Math.log(dp.maxzoom))));
                if (dsize < sl.minSize)
                    dsize = sl.minSize;
            }

            sl.font = MapUtils.createAndVerifyFont(sl.fontName, sl.fontStyle, dsize, drawName);

            // The legend sample reuses the label font when the size is fixed and within 8..20, and
            // otherwise gets a separate font from sampleFont.
            if (sl.useZoom == false && dsize <= 20 && dsize >= 8)
                sl.sampleFont = sl.font;
            else
                sl.sampleFont = sampleFont(sl, drawName);

            if (sl.font == null) {
                System.out.println(">>Can't set font " + sl.fontName);
                sl.fontName = null;
                return;
            }
        }
        g.setFont(sl.font);
        // In draw-first mode the name counts as drawn from here on; a label along a line that
        // does not fit, or one at the centroid that would overlap another, gives it back below.
        if (drawedStreets != null)
            drawedStreets.addElement(drawName + '\0');

        // The anchor is the extent centre in screen pixels: model coordinate plus shift, times
        // zoom, with y negated so that north is up. Example: x 10, shift.x 5 and zoom 2 give 30.
        FloatPoint rec_extent = rec.getRecordExtent().getCentre();
        int textx = (int)((rec_extent.x + dp.shift.x)*dp.zoom);
        int texty = (int)((-rec_extent.y + dp.shift.y)*dp.zoom);

		FontMetrics fm = g.getFontMetrics();
		int txtw = fm.stringWidth(drawName); // width of text
		int txth = fm.getHeight(); // height of text

        // The unshifted anchor is kept so that the bulb pointer still reaches the feature after
        // position and offsets have moved the text.
        int outX = textx;
        int outY= texty;

        // For style DRAW_IN_BULB or above, each segment of each shape gets a bearing and length
        // readout at its midpoint in place of the name, and the method then returns.
        if(sl.style >= DRAW_IN_BULB){ // bulb text
			g.setColor(sl.fillColor);
            for (int k = 0; k < shapeCount; k++) {
            Shape shape = rec.getShape(k);
            if(shape.xCoords == null || shape.yCoords == null)
                continue;

            int length = shape.xCoords.length;

            double prev_phi = 0;
            for(int j = 1; j < length; j++){
                // center
                double xc = (shape.xCoords[j] + shape.xCoords[j - 1])/2;
                double yc = (shape.yCoords[j] + shape.yCoords[j - 1])/2;
                int textx1 = (int) ((xc + dp.shift.x)*dp.zoom);
                int texty1 = (int) ((-yc + dp.shift.y)*dp.zoom);

                FloatPoint p1 = new FloatPoint(shape.xCoords[j-1], shape.yCoords[j -1]);
                FloatPoint p2 = new FloatPoint(shape.xCoords[j], shape.yCoords[j]);
                double l = MapUtils.convertDistance(MapUtils.getDistance(p1, p2, 0), 2, 6);

                // This turns the math angle into a clockwise bearing from north: east gives 270
                // and then 90, north gives 0, west gives 270 and south gives 180.
                double phi = Math.atan2(p2.y - p1.y, p2.x - p1.x);
                phi = Math.toDegrees(phi) - 90;

                if(phi < 0) phi = 360 + phi;
                phi = (phi == 0) ? phi : 360 - phi;

                // At exactly DRAW_IN_BULB the readout is the bearing itself; higher styles keep
                // the previous bearing, so the readout is the turn from it, moved into 0..360.
                // Bearings 90 then 0 give -90, shown as 270.
                if (sl.style == DRAW_IN_BULB)
                    prev_phi = 0;

                double delta = phi - prev_phi;

                g.drawString(Strings.doubleToStr((delta >= 0) ? delta : delta + 360, 100) + " x " + Strings.doubleToStr(l, 10), textx1, texty1);
                prev_phi = phi;
            }
        }
        return;

        }

        // draw text
        if(sl.position != 1){
        // Screen y grows downward, so adding txth moves text down. 0 centres the text on the
        // anchor, 2 puts it right of the anchor, 3 to 5 put it below, 6 to the left, and 7 and 8
        // above. Position 1 keeps the anchor as the text's left baseline point.
        switch(sl.position){
            case 0:
                textx -= txtw/2;
                texty += txth/2;
                break;
            case 1:
                texty -= 2;
                break;
            case 2:
                texty += txth/2;
                break;
            case 3:
                texty += 2 + txth;
                break;
            case 4:
                textx -= txtw/2;
                texty += 2 + txth;
                break;
            case 5:
                textx -= txtw;
                texty += 2 + txth;
                break;
            case 6:
                textx -= txtw;
                texty += txth/2;
                break;
            case 7:
                textx -= txtw;
                texty -= 2;
                break;
            case 8:
                textx -= txtw/2;
                texty -= 2;
                break;
            default:
                break;
        }

        }

        // The symbol's pixel offsets apply after positioning, and they also move the rotation
        // centre.
        textx += sl.xOffset;
        texty += sl.yOffset;

        Shape shape = rec.getShape(0);

        double phi = 0;

        boolean transformed = false;

        // A rotation field holds degrees, which are negated and turned into radians, so 90 gives
        // -π/2; without a field the symbol's rotation is used unchanged.
        field = (sl.rotationFieldIndex >= 0) ? sl.rotationFieldIndex : rotationFieldIndex;
        if (field >= 0) {
            phi = -(MapUtils.toDoubleDef(layer.getFieldValue(rec, field), phi)/180*(float) Math.PI);
        }
        else {
            phi = sl.rotation;
        }

        if (phi != 0) transformed = true;

        Object tr = null;

        // Boxed text: the graphics are rotated about the shifted anchor when phi is non-zero, and
        // the saved transform is put back after drawing.
        if (sl.align > DRAW_ROTATE) {
				g.setColor(sl.outlineColor);
				if(transformed){
					tr = Utils2D.getTransform(g);
					Utils2D.rotateGraphics(g, textx, texty, phi);
				}

				// The bulb is a seven-point outline: the tip, then offsetY up to a neck offsetX
				// wide, then a box txth + 2 high and txtw + 3 wide above it. It is filled with the
				// outline colour and bordered and lettered with the fill colour.
				if(sl.align == DRAW_IN_BULB){
					int n = 7;
					int [] x_coords = new int[n];
					int [] y_coords = new int[n];

					final int offsetY = 10;
					final int offsetX = 5;

					// bulb coords
					x_coords[0] = textx;
					y_coords[0] = texty;
					x_coords[1] = x_coords[0];
					y_coords[1] = y_coords[0] - offsetY;
					x_coords[2] = x_coords[0] - offsetX;
					y_coords[2] = y_coords[1];
					x_coords[3] = x_coords[0] - offsetX;
					y_coords[3] = y_coords[1] - txth - 2;
					x_coords[4] = x_coords[3] + txtw + 3;
					y_coords[4] = y_coords[3];
					x_coords[5] = x_coords[4];
					y_coords[5] = y_coords[1];
					x_coords[6] = x_coords[0] + offsetX;
					y_coords[6] = y_coords[1];


					// erase background
					x_coords[0] = outX;
					// The tip is moved to the unshifted anchor, so the pointer stretches from the
					// offset box back to the feature.
					y_coords[0] = outY;
					g.fillPolygon(x_coords, y_coords, n);

					g.setColor(sl.fillColor);
					g.drawPolygon(x_coords, y_coords, n);
					g.drawString(drawName, x_coords[3] + 2, y_coords[1] - 2);
                }
                else{
                    // A plain frame rises txth + 2 above the baseline and spans txtw + 3; the text
                    // sits 2 pixels in from its left and bottom edges.
                    int n = 4;
					int [] x_coords = new int[n];
					int [] y_coords = new int[n];
                    x_coords[0] = textx;
					y_coords[0] = texty;
					x_coords[1] = textx;
					y_coords[1] = texty - txth - 2;

					x_coords[2] =  textx + txtw + 3;
					y_coords[2] = y_coords[1];
					x_coords[3] =  x_coords[2];
					y_coords[3] = y_coords[0];



                    g.fillPolygon(x_coords, y_coords, n);

					g.setColor(sl.fillColor);
					g.drawPolygon(x_coords, y_coords, n);
					g.drawString(drawName, x_coords[1] + 2, y_coords[0] - 2);

                }

            if(transformed){
				Utils2D.setTransform(g, tr);
			}


        }else if (layer.isObjectType(2) && sl.align > DRAW_IN_CENTROID) {
            Dimension dim = dc.getSize();
            // With DRAW_ROTATE and Java 2D available, Utils2D draws the text. In the united pass
            // it gets the shape stored right after this record in recsAndStreets, which is its own
            // or a joined one, and position is set to 0.
            if (Utils2D.have2d() && sl.align == DRAW_ROTATE) {
                if(MapUtils.isNotEmpty(recsAndStreets)){
                    int recIndex = recsAndStreets.indexOf(rec);
                    sl.position = 0;
                    Shape sh2 = (Shape)recsAndStreets.elementAt(recIndex + 1);
                    Utils2D.textAlongLine(g, sh2, drawName, dp, sl, dim);
                }else if (!Utils2D.textAlongLine(g, shape, drawName, dp, sl, dim, streetDrawingMode == STREETS_DRAW_ALL)
                        && drawedStreets != null) {
                    drawedStreets.removeElement(drawName + '\0');
                }
                // Each positive range end among the four house numbers is placed by findHouseXY,
                // centred on its point, and drawn only if needDraw finds room for it.
                if(houseNumberFieldNames != null){
                    Object tr1 = null;
                    int [] hn = {fromLeftHN, toLeftHN, fromRightHN, toRightHN};
                    for(int j = 0; j < hn.length; j++){
                        int n = hn[j];
                        if(n > 0){
                            // 10 pixels are turned into model units by dividing by zoom and added
                            // to the standard offsets, so the gap on screen stays the same at any
                            // zoom.
                            double external_offset = 10/dp.zoom;
                            double internal_offset = 10/dp.zoom;
                            FloatPoint r = findHouseXY(layer, rec, n, fromLeftHN, toLeftHN, fromRightHN, toRightHN,  external_offset, internal_offset);
                            if (r != null) {
                                String strn = "" + n;
                                int x_textx = (int)((r.x + dp.shift.x)*dp.zoom);
                                int x_texty = (int)((-r.y + dp.shift.y)*dp.zoom);

                                int x_txtw = fm.stringWidth(strn); // width of text
                                int x_txth = fm.getHeight(); // height of text
                                x_textx -= x_txtw/2;
                                if(needDraw(dc, x_textx, x_texty, x_txtw, x_txth)){
                                    g.setColor(sl.fillColor);
                                    g.drawString(strn, x_textx, x_texty);
                                }
                            }

                        }
                    }
                }
            }else{
                // Without Java 2D, or with DRAW_ALONG_LINE, the local routine places the text one
                // character at a time.
                textAlongLine(g, shape, drawName, dp, sl, dim);
            }

        }else if (needDraw(dc, textx, texty, txtw, txth)) {
            // Centroid labels get here only after needDraw has reserved their box; the outline is
            // the same text one pixel down and right, drawn first so the fill text lies on top.
            Object btr = null;
            if(transformed){
				btr = Utils2D.getTransform(g);
				Utils2D.rotateGraphics(g, textx, texty, phi);
			}

			if (sl.outline) {
				g.setColor(sl.outlineColor);
				g.drawString(drawName, textx + 1, texty + 1);
			}
			g.setColor(sl.fillColor);
			g.drawString(drawName, textx, texty);

			if(transformed){
				Utils2D.setTransform(g, btr);
			}
        }else if (drawedStreets != null) {
            drawedStreets.removeElement(drawName + '\0');
        }
    }

    /**
     * The box starts at (x, y) and extends right and down by width and height. With notOverlap
     * false it always returns true and reserves nothing.
     */
    private boolean needDraw(DisplayContext dc, int x, int y, int width, int height){
        boolean draw = true;
		Rectangle r = new Rectangle(x, y, width, height);
		if (notOverlap) {
			for (int k = 0, kmax = dc.getUsedSpaces().size(); k < kmax; k++) {
				if (((Rectangle) dc.getUsedSpaces().elementAt(k)).intersects(r)) {
					draw = false;
					break;
				}
			}
		}
		if (draw && notOverlap) dc.getUsedSpaces().addElement(r);
        return draw;
    }

    /**
     * The legend sample's font: at the symbol's size if that lies in 8..20, else at 12.
     */
    static Font sampleFont(Symbol sl, String test) {
        int smplSize = (sl.size <= 20 && sl.size >= 8)  ? sl.size : 12;
        return MapUtils.createAndVerifyFont(sl.fontName, sl.fontStyle, smplSize, test);
    }

    /**
     * The symbol field is looked up first because prepareSymbols takes its definition. Any named
     * field that can't be found throws an Exception carrying the renderer name and that name, and
     * isPrepared then stays unset.
     */
    protected void prepare() throws Exception {
        FieldDef fd = layer.getFieldDef_(layer.getFieldIndex(symbolFieldName));
        symbolFieldIndex = (fd != null) ? fd.index : -1;
        prepareSymbols(fd);
        if (symbolFieldName != null && symbolFieldIndex < 0) {
            throw new Exception("  Renderer: " + name + "  " + symbolFieldName);
        }

        rotationFieldIndex = layer.getFieldIndex(rotationFieldName);
        sizeFieldIndex = layer.getFieldIndex(sizeFieldName);
        if (rotationFieldName != null && rotationFieldIndex < 0) {
            throw new Exception("  Renderer: " + name + "  " + rotationFieldName);
        }
        if (sizeFieldName != null && sizeFieldIndex < 0) {
            throw new Exception("  Renderer: " + name + "  " + sizeFieldName);
        }

        if (symbols == null || symbols.length == 0) {
            throw new Exception("  Renderer: " + name + "  " + "No Symbols");
        }

        if (!Strings.isNullOrBlank(labelFieldName)) {
            // Label field names are split on spaces, commas and semicolons, and one unknown name
            // aborts the whole preparation.
            StringTokenizer tkLabelFields = new StringTokenizer(labelFieldName, " ,;");
            labelFieldIndex = new int[tkLabelFields.countTokens()];
            int i = 0;
            int fieldIndex;
            while (tkLabelFields.hasMoreTokens()){
                String fieldName = tkLabelFields.nextToken();
                fieldIndex = layer.getFieldIndex(fieldName);
                if (fieldIndex >= 0){
                    labelFieldIndex[i++] = fieldIndex;
                }
                else{
                    throw new Exception("  Renderer: " + name + "  " + fieldName);
                }
            }
        }

        // A blank labelFieldName, with no indexes from an earlier call, fails here.
        if (labelFieldIndex == null || labelFieldIndex.length == 0) {
            throw new Exception("  Renderer: " + name + "  " + labelFieldName);
        }

        int i = 0;

        // fill missing symbol names from values and labels
        {
            // With a style field and equal 0 a symbol gets its value as its label; otherwise it
            // gets a range label from neighbouring values. For values 10, 20, 30 and equal > 0 the
            // labels are "... 20", "20 ... 30" and "30 ...". For equal < 0 they are "... 10", "20
            // ... 30" and "20 ...". A lone symbol with non-zero equal keeps its null label.
            int imax = symbols.length;

            int lshift = (equal > 0) ? 1 : 0;
            int rshift = (equal < 0) ? 1 : 0;

            for (; i < imax; i++) {
                String label = symbols[i].label;

                if (label == null) {
                    if (symbolFieldIndex >= 0) {
                        if (equal == 0)
                            label = "" + symbols[i].value;
                        else if (imax >= 2) {
                            if (i == 0)
                                label = "... " + symbols[i + lshift].value;
                            else if (i < imax - 1)
                                label = symbols[i].value + " ... " + symbols[i + 1].value;
                            else
                                label = symbols[i - rshift].value + " ...";

                        }
                    }
                    else
                        label = "Sample";
                    symbols[i].label = label;
                }
            }
        }

        // Tokens missing from the list stay "", and each of the four names must resolve to a field
        // or prepare throws.
        if(houseNumberFieldNames != null){
                StringTokenizer tkHouseNumberFields = new StringTokenizer(houseNumberFieldNames, " ,;");

				String fromLeftFieldName = "";
				String toLeftFieldName = "";
				String fromRightFieldName = "";
				String toRightFieldName = "";

				if(tkHouseNumberFields.hasMoreTokens()){
					fromLeftFieldName = tkHouseNumberFields.nextToken();
				}
				if(tkHouseNumberFields.hasMoreTokens()){
					toLeftFieldName = tkHouseNumberFields.nextToken();
				}
				if(tkHouseNumberFields.hasMoreTokens()){
					fromRightFieldName = tkHouseNumberFields.nextToken();
				}
				if(tkHouseNumberFields.hasMoreTokens()){
					toRightFieldName = tkHouseNumberFields.nextToken();
				}

                houseFromLeftFieldIndex = layer.getFieldIndex(fromLeftFieldName);
				houseToLeftFieldIndex = layer.getFieldIndex(toLeftFieldName);
                houseFromRightFieldIndex = layer.getFieldIndex(fromRightFieldName);
				houseToRightFieldIndex = layer.getFieldIndex(toRightFieldName);
				if(houseFromLeftFieldIndex < 0 || houseToLeftFieldIndex < 0 || houseFromRightFieldIndex < 0 || houseToRightFieldIndex < 0)
					throw new Exception("  Renderer: " + name + "  " + houseNumberFieldNames);
        }

        isPrepared = true;
    }

    /**
     * The level grows by 100 per step of the layer's draw order, with this renderer at 60 within
     * the step; drawOrder 2 gives 360.
     */
    int getLevel() {
        return 100*(layer.drawOrder + 1) + 60;
    }

    // draw text along line shape
	static void textAlongLine(Graphics g, Shape shape1, String text,
							   Projection dp, Symbol sl, Dimension extent) {
        // Projects the polyline to screen and walks it in steps of maxsize pixels, placing one
        // character per step, but only where the step lies inside the screen. Characters are drawn
        // only once the whole text has been placed. If the first segment runs right to left,
        // characters are taken from last to first, so the text still reads left to right.
        float dx, dy;
        int x, y;


        if (text == null || shape1 == null || shape1.xCoords == null){
            return;
        }

		double[] ui = shape1.xCoords;
        int n = ui.length;

        if (n < 2) {
            return;
        }
        int N = text.length();
        if (N <= 0) {
            return;
        }
        char[] str = new char[N];
        int[] words_x = new int[N];
        int[] words_y = new int[N];

        int scrWidth = extent.width;
        int scrHeight = extent.height;

        double[] vi = shape1.yCoords;
        int[] wu = new int[n];
        int[] wv = new int[n];
        for (int i = 0; i < n; i++) {
            int _x = (int) ((ui[i] + dp.shift.x) * dp.zoom);
            int _y = (int) ((-vi[i] + dp.shift.y) * dp.zoom);
            wu[i] = _x;
            wv[i] = _y;
        }

        FontMetrics fm = g.getFontMetrics();

        int h = fm.getAscent() + fm.getLeading();
        char[] tempChars = new char[N];
        int[] tempWidth = new int[N];
        int maxWidth = 0;
        for (int i = 0; i < N; i++) {
            tempChars[i] = text.charAt(i);
            tempWidth[i] = fm.charWidth(tempChars[i]);
            if (maxWidth < tempWidth[i])
                maxWidth = tempWidth[i];
        }
        // The step is the larger of the text height and the widest character, so neighbouring
        // characters do not overlap.
        int maxsize = (h > maxWidth) ? h : maxWidth;

        if (maxsize <= 0)
            return;

        int i = 0;
        int j;
        int i1;

        int k = 1;
        int i2 = 0;
        if (wu[0] > wu[1]) {
            j = N - 1;
            k = -1;
        } else
            j = 0;

        Color outlineC = null;
        if (sl.outline)
            outlineC = sl.outlineColor;
        float fraq = 0;
        i2 = j;

        for (int idx = 0; idx < n - 1; idx++) {

            x = wu[idx];
            y = wv[idx];
            dx = wu[idx + 1] - x;
            dy = wv[idx + 1] - y;
            // kx and ky count steps along each axis, and the longer axis sets the step vector.
            // Example: dx 50, dy 10 and maxsize 10 give kx 5, int_inc 10 and out_inc 2.
            float kx = Math.abs(dx) / maxsize;
            float ky = Math.abs(dy) / maxsize;
            int intDist;
            float exdist;
            float int_inc;
            float out_inc;

            if (kx > ky) {
                int_inc = dx / kx;
                out_inc = dy / kx;
                exdist = fraq + kx;
            } else {
                int_inc = dx / ky;
                out_inc = dy / ky;
                exdist = fraq + ky;
            }

            float ui1;
            float vi1;
            intDist = (int) exdist;
            // remainder carried over from the previous segment
            float offset = fraq;
            // The unused part of a step carries into the next segment, so spacing stays even
            // across vertices; points sit at half-step centres moved back by the carried part.
            fraq = exdist - intDist;
            for (i1 = 0; i1 < intDist; i1++) {

                ui1 = x + int_inc * (i1 + .5f - offset);
                vi1 = y + out_inc * (i1 + .5f - offset);

                // Leaving the screen resets i, so placement starts over from the first character
                // at the next step inside the screen.
                if ((ui1 > 0 && ui1 < scrWidth) && (vi1 > 0 && vi1 < scrHeight)) {

                    // A new run always restarts from the first character of the reading order,
                    // saved in i2.
                    if (i == 0) {
                        j = i2;
                        i = 0;
                    }
                    // Each character is centred on its step point, with its baseline 0.3 of the
                    // text height below it.
                    words_x[i] = (int) (ui1 - tempWidth[j] / 2);
                    words_y[i] = (int) (vi1 + h * .3);

                    str[i] = tempChars[j];
                    j += k;
                    if (j >= N)
                        j = 0;
                    else if (j < 0)
                        j = N - 1;

                    // Drawing happens only after all N characters have positions; a line too short
                    // or cut by the screen edge draws nothing.
                    if (++i >= N || i1 == intDist) {
                        if (outlineC != null) {
                            g.setColor(outlineC);
                            for (int i3 = 0; i3 < i; i3++) {
                                g.drawChars(str, i3, 1, words_x[i3] + 1, words_y[i3] + 1);
                            }
                        }
                        g.setColor(sl.fillColor);
                        for (int i3 = 0; i3 < i; i3++) {
                            g.drawChars(str, i3, 1, words_x[i3], words_y[i3]);
                        }
                        return;
                    }
                } else {
                    i = 0;
                    continue;
                }
            }
        }
    }

    /**
     * True when point idx1 of the first shape and point idx2 of the second are within UNION_EPS on
     * both axes.
     */
    private boolean pointsNear(double[] sh1x, double[] sh1y, double[] sh2x, double[] sh2y, int idx1, int idx2){
        if(Math.abs(sh1x[idx1] - sh2x[idx2]) < UNION_EPS && Math.abs(sh1y[idx1] - sh2y[idx2]) < UNION_EPS)
            return true;
        return false;
    }

    /**
     * Returns a new Shape holding only coordinates, or null if neither end pairing matches;
     * head-to-head and tail-to-tail contacts are not joined. The shared point appears twice, so
     * pieces of 3 and 2 points give 5.
     */
    private Shape tryUnitShapes(Shape sh1, Shape sh2){
        Shape shape = null;
        if(sh1 != null && sh2 != null){
            double [] sh1x = sh1.xCoords;
            double [] sh1y = sh1.yCoords;

            double [] sh2x = sh2.xCoords;
            double [] sh2y = sh2.yCoords;

            int sh1length = sh1x.length;
            int sh2length = sh2x.length;
            if(pointsNear(sh1x, sh1y, sh2x, sh2y, sh1length -1, 0)){
                // tail of sh1 meets head of sh2
                shape = new Shape();
                shape.xCoords = new double [sh1length + sh2length];
                shape.yCoords = new double [sh1length + sh2length];

                for(int k = 0; k < sh1length; k++){
                    shape.xCoords[k] = sh1x[k];
                    shape.yCoords[k] = sh1y[k];
                }

                for(int k = 0; k < sh2length; k++){
                    shape.xCoords[sh1length + k] = sh2x[k];
                    shape.yCoords[sh1length + k] = sh2y[k];
                }

            }else if(pointsNear(sh1x, sh1y, sh2x, sh2y, 0, sh2length - 1)){
                // The head of sh1 meets the tail of sh2, so sh2's points come first to keep one
                // direction of travel.
                shape = new Shape();
                shape.xCoords = new double [sh1length + sh2length];
                shape.yCoords = new double [sh1length + sh2length];

                for(int k = 0; k < sh2length; k++){
                    shape.xCoords[k] = sh2x[k];
                    shape.yCoords[k] = sh2y[k];
                }

                for(int k = 0; k < sh1length; k++){
                    shape.xCoords[sh2length + k] = sh1x[k];
                    shape.yCoords[sh2length + k] = sh1y[k];

                }
            }
        }
        return shape;
    }

    /**
     * Java's % keeps the sign, so -3 and 1 do not count as the same parity.
     */
    private static boolean valuesOddOrEven(int n1, int n2){
        return (n1 % 2) == (n2 % 2);
    }

    /**
     * Places a house number beside a record with one shape of at least two points; otherwise it
     * returns null. The straight chord from the first to the last point stands in for the line.
     * The left range is tried first, then the right; if neither range contains the number with
     * matching parity, the result is null.
     */
    private static FloatPoint findHouseXY(Layer layer, Record rec, int houseNumber,int fromLeftHN, int toLeftHN, int fromRightHN, int toRightHN, double external_offset, double internal_offset){
        FloatPoint houseFP_on_line = null;
        FloatPoint houseFP_outside_line = null;
        FloatPoint housePointFP = null;
        double external_offset_value = std_offset_from_line;
        double internal_offset_value = std_offset_from_ends;

        external_offset_value += external_offset;
        internal_offset_value += internal_offset;

        boolean leftSideOK = false;
        boolean rightSideOK = false;

        int fromHN = 0;
        int toHN = 0;
        int fromHNrecCmp = 0;
        int fromHNrecValue = 0;

            if(rec.getShapeCount() == 1){
                Shape shape = rec.getShape(0);
                int pointsCount = shape.xCoords.length;
                if(pointsCount > 1){
                    FloatRectangle Rect = new FloatRectangle (shape.xCoords[0], shape.yCoords[0], shape.xCoords[shape.xCoords.length-1], shape.yCoords[shape.xCoords.length-1]);
                    if(Rect == null)
                        return housePointFP;
                    // atan of the slope lies in -π/2..π/2, so Cos is never negative, and reversed
                    // tells which way the chord runs; a vertical chord gives an infinite slope and
                    // an angle of ±π/2.
                    double angle = Math.atan((Rect.y2-Rect.y)/(Rect.x2-Rect.x));
                    double Sin = Math.sin(angle);
                    double Cos = Math.cos(angle);

                    double X = Rect.x;
                     boolean reversed = X > Rect.x2;
                    if(reversed) internal_offset_value *= -1;
                    // Pulls both ends inward by the internal offset. reversed flips the sign when the
                    // line runs right to left, so the ends still move toward each other.
                    Rect.setBounds(Rect.x+internal_offset_value*Cos, Rect.y+internal_offset_value*Sin, Rect.x2-internal_offset_value*Cos, Rect.y2-internal_offset_value*Sin);

                    // A range whose start is 0 is ignored, and the number must lie in the range
                    // and share its start's parity.
                    if(fromLeftHN != 0 && valuesOddOrEven(fromLeftHN, houseNumber) && houseNumber >= fromLeftHN && houseNumber <= toLeftHN){
                        fromHN = fromLeftHN;
                        toHN = toLeftHN;
                        leftSideOK = true;
                        }
                    else if(fromRightHN != 0 && valuesOddOrEven(fromRightHN, houseNumber) && houseNumber >= fromRightHN && houseNumber <= toRightHN){
                        fromHN = fromRightHN;
                        toHN = toRightHN;
                        rightSideOK = true;
                        }
                    if(leftSideOK || rightSideOK ){
                            // Houses are spaced evenly in steps of two: from 1 to 9 gives
                            // fullCount 5, and house 5 gives ni 3, placed 2/4 of the way along the
                            // shortened chord; a single-house range sits at its centre.
                            int fullCount = (toHN - fromHN)/2 +1;
                            int ni = (houseNumber - fromHN)/2 + 1;
                            if(fullCount > 1)
                                houseFP_on_line = new FloatPoint(Rect.x + ((Rect.x2 - Rect.x)/(fullCount-1))*(ni-1), Rect.y + ((Rect.y2 - Rect.y)/(fullCount-1))*(ni-1));
                            else
                                houseFP_on_line = Rect.getCentre();

                            if(reversed){
                                external_offset_value *= -1;
                            }
                            // (Sin, -Cos) is a perpendicular to the chord: left numbers move one
                            // way and right numbers the other, and reversed flips both so the
                            // sides stay the same for a chord drawn right to left.
                            double delX = external_offset_value*Sin;
                            double delY = external_offset_value*Cos;
                            houseFP_outside_line = houseFP_on_line;

                            if(leftSideOK == true){
                                houseFP_outside_line.x += delX;
                                houseFP_outside_line.y -= delY;
                                 }
                            if(rightSideOK == true){
                                houseFP_outside_line.x -= delX;
                                houseFP_outside_line.y += delY;
                            }

                            housePointFP = houseFP_outside_line;
                         }
                    }
                }
        return housePointFP;
    }

    /**
     * Compares the shape at pos with each earlier entry of the same name. On a join the joined
     * shape is stored at pos and the earlier slot is set to null, then the search runs again with
     * the joined shape. Example: pieces A at 0 and B at 1 meet, so slot 1 gets AB and slot 0 null.
     */
    private void prepareStreet(int pos, Record rec, Shape shape, String curStreetName){
        for(int j = 0; shape != null && j < pos; j++){
            Shape tmpShape = (Shape) recsAndStreets.elementAt(3*j + 1);
            String tmpStreetName = (String ) recsAndStreets.elementAt(3*j + 2);
            int cmp = curStreetName.compareTo(tmpStreetName);
            if(cmp != 0) continue;
            // имена одинаковые
            Shape tmpUd = tryUnitShapes(shape, tmpShape);
            if(tmpUd != null){
                // существует объединение
                shape = null;
                // shape is null at this point, so the earlier slot is emptied and the null check
                // ends this loop; the recursive call carries on with the joined shape.
                recsAndStreets.setElementAt(tmpUd, 3*pos + 1);
                recsAndStreets.setElementAt(shape, 3*j + 1);
                prepareStreet(pos, rec, tmpUd, tmpStreetName);
            }

        }
    }

    /**
     * Rebuilds the triples in order and joins each new piece with matching earlier ones, so a
     * street is finally held by the last record that took part in a join.
     */
    private void prepareRecsAndStreets(Vector recsToPaint){
        if(recsAndStreets == null){
            recsAndStreets = new Vector();
        }
        recsAndStreets.removeAllElements();

        for(int i = 0; i < recsToPaint.size(); i++){
            Record rec = (Record) recsToPaint.elementAt(i);
            Shape shape = rec.getShape(0);
            String rec_text = getLabelString(rec);
            recsAndStreets.addElement(rec);
            recsAndStreets.addElement(shape);
            recsAndStreets.addElement(rec_text);
            prepareStreet(i, rec, shape, rec_text);
        }
    }

    protected  String getDrawStreetName(String streetName){
        if(drawedStreets != null){
            // The trailing '\0' turns startsWith into an exact match, so "Main" does not suppress
            // "Main Street". paintRecord records the name once it draws it, and repeats get "",
            // which paintRecord skips.
            String str = streetName + '\0';
            int size = drawedStreets.size();
            for(int j = 0; j < size; j++){
                String tmpStr = (String) drawedStreets.elementAt(j);
                if(str.startsWith(tmpStr)) return "";
            }
        }
        return streetName;

    }

    /**
     * Creates or drops the per-pass lists to match the current mode, so a mode switch between
     * passes leaves no stale lists behind.
     */
    public void beforePaint(boolean drawType, DisplayContext dc) {

        if(streetDrawingMode == STREETS_DRAW_FIRST){
            if (drawedStreets == null)
                drawedStreets = new Vector();
        }else
            drawedStreets = null;

        if(streetDrawingMode == STREETS_DRAW_UNITED){
            if (recordsToPaint == null)
                recordsToPaint = new Vector();
            if(recsAndStreets == null )
                recsAndStreets = new Vector();
        }else{
            recordsToPaint = null;
            recsAndStreets = null;
        }

    };

    public void afterPaint(boolean drawType, DisplayContext dc) {

        // Clears the drawn names so the next pass can draw each name again.
        if(streetDrawingMode == STREETS_DRAW_FIRST)
            drawedStreets.removeAllElements();

        // Paints the held records with unitedPainting set, after the shapes have been joined.
        if(streetDrawingMode == STREETS_DRAW_UNITED){
            unitedPainting = true;
            try{
                prepareRecsAndStreets(recordsToPaint);
                for(int i = 0, size = recordsToPaint.size(); i < size; i++){
                    Record rec = (Record)recordsToPaint.elementAt(i);
                    paintRecord(rec, drawType, dc);
                }
            }finally{
                // Runs even if painting throws, so the next pass starts with empty lists and
                // collects records again.
                unitedPainting = false;
                recordsToPaint.removeAllElements();
                recsAndStreets.removeAllElements();
            }
        }


    };
}
