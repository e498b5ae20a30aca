/*
 * Builds a display-list placement tag: write emits the superclass header, then the character ID
 * and depth as UI16 values, the matrix bits and, when set, the color transform bits, then flushes.
 * getTagLength counts the same pieces in bits and rounds up to whole bytes, so it has to change
 * whenever write does.
 */
package org.tellanor.flashapi;

import java.io.IOException;

/**
 * The "PlaceObject" tag places characters in the display list.
 */
public class PlaceObject extends FlashTag {
    private int characterID = 1;
    private int depth = 1;
    /**
     * Starts as the identity matrix and can never become null, so write and getTagLength can use
     * it without a check.
     */
    private Matrix matrix = new Matrix();
    /**
     * Null means no color transform is written or counted.
     */
    private CXForm cxform;

    /**
     * Leaves characterID at its default of 1.
     */
    public PlaceObject(int depth) {
        setDepth(depth);
    }

    public PlaceObject(int charID, int depth) {
        this(depth);
        setCharacterID(charID);
    }

    public void setCharacterID(int v) {
        // Limited to 1..65535 so it fits the UI16 that write emits.
        if (v < 1 || v > 65535) {
            throw new IllegalArgumentException
            ("Invalid character ID: " + v + ". The value must be in range " + 1 + "..." + 65535);
        }
        characterID = v;
    }

    public int getCharacterID() {
        return characterID;
    }

    public void setDepth(int v) {
        if (v < 1 || v > 65535) {
            throw new IllegalArgumentException
            ("Invalid depth: " + v + ". The value must be in range " + 1 + "..." + 65535);
        }
        depth = v;
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Rejects null because write and getTagLength call the matrix directly.
     */
    public void setMatrix(Matrix v) {
        if (v == null) {
            throw new IllegalArgumentException("Matrix is null");
        }
        matrix = v;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setCXForm(CXForm v) {
        cxform = v;
    }

    public CXForm getCXForm() {
        return cxform;
    }

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUI16(characterID);
        fs.writeUI16(depth);
        matrix.write(fs);
        if (cxform != null) {
            cxform.write(fs);
        }
        fs.flushBuffer();
    }

    public int getTagCode() {
        return 4;
    }

    /**
     * 32 bits cover the two UI16 fields. With the identity matrix and no transform: 32 + 7 = 39
     * bits, and (39 + 7) / 8 = 5 bytes.
     */
    public long getTagLength() {
        int tl = 32;
        tl += matrix.getLength();
        if (cxform != null) {
            tl += cxform.getLength();
        }
        return (tl + 7) / 8;
    }
}
