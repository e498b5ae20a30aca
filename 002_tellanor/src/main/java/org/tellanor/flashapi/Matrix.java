/*
 * Holds a 2D transform as a scale pair, a rotate/skew pair and an integer translation, with flags
 * saying whether each of the first two pairs is present, and writes it as a bit-packed record
 * through FlashOutputStream. write emits the bits, and getLength returns the same count in bits,
 * so both must size each field the same way. equals and hashCode skip any scale or rotate values
 * whose flag is off. setMatrix fills every field from a six-element array and derives both flags
 * from the values.
 */
package org.tellanor.flashapi;

import java.io.IOException;
import java.io.Serializable;

/**
 * Representation of transformation matrix.
 */
public class Matrix implements Serializable {
    /**
     * When false, scaleX and scaleY are neither written nor compared in equals or hashCode.
     */
    private boolean hasScale;
    /**
     * When false, the two rotate/skew values are neither written nor compared.
     */
    private boolean hasRotate;
    private double scaleX, scaleY;
    private double rotateSkew0, rotateSkew1;
    /**
     * Translation is kept as whole numbers; setMatrix truncates fractional input through an int
     * cast.
     */
    private int translateX, translateY;

    /**
     * Default constructor. Creates identity matrix
     */
    public Matrix() {
        // Identity: both flags off, scale 1, skew 0 and zero translation, so write emits only two
        // flag bits and a 5-bit zero width.
        this(false, 1.0, 1.0, false, 0.0, 0.0, 0, 0);
    }

    /**
     * Creates the matrix with the given <code>scaleX</code> and
     * <code>scaleY</code> values.
     */
    public Matrix(double scaleX, double scaleY) {
        // Overload choice depends on argument types: new Matrix(2.0, 2.0) lands here as a scale,
        // but new Matrix(2, 2) picks the int translation constructor.
        this(true, scaleX, scaleY, false, 0.0, 0.0, 0, 0);
    }

    /**
     * Creates the matrix with the given <code>translateX</code> and
     * <code>translateY</code> values.
     */
    public Matrix(int translateX, int translateY) {
        // The scale and skew values are the identity ones, and both flags are off, so only the
        // translation is written.
        this(false, 1.0, 1.0, false, 0.0, 0.0, translateX, translateY);
    }

    /**
     * Creates the matrix with the given values.
     *
     * @param hasScale    A value indicating if the <code>scaleX</code> and
     *                    <code>scaleY</code> values are significant.
     * @param scaleX      The scale X value.
     * @param scaleY      The scale Y value.
     * @param hasRotate   A value indicating if the <code>rotateSkew0</code> and
     *                    <code>rotateSkew1</code> are significant.
     * @param rotateSkew0 Rotate/skew 0 value.
     * @param rotateSkew1 Rotate/skew 1 value.
     * @param translateX  Translation X value.
     * @param translateY  Translation Y value.
     */
    public Matrix(boolean hasScale, double scaleX, double scaleY, boolean hasRotate,
                  double rotateSkew0, double rotateSkew1, int translateX, int translateY) {
        // Each setter only stores its own field, so the order of these calls has no effect.
        setHasScale(hasScale);
        setScaleX(scaleX);
        setScaleY(scaleY);
        setHasRotate(hasRotate);
        setRotateSkew0(rotateSkew0);
        setRotateSkew1(rotateSkew1);
        setTranslateX(translateX);
        setTranslateY(translateY);
    }

    /**
     * Expects at least six entries in the order scaleX, rotateSkew0, rotateSkew1, scaleY,
     * translateX, translateY; a shorter array throws ArrayIndexOutOfBoundsException partway
     * through, after some fields have already changed. Flags are inferred, e.g. {1, 0, 0, 1, 10.7,
     * -3.2} gives no scale, no rotate and translation (10, -3).
     */
    public void setMatrix(double[] matrix) {
        setScaleX(matrix[0]);
        setScaleY(matrix[3]);
        setHasScale(matrix[0] != 1 || matrix[3] != 1);
        setRotateSkew0(matrix[1]);
        setRotateSkew1(matrix[2]);
        setHasRotate(matrix[1] != 0.0 || matrix[2] != 0.0);
        setTranslateX((int) matrix[4]);
        setTranslateY((int) matrix[5]);
    }

    public double getScaleX() {
        return scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public void setTranslateX(int translateX) {
        this.translateX = translateX;
    }

    public void setTranslateY(int translateY) {
        this.translateY = translateY;
    }

    public double getRotateSkew0() {
        return rotateSkew0;
    }

    public double getRotateSkew1() {
        return rotateSkew1;
    }

    public void setRotateSkew0(double rotateSkew0) {
        this.rotateSkew0 = rotateSkew0;
    }

    public void setRotateSkew1(double rotateSkew1) {
        this.rotateSkew1 = rotateSkew1;
    }

    public boolean isHasRotate() {
        return hasRotate;
    }

    public boolean isHasScale() {
        return hasScale;
    }

    public void setHasRotate(boolean hasRotate) {
        this.hasRotate = hasRotate;
    }

    public void setHasScale(boolean hasScale) {
        this.hasScale = hasScale;
    }

    /**
     * Layout: a flag bit, then if set a 5-bit width and both values at that width; the same for
     * rotate/skew; then a 5-bit width for translation and, if nonzero, both translate values. Each
     * pair shares one width, taken from getMinBitsS of getMax of the two converted values.
     */
    public void write(FlashOutputStream fs) throws IOException {
        fs.writeBits(hasScale ? 1 : 0, 1);
        if (hasScale) {
            int i_scaleX = FlashOutputStream.double2fixed(scaleX);
            int i_scaleY = FlashOutputStream.double2fixed(scaleY);
            int nBits = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(i_scaleX, i_scaleY));
            fs.writeBits(nBits, 5);
            fs.writeBits(i_scaleX, nBits);
            fs.writeBits(i_scaleY, nBits);
        }
        fs.writeBits(hasRotate ? 1 : 0, 1);
        if (hasRotate) {
            int i_rotateSkew0 = FlashOutputStream.double2fixed(rotateSkew0);
            int i_rotateSkew1 = FlashOutputStream.double2fixed(rotateSkew1);
            int nBits = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(i_rotateSkew0, i_rotateSkew1));
            fs.writeBits(nBits, 5);
            fs.writeBits(i_rotateSkew0, nBits);
            fs.writeBits(i_rotateSkew1, nBits);
        }
        int nBits;
        int maxTranslate = FlashOutputStream.getMax(translateX, translateY);
        // When getMax of the two translations gives 0, the width is written as zero and no
        // translate values follow.
        if (maxTranslate == 0) {
            nBits = 0;
        } else {
            nBits = FlashOutputStream.getMinBitsS(maxTranslate);
        }
        fs.writeBits(nBits, 5);
        if (nBits > 0) {
            fs.writeBits(translateX, nBits);
            fs.writeBits(translateY, nBits);
        }
    }

    /**
     * Result is in bits, not bytes; callers such as PlaceObject.getTagLength add it to a bit count
     * and round up. Identity gives 2 flag bits plus 5 width bits, so 7.
     */
    public int getLength() {
        // The two presence flag bits are always counted.
        int len = 2;
        if (hasScale) {
            int i_scaleX = FlashOutputStream.double2fixed(scaleX);
            int i_scaleY = FlashOutputStream.double2fixed(scaleY);
            int nBits = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(i_scaleX, i_scaleY));
            len += 5;
            len += 2 * nBits;
        }
        if (hasRotate) {
            int i_rotateSkew0 = FlashOutputStream.double2fixed(rotateSkew0);
            int i_rotateSkew1 = FlashOutputStream.double2fixed(rotateSkew1);
            int nBits = FlashOutputStream.getMinBitsS(FlashOutputStream.getMax(i_rotateSkew0, i_rotateSkew1));
            len += 5;
            len += 2 * nBits;
        }
        int maxTranslate = FlashOutputStream.getMax(translateX, translateY);
        int nBits;
        if (maxTranslate == 0) {
            nBits = 0;
        } else {
            nBits = FlashOutputStream.getMinBitsS(maxTranslate);
        }
        // The 5-bit translation width field is counted even when the width is zero.
        len += 5;
        len += 2 * nBits;
        return len;
    }

    /**
     * Values behind an unset flag are ignored, so two matrices with hasScale false and different
     * scaleX are equal. Doubles use ==, so 0.0 matches -0.0 and NaN never matches. Any non-Matrix,
     * including null, falls to Object.equals and is unequal.
     */
    public boolean equals(Object obj) {
        boolean result;
        if (obj instanceof Matrix) {
            final Matrix matrix = (Matrix) obj;
            result = this.isHasScale() == matrix.isHasScale() &&
                    this.isHasRotate() == matrix.isHasRotate();
            if (result) {
                if (this.isHasScale()) {
                    result = this.getScaleX() == matrix.getScaleX() &&
                            this.getScaleY() == matrix.getScaleY();
                }
            }
            if (result) {
                if (this.isHasRotate()) {
                    result = this.getRotateSkew0() == matrix.getRotateSkew0() &&
                            this.getRotateSkew1() == matrix.getRotateSkew1();
                }
            }
            if (result) {
                result = this.getTranslateX() == matrix.getTranslateX() &&
                        this.getTranslateY() == matrix.getTranslateY();
            }
        } else {
            result = super.equals(obj);
        }
        return result;
    }

    /**
     * Mixes in only the values equals compares, so equal matrices always hash the same.
     */
    public int hashCode() {
        int result = (hasScale ? 1 : 0) * 31 + (hasRotate ? 1 : 0);
        if (hasScale) {
            result = 31 * result + hashDouble(scaleX);
            result = 31 * result + hashDouble(scaleY);
        }
        if (hasRotate) {
            result = 31 * result + hashDouble(rotateSkew0);
            result = 31 * result + hashDouble(rotateSkew1);
        }
        result = 31 * result + translateX;
        result = 31 * result + translateY;
        return result;
    }

    private static int hashDouble(double value) {
        // Adding 0.0 turns -0.0 into 0.0, which equals() treats as the same value.
        long bits = Double.doubleToLongBits(value + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }
}
