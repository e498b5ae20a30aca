/*
 * Holds a glyph font as parallel offset and shape tables sized by glyphsCount, and writes it as a
 * character ID, one UI16 offset per glyph and the glyph shapes. setGlyphsCount must run before the
 * per-index setters, which silently ignore indexes outside 0..glyphsCount-1.
 */
package org.tellanor.flashapi.text;

import java.io.IOException;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;
import org.tellanor.flashapi.shapes.ShapeWithStyle;

public class DefineFont extends DefinitionTag {
    private int glyphsCount = 0;
    private long[] offsetTable = new long[0];
    private ShapeWithStyle[] glyphShapeTable = new ShapeWithStyle[0];

    public DefineFont() {
    }

    public int getTagCode() {
        return 10;
    }

    /**
     * Byte count is 2 for the ID plus 2 per offset. Each shape is rounded up to whole bytes
     * because write flushes after each one, so a 13-bit shape counts as 16 bits, which is 2 bytes.
     */
    public long getTagLength() {
        int tl = 2;
        tl += 2 * this.glyphsCount;
        int bitLength = 0;
        for(int i=0;i<this.glyphsCount;i++) {
            bitLength += this.glyphShapeTable[i].getLength(0)+7 >>3 <<3;
        }
        tl += bitLength >>3;
        return tl;
    }

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        Class cls;
        cls = this.getClass();
        // Subclasses write their own body
        if (cls != DefineFont.class) {
            return;
        } else {	
            fs.writeUI16(this.getCharacterID());
            for(int i=0;i<this.glyphsCount;i++) {
                fs.writeUI16((int)this.offsetTable[i]);
            }
            for(int i=0;i<this.glyphsCount;i++) {
                this.glyphShapeTable[i].write(fs, 0);
                fs.flushBuffer();
            }
        }
    }

    public int getGlyphsCount() {		
        return this.glyphsCount;
    }

    /**
     * Reallocates both tables and copies their common prefix. Growing keeps the old entries and
     * adds 0 offsets and null shapes; shrinking drops the tail.
     */
    public void setGlyphsCount(int glyphsCount) {
        this.glyphsCount = glyphsCount;
        long[] oldTable = this.offsetTable;
        this.offsetTable = new long[glyphsCount];
        System.arraycopy(oldTable, 0, this.offsetTable, 0, Math.min(oldTable.length, this.offsetTable.length));
        ShapeWithStyle[] oldShapeTable = this.glyphShapeTable;
        this.glyphShapeTable = new ShapeWithStyle[glyphsCount];
        System.arraycopy(oldShapeTable, 0, this.glyphShapeTable, 0, Math.min(oldShapeTable.length, this.glyphShapeTable.length));
    }

    public void setGlyphOffset(int index, long offset) {
        if (index < this.glyphsCount && index >= 0) {
            this.offsetTable[index] = offset;
        }
    }

    /**
     * Returns -1 for an out-of-range index; getGlyphShape returns null in the same case.
     */
    public long getGlyphOffset(int index) {
        long result = -1;
        if (index < this.glyphsCount && index >= 0) {	
            result = this.offsetTable[index];
        }
        return result;
    }

    public void setGlyphShape(int index, ShapeWithStyle shape) {
        if (index < this.glyphsCount && index >= 0) {	
            this.glyphShapeTable[index] = shape;
        }
    }

    public ShapeWithStyle getGlyphShape(int index) {
        ShapeWithStyle result = null;
        if (index < this.glyphsCount && index >= 0) {
            result = this.glyphShapeTable[index];
        }
        return result;
    }
}
