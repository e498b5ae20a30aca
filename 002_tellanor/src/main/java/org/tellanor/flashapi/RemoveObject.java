/*
 * Builds a tag that removes a character at a given depth from the display list. Both values are
 * checked against 1..65535 before being stored. write emits the superclass header, then the
 * character ID and depth only when the object is exactly this class. Subclasses reuse the header
 * and write their own body after it.
 */
package org.tellanor.flashapi;

import java.io.IOException;

/**
 * The "RemoveObject" tag removes a character from the display list.
 */
public class RemoveObject extends FlashTag {
    private int characterID = 1;
    private int depth = 1;

    /**
     * Leaves characterID at its default of 1.
     */
    public RemoveObject(int depth) {
        setDepth(depth);
    }

    public RemoveObject(int charID, int depth) {
        setCharacterID(charID);
        setDepth(depth);
    }

    public void setCharacterID(int v) {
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

    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        // Subclasses such as RemoveObject2 skip these two fields and write their own body, which
        // must match their own getTagLength.
        if (getClass() == RemoveObject.class) {
            fs.writeUI16(characterID);
            fs.writeUI16(depth);
        }
    }

    public int getTagCode() {
        return 5;
    }

    public long getTagLength() {
        // Two UI16 fields of 2 bytes each.
        return 4;
    }
}
