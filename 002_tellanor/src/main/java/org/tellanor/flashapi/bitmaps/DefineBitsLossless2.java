package org.tellanor.flashapi.bitmaps;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;

/**
 * The DefineBitsLossless2 tag defines bitmap character with alpha channel, RGB
 * or color mapped data in lossless zlib compressed format. This format is
 * ideal for bitmap graphics with a limited number of colors and/or large areas
 * of solid color. It's similar to DefineBitsLossless (tag code 20), but also
 * has alpha channel.
 */
public class DefineBitsLossless2 extends DefineBitsLossless {
	
	/**
	 * Defines whether the color data contains an alpha channel.
	 */
	protected static final boolean USE_ALPHA = true;

	/**
	 * Bitmap format constant of 8 bit color.
	 */
	public static final int BF_8BIT = 3;

	/**
	 * Bitmap format constant of 32 bit color.
	 */
	public static final int BF_32BIT = 5;

	/**
	 * Creates DefineBitsLossless2 from <i>image</i>
	 *
	 * @param image sourse image.
	 * @return created DefineBitsLossless2.
	 */
	public static DefineBitsLossless2 createFromImage(BufferedImage image) {
		// The whole image is used, with no background color and no observer.
		return createFromImage(image, 0, 0, image.getWidth(), image.getHeight(), null, null);
	}

	/**
	 * Creates DefineBitsLossless2 from <i>image</i> (with crop and zoom cabilities).
	 *
	 * @param image sourse image (may be anything that doesn't require additional information for drawing).
	 * @param sx1 for description of this and next 3 parameters see {@link java.awt.Graphics#drawImage(java.awt.Image, int,
	 *            int, int, int, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)}.
	 * @param sy1 see {@link #createFromImage(Image, int, int, int, int, Color, ImageObserver) sx1}.
	 * @param sx2 see {@link #createFromImage(Image, int, int, int, int, Color, ImageObserver) sx1}.
	 * @param sy2 see {@link #createFromImage(Image, int, int, int, int, Color, ImageObserver) sx1}.
	 * @param bgcolor see {@link #createFromImage(Image, int, int, int, int, Color, ImageObserver) sx1}.
	 * @param observer see {@link #createFromImage(Image, int, int, int, int, Color, ImageObserver) sx1}.
	 * @return created DefineBitsLossless2.
	 */
	public static DefineBitsLossless2 createFromImage(Image image, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		DefineBitsLossless2 result = new DefineBitsLossless2();
		result.setBitmapFormat(BF_32BIT);

		int width = sx2 - sx1;
		int height = sy2 - sy1;

		result.setBitmapWidth(width);
		result.setBitmapHeight(height);
		// ABGR with 4 bytes per pixel gives a byte-backed raster, which the check and the swap
		// loop below rely on. width and height must be positive, or the BufferedImage constructor
		// throws.
		BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics g = buffer.createGraphics();
		// This scales the source rectangle sx1..sx2, sy1..sy2 onto the whole buffer.
		g.drawImage(image, 0, 0, width, height, sx1, sy1, sx2, sy2, bgcolor, observer);
		g.dispose();

		// getData returns a copy of the raster, so the swap edits that copy and not buffer.
		DataBuffer dbuf = buffer.getData().getDataBuffer();
		if (dbuf.getDataType() == DataBuffer.TYPE_BYTE) {
			byte[] bytebuf = ((DataBufferByte) dbuf).getData();

			// swapping blue and red components (ABGR -> ARGB)
			int pointCount = width * height * 4;
			// Starting at offset 1 skips each alpha byte. The three XORs swap bytes i and i+2
			// without a temporary variable. Example: 255,10,20,30 becomes 255,30,20,10.
			for (int i = 1; i < pointCount; i += 4) {
				bytebuf[i] ^= bytebuf[i + 2];
				bytebuf[i + 2] ^= bytebuf[i];
				bytebuf[i] ^= bytebuf[i + 2];
			}

			// There is no color table, so only the pixel bytes are compressed.
			result.setData(null, bytebuf);
		} else {
			throw new UnsupportedOperationException("Byte buffers are only supported");
		}
		return result;
	}

	/**
	 * Tag code 36 identifies DefineBitsLossless2.
	 */
	public int getTagCode() {
		return 36;
	}

}
