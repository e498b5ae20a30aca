/*
 * Builds the tag that sets the movie background color, writing the superclass header and then the
 * color through writeRGB.
 */
package org.tellanor.flashapi;

import java.awt.Color;
import java.io.IOException;

/**
 * The "SetBackgroundColor" tag sets the background color of the movie.
 */
public class SetBackgroundColor extends FlashTag {
    private Color backgroundColor;

    public SetBackgroundColor() {
        // With no argument, the background defaults to white.
        this(Color.white);
    }

    public SetBackgroundColor(Color backgroundColor) {
        setBackgroundColor(backgroundColor);
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * No null check here; a null color is only passed on to writeRGB when write runs.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeRGB(backgroundColor);
    }

    public int getTagCode() {
        return 9;
    }

    public long getTagLength() {
        // Three bytes, which must match what writeRGB emits for a color.
        return 3;
    }
}
