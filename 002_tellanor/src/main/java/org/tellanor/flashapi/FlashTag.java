package org.tellanor.flashapi;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class represents a Tag in a Flash Movie. All different kinds of Flash 
 * Tags are subclasses of this class.
 * <p>
 * This class provides the signature of tag length computing and its tag code. 
 */
public abstract class FlashTag implements Serializable {
    
    /**
     * TAG_SHOW_FRAME define a show frame tag code.
     */
    public static final int TAG_SHOW_FRAME = 1;

    /**
     * These ranges fit an unsigned 16-bit field.
     */
    protected static final int MIN_CHAR_ID = 1;
    protected static final int MAX_CHAR_ID = 65535;

    protected static final int MIN_DEPTH = 1;
    protected static final int MAX_DEPTH = 65535;

    /**
     * Writes the tag to the output stream.
     *
     * @param fs OutputStream which the tag will be written to
     * @throws IOException if an I/O error occurs.
     */
    public void write(FlashOutputStream fs) 
        throws IOException {

        // A tag header always starts on a byte boundary.
        fs.flushBuffer();
        // getTagLength is the body size in bytes, excluding this header.
        long tagLength = getTagLength();
        int tagCode = getTagCode();
        // If tag length is greater than 62, we use extra 4 bytes to store it
        // and set the 6-bit length field to 0x3F.
        if (tagLength > 62) {
            // 6-bit length field: code 43 with length 10 gives 43 << 6 | 10 = 2762. The value 63
            // marks the long form, so lengths of 63 and up are written as a 4-byte length after
            // the header.
            fs.writeUI16(tagCode << 6 | (0x3F));
            fs.writeUI32(tagLength);
        } else {
            fs.writeUI16((tagCode << 6 | (int)tagLength & 0x3F)); 
        }
    }
    
    /**
     * Returns a tag code. Each tag has its unique tag code by which flash 
     * player defines a type of the tag.
     *
     * @return a tag code
     */
    public abstract int getTagCode();

    /**
     * Returns total tag length. 
     *
     * @return tag length
     */
    public abstract long getTagLength();
}
