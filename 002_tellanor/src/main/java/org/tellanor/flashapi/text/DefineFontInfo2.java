/*
 * Serializes the SWF DefineFontInfo2 tag (code 62), which adds a language code to the font info
 * fields, and computes a body length that matches what write emits.
 */
package org.tellanor.flashapi.text;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.tellanor.flashapi.FlashOutputStream;

public class DefineFontInfo2 extends DefineFontInfo {
	public static final int LANGCODE_DEFAULT = 0;
	public static final int LANGCODE_LATIN = 1;
	public static final int LANGCODE_JAPANESE = 2;
	public static final int LANGCODE_KOREAN = 3;
	public static final int LANGCODE_CHINESE_S = 4;
	public static final int LANGCODE_CHINESE_T = 5;

	private int languageCode = LANGCODE_DEFAULT;

	public int getTagCode() {
		return 62;
	}
	public long getTagLength() {
		byte[] bName; 
        try {
            bName = getFontName().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            bName = new byte[0];
        }
        // character id, name length, name, flags, language code
        int tl = 2 + 1 +bName.length + 1 + 1;
        tl += getGlyphsCount();
        if (isFlagWideCodes()) {
            tl += getGlyphsCount();
        }			
		return tl;
	}

    public void write(FlashOutputStream fs) throws IOException {
		super.write(fs);
		fs.writeUI16(getCharacterID()); 
        byte[] bName = getFontName().getBytes("UTF-8");
		fs.writeUI8(bName.length);
		fs.write(bName);
		// Two reserved zero bits and six flag bits fill exactly the one flags byte counted in
		// getTagLength.
		fs.writeBits(0,2);
		fs.writeUB1(isFlagSmallText());
		fs.writeUB1(isFlagShiftJIS());
		fs.writeUB1(isFlagANSI());
		fs.writeUB1(isFlagItalic());
		fs.writeUB1(isFlagBold());
		fs.writeUB1(isFlagWideCodes());
		fs.writeUI8(languageCode);
		// Each glyph code takes two bytes when wide codes are flagged and one otherwise, matching
		// the length count.
		for (int i = 0; i < getGlyphsCount(); i++) {
			if (isFlagWideCodes()) fs.writeUI16(getGlyphCode(i)); 
			else fs.writeUI8(getGlyphCode(i));
		}
	}
	public int getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(int languageCode) {
		this.languageCode = languageCode;
	}
}
