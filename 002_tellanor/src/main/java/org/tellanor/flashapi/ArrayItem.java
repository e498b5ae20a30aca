package org.tellanor.flashapi;

import java.io.IOException;

/**
 * Interface for objects inserted to indexed array
 */
public interface ArrayItem{
    /** Alpha used */
    public final static int IS_RGBA = 1;

    /**
     * Write the item to the stream
     * @param fs The stream to write to
     * @param flags The bit combination of the flag values
     */
    public void write(FlashOutputStream fs, int flags)
            throws IOException;

    /**
     * Returns the length of the item
     * @param flags The bit combination of the flag values
     * @return The length of the item
     */
    public int getLength(int flags);
}
