package org.tellanor.flashapi.shapes;

import java.io.Serializable;

import org.tellanor.flashapi.ArrayItem;

/**
 * Any object that can be stored in a ShapeRecordsArray as a record of a Flash shape.
 * @see org.tellanor.flashapi.shapes.ShapeWithStyle
 * @see org.tellanor.flashapi.shapes.ShapeRecordsArray
 */
public abstract class ShapeRecord implements ArrayItem, Serializable {
    /**
     * Sets the number of bits used for fill style indices. Records that write no indices ignore
     * it.
     */
    public abstract void setFillBits(int value);

    /**
	 * Sets the number of bits used for line style indices.
     *
     * @param value number of bits.
     */
    public abstract void setLineBits(int value);

    /**
     * Curved edges return true; end records return false.
     */
    public abstract boolean isEdgeRecord();
}
