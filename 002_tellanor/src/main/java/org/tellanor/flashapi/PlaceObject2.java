package org.tellanor.flashapi;

import java.io.IOException;

/**
 * The "PlaceObject2" tag places characters in the display list.
 */
public class PlaceObject2 extends FlashTag {
    private int characterID = 1;
    private int depth = 1;
    /**
     * Unlike in PlaceObject, no matrix exists by default, so none is written until setMatrix is
     * called and the flag is set.
     */
    private Matrix matrix;
    private CXForm cxform;
    private boolean placeFlagHasClipActions;
    private boolean placeFlagHasClipDepth;
    private boolean placeFlagHasName;
    private boolean placeFlagHasRatio;
    private boolean placeFlagHasColorTransform;
    private boolean placeFlagHasMatrix;
    private boolean placeFlagHasCharacter;
    private boolean placeFlagMove;
    private int ratio;
    private String name;
    private int clipDepth;

    public PlaceObject2(int depth) {
        setDepth(depth);
    }

    public int getTagCode() {
        return 26;
    }

    /**
     * 24 bits cover the eight flag bits and the UI16 depth. Each optional field is added under the
     * same getter that write() tests, so the length and the output stay in step.
     */
    public long getTagLength() {
        int tl = 24;
        if (isPlaceFlagHasCharacter()) {
            tl += 16;
        }
        if (isPlaceFlagHasMatrix()) {
            tl += matrix.getLength();
        }
        if (isPlaceFlagHasColorTransform()) {
            tl += cxform.getLength();
        }
        if (isPlaceFlagHasRatio()) {
            tl += 16;
        }
        if (isPlaceFlagHasName()) {
            // The name takes (length + 1) bytes, counting one byte per char.
            tl += (name.length() + 1) * 8;
        }
        if (isPlaceFlagHasClipDepth()) {
            tl += 16;
        }
        if (isPlaceFlagHasClipActions()) {
            throw new UnsupportedOperationException("Clip actions are not implemented");
        }
        return (tl + 7) / 8;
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

    /**
     * Flag indicating the presence of MovieClip event handlers. Always false
     * right now, because event handlers are not implemented.
     */
    public void setPlaceFlagHasClipActions(boolean placeFlagHasClipActions) {
        this.placeFlagHasClipActions = false;
    }

    public boolean isPlaceFlagHasClipActions() {
        // the flag is always false, because event handlers are not implemented
        return false;
    }

    /**
     * Flag indicating the presence of clip depth data.
     */
    public void setPlaceFlagHasClipDepth(boolean placeFlagHasClipDepth) {
        this.placeFlagHasClipDepth = placeFlagHasClipDepth;
    }

    public boolean isPlaceFlagHasClipDepth() {
        return placeFlagHasClipDepth;
    }

    /**
     * Flag indicating the presence of an instance name. Has no effect if the
     * name is not specified.
     *
     * @see #getName()
     */
    public void setPlaceFlagHasName(boolean placeFlagHasName) {
        this.placeFlagHasName = placeFlagHasName;
    }

    public boolean isPlaceFlagHasName() {
        // The flag takes effect only when a name is set, so a flag without a name writes nothing.
        if (placeFlagHasName && name != null)
            return true;
        return false;
    }

    /**
     * Flag indicating the presence of ratio data.
     */
    public void setPlaceFlagHasRatio(boolean placeFlagHasRatio) {
        this.placeFlagHasRatio = placeFlagHasRatio;
    }

    public boolean isPlaceFlagHasRatio() {
        return placeFlagHasRatio;
    }

    /**
     * Flag indicating the presence of color transform data. Has no effect if
     * the color transform is not specified.
     *
     * @see #getCXForm()
     */
    public void setPlaceFlagHasColorTransform(boolean placeFlagHasColorTransform) {
        this.placeFlagHasColorTransform = placeFlagHasColorTransform;
    }

    public boolean isPlaceFlagHasColorTransform() {
        // The transform is reported present only when its useAlpha() is true, so a transform
        // without alpha is never written even when the flag is set.
        if (placeFlagHasColorTransform && cxform != null)
            return cxform.useAlpha();
        return false;
    }

    /**
     * Flag indicating the presence of a matrix. Has no effect if the matrix
     * is not specified.
     *
     * @see #getMatrix()
     */
    public void setPlaceFlagHasMatrix(boolean placeFlagHasMatrix) {
        this.placeFlagHasMatrix = placeFlagHasMatrix;
    }

    public boolean isPlaceFlagHasMatrix() {
        // The flag takes effect only when a matrix is set.
        if (placeFlagHasMatrix && matrix != null)
            return true;
        return false;
    }

    /**
     * Flag indicating the presence of a character ID. Set to false when the
     * tag is modifying the instance.
     *
     * @see #isPlaceFlagMove()
     */
    public void setPlaceFlagHasCharacter(boolean placeFlagHasCharacter) {
        this.placeFlagHasCharacter = placeFlagHasCharacter;
    }

    public boolean isPlaceFlagHasCharacter() {
        return placeFlagHasCharacter;
    }

    /**
     * Flag indicating whether this is a Move tag (rather than a Place tag).
     *
     * @see #isPlaceFlagHasCharacter()
     */
    public void setPlaceFlagMove(boolean placeFlagMove) {
        this.placeFlagMove = placeFlagMove;
    }

    public boolean isPlaceFlagMove() {
        return placeFlagMove;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public int getRatio() {
        return ratio;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setClipDepth(int clipDepth) {
        this.clipDepth = clipDepth;
    }

    public int getClipDepth() {
        return clipDepth;
    }

    /**
     * The fields follow the order of the flag bits. Every check goes through the getters, so a
     * flag that is set without its data is written as 0.
     */
    public void write(FlashOutputStream fs) throws IOException {
        super.write(fs);
        fs.writeUB1(isPlaceFlagHasClipActions());
        fs.writeUB1(isPlaceFlagHasClipDepth());
        fs.writeUB1(isPlaceFlagHasName());
        fs.writeUB1(isPlaceFlagHasRatio());
        fs.writeUB1(isPlaceFlagHasColorTransform());
        fs.writeUB1(isPlaceFlagHasMatrix());
        fs.writeUB1(isPlaceFlagHasCharacter());
        fs.writeUB1(isPlaceFlagMove());
        // Aligns the eight flag bits to a byte before the UI16 depth.
        fs.flushBuffer();
        fs.writeUI16(getDepth());
        // characterID is written only under this flag, so its default of 1 is otherwise never
        // output.
        if (isPlaceFlagHasCharacter()) {
            fs.writeUI16(getCharacterID());
        }
        if (isPlaceFlagHasMatrix()) {
            getMatrix().write(fs);
        }
        if (isPlaceFlagHasColorTransform()) {
            getCXForm().write(fs);
        }
        if (isPlaceFlagHasRatio()) {
            fs.writeUI16(getRatio());
        }
        if (isPlaceFlagHasName()) {
            fs.writeString(name);
        }
        if (isPlaceFlagHasClipDepth()) {
            fs.writeUI16(getClipDepth());
        }
        if (isPlaceFlagHasClipActions()) {
            throw new UnsupportedOperationException("Clip actions are not implemented");
        }
        // Flushes any pending matrix or color transform bits to end the tag on a byte.
        fs.flushBuffer();
    }
}
