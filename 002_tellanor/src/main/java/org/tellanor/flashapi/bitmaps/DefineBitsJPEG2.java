package org.tellanor.flashapi.bitmaps;

/**
 * The DefineBitsJPEG2 tag defines a bitmap character with JPEG compression.
 */
public class DefineBitsJPEG2 extends DefineBits {
	
	/**
	 * Defines whether we have to always write this tag's contents.
	 */
	protected static final boolean WRITE_DEFAULT = true;
	
	/**
	 * Tag code 21 identifies DefineBitsJPEG2 in the SWF tag header.
	 */
	public int getTagCode() {
		return 21; 
	}
	
}
