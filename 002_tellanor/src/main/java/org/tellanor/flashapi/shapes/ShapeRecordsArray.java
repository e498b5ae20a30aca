/*
 * Holds a shape's records in output order. Both write and getLength first give every record the
 * array's fill and line bit counts, then ask it to write or to measure itself, so the measured
 * length matches what is written. equals compares the records pairwise, in order.
 */
package org.tellanor.flashapi.shapes;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * The class ShapeRecordsArray is an array to store ShapeRecords of a shape.
 */
public class ShapeRecordsArray extends Vector implements Serializable {
	/**
	 * Index bit widths copied into each record on every write and getLength call, so set them
	 * before either call.
	 */
	private int fillBits;
    private int lineBits;

	public void setFillBits(int fillBits) {
		this.fillBits = fillBits;
	}

	public void setLineBits(int lineBits) {
		this.lineBits = lineBits;
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#write
	 */
	public void write(FlashOutputStream fs, int options) throws IOException {
    	int c = size();
    	for (int i = 0; i < c; i++) {
    		ShapeRecord rec = (ShapeRecord)elementAt(i);
    		rec.setFillBits(fillBits);
    		rec.setLineBits(lineBits);
    		rec.write(fs, options);
    	}
    }

    /**
	 * @see org.tellanor.flashapi.ArrayItem#getLength
	 */
	public int getLength(int options) {
    	// Sums bit counts, not bytes; for example, an EndShapeRecord adds 6.
    	int tl = 0;
    	int c = size();
    	for (int i = 0; i < c; i++) {
    		ShapeRecord rec = (ShapeRecord)elementAt(i);
    		rec.setFillBits(fillBits);
    		rec.setLineBits(lineBits);
    		tl += rec.getLength(options);
    	}

    	return tl;
    }

    /**
     * @see org.tellanor.flashapi.ArrayItem#equals
     */
    public boolean equals(Object obj) {
    	// Records are compared by position, so the same records in a different order make the
    	// arrays unequal.
    	boolean result = (getClass() == obj.getClass()) && (size() == ((ShapeRecordsArray) obj).size());
    	if (result) {
    		Iterator iter1 = iterator();
    		Iterator iter2 = ((ShapeRecordsArray) obj).iterator();
    		while (iter1.hasNext() && iter2.hasNext()) {
    			ShapeRecord item1 = (ShapeRecord) iter1.next();
				ShapeRecord item2 = (ShapeRecord) iter2.next();
                if (!item1.equals(item2)) {
					result = false;
        			break;
				}
    		}
    	}

    	return result;
    }
}
