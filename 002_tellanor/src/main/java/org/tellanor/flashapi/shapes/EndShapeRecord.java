package org.tellanor.flashapi.shapes;

import java.io.IOException;

import org.tellanor.flashapi.FlashOutputStream;

/**
 * The class EndShapeRecord is a type of ShapeRecord, and is used to terminate a shape.
 * @see org.tellanor.flashapi.shapes.ShapeRecord
 */
public class EndShapeRecord extends ShapeRecord { 
	/**
	 * Creates a new instance of EndShapeRecord.
	 */
	public EndShapeRecord() {}

	/* Not used */
	public void setFillBits(int fillBits) {
	}
  
	/* Not used */
	public void setLineBits(int lineBits) {
	}

	/**
	 * @see org.tellanor.flashapi.ArrayItem#write
	 */
	public void write(FlashOutputStream fs, int options) throws IOException {
  		// Six zero bits, the type flag and five clear state flags, end the record list.
  		fs.writeBits(0, 6);
  }

  	/**
	 * @see org.tellanor.flashapi.ArrayItem#getLength
	 */
    public int getLength(int options) {
    	// The length is in bits, matching write.
    	return 6;
    }

    /**
	 * @see org.tellanor.flashapi.ArrayItem#equals
	 */
    public boolean equals(Object obj) {
    	return obj instanceof EndShapeRecord;
    }

	/* org.tellanor.flashapi.shapes.ShapeRecord#isEdgeRecord */
    public boolean isEdgeRecord() {
		return false;
	}
}
