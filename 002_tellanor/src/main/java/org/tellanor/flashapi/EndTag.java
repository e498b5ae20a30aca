package org.tellanor.flashapi;

/**
 * Class for end of tag stream.
 * <P>
 * </P>
 */
public class EndTag extends FlashTag {  // 00
    
    /**
     * Class constructor.
     */
    public EndTag() {   }

    /**
     * Method returns the tag code of End tag (0).
     * Overrides FlashTag.getTagCode().
     *
     * @return Tag code of end tag
     */
    public int getTagCode() {
        return 0;
    }
    
    /**
     * Returns the tag length without tag header (2 bytes) in bytes. Overrides FlashTag.getTagLength().
     *
     * @return Tag length without tag header (2 bytes)
     */
    public long getTagLength() {
        // No body follows the header, so the length is always 0.
        return 0;
    }
}
