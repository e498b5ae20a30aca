package org.tellanor.flashapi.bitmaps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * The DefineBitsJPEG3 tag defines a bitmap character with alpha channel and
 * JPEG compression.
 */
public class DefineBitsJPEG3 extends DefineBitsJPEG2 {
	
	/**
	 * Defines whether we have to always write this tag's contents.
	 */
	protected static final boolean WRITE_DEFAULT = false;
	
	/**
	 * Contains data for alpha channel byte array.
	 */
	private byte[] bitmapAlphaData = new byte[0];
	
	/**
	 * Tag code 35 marks DefineBitsJPEG3, whose body carries deflated alpha bytes after the JPEG
	 * bytes.
	 */
	public int getTagCode() {
		return 35; 
	}
	
	/**
	 * Retrieves alpha channel of bitmap.
	 *
	 * @return Alpha channel byte array (see setBitmapAlphaData).
	 */
	public byte[] getBitmapAlphaData() {
		return bitmapAlphaData; 
	}
	
	/**
	 * Adds alpha channel to bitmap. Note: Alpha channel width and height should
	 * be the same as bitmap width and height. Size of byte array should equal
	 * width*height. The given byte array is deflated before it is stored.
	 *
	 * @param value Alpha channel byte array. May be null.
	 */
	public void setBitmapAlphaData(byte[] value) {
		// Null input or a failed compression both leave an empty array, so getBitmapAlphaData
		// never returns null.
		if (value != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
				DeflaterOutputStream zip = new DeflaterOutputStream(buffer, deflater);
				try {
					zip.write(value);
					// finish must run before toByteArray, or the deflater's last block and trailer
					// stay unwritten.
					zip.finish();
					zip.flush();
					bitmapAlphaData = buffer.toByteArray();
				} finally {
					zip.close();
					deflater.end();
				}
			} catch (IOException e) {
				bitmapAlphaData = new byte[0];
			}
		} else {
			bitmapAlphaData = new byte[0];
		}
    }
	
	public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUI16(getCharacterID());
        // The body order is fixed: character ID, JPEG length, JPEG bytes, then the alpha bytes
        // filling the rest. The stored length is what tells a reader where the alpha data starts.
        fs.writeUI32(getData().length);
        fs.write(getData());
        fs.write(getBitmapAlphaData());
  	}
}
