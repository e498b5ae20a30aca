package org.tellanor.flashapi.bitmaps;

import java.io.IOException;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;

/**
 * The DefineBits tag defines a bitmap character with JPEG compression; the base of the JPEG
 * bitmap tags. Its body is the character ID followed by the JPEG data.
 */
public class DefineBits extends DefinitionTag {

	/**
	 * JPEG data of the bitmap.
	 */
	private byte[] data = new byte[0];

	/**
	 * Tag code 6 identifies DefineBits.
	 */
	public int getTagCode() {
		return 6;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * @param value JPEG data. May be null, which leaves the data empty.
	 */
	public void setData(byte[] value) {
		data = value == null ? new byte[0] : value;
	}

	/**
	 * Character ID and data; DefineBitsJPEG3 adds its data length and alpha bytes.
	 */
	public long getTagLength() {
		if (this instanceof DefineBitsJPEG3)
			return 2 + 4 + data.length + ((DefineBitsJPEG3) this).getBitmapAlphaData().length;
		return 2 + data.length;
	}

	/**
	 * Writes the header and, but for DefineBitsJPEG3 which writes its own body, the character ID
	 * and the data.
	 */
	public void write(FlashOutputStream fs) throws IOException {
		super.write(fs);
		if (!(this instanceof DefineBitsJPEG3)) {
			fs.writeUI16(getCharacterID());
			fs.write(getData());
		}
	}
}
