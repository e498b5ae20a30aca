/*
 * Describes a font's name, its style and encoding flags, and the character code of each glyph. It
 * writes them as a character ID, a length-prefixed name, one flag byte and the code table. The
 * table is sized by setGlyphsCount, and the per-index accessors ignore or return -1 for indexes
 * outside it. Subclasses get only the header from write and emit their own body.
 */
package org.tellanor.flashapi.text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;

public class DefineFontInfo extends DefinitionTag {
    private String fontName = "";
    private boolean flagSmallText = false;
    private boolean flagShiftJIS = false;
    private boolean flagANSI = false;
    private boolean flagItalic = false;
    private boolean flagBold = false;
    private boolean flagWideCodes = false;
    private int glyphsCount = 0;
    /**
     * glyphsCount is declared first, so it is still 0 here and the table starts empty.
     */
    private int[] codeTable = new int[this.glyphsCount];

    public DefineFontInfo() {
    }

    public int getTagCode() {
        return 13;
    }

    /**
     * The 3 covers the character ID and the name length byte, and the 1 after the name is the flag
     * byte; no terminator follows the name. For the name "Sans" with 10 narrow codes: 3 + 4 + 1 +
     * 10 = 18 bytes.
     */
    public long getTagLength() {
        byte[] bName;
        try {
            bName = fontName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bName = new byte[0];
        }
        int tl = 3 + bName.length + 1;
        tl += glyphsCount;
        if (this.flagWideCodes) {
            tl += glyphsCount;
        }
        return tl;
    }

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        // Subclasses write their own body, as for DefineFont
        if (this.getClass() != DefineFontInfo.class) {
            return;
        }
        fs.writeUI16(this.getCharacterID());
        byte[] bName = fontName.getBytes("UTF-8");
        // The length is the UTF-8 byte count, so a non-ASCII name counts more bytes than chars.
        fs.writeUI8(bName.length);
        fs.write(bName);
        // Two zero bits plus the six flags make exactly one byte ahead of the code table.
        fs.writeBits(0, 2);
        fs.writeUB1(this.flagSmallText);
        fs.writeUB1(this.flagShiftJIS);
        fs.writeUB1(this.flagANSI);
        fs.writeUB1(this.flagItalic);
        fs.writeUB1(this.flagBold);
        fs.writeUB1(this.flagWideCodes);		
        for (int i = 0; i < glyphsCount; i++) {
            // Each code takes 2 or 1 bytes, matching the per-glyph count in getTagLength.
            if (this.flagWideCodes) {
                fs.writeUI16(codeTable[i]);
            } else {
                fs.writeUI8(codeTable[i]);
            }
        }
    }

    public boolean isFlagANSI() {
        return flagANSI;
    }

    public void setFlagANSI(boolean flagANSI) {
        this.flagANSI=flagANSI;
    }

    public boolean isFlagBold() {
        return this.flagBold;
    }

    public void setFlagBold(boolean flagBold) {
        this.flagBold=flagBold;
    }

    public boolean isFlagItalic() {
        return this.flagItalic;
    }

    public void setFlagItalic(boolean flagItalic) {
        this.flagItalic=flagItalic;
    }

    public boolean isFlagShiftJIS() {
        return this.flagShiftJIS;
    }

    public void setFlagShiftJIS(boolean flagShiftJIS) {
        this.flagShiftJIS=flagShiftJIS;
    }

    public boolean isFlagSmallText() {
        return this.flagSmallText;
    }

    public void setFlagSmallText(boolean flagSmallText) {
        this.flagSmallText=flagSmallText;
    }

    public boolean isFlagWideCodes() {
        return this.flagWideCodes;
    }

    public void setFlagWideCodes(boolean flagWideCodes) {
        this.flagWideCodes=flagWideCodes;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName=fontName;
    }

    public int getGlyphsCount() {		
        return glyphsCount;
    }

    /**
     * Keeps the common prefix of old codes; new entries start at 0.
     */
    public void setGlyphsCount(int glyphsCount) {
        this.glyphsCount = glyphsCount;
        int[] oldTable = this.codeTable;
        this.codeTable = new int[glyphsCount];
        System.arraycopy(oldTable, 0, this.codeTable, 0, Math.min(oldTable.length, this.codeTable.length));
    }

    public void setGlyphCode(int index, int code) {
        if (index < glyphsCount && index >= 0) {
            this.codeTable[index] = code;
        }
    }

    public int getGlyphCode(int index) {
        int result = -1;
        if (index < glyphsCount && index >= 0) {
            result = this.codeTable[index];
        }
        return result;
    }
}
