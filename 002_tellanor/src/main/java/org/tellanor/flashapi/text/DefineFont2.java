/*
 * Extends the glyph font with font metadata. Name, style and encoding flags, language code and
 * per-glyph character codes live in a DefineFontInfo2 instance that these setters forward to.
 * Offsets and shapes stay in the inherited tables, and advances stay in a local one. getTagLength
 * computes the byte size and, as a side effect, the code table offset that write emits, so it has
 * to run after the last glyph change and before write. The parent's write returns after the header
 * for subclasses, so this class writes the whole body itself.
 */
package org.tellanor.flashapi.text;

import java.awt.Font;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.tellanor.flashapi.FlashOutputStream;

public class DefineFont2 extends DefineFont {
    /**
     * Kept in step with this tag's character ID and glyph count by setCharacterID and
     * setGlyphsCount.
     */
    private DefineFontInfo2 fontInfo = new DefineFontInfo2();
    private boolean flagHasLayout = false;
    private boolean flagWideOffsets = false;
    private int fontAscent = 0;
    private int fontDescent = 0;
    private int fontLeading = 0;
    private int[] fontAdvanceTable = new int[0];
    /**
     * Byte distance from the start of the offset table to the code table; only getTagLength
     * assigns it.
     */
    private long codeTableOffset;

    public DefineFont2() {
        this(null);
    }

    /**
     * A null font leaves fontInfo's name unchanged; otherwise the name is taken in the English
     * locale.
     */
    public DefineFont2(Font font) {
        super();	
        if (font != null) {
            this.setFontName(font.getFontName(Locale.ENGLISH));
        }
    }

    public void setCharacterID(int fontID) {
        super.setCharacterID(fontID);
        this.fontInfo.setCharacterID(fontID);
    }

    public int getGlyphsCount() {		
        return super.getGlyphsCount();
    }

    /**
     * Resizes every per-glyph table together: offsets and shapes in the parent, codes in fontInfo
     * and advances here, each keeping its common prefix.
     */
    public void setGlyphsCount(int glyphsCount) {
        super.setGlyphsCount(glyphsCount);
        this.fontInfo.setGlyphsCount(glyphsCount);
        int[] oldAdvance = this.fontAdvanceTable;
        this.fontAdvanceTable = new int[glyphsCount];
        System.arraycopy(oldAdvance, 0, this.fontAdvanceTable, 0, Math.min(oldAdvance.length, this.fontAdvanceTable.length));
    }

    public void setGlyphCode(int index, int code) {
        this.fontInfo.setGlyphCode(index, code);
    }

    public int getGlyphCode(int index) {
        return this.fontInfo.getGlyphCode(index);
    }

 
    public void setFontAdvance(int index, int advance) {
        if (index < getGlyphsCount() && index >= 0) {	
            this.fontAdvanceTable[index] = advance;
        }
    }

    /**
     * Returns 0 for an out-of-range index, unlike the parent's -1 offset result.
     */
    public int getFontAdvance(int index) {
        int result = 0;
        if (index < getGlyphsCount() && index >= 0) {
            result = this.fontAdvanceTable[index];
        }
        return result;
    }

    public boolean isFlagHasLayout() {
        return this.flagHasLayout;
    }

    /**
     * Only false is accepted; true throws UnsupportedOperationException before the field changes.
     */
    public void setFlagHasLayout(boolean flagHasLayout) {
        if (flagHasLayout) {
            throw new UnsupportedOperationException("Layout is not implemented.");
        }
        this.flagHasLayout = flagHasLayout;
    }

    public boolean isFlagANSI() {
        return this.fontInfo.isFlagANSI();
    }

    public void setFlagANSI(boolean flagANSI) {
        this.fontInfo.setFlagANSI(flagANSI);
    }

    public boolean isFlagBold() {
        return this.fontInfo.isFlagBold();
    }

    public void setFlagBold(boolean flagBold) {
        this.fontInfo.setFlagBold(flagBold);
    }

    public boolean isFlagItalic() {
        return this.fontInfo.isFlagItalic();
    }

    public void setFlagItalic(boolean flagItalic) {
        this.fontInfo.setFlagItalic(flagItalic);
    }

    public boolean isFlagShiftJIS() {
        return this.fontInfo.isFlagShiftJIS();
    }

    public void setFlagShiftJIS(boolean flagShiftJIS) {
        this.fontInfo.setFlagShiftJIS(flagShiftJIS);
    }

    public boolean isFlagSmallText() {
        return this.fontInfo.isFlagSmallText();
    }

    public void setFlagSmallText(boolean flagSmallText) {
        this.fontInfo.setFlagSmallText(flagSmallText);
    }

    public boolean isFlagWideCodes() {
        return this.fontInfo.isFlagWideCodes();
    }

    public void setFlagWideCodes(boolean flagWideCodes) {
        this.fontInfo.setFlagWideCodes(flagWideCodes);
    }

    public boolean isFlagWideOffsets() {
        return this.flagWideOffsets;
    }

    public void setFlagWideOffsets(boolean flagWideOffsets) {
        this.flagWideOffsets = flagWideOffsets;
    }

    public int getLanguageCode() {
        return this.fontInfo.getLanguageCode();
    }

    public void setLanguageCode(int languageCode) {
        this.fontInfo.setLanguageCode(languageCode);
    }

    public String getFontName() {
        return this.fontInfo.getFontName();
    }

    public void setFontName(String fontName) {
        this.fontInfo.setFontName(fontName);
    }

    public int getTagCode() {
        return 48;
    }

    public long getTagLength() {
        // The 5 bytes cover the character ID (2), the flag byte, the language code and the name
        // length byte. The name then adds its UTF-8 bytes plus a zero terminator.
        int tl = 5;
        byte[] bName;
        try {
            bName = this.getFontName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bName = new byte[0];
        }
        tl += bName.length+1;	
        tl += 2;		
        tl += 2 * this.getGlyphsCount();
        // Counting starts at the offset table, so the code table offset equals the offset table,
        // plus the code table offset field, plus all shapes. For two glyphs with 3- and 5-byte
        // shapes this gives 4 + 2 + 8 = 14 with narrow offsets, and 8 + 4 + 8 = 20 with wide ones.
        codeTableOffset = 2 * this.getGlyphsCount();
        if (this.isFlagWideOffsets()) {
            tl += 2 * this.getGlyphsCount(); // each offset takes 4 bytes
            codeTableOffset += 2 * this.getGlyphsCount(); // each offset takes 4 bytes
        }
        tl += 2;			
        codeTableOffset += 2;
        if (this.isFlagWideOffsets()) {
            tl += 2; // uses 4 bytes
            codeTableOffset += 2;
        }

        int bitLength = 0;
        for(int i=0;i<this.getGlyphsCount();i++) {
            // Each shape is rounded up to whole bytes because write flushes after each one.
            bitLength += this.getGlyphShape(i).getLength(0)+7 >> 3 << 3;
        }
        tl += bitLength >> 3;
        codeTableOffset += bitLength >> 3;
        // One byte per code, or two when wide codes are set.
        tl += this.getGlyphsCount();
        if (this.isFlagWideCodes()) {
            tl += this.getGlyphsCount();
        }
        if (this.isFlagHasLayout()) {
            tl += 6;
            tl += 2 * this.getGlyphsCount();
        }
        return tl;
    }

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUI16(this.getCharacterID());
        // The eight flag bits form one byte, flushed before the byte-aligned language code.
        fs.writeUB1(this.isFlagHasLayout());
        fs.writeUB1(this.isFlagShiftJIS());
        fs.writeUB1(this.isFlagSmallText());
        fs.writeUB1(this.isFlagANSI());
        fs.writeUB1(this.isFlagWideOffsets());
        fs.writeUB1(this.isFlagWideCodes());
        fs.writeUB1(this.isFlagItalic());
        fs.writeUB1(this.isFlagBold());
        fs.flushBuffer();
        fs.writeUI8(this.getLanguageCode());
        byte[] bName;
        bName = this.getFontName().getBytes("UTF-8");
        // The length byte counts the terminator written after the name, so "Sans" (4 bytes) gives
        // 5.
        fs.writeUI8(bName.length+1);
        fs.write(bName);
        fs.writeUI8(0);	

        fs.writeUI16(this.getGlyphsCount());
        for(int i=0;i<this.getGlyphsCount();i++) {
            if (this.isFlagWideOffsets()) {
                fs.writeUI32(this.getGlyphOffset(i));
            } else {
                fs.writeUI16((int)this.getGlyphOffset(i));
            }
        }
        // Writes the value stored by the latest getTagLength call; it is 0 if getTagLength has
        // never run.
        if (this.isFlagWideOffsets()) {
            fs.writeUI32(codeTableOffset);
        } else {
            fs.writeUI16((int)codeTableOffset);
        }	
        for(int i=0;i<this.getGlyphsCount();i++) {
            this.getGlyphShape(i).write(fs, 0);
            fs.flushBuffer();
        }
        for(int i=0;i<this.getGlyphsCount();i++) {
            if (this.isFlagWideCodes()) {
                fs.writeUI16(this.getGlyphCode(i));
            } else {
                fs.writeUI8(this.getGlyphCode(i));
            }
        }
        if (this.isFlagHasLayout()) {
            fs.writeSI16(this.getFontAscent());
            fs.writeSI16(this.getFontDescent());
            fs.writeSI16(this.getFontLeading());
            for(int i=0;i<this.getGlyphsCount();i++) {
                fs.writeSI16(this.getFontAdvance(i));
            }
        }
    }

    public int getFontAscent() {
        return this.fontAscent;
    }

    public void setFontAscent(int fontAscent) {
        this.fontAscent = fontAscent;
    }

    public int getFontDescent() {
        return this.fontDescent;
    }

    public void setFontDescent(int fontDescent) {
        this.fontDescent = fontDescent;
    }

    public int getFontLeading() {
        return this.fontLeading;
    }

    public void setFontLeading(int fontLeading) {
        this.fontLeading = fontLeading;
    }
}
