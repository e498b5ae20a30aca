package org.tellanor.flashapi.bitmaps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.tellanor.flashapi.DefinitionTag;
import org.tellanor.flashapi.FlashOutputStream;

/**
 * The DefineBitsLossless tag defines a bitmap character with RGB or color
 * mapped data in lossless zlib compressed format.  This format is ideal for
 * bitmap graphics with a limited number of colors and/or large areas of solid
 * color. The DefineBitsLossless2 tag can also define a bitmap character with
 * 32-bit ARGB data.
 */
public class DefineBitsLossless extends DefinitionTag {
	
	/**
	 * Defines whether we'll print debug information
	 * to standard output.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Defines whether the color data contains an alpha channel.
	 */
	protected static final boolean USE_ALPHA = false;
	
	/**
	 * Bitmap format constant of 8 bit color.
	 */
	public static final int BF_8BIT = 3;
	
	/**
	 * Bitmap format constant of 15 bit color.
	 */
	public static final int BF_15BIT = 4;
	
	/**
	 * Bitmap format constant of 24 bit color.
	 */
	public static final int BF_24BIT = 5;
	
    /**
     * Bitmap format for bitmap.
     */
	private int bitmapFormat = BF_24BIT;
	
    /**
     * Width of bitmap.
     */
	private int bitmapWidth = 0;
	
    /**
     * Height of bitmap.
     */
	private int bitmapHeight = 0;
	
    /**
     * Color count in palette of 8 bit per pixel color.
     */
	private int colorCount = 0;
	
	/**
	 * Stores bitmap pixel data.
	 */
	private byte[] bitmapData = new byte[0];
	
	/**
	 * Stores the Adler32 checksum
	 * of the compressed data.
	 */
    private long checksum = 0;
	
	/**
	 * Tag code 20 identifies DefineBitsLossless.
	 */
	public int getTagCode() {
		return 20; 
	}
	
	
	/**
	 * The body length is in bytes: 2 for the character ID, 1 for the format, 2 each for width and
	 * height, and then the compressed data. The 8-bit format adds one byte for the color table
	 * size. Example: a 24-bit bitmap that compresses to 100 bytes gives 107.
	 */
	public long getTagLength() {
		int tl = 2 + 1 + 2 + 2 + bitmapData.length;
		if(bitmapFormat == BF_8BIT) {
			tl ++;
		}
		
		return tl;
	}
	
	/**
	 * Gets the bitmap format.
	 *
	 * @return Bitmap format constant (either BF_8BIT, or BF_15BIT, or
	 * BF_24BIT).
	 */
	public int getBitmapFormat() {
		return bitmapFormat; 
	}
	/**
	 * Sets bitmap format type.
	 *
	 * @param v Bitmap format constant. May be either BF_8BIT, or BF_15BIT,
	 * or BF_24BIT.
	 */
	public void setBitmapFormat(int v) {
		bitmapFormat = v; 
	}
	
	/**
	 * Gets the bitmap's height.
	 *
	 * @return Height of bitmap.
	 */
	public int getBitmapHeight() {
		return bitmapHeight; 
	}
	/**
	 * Sets the bitmap's height.
	 *
	 * @param v Height of bitmap.
	 */
	public void setBitmapHeight(int v) {
		bitmapHeight = v; 
	}
	
	/**
	 * Gets the bitmap's width.
	 *
	 * @return Width of bitmap.
	 */
	public int getBitmapWidth() {
		return bitmapWidth; 
	}

	/**
	 * Sets the bitmap's width.
	 *
	 * @param v Width of bitmap.
	 */
	public void setBitmapWidth(int v) {
		bitmapWidth = v; 
	}
	
	/**
	 * Gets the color count (for 8 bit pixel only).
	 *
	 * @return Color count.
	 */
	public int getColorCount() {
		return colorCount; 
	}
	
	
	/**
	 * Sets bitmap data for bitmap. Data is automatically compressed.
	 *
	 * @param dataRGB RGB color table data. May be null. It is only used for
	 * the 8 bit format, where it is compressed together with the bitmap data.
	 *
	 * @param dataBitmap Bitmap pixel data to compress and use as bitmap. May be
	 * null. If null the bitmap data will be empty.
	 */
	public void setData(byte[] dataRGB, byte[] dataBitmap) {
		if (dataBitmap != null) {
			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// With nowrap false the Deflater writes a zlib stream, with a header and an
				// Adler-32 trailer, rather than raw deflate data.
				Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
				DeflaterOutputStream zip = new DeflaterOutputStream(buffer, deflater);
				try {
					// For 8-bit bitmaps the color table goes into the same stream, ahead of the
					// pixel indices. colorCount assumes 3 bytes per entry (4 for the alpha tag,
					// code 36), so 768 bytes of RGB gives 256 colors.
					if ((getBitmapFormat() == BF_8BIT) && (dataRGB != null)) {
						zip.write(dataRGB);
						colorCount = dataRGB.length / (getTagCode() == 36 ? 4 : 3);
					}
					
					zip.write(dataBitmap);
					
                    zip.finish();
					zip.flush();
					bitmapData = buffer.toByteArray();

                    // The checksum covers the compressed bytes, not the raw pixels.
                    Adler32 checkSummator = new Adler32();
                    checkSummator.update(bitmapData);
                    checksum = checkSummator.getValue();

				} finally {
					zip.close();
					deflater.end();
				}
			} catch (IOException e) {
				// On failure the data becomes empty, while checksum keeps its previous value.
				bitmapData = new byte[0];
			}
		} else {
			bitmapData = new byte[0];
		}
	}
	
	
	/**
	 * Retrieves compressed bitmap data.
	 *
	 * @return Byte array of compressed input data.
	 */
	public byte[] getBitmapData() {
		return bitmapData;
	}
	
	public void write(FlashOutputStream fs) throws IOException {
			// The field order here must match the byte count in getTagLength.
			super.write(fs);
			fs.writeUI16(getCharacterID());
			fs.writeUI8(getBitmapFormat());
			fs.writeUI16(getBitmapWidth());
			fs.writeUI16(getBitmapHeight());   
			if (getBitmapFormat() == BF_8BIT) {
				// The field holds the color count minus one, so 256 colors is written as 255.
				// setData must have set colorCount first.
				fs.writeUI8(getColorCount() - 1);
			}
			fs.write(getBitmapData());
	}

    public long getChecksum() {
        return checksum;
    }
}
